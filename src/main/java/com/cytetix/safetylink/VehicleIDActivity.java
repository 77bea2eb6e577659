/*
 * Lets the user edit the stored vehicle ID and pick from or prune a list of recently used IDs.
 * onCreate loads the saved ID from UserInformationOptions and the recent list from
 * StorageRecentVehicleIDs, and the ListView adapter shows that list newest first by reading it
 * back to front. Leaving through Back or Done trims the typed ID, moves it to the newest end of
 * the recent list, and stores it if it differs from the value loaded at start. Cancel and Up leave
 * the stored ID unchanged. Changes to the recent list only mark it dirty and are written out in
 * onDestroy, and while resumed the screen also shows locally broadcast escalation and message
 * alerts.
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
import android.text.InputFilter;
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
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.RecentVehicleIDRecord;
import com.cytetix.configuration.StorageRecentVehicleIDs;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.control.WatchedEditText;
import com.cytetix.service.GlobalData;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VehicleIDActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, WatchedEditText.WatchedKeyCallback {

    /**
     * Monitor held by the adapter's read methods and onItemLongClick while they index into
     * recentVehicleIDRecords.
     */
    private final Object            lock = new Object();
    private WatchedEditText         watchedEditTextVehicleID;
    private ListView                listViewRecentVehicleIDList;
    private String                  vehicleID;
    /**
     * Vehicle ID as loaded in onCreate; onBackPressed compares the final trimmed value against it
     * to choose RESULT_OK or RESULT_CANCELED.
     */
    private String                  originalVehicleID;
    /**
     * Set by every change to recentVehicleIDRecords; onDestroy writes the list back to storage
     * only when this is true.
     */
    private boolean                 recentVehicleIDRecordsDirty;
    private ImageView               imageViewErase;
    /**
     * Ordered oldest first: updateRecentVehicleIds appends at the end and trims from index 0, and
     * the adapter reverses this order for display.
     */
    private List<RecentVehicleIDRecord> recentVehicleIDRecords = new ArrayList<>();
    /**
     * Active only between onResume and onPause. An escalation alert shows its text in a dialog,
     * using an empty string if the extra is missing, and cancels the schedule boundary warning
     * notification. A message alert is first reported back as read by id, which is -1 if absent,
     * then shown, and its text message notification is cancelled.
     */
    private BroadcastReceiver       localAlertBroadcastReceiver = new BroadcastReceiver() {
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
                Utilities.generateAlertDialog(VehicleIDActivity.this, message);
                notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
            } else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action)) {
                GlobalData.GetMessageAlertStatus();
                long messageId = intent.getLongExtra("message_alert_id", -1l);

                // Mark as being read so it won't come up again
                Intent readMessageIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
                readMessageIntent.putExtra("message_alert_id", messageId);
                LocalBroadcastManager.getInstance(VehicleIDActivity.this).sendBroadcast(readMessageIntent);

                Utilities.generateMessageAlertDialog(VehicleIDActivity.this, intent.getStringExtra("message_alert_msg"));
                notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the custom fonts apply to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_vehicle_id);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Logo
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));

        // Title
        getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_vehicle_id, R.attr.SL_RegularFont, this));

        // Get control references
        watchedEditTextVehicleID = (WatchedEditText) findViewById(R.id.watchedEditTextVehicleID);
        imageViewErase = (ImageView) findViewById(R.id.imageViewErase);
        imageViewErase.setVisibility(View.INVISIBLE);
        listViewRecentVehicleIDList = (ListView) findViewById(R.id.listViewRecentVehicleIDList);
        // The adapter reads recentVehicleIDRecords through the outer instance, so reassigning that
        // field below takes effect on the next notifyDataSetChanged, which onResume performs.
        listViewRecentVehicleIDList.setAdapter(new RecentVehicleIDAdapter(this));
        listViewRecentVehicleIDList.setOnItemClickListener(this);
        listViewRecentVehicleIDList.setOnItemLongClickListener(this);

        // Get recent vehicle ids
        recentVehicleIDRecords = new StorageRecentVehicleIDs(this).getRecords();

        // Setup the activity
        vehicleID = new UserInformationOptions(this).getString(UserInformationOptions.Options.VehicleId, "");
        watchedEditTextVehicleID.setText(vehicleID);
        // The erase icon starts INVISIBLE and is revealed only when a saved ID is present.
        if ((vehicleID != null) && (!vehicleID.isEmpty())) {
            imageViewErase.setVisibility(View.VISIBLE);
        }
        originalVehicleID = vehicleID;

        // Ensure that the notification volume is used regardless of which volume button is pressed
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        // Prohibit use of emojis within the edit fields
        watchedEditTextVehicleID.setFilters(new InputFilter[]{new EmojiInputFilter()});

        // Make sure we get notified regarding key presses within the watched edit text
        watchedEditTextVehicleID.setCallback(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vehicle_id, menu);

        // Ensure that all of the MenuItem valid words are not corrupted by a "&" or a ","
        UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Cancel and Up close without storing the edited ID, though any recent list edits
            // still reach storage in onDestroy.
            case R.id.menu_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.menu_done:
                // Done takes the same path as Back, storing the trimmed ID and finishing.
                onBackPressed();
                break;
            case R.id.menu_delete_all:
                // Empties only the in-memory list; storage is rewritten from it in onDestroy
                // because the dirty flag is set.
                recentVehicleIDRecords.clear();
                recentVehicleIDRecordsDirty = true;
                ((RecentVehicleIDAdapter) listViewRecentVehicleIDList.getAdapter()).notifyDataSetChanged();
                break;
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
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
        // Is this action alone?
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Rebuild the Most Recent Vehicle IDs list
        ((RecentVehicleIDAdapter) listViewRecentVehicleIDList.getAdapter()).notifyDataSetChanged();
        // Register local alert receiver
        IntentFilter localAlertIntentFilter =
                new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
        localAlertIntentFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
        // Registered here and unregistered in onPause, so alerts reach this screen only while it
        // is in the foreground.
        LocalBroadcastManager.getInstance(VehicleIDActivity.this).registerReceiver(localAlertBroadcastReceiver, localAlertIntentFilter);
        // If there is an escalation alert pending, show it now
        if (GlobalData.GetEscalationAlertStatus() == true) {
            Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
        }
        // If there is an message alert pending, show it now
        if (GlobalData.GetMessageAlertStatus() == true) {
            // Pending message alerts are not read here; a rebroadcast is requested instead, and
            // because the receiver was registered just above, any resulting message_alert can be
            // handled by it.
            Intent rebroadcastPendingMessagesIntent = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(rebroadcastPendingMessagesIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //  Unregister local alert receiver
        LocalBroadcastManager.getInstance(VehicleIDActivity.this).unregisterReceiver(localAlertBroadcastReceiver);
        // Hides the soft keyboard so it is not left open when this screen loses focus.
        Utilities.hideKeyboard(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the edit text callback and the list listeners drops their references to this
        // activity.
        watchedEditTextVehicleID.setCallback(null);
        listViewRecentVehicleIDList.setOnItemLongClickListener(null);
        listViewRecentVehicleIDList.setOnItemClickListener(null);
        // Persists the recent list only if something changed; the vehicle ID itself was already
        // committed in onBackPressed.
        if (recentVehicleIDRecordsDirty) {
            new StorageRecentVehicleIDs(this, false).saveRecords(recentVehicleIDRecords);
        }
    }

    @Override
    public void onBackPressed() {
        // The stored ID is always the trimmed text; for example "  AB12 " is saved and shown as
        // "AB12".
        vehicleID = watchedEditTextVehicleID.getText().toString().trim();
        // Returns its argument unchanged, so this step only records the ID in the recent list; an
        // empty ID is not added.
        vehicleID = updateRecentVehicleIds(vehicleID);
        watchedEditTextVehicleID.setText(vehicleID);

        // Compared against the value loaded in onCreate, so typing a new ID and then restoring the
        // original yields RESULT_CANCELED with nothing written. Clearing a non-empty ID stores an
        // empty string.
        if (!vehicleID.equals(originalVehicleID)) {
            UserInformationOptions UserOptions = new UserInformationOptions(this, false);

            String userVehicleId = UserOptions.getString(UserInformationOptions.Options.VehicleId, "");
            //put Vehicle ID in User options
            if (!userVehicleId.equals(vehicleID)) {
                // Writes only when storage differs from the new value, so no commit happens for an
                // unchanged setting.
                UserOptions.putString(UserInformationOptions.Options.VehicleId, vehicleID);
                UserOptions.commit();
            }
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    //onClick handler for the vehicle ID edittext field
    public void onClick_VehicleID(View view) {
        // Normalises the field to its trimmed text. The erase icon is shown for a non-empty value
        // but not hidden for an empty one; view is not used, which lets onItemClick pass null.
        vehicleID = watchedEditTextVehicleID.getText().toString().trim();
        watchedEditTextVehicleID.setText(vehicleID);

        if (!vehicleID.isEmpty()) {
            imageViewErase.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by WatchedEditText for editor actions; only Done and Next dismiss the keyboard, and
     * other action ids are ignored.
     */
    @Override
    public void watchedKeyPressOccurred(int actionId) {
        //The user has just pressed the done or next button
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))
            Utilities.hideKeyboard(this);
    }

    //onClick handler to erase the vehicle ID
    public void onClick_EraseVehicleID(View view) {
        // Clears only the field and the in-memory value; nothing is stored until onBackPressed
        // reads the field.
        vehicleID = "";
        watchedEditTextVehicleID.setText(vehicleID);
        imageViewErase.setVisibility(View.INVISIBLE);
    }

    /**
     * Invoked from a row's erase icon. The row's ID text is found through the icon's parent
     * LinearLayout, and the first record whose text matches exactly, case included, is removed.
     */
    public void onClick_EraseRecentVehicleID(View view) {
        try {
            // Any exception, such as a view that is not an ImageView inside a LinearLayout, is
            // swallowed and leaves the list untouched.
            ImageView imageView = (ImageView) view;
            LinearLayout layout = (LinearLayout) imageView.getParent();
            TextView textView = (TextView) layout.findViewById(R.id.textViewRecentVehicleIDItem);
            String vehicleID = textView.getText().toString().trim();
            for (RecentVehicleIDRecord record : recentVehicleIDRecords) {
                if (vehicleID.equals(record.getText())) {
                    // The break right after removal is required, since continuing the for-each
                    // over a modified ArrayList would throw ConcurrentModificationException.
                    recentVehicleIDRecords.remove(record);
                    recentVehicleIDRecordsDirty = true;
                    ((RecentVehicleIDAdapter) listViewRecentVehicleIDList.getAdapter()).notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the ID to the newest end of the recent list. It removes the first record matching
     * case-insensitively, appends a new record stamped with the current time, then drops records
     * from the oldest end until the size is within MaximumRecentVehicleIDs. For example, with a
     * limit of 5 and five stored IDs, none matching, the list grows to 6 and index 0 is dropped.
     * Null or empty input changes nothing.
     */
    private String updateRecentVehicleIds(String updateVehicleID) {
        if ((updateVehicleID != null) && (!updateVehicleID.isEmpty())) {
            // Check for any previous instances of this same vehicle ID and remove them
            for (int i = 0; i < recentVehicleIDRecords.size(); i++) {
                RecentVehicleIDRecord currentRecord = recentVehicleIDRecords.get(i);
                // Case-insensitive match, so "ab12" replaces an existing "AB12" and the new casing
                // is kept.
                if (updateVehicleID.equalsIgnoreCase(currentRecord.getText())) {
                    recentVehicleIDRecords.remove(currentRecord);
                    break;
                }
            }
            // Insert the vehicle ID
            RecentVehicleIDRecord record = new RecentVehicleIDRecord(true, System.currentTimeMillis(), updateVehicleID);
            recentVehicleIDRecords.add(record);
            recentVehicleIDRecordsDirty = true;
            // Remove any vehicle IDs that are older than the limit we're willing to retain
            int recordLimit = getResources().getInteger(R.integer.MaximumRecentVehicleIDs);
            // A while loop also shrinks a list that is over the limit by more than one.
            while (recentVehicleIDRecords.size() > recordLimit) {
                recentVehicleIDRecords.remove(0);
            }
        }
        return updateVehicleID;
    }

    /**
     * Copies the tapped ID into the edit field, hides any revealed erase icons, then reuses
     * onClick_VehicleID to trim the text and show the field's erase icon.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Restore the vehicle ID to edit control
        RecentVehicleIDRecord record = (RecentVehicleIDRecord) parent.getItemAtPosition(position);
        watchedEditTextVehicleID.setText(record.getText().trim());

        // Clear out the erase controls for all the recent vehicle id entries
        clearAllRecentEraseSymbols(parent);

        // Make this selection appear within the vehicle ID edit control
        onClick_VehicleID(null);
    }

    // This event is triggered only upon the user selecting a preexisting (recent) vehicle ID
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The id passed in comes from getItemId, which is the record's date. If the record now at
        // this position has a different date, the list changed since the press, so the event is
        // not consumed.
        synchronized (lock) {
            RecentVehicleIDRecord record = (RecentVehicleIDRecord) parent.getItemAtPosition(position);
            if (record.getDate() != id) {
                // The record at this position no longer matches the long pressed item
                return false;
            } else {
                // Clear out the erase controls for all the recent vehicle id entries
                clearAllRecentEraseSymbols(parent);

                // Reveal the Remove image
                ImageView imageViewEraseRecent = view.findViewById(R.id.imageViewEraseRecent);
                // Showing the icon makes onClick_EraseRecentVehicleID reachable for that row;
                // returning true consumes the long press so no item click follows.
                if (imageViewEraseRecent != null) {
                    imageViewEraseRecent.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
    }

    // Clear out the erase controls for all the recent vehicle id entries
    private void clearAllRecentEraseSymbols(AdapterView<?> parent) {
        if (parent == null) {
            return;
        }
        // Walks the adapter positions from first to last visible, looks up the child view at each
        // position's offset from the first visible one and hides its erase icon; null children and
        // rows without the icon are skipped.
        int firstPosition = parent.getFirstVisiblePosition();
        int lastPosition = parent.getLastVisiblePosition();
        View currentlyVisibleView;
        for (int i = firstPosition; i <= lastPosition; i++) {
            currentlyVisibleView = listViewRecentVehicleIDList.getChildAt(i - firstPosition);
            if (currentlyVisibleView != null) {
                ImageView currentImageViewEraseRecent = currentlyVisibleView.findViewById(R.id.imageViewEraseRecent);
                if (currentImageViewEraseRecent != null) {
                    currentImageViewEraseRecent.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Presents recentVehicleIDRecords newest first. getCount caches size minus one in
     * maximumRecordIndex, and the other methods map position p to index maximumRecordIndex - p, so
     * they rely on getCount having run after the last list change.
     */
    private class RecentVehicleIDAdapter extends BaseAdapter {
        private int maximumRecordIndex;

        public RecentVehicleIDAdapter(Context context) {

        }

        @Override
        public int getCount() {
            synchronized (lock) {
                // With three records maximumRecordIndex becomes 2, so position 0 reads index 2,
                // the newest, and position 2 reads index 0. An empty list gives -1 and a count of
                // 0.
                maximumRecordIndex = (recentVehicleIDRecords == null ? 0 : recentVehicleIDRecords.size()) - 1;
                return maximumRecordIndex + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (lock) {
                try {
                    // An out-of-range index yields null instead of an exception.
                    return recentVehicleIDRecords.get(maximumRecordIndex - position);
                } catch (Exception e) {
                }
                return null;
            }
        }

        // This id is used to determine whether or not to remove this entry if this particular item is long pressed
        @Override
        public long getItemId(int position) {
            synchronized (lock) {
                try {
                    // The record's timestamp serves as the row id that onItemLongClick checks; -1
                    // is returned when the index is out of range.
                    return recentVehicleIDRecords.get(maximumRecordIndex - position).getDate();
                } catch (Exception e) {
                }
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored, so an erase icon
            // revealed by a long press is not carried into rebuilt rows.
            convertView = inflater.inflate(R.layout.layout_recent_vehicle_id_item, parent, false);

            TextView textViewRecentVehicleIDItem = (TextView) convertView.findViewById(R.id.textViewRecentVehicleIDItem);
            RecentVehicleIDRecord currentRecord;
            int recordIndex = (maximumRecordIndex - position);
            synchronized (lock) {
                try {
                    currentRecord = recentVehicleIDRecords.get(recordIndex);
                } catch (Exception e) {
                    currentRecord = null;
                }
            }
            textViewRecentVehicleIDItem.setText(currentRecord.getText());

            return convertView;
        }
    }

}
