package com.cytetix.service;

import static com.cytetix.service.ConfigServerFixture.CALLSIGN;
import static com.cytetix.service.ConfigServerFixture.configurationRequest;
import static com.cytetix.service.ConfigServerFixture.runDirect;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cytetix.configuration.RCCOptions;
import com.cytetix.service.IntentResultReceiver.INTENT_RESULT_STATUS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fetch an escalation list: EscalationTemplateIntentService with the extras
 * ConfigureEscalationsActivity gives it (the list URL of the fetched configuration, the escalation
 * id of the centre's template response, the version held): an unknown list and a missing version.
 * (ConfigureEscalationsActivityTest runs the whole screen, with a newer list and the current one.)
 */
@RunWith(RobolectricTestRunner.class)
public class EscalationListTest {
    private static final String ESCALATION_ID = "UNIT7@TESTDOMAIN";     // as the monitor-centre stand-in gives it
    private ConfigServerFixture f;

    @Before
    public void start() throws Exception {
        f = new ConfigServerFixture();
        assertEquals(INTENT_RESULT_STATUS.SUCCESS, runDirect(ConfigurationIntentService.class, configurationRequest(f.app, CALLSIGN)).status);
    }

    @After
    public void stop() {
        if (f != null)
            f.close();
    }

    private ConfigServerFixture.Answer fetch(String escalationId, String version) {
        Intent intent = new Intent(f.app, EscalationTemplateIntentService.class)
                .putExtra("Action", EscalationTemplateIntentService.ESCALATION_TEMPLATE_REQUEST_TYPE.GET_TEMPLATE_DATA)
                .putExtra("EscalationURL", new RCCOptions(f.app).getString(RCCOptions.Options.EscalationListsURL, ""))
                .putExtra("EscalationID", escalationId)
                .putExtra("TemplateVersion", version);
        return runDirect(EscalationTemplateIntentService.class, intent);
    }

    @Test
    public void unknownListIsNoServerAndMissingVersionSendsNothing() {
        assertEquals(INTENT_RESULT_STATUS.NO_SERVER, fetch("UNIT9@TESTDOMAIN", "0").status);
        f.server.stop();
        assertEquals(INTENT_RESULT_STATUS.ERROR, fetch(ESCALATION_ID, "").status);
    }
}
