/*
 * Shows bundled HTML help in a WebView and relays service alerts while open. onCreate chooses one
 * of two asset pages depending on Utilities.isSonim(), configures the WebView and loads the page.
 * The Home menu item reloads the start page with its history wiped, coordinating with the two
 * WebView callbacks through the clearHistoryAgain flag. Back moves through the WebView history; at
 * its start a second consecutive press closes the screen, tracked by allowClose. Between onResume
 * and onPause a local broadcast receiver shows escalation and message alerts as dialogs and
 * cancels their notifications.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HelpActivity extends Activity {

    private static final String HelpURL = "file:///android_asset/Help/Default.htm";
    private static final String HelpSonimURL = "file:///android_asset/Help/Default_Sonim.htm";

    /**
     * Set once in onCreate. Home reuses it to reload the same start page.
     */
    private String urlToUse;

    private WebView webView;
    /**
     * True only right after a back press at the start of history has shown the "Press again"
     * toast.
     */
    private boolean allowClose;
    /**
     * Set by Home and cleared by whichever callback first sees the reload finish, so history is
     * cleared once per Home.
     */
    private boolean clearHistoryAgain;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_help);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_help, R.attr.SL_RegularFont,this));

        // CookieManager is a single instance, so this refuses cookies for every WebView in the
        // process, not just this one.
        CookieManager.getInstance().setAcceptCookie(false);

        if(Utilities.isSonim()) {
            urlToUse = HelpSonimURL;
        } else {
            urlToUse = HelpURL;
        }

        webView = (WebView) findViewById(R.id.webViewHelp);

        webView.setHorizontalScrollBarEnabled(false);
        // Pages are always loaded fresh from the assets rather than from cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Lets script running in a file: page read other file: URLs.
        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Clearing again once the load reaches 100% ensures the page shown before Home is
                // no longer a back target. The flag reset stops the clear from repeating on later
                // loads.
                if  (progress == 100 && clearHistoryAgain)  {
                    view.clearHistory();
                    clearHistoryAgain = false;
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Second route to the same clear, for when the page-finished callback arrives first.
            // The shared flag makes whichever comes second skip it.
            public void onPageFinished(WebView view, String url) {

                if  (clearHistoryAgain) {
                    view.clearHistory();
                    clearHistoryAgain = false;
                }
            }
        });

        webView.loadUrl(urlToUse);

        // Volume buttons control the notification stream while this screen is shown
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_close:
                setResult(RESULT_OK);
                finish();
                return true;

            case R.id.menu_home:
                // If webView is null, Home does nothing but still reports the item as handled.
                if  (webView != null) {
                    //Insure that webView.clearHistory in webChromeClient.onProgressChanged is not done in many cases when the view is changed twice (current url and new url)
                    clearHistoryAgain = true;
                    webView.clearCache(true);
                    webView.clearHistory();
                    // The current document is blanked before the start page loads.
                    webView.loadUrl("javascript:document.open();document.close();");
                    webView.loadUrl(urlToUse);

                }
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same rule as elsewhere in the app: a pending state change closes the screen before any
        // receiver is registered.
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        //Listen for local broadcasts
        IntentFilter localIntentFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        localIntentFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        // Registered in onResume and unregistered in onPause, so each registration has exactly one
        // matching removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, localIntentFilter);

        // An escalation alert that arrived while this screen was not listening is shown from
        // GlobalData on resume.
        if  (GlobalData.GetEscalationAlertStatus()) {
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }

        if  (GlobalData.GetMessageAlertStatus()) {
            //ask the service to send a previous messageAlert so we know to whom it was intended. That message will be processed in localAlertBroadcastReceiver
            Intent localMessageAlertBroadcastIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localMessageAlertBroadcastIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Important to unregister any receivers so those broadcasts can be received by other, possibly new, activities
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    }

    /** ===========================================================================================
        Method: onDestroy() *** Override ***
        Description: Clears the web view's cache and history and detaches its clients.
        =========================================================================================== */
    @Override
    public void onDestroy() {
        // The base class runs first, then the WebView is cleared. The null check covers an
        // activity whose onCreate never reached findViewById.
        super.onDestroy();
        if  (webView != null)  {
            webView.clearCache(true);
            webView.clearHistory();
            // Detaching the clients stops their callbacks from touching the flag of an activity
            // that is gone.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }
    }


    @Override
    public void onBackPressed() {
        if  (webView != null)  {

            // Trace: on the start page with no history, the first back sets allowClose and shows
            // the toast, and a second back finishes with RESULT_CANCELED. A back that navigates
            // within history resets the flag instead.
            if  (webView.canGoBack()) {
                webView.goBack();
                allowClose = false;
            } else  {
                if (allowClose) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    allowClose = true;
                    Utilities.ScreenCenteredToast(getApplicationContext(), "Press again to close.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key other than back resets allowClose, so the two closing presses must come one
        // after the other.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;

            default:
                allowClose = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** ===========================================================================================
        BroadcastReceiver: localAlertBroadcastReceiver
        Description: Processes an escalation alert message or an text message alert request sent by
        the SafetyLink service.
        =========================================================================================== */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Cancel Notifications
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String action = intent.getAction();
            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
                //Update Status
                GlobalData.GetEscalationAlertStatus();
                String messageText = intent.getStringExtra("escalation_alert_text");
                // A missing text extra becomes an empty string, so the dialog always gets a
                // string.
                if (messageText == null) messageText = "";
                Utilities.generateAlertDialog(HelpActivity.this, messageText);
                // The id passed is the R.integer resource identifier itself, not the integer that
                // resource holds.
                mNotificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);

            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                //Update Status
                GlobalData.GetMessageAlertStatus();
                // -1 stands in when the id extra is missing, and it is forwarded unchanged in the
                // read notice.
                long messagealertID = intent.getLongExtra("message_alert_id", -1);

                //mark the SL message as "read" so it isn't sent to new activities
                Intent localMessageAlertBroadcastIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                localMessageAlertBroadcastIntent.putExtra("message_alert_id", messagealertID);
                LocalBroadcastManager.getInstance(HelpActivity.this).sendBroadcast(localMessageAlertBroadcastIntent);

                // The message text goes to the dialog as received, and it is null if the extra is
                // absent.
                Utilities.generateMessageAlertDialog(HelpActivity.this, intent.getStringExtra("message_alert_msg"));
                mNotificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };
}
