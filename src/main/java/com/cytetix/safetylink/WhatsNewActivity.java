/*
 * Shows the bundled What's New HTML page in a WebView with cookies, JavaScript, caching and file
 * access turned off. Up closes with RESULT_CANCELED and the Close menu item closes with RESULT_OK.
 * The screen closes itself on resume while a state change is pending; otherwise it listens for
 * local escalation and message alerts until paused. onDestroy clears the WebView's cache and
 * history and detaches its clients.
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
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WhatsNewActivity extends Activity {

    /**
     * Points into the app's assets; the android_asset path stays readable even with
     * setAllowFileAccess(false) below, since that setting covers file system access only.
     */
    private static final String WhatsNewURL = "file:///android_asset/WhatsNew/WhatsNewFull.html";

    private WebView                         webView;
    /**
     * When true, the next completed load clears the back history and resets the flag. Both the
     * chrome client and the view client check it, and whichever runs first does the clearing.
     */
    private boolean                         clearHistoryAgain;

    /**
     * Same handling as in VehicleIDActivity. An escalation alert shows its text in a dialog and
     * cancels the schedule boundary warning notification. A message alert is reported read by id,
     * shown, and its text message notification is cancelled.
     */
    private BroadcastReceiver               localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String action = intent.getAction();
            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
                GlobalData.GetEscalationAlertStatus();
                String message = intent.getStringExtra("escalation_alert_text");
                if (message == null) {
                    message = "";
                }
                Utilities.generateAlertDialog(WhatsNewActivity.this, message);
                notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                GlobalData.GetMessageAlertStatus();
                long messageId = intent.getLongExtra("message_alert_id", -1l);

                // Mark as being read so it won't come up again
                Intent readMessageIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                readMessageIntent.putExtra("message_alert_id", messageId);
                LocalBroadcastManager.getInstance(WhatsNewActivity.this).sendBroadcast(readMessageIntent);

                Utilities.generateMessageAlertDialog(WhatsNewActivity.this, intent.getStringExtra("message_alert_msg"));
                notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wrapping so the custom fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_whats_new);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Logo
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));

        // Title
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_whats_new, R.attr.SL_RegularFont, this));

        // Disable acceptance of cookies
        CookieManager.getInstance().setAcceptCookie(false);

        // The web view
        webView = (WebView) findViewById(R.id.webViewWhatsNew);
        // CookieManager above is a process-wide singleton, so turning cookies off there affects
        // every WebView in the app, not only this one.
        webView.setHorizontalScrollBarEnabled(false);
        // LOAD_NO_CACHE makes each load read the asset afresh rather than from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        
        webView.setWebChromeClient(new WebChromeClient()  {
            public void onProgressChanged(WebView view, int progress) {
                // Progress 100 marks a finished load.
                if (progress == 100  &&  clearHistoryAgain) {
                    view.clearHistory();
                    clearHistoryAgain = false;
                }
            }  
        });  
        webView.setWebViewClient(new WebViewClient() {  
            public void onPageFinished(WebView view, String url) {  
                if (clearHistoryAgain) {
                    view.clearHistory();
                    clearHistoryAgain = false;
                }
            }  
        });  

        // Loading starts only after both clients are attached, so their callbacks see this load.
        webView.loadUrl(WhatsNewURL); 

        // Ensure that the notification volume is used regardless of which volume button is pressed
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.whats_new_activity, menu);

        // Ensure that all of the MenuItem valid words are not corrupted by a "&" or a ","
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    /**
     * Up and Close both finish the screen and differ only in the result code returned to the
     * caller.
     */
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
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Is this action alone?
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            // A pending state change from GlobalData closes this screen at once, before the alert
            // receiver is registered.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Register local alert receiver
        IntentFilter localAlertIntentFilter =
                new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        localAlertIntentFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        // Registration here pairs with unregistration in onPause, so alerts are handled only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(WhatsNewActivity.this).registerReceiver(localAlertBroadcastReceiver, localAlertIntentFilter);
        // If there is an escalation alert pending, show it now
        if (GlobalData.GetEscalationAlertStatus() == true) {
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }
        // If there is an message alert pending, show it now
        if (GlobalData.GetMessageAlertStatus() == true) {
            // Pending messages are requested again rather than read directly; the receiver
            // registered above can handle any resulting message_alert.
            Intent rebroadcastPendingMessagesIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(rebroadcastPendingMessagesIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //  Unregister local alert receiver
        LocalBroadcastManager.getInstance(WhatsNewActivity.this).unregisterReceiver(localAlertBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // clearCache(true) also removes disk cache files, and setting the clients to null
            // releases the WebView's references to these anonymous callbacks, which hold this
            // activity.
            webView.clearCache(true);
            webView.clearHistory();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }
    }

}
