/*
 * Runs the escalation-contact step that comes before sign-on, with the monitor centre and a local
 * escalation-list server both running. Opening sign-on makes the screen request the centre's
 * template; the centre's response names the current contacts and the escalation id, and the screen
 * then starts a list fetch from the server. escalationScreen holds that response back until the
 * screen is up, runs the fetch and checks the request's extras. The tests then pick contacts and
 * confirm, which sends SET_TEMPLATE and leads on to SignOnActivity. They also check reuse of the
 * stored list version, refusal of contacts that are no longer active, and giving up when the list
 * server cannot be reached.
 */
package com.cytetix.safetylink;

import static com.cytetix.safetylink.JourneyStartActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.ALONE_MESSAGE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.DATA_TYPES;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.EscalationInformationRecord;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.configuration.EscalationTemplate;
import com.cytetix.service.ConfigServerFixture;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.EscalationTemplateIntentService;
import com.cytetix.service.SafetyLinkCommunicationsListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import configserver.ConfigServer;

/**
 * Escalation contacts chosen before signing on: the centre's template response names the current
 * contacts and the escalation id, the lists come from the escalation-list server, the choice goes
 * back to the centre, and sign-on follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureEscalationsActivityTest {
    /**
     * The centre's codes for asking for the escalation template and for setting it.
     */
    private static final int REQUEST_TEMPLATE = 420, SET_TEMPLATE = 421;
    private ConfigServerFixture lists;
    private LinkedScreenFixture f;
    private EscalationInformationRecord response;

    @Before
    public void link() throws Exception {
        lists = new ConfigServerFixture();
        // Points the configured escalation-list URL at the local list server's port.
        f = new LinkedScreenFixture("<escalationlisturl>https://" + ConfigServer.HOST + ":" + lists.server.port()
                + ConfigServer.ESCALATION_PATH + "</escalationlisturl>");
    }

    @After
    public void unlink() {
        f.close();
        lists.close();
    }

    @Test
    public void contactsChosenThenSignOnFollows() throws Exception {
        MainActivity main = f.mainScreen();
        shadowOf(main).clickMenuItem(R.id.menu_signon);
        // "0" is the template version the fetch sends when no lists are stored yet.
        ConfigureEscalationsActivity screen = escalationScreen(main, "0");
        assertEquals("Supervisors", text(screen, R.id.textViewLevel2Label));
        assertEquals("Managers", text(screen, R.id.textViewLevel3Label));
        assertEquals("Site", text(screen, R.id.textViewLevel4Label));
        assertEquals("the centre's current contact", "Duty Desk", text(screen, R.id.textViewLevel2Field));
        assertEquals("Shift Supervisor", text(screen, R.id.textViewLevel3Field));
        assertEquals("Site Manager", text(screen, R.id.textViewLevel4Field));
        // After the fetch, the lists and their version are kept in the EscalationTemplateData
        // preferences.
        assertEquals("4", f.app.getSharedPreferences("EscalationTemplateData", 0).getString("Version", null));
        // A level 2 name looked up as level 3 gives null, so the stored lists keep each level
        // apart.
        assertNull("a contact of another level", new EscalationTemplate(f.app.getSharedPreferences("EscalationTemplateData", 0)
                .getString("TemplateData", null)).getLevel3xml("Duty Desk"));

        screen.findViewById(R.id.textViewLevel2Field).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = pick.getListView();
        // The picker offers only active entries; the list holds one for level 2.
        assertEquals("inactive contacts are not offered", 1, choices.getAdapter().getCount());
        assertEquals("Duty Desk", choices.getAdapter().getItem(0));
        shadowOf(choices).performItemClick(0);
        screen.findViewById(R.id.buttonConfirm).performClick();
        f.await("contacts set", screen::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Confirming sends the chosen contacts to the centre as SET_TEMPLATE and returns
        // RESULT_OK, and the main screen then opens sign-on.
        assertTrue(f.centre.getEventCodes().contains(SET_TEMPLATE));
        f.returnToParent(main, screen);
        SignOnActivity signOn = f.startChild(main, SignOnActivity.class);

        // The next time the stored lists are still current: the server answers <noupdates />
        shadowOf(signOn).clickMenuItem(android.R.id.home);
        f.returnToParent(main, signOn);
        shadowOf(main).clickMenuItem(R.id.menu_signon);
        // This time the stored version "4" goes with the fetch, and the screen keeps its stored
        // lists.
        screen = escalationScreen(main, "4");
        assertEquals("the centre keeps the contact chosen from the list", "5550100", response.getLevel2Contact().phoneNumber);
        assertEquals("Supervisors", text(screen, R.id.textViewLevel2Label));
        assertTrue(screen.findViewById(R.id.buttonConfirm).isEnabled());

        // The centre's level 2 contact is no longer active in the list: Confirm refuses it, and the screen stays usable
        shadowOf(screen).clickMenuItem(android.R.id.home);
        f.returnToParent(main, screen);
        String contact = "<ContactInfo><Name>%s</Name></ContactInfo>";
        // Sets a level 2 contact directly at the centre, one that is not active in the stored
        // lists, so the next template response names it.
        f.service.ActivitySendMessageToServer(ALONE_ACTION_TYPE.SET_TEMPLATE, Arrays.asList(
                new ParameterPair(DATA_TYPES.LEVEL_2_CONTACT, String.format(contact, "Night Desk")),
                new ParameterPair(DATA_TYPES.LEVEL_3_CONTACT, String.format(contact, "Shift Supervisor")),
                new ParameterPair(DATA_TYPES.LEVEL_4_CONTACT, String.format(contact, "Site Manager"))));
        // Two SET_TEMPLATE events, the first from the screen's earlier Confirm.
        f.await("set at the centre", () -> Collections.frequency(f.centre.getEventCodes(), SET_TEMPLATE) == 2, 3000);
        shadowOf(main).clickMenuItem(R.id.menu_signon);
        screen = escalationScreen(main, "4");
        assertEquals("Night Desk", text(screen, R.id.textViewLevel2Field));
        screen.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("Escalations can not be empty.", ShadowToast.getTextOfLatestToast());
        // After the refusal, Confirm stays enabled, so the user can pick again.
        assertTrue(screen.findViewById(R.id.buttonConfirm).isEnabled());
    }

    /** The list server out of reach: after declining to try again the screen closes and sign-on stops. */
    @Test
    public void listServerDownCancelsSignOn() throws Exception {
        // The list server is closed before sign-on, so the screen's fetch fails.
        lists.close();
        MainActivity main = f.mainScreen();
        shadowOf(main).clickMenuItem(R.id.menu_signon);
        ConfigureEscalationsActivity screen = escalationScreen(main, "0");
        // Answering No to the retry question leads to a "Get Failed" notice; confirming it closes
        // the screen with RESULT_CANCELED.
        assertEquals("Error contacting server.", f.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Get Failed", f.answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(screen.findViewById(R.id.buttonConfirm).isEnabled());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        f.returnToParent(main, screen);
        // No sign-on screen follows a cancelled escalation step, and sign-on stays in the menu.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(LinkedScreenFixture.menu(main).findItem(R.id.menu_signon).isVisible());
    }

    /**
     * Opens the escalation screen the main screen asked for and runs the list fetch it starts once
     * the centre's template response is in. The response is held back until the screen is up, so
     * the fetch is not lost among the starts the fixture hands to SafetyLinkService.
     */
    private ConfigureEscalationsActivity escalationScreen(MainActivity main, String storedVersion) throws Exception {
        // The hold listener is added before the screen starts, so it gets the template response
        // first and blocks the delivering thread.
        Hold hold = new Hold();
        f.service.addSafetyLinkCommunicationsListener(hold);
        ConfigureEscalationsActivity screen = f.startChild(main, ConfigureEscalationsActivity.class);
        assertTrue("template response", hold.arrived.await(5, TimeUnit.SECONDS));
        // While the response is held, the screen finishes starting up, so it is ready when the
        // response goes on to it.
        f.idle();
        hold.release.countDown();
        f.service.removeSafetyLinkCommunicationsListener(hold);
        response = hold.response;
        // Polls every 10 ms for up to 5 s for the started list-fetch service, idling the list
        // server's side on each pass.
        for (long limit = System.currentTimeMillis() + 5000; shadowOf(f.app).peekNextStartedService() == null; Thread.sleep(10)) {
            assertTrue("list fetch started", System.currentTimeMillis() < limit);
            ConfigServerFixture.idle();
        }
        // The fixture runs the started fetch against its server; the REQUEST_TEMPLATE check and
        // the extras below confirm what the fetch was started with.
        Intent fetch = lists.runStartedService(EscalationTemplateIntentService.class);
        assertTrue(f.centre.getEventCodes().contains(REQUEST_TEMPLATE));
        assertEquals("UNIT7@TESTDOMAIN", fetch.getStringExtra("EscalationID"));
        assertEquals(storedVersion, fetch.getStringExtra("TemplateVersion"));
        f.idle();
        return screen;
    }

    /** A listener ahead of the screen's that holds the template response until released. */
    private static class Hold implements SafetyLinkCommunicationsListener {
        /**
         * arrived tells the test thread that the response is in; release lets the delivering
         * thread go on.
         */
        final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        /**
         * Written on the delivering thread and read on the test thread.
         */
        volatile EscalationInformationRecord response;

        /**
         * Ignores every other message type. For the template response it stores the value,
         * signals, then waits up to 5 s to be released, so a release that never comes cannot hang
         * delivery for good.
         */
        @Override public void onCommunicationsSignalService(ALONE_MESSAGE_TYPE type, Object value) {
            if (type != ALONE_MESSAGE_TYPE.TEMPLATE_RESPONSE)
                return;
            response = (EscalationInformationRecord) value;
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the delivering thread still sees it.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * The other callbacks are not needed for holding the response and do nothing.
         */
        @Override public void onCommunicationsStateChange(CommunicationsState state) { }

        @Override public void onCommunicationsStatusChange(CommunicationsState.Status status, String message) { }

        @Override public void onCommunicationsTransmitResult(boolean ok, int id, String reason) { }

        @Override public void onCommunicationsConnectionStatusChange(ConnectionStatus status) { }
    }
}
