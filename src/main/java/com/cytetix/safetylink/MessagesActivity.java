/*
 * Shows the messages received by SafetyLinkService in a grid, in reverse list order, and opens
 * MessageDetailsActivity for the tapped one. onStart binds to the service. Once connected, the
 * activity registers as a communications listener, loads the message list under lock and refreshes
 * the screen. Later refreshes (resume, text-message signal, deletion result) also swap the whole
 * list under the same lock before calling updateScreenComponents, and MessageSummaryAdapter reads
 * that shared list. While resumed, a local broadcast receiver turns escalation and message alerts
 * into dialogs; onPause unregisters it, and onDestroy detaches the listener and unbinds.
 */
package com.cytetix.safetylink;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.calamp.MessageRecord;
import com.cytetix.common.BaseActivity;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkService;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Display all messages downloaded for the messages activity.
 * MessageDetailsActivity shows the details of the message record is selected.
 */
public class MessagesActivity extends BaseActivity
        implements
        AdapterView.OnItemClickListener,
        SafetyLinkCommunicationsListener {

    /**
     * Message list fetched from the service. It is null until the first fetch and is only ever
     * replaced as a whole, always while holding lock, so the adapter reads either the old list or
     * the new one.
     */
    private List<MessageRecord> messageRecords;

    private GridView gridViewMessagesSummary;

    // Used to lock local data (cache) used by MessageSummaryAdapter.
    private Object lock = new Object();

    // Connection to the SafetyLinkService.
    private ServiceConnection      safetylinkConnection;

    // Local reference of the service.
    private SafetyLinkService        safetylinkService;

    // Set when safetylinkService is bound.
    private boolean                  safetylinkServiceIsBound;

    // Receives local broadcast alerts
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String actionType = intent.getAction();

            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(actionType)) {
                // Consume the pending escalation alert status.
                GlobalData.GetEscalationAlertStatus();

                String escalationAlertText = intent.getStringExtra("escalation_alert_text");

                // A missing text extra becomes an empty string, so the alert dialog still opens.
                if (escalationAlertText == null) {
                    escalationAlertText = "";
                }

                Utilities.generateAlertDialog(
                        MessagesActivity.this,
                        escalationAlertText);

                // Cancel a schedule boundary warning notification, if any.
                notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);

            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(actionType)) {
                // Message alert. Send a message read intent back to the service.
                // Note that the service may request broadcast of pending message alerts, so ensure the status is consumed.
                // This must be done even if the currently visible screen is not interested in the message.
                GlobalData.GetMessageAlertStatus();

                // Falls back to -1 when the extra is absent, and that value is forwarded unchanged
                // in the read broadcast below.
                long messageId = intent.getLongExtra("message_alert_id", -1);

                // Tell the service this message has been read, even if the currently visible screen is not interested in the message.
                Intent broadcastIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                broadcastIntent.putExtra("message_alert_id", messageId);
                LocalBroadcastManager.getInstance(MessagesActivity.this).sendBroadcast(broadcastIntent);

                // Show a dialogue box to the user notifying them of an incoming text.
                Utilities.generateMessageAlertDialog(
                        MessagesActivity.this,
                        intent.getStringExtra("message_alert_msg"));

                // Cancel the permanent text message notification.
                notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    ////

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the custom fonts to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the inflated layout picks up the theme
        // attributes.
        UtilitiesScreen.setTheme(this);

        setContentView(R.layout.activity_messages);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_messages, R.attr.SL_RegularFont, this));

        gridViewMessagesSummary = (GridView) findViewById(R.id.gridViewMessagesSummary);
        // The adapter reads messageRecords, which is still null here, so the grid stays empty
        // until the service connection supplies the list.
        gridViewMessagesSummary.setAdapter(new MessageSummaryAdapter(this));
        gridViewMessagesSummary.setOnItemClickListener(this);

        // The hardware volume keys adjust the notification stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages_activity, menu);

        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The messages are deleted only when the service is bound, but the activity closes with
        // RESULT_CANCELED either way.
        if (id == R.id.menu_delete_all) {
            // Delete all messages.
            if (safetylinkServiceIsBound) {
                safetylinkService.DeleteAllMessagesReceived();
            }

            setResult(RESULT_CANCELED);
            finish();

            return true;

        } else if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds only when no service reference is held. After onStop the reference survives until
        // onDestroy, so a restart does not open a second connection.
        if (safetylinkService == null) {
            safetylinkConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Service is bound; service is a local IBinder.
                    SafetyLinkService.SafetyLinkBinder binder = (SafetyLinkService.SafetyLinkBinder) service;
                    // The service runs in this process, so the binder gives direct access to the
                    // service object.
                    safetylinkService = binder.getService();
                    safetylinkServiceIsBound = true;

                    safetylinkService.addSafetyLinkCommunicationsListener(MessagesActivity.this);

                    // Retrieve messages.
                    synchronized (lock) {
                        messageRecords = safetylinkService.GetMessagesReceived();
                    }

                    updateScreenComponents();

                    // Opening this screen counts as seeing the messages, so the text message
                    // notification is cleared once the list is loaded.
                    safetylinkService.clearTextMessageNotification();
                }

                public void onServiceDisconnected(ComponentName className) {
                    // Called when the service goes away unexpectedly. The connection object is
                    // kept, so onDestroy still unbinds it.
                    safetylinkServiceIsBound = false;
                    safetylinkService = null;
                }
            };

            // Binding is asynchronous, so on first start onResume usually runs before
            // onServiceConnected and skips its bound-only steps. onServiceConnected then repeats
            // the fetch and the refresh.
            bindService(new Intent(this, SafetyLinkService.class), safetylinkConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check if we need to change states
        CalAMP_Constants.ALONE_ACTION_TYPE nextState = GlobalData.GetStateChangeRequested();
        // Any requested state other than NULL closes this screen with RESULT_CANCELED before the
        // rest of the resume work runs.
        if (nextState != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (safetylinkServiceIsBound) {
            // Retrieve messages.
            synchronized (lock) {
                messageRecords = safetylinkService.GetMessagesReceived();
            }

            safetylinkService.clearTextMessageNotification();
        }

        // Runs even when unbound, so a null list still shows the no-messages layout.
        updateScreenComponents();

        // Respond to local broadcast requests
        IntentFilter alertFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        alertFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        // Registered here and unregistered in onPause, so alerts are handled only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, alertFilter);

        // Clear any outstanding notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Shows an escalation alert that was raised while no receiver was listening, such as
        // before this screen resumed.
        if (GlobalData.GetEscalationAlertStatus()) {
            // Cancel a schedule boundary warning notification, if any.
            notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            Utilities.generateAlertDialog(
                    MessagesActivity.this,
                    GlobalData.GetEscalationAlertMessage());
        }

        // Show a dialogue box to the user notifying them of an incoming text.
        // Cancel the permanent text message notification if there is any new text to read.
        // Messages are marked read when the dialog is opened.
        if (safetylinkServiceIsBound && GlobalData.GetMessageAlertStatus()) {
            notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);

            // Each unread message is marked read and gets its own dialog, so three unread messages
            // open three dialogs.
            for (MessageRecord mr : safetylinkService.GetMessagesReceived()) {
                if (mr.getUnread()) {
                    safetylinkService.MarkMessageRead(mr.getId());
                    Utilities.generateMessageAlertDialog(
                            MessagesActivity.this,
                            mr.getText());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop responding to local broadcast requests
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches this activity from the grid so the view no longer holds it as a listener.
        gridViewMessagesSummary.setOnItemClickListener(null);

        // The flag is cleared first so code that tests it stops using the service before the
        // connection is released.
        safetylinkServiceIsBound = false;

        if (safetylinkService != null) {
            safetylinkService.removeSafetyLinkCommunicationsListener(this);
        }

        if (safetylinkConnection != null) {
            // Unbinding uses the same connection object passed to bindService, and both references
            // are then dropped.
            unbindService(safetylinkConnection);
            safetylinkConnection = null;
            safetylinkService      = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        switch (requestCode) {
            // 10 is the request code passed to startActivityForResult in onItemClick.
            case 10:
                // Message details activity. Delete a message.
                if (resultCode == 1) {
                    // -1 means the details screen returned no id, and nothing is deleted.
                    long messageId = intentResult.getLongExtra("extraMessageId", -1);

                    if (messageId != -1) {
                        if (safetylinkServiceIsBound) {
                            // After the delete, the list is fetched again from the service rather
                            // than edited locally.
                            safetylinkService.DeleteMessagesReceived(messageId);

                            synchronized (lock) {
                                messageRecords = safetylinkService.GetMessagesReceived();
                            }

                            updateScreenComponents();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    private void updateScreenComponents() {
        int recordCount = 0;

        if (messageRecords != null) {
            recordCount = messageRecords.size();
        }

        // Zero records, including a null list, shows the no-messages layout; otherwise the count
        // panel shows the size, for example "3" for three records.
        if (recordCount == 0) {
            ((LinearLayout) findViewById(R.id.linearLayoutMessageCount)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.linearLayoutNoMessages)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.linearLayoutNoMessages)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.linearLayoutMessageCount)).setVisibility(View.VISIBLE);

            ((TextView) (findViewById(R.id.textViewLastCount))).setText(String.valueOf(recordCount));
        }

        MessageSummaryAdapter messageSummaryAdapter = (MessageSummaryAdapter) gridViewMessagesSummary.getAdapter();
        // Makes the grid call getCount again, which also recomputes maximumRecordIndex for the new
        // list.
        messageSummaryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(MessagesActivity.this, MessageDetailsActivity.class);

        synchronized (lock) {
            // The item is re-read under lock. If the list changed after the tap so that this row's
            // id no longer matches the clicked id, the click is ignored.
            MessageRecord mr = (MessageRecord) adapterView.getItemAtPosition(position);
            if (mr.getId() == id) {
                intent.putExtra("requestcode",       10);
                intent.putExtra("extraMessageId",    mr.getId());
                intent.putExtra("extraDate",         Utilities.formatDateTime(mr.getDate(), true, this));
                intent.putExtra("extraFrom",         mr.getFrom());
                intent.putExtra("extraMessage",      mr.getText());
            } else {
                return;
            }
        }

        // The result comes back to onActivityResult with the same request code.
        startActivityForResult(intent, 10);
    }

    // Adapter used to display data in the grid view control.
    private class MessageSummaryAdapter extends BaseAdapter {

        /**
         * Index of the last record, set by getCount. Position i maps to list index
         * maximumRecordIndex - i, so with 3 records position 0 reads index 2 and position 2 reads
         * index 0. The mapping relies on getCount having run since the list last changed.
         */
        private int maximumRecordIndex;
        private Context context;

        public MessageSummaryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            int recordCount = 0;

            synchronized (lock) {
                if (messageRecords != null) {
                    recordCount = messageRecords.size();
                }

                // With no records this becomes -1.
                maximumRecordIndex = recordCount - 1;
            }
            return recordCount;
        }

        @Override
        public Object getItem(int i) {
            MessageRecord messageRecord = null;

            synchronized (lock) {
                try {
                    // An out-of-range index or a null list is caught, and null is returned.
                    messageRecord = messageRecords.get(maximumRecordIndex - i);
                } catch (Exception ex) {
                }
            }

            return messageRecord;
        }

        @Override
        public long getItemId(int i) {
            // Stays -1 when the position has no record.
            long messageId = -1;

            synchronized (lock) {
                try {
                    messageId = messageRecords.get(maximumRecordIndex - i).getId();
                } catch (Exception ex) {
                }
            }

            return messageId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A new row is inflated on every call, and the recycled view argument is not reused.
            View rowView = getLayoutInflater().inflate(R.layout.layout_message_summary, viewGroup, false);

            MessageRecord mr = null;

            synchronized (lock) {
                try {
                    int index = maximumRecordIndex - i;
                    mr = messageRecords.get(index);
                } catch (Exception ex) {
                }
            }

            ((TextView) rowView.findViewById(R.id.textViewMessageDate)).setText(Utilities.formatDateTime(mr.getDate(), true, context));
            ((TextView) rowView.findViewById(R.id.textViewMessageFrom)).setText(mr.getFrom());
            ((TextView) rowView.findViewById(R.id.textViewMessageText)).setText(mr.getText());

            return rowView;
        }
    }

    @Override
    public void onCommunicationsStateChange(CommunicationsState cs) {

    }

    @Override
    public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE messageCode, Object arg) {
        // Only TEXT_MESSAGE triggers a refresh; every other message type is ignored.
        switch (messageCode) {
            case TEXT_MESSAGE:
                // The listener may be called off the main thread, so the refetch and view update
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            messageRecords = safetylinkService.GetMessagesReceived();
                        }

                        updateScreenComponents();
                    }
                });
                break;
        }
    }

    @Override
    public void onCommunicationsConnectionStatusChange(ConnectionStatus connectionStatus) {
    }

    @Override
    public void onCommunicationsTransmitResult(boolean b, int i, String s) {
    }

    @Override
    public void onCommunicationsStatusChange(CommunicationsState.Status status, String s) {
    }
}
