/*
 * Checks the bundled help and What's New pages reached through menu clicks from the login or main
 * screen. page() confirms which asset URL a web view loaded and reads that asset so the test can
 * look for the expected text. The manufacturer reported by Build decides which help page loads.
 * What's New is shown once per version: the main screen records the version it showed in its own
 * preferences and skips the dialog when the stored value matches.
 */
package com.cytetix.safetylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Help and What's New: the bundled pages the login and main screens open. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Prefix of WebView URLs for files in the app's assets folder.
     */
    private static final String ASSET = "file:///android_asset/";
    private LinkedScreenFixture f;

    @After
    public void unlink() {
        if (f != null)
            f.close();
    }

    @Test
    public void helpFromLoginShowsTheHelpPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_help);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        assertTrue(page(help, R.id.webViewHelp, "Help/Default.htm").contains("Messages:"));
    }

    @Test
    public void helpOnASonimPhoneShowsTheSonimPage() throws Exception {
        // Set before the help screen is built so that its choice of page sees this manufacturer.
        ShadowBuild.setManufacturer("sonimtech");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(page(help, R.id.webViewHelp, "Help/Default_Sonim.htm").contains("Sonim keys:"));
        // Home reloads the page the screen started with, so the manufacturer-specific page stays
        // the home page.
        shadowOf(help).clickMenuItem(R.id.menu_home);
        assertEquals("Home is the page it started with", ASSET + "Help/Default_Sonim.htm",
                shadowOf((WebView) help.findViewById(R.id.webViewHelp)).getLastLoadedUrl());
    }

    /** Back walks the page history first, then asks for a second press before it closes. */
    @Test
    public void backStepsThroughPagesThenNeedsTwoPresses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.webViewHelp);
        // Two history entries model a followed link, with the second as the current page.
        shadowOf(web).pushEntryToHistory(ASSET + "Help/Default.htm");     // the user follows a link
        shadowOf(web).pushEntryToHistory(ASSET + "Help/Other.htm");
        help.onBackPressed();
        assertEquals(ASSET + "Help/Default.htm", web.getUrl());
        // At the first page, Back no longer moves through history; it warns once, and the third
        // press finishes the screen with RESULT_CANCELED.
        help.onBackPressed();
        assertEquals("Press again to close.", ShadowToast.getTextOfLatestToast());
        assertFalse(help.isFinishing());
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
    }

    @Test
    public void mainShowsTheShortWhatsNewAndOpensTheFullPageAndHelp() throws Exception {
        MainActivity main = (f = new LinkedScreenFixture("")).mainScreen();
        // Only dialogs titled What's New are counted, so other dialogs the main screen shows do
        // not affect the count of one.
        List<AlertDialog> shown = whatsNewDialogs();
        assertEquals(1, shown.size());
        assertEquals("Whats New in 1.0.0.1", shadowOf(shown.get(0)).getTitle().toString());
        assertEquals("This version contains fixes and improvements.", shadowOf(shown.get(0)).getMessage().toString().trim());
        // The version shown is stored so the next start can compare against it.
        assertEquals("recorded for the next start", "1.0.0.1", f.app.getSharedPreferences(MainActivity.WhatsNewName, Context.MODE_PRIVATE)
                .getString(MainActivity.WhatsNewTag, null));

        shadowOf(main).clickMenuItem(R.id.menu_whats_new);
        WhatsNewActivity whatsNew = f.startChild(main, WhatsNewActivity.class);
        assertTrue(page(whatsNew, R.id.webViewWhatsNew, "WhatsNew/WhatsNewFull.html").contains("What's New"));
        shadowOf(whatsNew).clickMenuItem(R.id.menu_close);
        f.returnToParent(main, whatsNew);

        shadowOf(main).clickMenuItem(R.id.menu_help);
        HelpActivity help = f.startChild(main, HelpActivity.class);
        assertTrue(page(help, R.id.webViewHelp, "Help/Default.htm").contains("Messages:"));
    }

    @Test
    public void whatsNewIsNotShownAgainForTheSameVersion() throws Exception {
        f = new LinkedScreenFixture("");
        // Storing the current version beforehand means the main screen finds it already shown.
        f.app.getSharedPreferences(MainActivity.WhatsNewName, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.WhatsNewTag, "1.0.0.1").commit();      // shown at an earlier start
        f.mainScreen();
        assertEquals(0, whatsNewDialogs().size());
    }

    private static List<AlertDialog> whatsNewDialogs() {
        List<AlertDialog> found = new ArrayList<>();
        // String.valueOf turns a missing title into "null", which does not match the prefix.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).startsWith("Whats New"))
                found.add((AlertDialog) dialog);
        return found;
    }

    /** Checks the screen's web view loaded the bundled page at path, and returns that page. */
    private static String page(Activity screen, int webViewId, String path) throws Exception {
        StartupActivityTest.print(screen);
        assertEquals(ASSET + path, shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl());
        // The asset is read as UTF-8, and try-with-resources closes the stream; a missing path
        // throws and fails the test.
        try (InputStream in = screen.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
