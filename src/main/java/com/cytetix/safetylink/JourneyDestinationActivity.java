/*
 * Lets the user edit a free-text journey destination and keeps a list of recent destinations that
 * can be picked, erased one at a time or cleared. onCreate loads the saved destination from
 * UserDefaultOptions and the recent records from StorageRecentJourneyDestination. onBackPressed
 * trims and shortens the text, moves it to the newest end of the recent list, stores it when
 * changed, and finishes with RESULT_OK or RESULT_CANCELED. Changes to the recent list only set a
 * dirty flag, and onDestroy writes the list back once. The inner adapter reads the shared list in
 * reverse so the newest entry shows first, and uses the shared lock for reads.
 */
package com.cytetix.safetylink;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.BaseActivity;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.RecentJourneyDestinationRecord;
import com.cytetix.configuration.StorageRecentJourneyDestination;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.control.WatchedEditText;
import com.cytetix.service.GlobalData;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class JourneyDestinationActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, WatchedEditText.WatchedKeyCallback {
    /**
     * Working destination text; set from the edit box on back, on erase and on taps on the box or
     * a recent entry.
     */
    private String journeyDestination;
    /**
     * Destination as loaded in onCreate; onBackPressed compares against it to choose RESULT_OK or
     * RESULT_CANCELED.
     */
    private String originalJourneyDestination;
    /**
     * Shared with the adapter, whose reads of the record list and the long-click lookup
     * synchronize on it.
     */
    private Object lock = new Object();
    /**
     * Kept oldest first: new entries are appended at the end and the oldest are removed from index
     * 0 when the cap is exceeded. onCreate replaces this empty list with the stored records.
     */
    private List<RecentJourneyDestinationRecord> recentJourneyDestinationRecords = new ArrayList<RecentJourneyDestinationRecord>();
    /**
     * Set by every change to the record list; onDestroy saves the list only when this is true, so
     * an unchanged list is never rewritten.
     */
    private boolean recentJourneyDestinationRecordsDirty;

    private WatchedEditText watchedEditTextJourneyDestination;
    private ListView listViewRecentJourneyDestinationList;
    private ImageView imageViewErase;

    /**
     * Handles local alerts while the screen is resumed. An escalation alert shows its text, or an
     * empty string when the extra is missing, and cancels the schedule boundary notification. A
     * message alert broadcasts a read notice with its id (-1 when absent), shows the message and
     * cancels the text message notification.
     */
    private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String action = intent.getAction();

            if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action)) {
                GlobalData.GetEscalationAlertStatus();
                String message = intent.getStringExtra("escalation_alert_text");
                message = message == null ? "" : message;
                Utilities.generateAlertDialog(JourneyDestinationActivity.this, message);
                mNotificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                GlobalData.GetMessageAlertStatus();
                long messageId = intent.getLongExtra("message_alert_id", -1);
                Intent localIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                localIntent.putExtra("message_alert_id", messageId);
                LocalBroadcastManager.getInstance(JourneyDestinationActivity.this).sendBroadcast(localIntent);
                Utilities.generateMessageAlertDialog(JourneyDestinationActivity.this, intent.getStringExtra("message_alert_msg"));
                mNotificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    /**
     * Wraps the base context with Calligraphy before the activity uses it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The theme is set before setContentView so the layout inflates with it. The erase icon starts
     * hidden and is shown only when a non-empty destination was saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_journey_destination);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_journey_destination, R.attr.SL_RegularFont, this));

        watchedEditTextJourneyDestination = (WatchedEditText) findViewById(R.id.watchedEditTextJourneyDestination);
        imageViewErase = (ImageView) findViewById(R.id.imageViewErase);
        imageViewErase.setVisibility(View.INVISIBLE);

        listViewRecentJourneyDestinationList = (ListView) findViewById(R.id.listViewRecentJourneyDestinationList);
        listViewRecentJourneyDestinationList.setAdapter(new RecentJourneyDestinationAdapter(this));
        listViewRecentJourneyDestinationList.setOnItemClickListener(this);
        listViewRecentJourneyDestinationList.setOnItemLongClickListener(this);

        // The adapter reads this field on every call, so replacing the list here is picked up
        // without setting a new adapter.
        recentJourneyDestinationRecords = new StorageRecentJourneyDestination(this).getRecords();

        UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
        journeyDestination = userDefaultOptions.getString(UserDefaultOptions.Options.JourneyDestination, "");

        watchedEditTextJourneyDestination.setText(journeyDestination);
        if ((journeyDestination != null) && (!journeyDestination.isEmpty()))
            imageViewErase.setVisibility(View.VISIBLE);

        // Snapshot taken after loading, so it holds exactly what was stored; "" when nothing was
        // saved.
        originalJourneyDestination = journeyDestination;

        // Typed text passes through EmojiInputFilter, and IME actions from the box reach
        // watchedKeyPressOccurred through the callback.
        watchedEditTextJourneyDestination.setFilters(new InputFilter[]{new EmojiInputFilter()});
        watchedEditTextJourneyDestination.setCallback(this);

        // Hardware volume keys adjust the notification stream while this screen is shown.
        int volumeControlStream = AudioManager.STREAM_NOTIFICATION;
        setVolumeControlStream(volumeControlStream);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.journey_destination_activity, menu);
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    /**
     * Home and Cancel finish without saving anything. Done goes through onBackPressed so the edit
     * is saved. Delete all empties the recent list, marks it dirty so onDestroy stores the empty
     * list, and refreshes the rows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            case R.id.menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_done:
                onBackPressed();
                break;

            case R.id.menu_delete_all:
                recentJourneyDestinationRecords.clear();
                recentJourneyDestinationRecordsDirty = true;
                ((RecentJourneyDestinationAdapter) listViewRecentJourneyDestinationList.getAdapter()).notifyDataSetChanged();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any requested state change other than NULL closes the screen at once as cancelled,
        // skipping the refresh and alert handling below.
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((RecentJourneyDestinationAdapter) listViewRecentJourneyDestinationList.getAdapter()).notifyDataSetChanged();

        // Registered here and unregistered in onPause, so alert dialogs appear only while this
        // screen is in front.
        IntentFilter intentFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        intentFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, intentFilter);

        // Shows an escalation alert still pending in GlobalData, and asks for a pending message
        // alert to be rebroadcast so the receiver above shows it.
        if (GlobalData.GetEscalationAlertStatus()) {
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }
        if (GlobalData.GetMessageAlertStatus()) {
            Intent localIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);

        // Closes the soft keyboard so it does not stay up after the screen leaves the front.
        Utilities.hideKeyboard(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the callback, adapter and listeners, then saves the recent list only if it
        // changed during this visit.
        watchedEditTextJourneyDestination.setCallback(null);
        listViewRecentJourneyDestinationList.setAdapter(null);
        listViewRecentJourneyDestinationList.setOnItemLongClickListener(null);
        listViewRecentJourneyDestinationList.setOnItemClickListener(null);

        if (recentJourneyDestinationRecordsDirty)
            new StorageRecentJourneyDestination(this, false).saveRecords(recentJourneyDestinationRecords);
    }

    /**
     * Back both saves and closes. The text is trimmed, cut to at most three non-empty lines and
     * recorded as the newest recent entry, then written back into the box. The option is written
     * only when the result differs from the loaded value and also from the value stored now.
     * Example: loaded "Depot", typed " depot " gives "depot", which differs by case, so it is
     * stored and the result is RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        journeyDestination = watchedEditTextJourneyDestination.getText().toString().trim();
        journeyDestination = updateRecentJourneyDestination(journeyDestination);

        watchedEditTextJourneyDestination.setText(journeyDestination);

        if (!journeyDestination.equals(originalJourneyDestination)) {
            UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this, false);
            String journeyDestinationSaved = userDefaultOptions.getString(UserDefaultOptions.Options.JourneyDestination, "");

            if (!journeyDestinationSaved.equals(journeyDestination)) {
                userDefaultOptions.putString(UserDefaultOptions.Options.JourneyDestination, journeyDestination);
                userDefaultOptions.commit();
            }

            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Trims the box text into journeyDestination and shows the erase icon when anything is left;
     * it never hides the icon. onItemClick calls this with a null view.
     */
    public void onClick_JourneyDestination(View view) {
        journeyDestination = watchedEditTextJourneyDestination.getText().toString().trim();
        watchedEditTextJourneyDestination.setText(journeyDestination);

        if (!journeyDestination.isEmpty())
            imageViewErase.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the keyboard when the IME reports Done or Next; other codes are ignored.
     */
    @Override
    public void watchedKeyPressOccurred(int keyCode) {
        if (keyCode == EditorInfo.IME_ACTION_DONE || keyCode == EditorInfo.IME_ACTION_NEXT) {
            Utilities.hideKeyboard(this);
        }
    }

    /**
     * Clears the box and hides the erase icon; nothing is stored until back is pressed.
     */
    public void onClick_EraseJourneyDestination(View view) {
        journeyDestination = "";
        watchedEditTextJourneyDestination.setText(journeyDestination);
        imageViewErase.setVisibility(View.INVISIBLE);
    }

    /**
     * Finds the row's text by going from the tapped erase icon to its parent layout, then removes
     * the first record with exactly that text (case-sensitive) and refreshes the list. The loop
     * stops right after the removal, since going on through a list changed under the for-each
     * would throw. Any cast or lookup failure is swallowed and the list is left unchanged.
     */
    public void onClick_EraseRecentJourneyDestination(View view) {
        try {
            ImageView eraseBtn = (ImageView) view;
            LinearLayout linearLayout = (LinearLayout) eraseBtn.getParent();
            TextView textViewRecentJourneyDestinationItem = (TextView) linearLayout.findViewById(R.id.textViewRecentJourneyDestinationItem);
            String text = textViewRecentJourneyDestinationItem.getText().toString().trim();

            for (RecentJourneyDestinationRecord record : recentJourneyDestinationRecords) {
                if (text.equals(record.getText())) {
                    recentJourneyDestinationRecords.remove(record);
                    recentJourneyDestinationRecordsDirty = true;
                    ((RecentJourneyDestinationAdapter) listViewRecentJourneyDestinationList.getAdapter()).notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the destination to the newest end of the recent list. An entry equal ignoring case is
     * removed, the text is added with the current time, and the oldest entries are dropped from
     * the front until the size is within MaximumRecentJourneyDestination. Null or empty input is
     * returned unchanged and leaves the list alone. Example with a cap of 3 and the list [A, B,
     * C]: entering "b" removes B, giving [A, C, b]; entering D then gives [A, C, b, D], and A is
     * dropped.
     */
    private String updateRecentJourneyDestination(String journeyDestination) {
        if ((journeyDestination == null) || (journeyDestination.isEmpty()))
            return journeyDestination;

        journeyDestination = limitLines(journeyDestination);

        for (int i = 0; i < recentJourneyDestinationRecords.size(); i++) {
            RecentJourneyDestinationRecord r = recentJourneyDestinationRecords.get(i);
            if (journeyDestination.equalsIgnoreCase(r.getText())) {
                recentJourneyDestinationRecords.remove(r);
                break;
            }
        }

        RecentJourneyDestinationRecord record = new RecentJourneyDestinationRecord(true, System.currentTimeMillis(), journeyDestination);
        recentJourneyDestinationRecords.add(record);
        recentJourneyDestinationRecordsDirty = true;

        int maxNumberRecords = getResources().getInteger(R.integer.MaximumRecentJourneyDestination);
        while (recentJourneyDestinationRecords.size() > maxNumberRecords)
            recentJourneyDestinationRecords.remove(0);

        return journeyDestination;
    }

    /**
     * Keeps the first three non-empty lines, each trimmed and joined with newlines; blank lines do
     * not count toward the three. Example: "a\n\n b \nc\nd" becomes "a\nb\nc".
     */
    private String limitLines(String s) {
        if ((s == null) || (s.isEmpty()))
            return s;

        String[] lines = s.trim().split("\n");
        int lineCount = 0;
        s = "";

        for (int i = 0; ((i < lines.length) && (lineCount < 3)); i++) {
            String line = lines[i].trim();
            if (!line.isEmpty()) {
                s += (line + "\n");
                lineCount++;
            }
        }

        // Removes the newline added after the last kept line.
        s = s.trim();
        return s;
    }

    /**
     * Copies the tapped entry into the box, hides any row erase icons that are showing, then runs
     * the same trim and erase-icon logic as a tap on the box.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecentJourneyDestinationRecord recentJourneyDestinationRecord = (RecentJourneyDestinationRecord) parent.getItemAtPosition(position);
        watchedEditTextJourneyDestination.setText(recentJourneyDestinationRecord.getText().trim());

        clearAllRecentEraseSymbols(parent);
        onClick_JourneyDestination(null);
    }

    /**
     * Shows the erase icon on the long-pressed row after hiding the icons on all other rows. The
     * record's date is checked against the row id, which getItemId takes from the same date, and
     * the press is not consumed when they differ. Returning true consumes the long press, so no
     * ordinary click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        synchronized (lock) {
            RecentJourneyDestinationRecord recentJourneyDestinationRecord = (RecentJourneyDestinationRecord) parent.getItemAtPosition(position);
            if (recentJourneyDestinationRecord.getDate() != id)
                return false;

            clearAllRecentEraseSymbols(parent);
            ImageView imageViewEraseRecent = (ImageView) view.findViewById(R.id.imageViewEraseRecent);
            if (imageViewEraseRecent != null)
                imageViewEraseRecent.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Hides the erase icon on every visible row. Only visible rows have child views, so rows off
     * screen need no change.
     */
    private void clearAllRecentEraseSymbols(AdapterView<?> parent) {
        if (parent == null)
            return;

        int startPosition = parent.getFirstVisiblePosition();
        int endPosition = parent.getLastVisiblePosition();

        for (int position = startPosition; position <= endPosition; position++) {
            // Child views are indexed relative to the first visible position
            View view = listViewRecentJourneyDestinationList.getChildAt(position - startPosition);
            if (view != null) {
                ImageView imageViewEraseRecent = (ImageView) view.findViewById(R.id.imageViewEraseRecent);
                if (imageViewEraseRecent != null)
                    imageViewEraseRecent.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the records newest first by mapping position p to list index count - 1 - p.
     * maximumRecordIndex is refreshed in getCount, so getItem, getItemId and getView use the size
     * from the most recent getCount call. Example: with 4 records, position 0 shows index 3, the
     * newest.
     */
    private class RecentJourneyDestinationAdapter extends BaseAdapter {
        // Records are shown newest first, so positions are counted back from this index
        private int maximumRecordIndex;

        /**
         * The context is not used; rows are inflated with the activity's inflater.
         */
        public RecentJourneyDestinationAdapter(Context context) {
        }

        @Override
        public int getCount() {
            synchronized (lock) {
                int count = (recentJourneyDestinationRecords == null) ? 0 : recentJourneyDestinationRecords.size();
                maximumRecordIndex = count - 1;
                return count;
            }
        }

        /**
         * Returns null instead of throwing when the mapped index is out of range.
         */
        @Override
        public Object getItem(int position) {
            synchronized (lock) {
                try {
                    return recentJourneyDestinationRecords.get(maximumRecordIndex - position);
                } catch (Exception e) {
                }

                return null;
            }
        }

        /**
         * Uses the record's date as the row id, or -1 when the index is out of range;
         * onItemLongClick compares against this value.
         */
        @Override
        public long getItemId(int position) {
            synchronized (lock) {
                try {
                    return recentJourneyDestinationRecords.get(maximumRecordIndex - position).getDate();
                } catch (Exception e) {
                }

                return -1;
            }
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, and reads the record
         * under the lock.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.layout_recent_journey_destination_item, parent, false);

            int index = maximumRecordIndex - position;
            RecentJourneyDestinationRecord recentJourneyDestinationRecord;

            synchronized (lock) {
                try {
                    recentJourneyDestinationRecord = recentJourneyDestinationRecords.get(index);
                } catch (Exception e) {
                    recentJourneyDestinationRecord = null;
                }
            }

            TextView textViewRecentJourneyDestinationItem = (TextView) row.findViewById(R.id.textViewRecentJourneyDestinationItem);
            textViewRecentJourneyDestinationItem.setText(recentJourneyDestinationRecord.getText());

            return row;
        }
    }
}
