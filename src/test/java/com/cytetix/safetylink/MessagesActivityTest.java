/*
 * Reads and deletes texts that the fixture's simulated monitor centre sends, starting from an
 * empty messages list. Each sendText reaches the open MessagesActivity asynchronously, so the test
 * waits on the count helper, which reads the count shown on screen. A message tapped in the grid
 * opens in MessageDetailsActivity, whose delete menu removes it before returnToParent brings back
 * the shorter list.
 */
package com.cytetix.safetylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Texts from the monitor centre, read in MessagesActivity and MessageDetailsActivity and deleted there. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    /**
     * Made fresh in link and closed in unlink for each test.
     */
    private LinkedScreenFixture f;

    @Before
    public void link() throws Exception {
        f = new LinkedScreenFixture("");
    }

    @After
    public void unlink() {
        f.close();
    }

    @Test
    public void textsFromTheCentreAreReadThenDeletedOneAndAll() {
        MainActivity main = f.mainScreen();
        main.findViewById(R.id.imageButtonMessages).performClick();
        MessagesActivity messages = f.startChild(main, MessagesActivity.class);
        // With no messages, the empty-state layout is the one shown.
        assertEquals(View.VISIBLE, messages.findViewById(R.id.linearLayoutNoMessages).getVisibility());

        assertTrue(f.centre.sendText("Dispatch", "Call the desk when you can, Zoë"));
        f.await("the text listed", () -> count(messages).equals("1"), 3000);
        // A text that arrives while the list is open raises an alert dialog carrying its sender's
        // title and its body.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Message Received", shadowOf(alert).getTitle().toString());
        assertEquals("Call the desk when you can, Zoë", shadowOf(alert).getMessage().toString());
        NotificationManager notifications = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While that alert is shown, no text-message notification is posted.
        assertNull(shadowOf(notifications).getNotification(R.integer.notificationSafetyLinkTextMessageID));
        // The first message in the service's list becomes read, but the flag is set
        // asynchronously, so the test waits up to 2 s for it.
        f.await("read", () -> !f.service.GetMessagesReceived().get(0).getUnread(), 2000);

        assertTrue(f.centre.sendText("Supervisor", "Shift ends early today"));
        f.await("both listed", () -> count(messages).equals("2"), 3000);
        GridView grid = messages.findViewById(R.id.gridViewMessagesSummary);
        shadowOf(grid).populateItems();
        // The newer text is placed first in the grid.
        assertEquals("Supervisor", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewMessageFrom)).getText().toString());
        shadowOf(grid).performItemClick(0);
        MessageDetailsActivity details = f.startChild(messages, MessageDetailsActivity.class);
        assertEquals("Supervisor", ((TextView) details.findViewById(R.id.textViewFrom)).getText().toString());
        assertEquals("Shift ends early today", ((TextView) details.findViewById(R.id.textViewMessageBody)).getText().toString());
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        f.returnToParent(messages, details);
        assertEquals("1", count(messages));
        // Deleting the newer message leaves the first text as the only entry in the service's
        // list.
        assertEquals("Dispatch", f.service.GetMessagesReceived().get(0).getFrom());

        shadowOf(messages).clickMenuItem(R.id.menu_delete_all);
        // After delete all, the service returns null rather than an empty list.
        assertNull(f.service.GetMessagesReceived());
        f.returnToParent(main, messages);
        // Returning from the messages screen leaves the main screen running.
        assertFalse(main.isFinishing());
    }

    /**
     * Returns "0" while the count layout is hidden and the count text otherwise, so the waits can
     * compare against "1" or "2" in either case.
     */
    private static String count(MessagesActivity messages) {
        return messages.findViewById(R.id.linearLayoutMessageCount).getVisibility() != View.VISIBLE ? "0"
                : ((TextView) messages.findViewById(R.id.textViewLastCount)).getText().toString();
    }
}
