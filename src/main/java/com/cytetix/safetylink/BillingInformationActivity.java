/*
 * Lets the user edit one billing information text and choose from a list of recently used entries.
 * In onCreate the recent records come from StorageRecentBillingInformation and the current text
 * from UserDefaultOptions. On Done or Back, the text is trimmed and cut to three lines, then moved
 * to the newest end of the recent list. The option is written only when it differs from the stored
 * value, and the result is RESULT_OK only if it differs from the value loaded at start. Any change
 * to the recent list sets a dirty flag, and the list is saved once in onDestroy. While resumed, a
 * local broadcast receiver turns service alerts into dialogs.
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
import android.view.KeyEvent;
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
import com.cytetix.configuration.RecentBillingInformationRecord;
import com.cytetix.configuration.StorageRecentBillingInformation;
import com.cytetix.configuration.UserDefaultOptions;
import com.cytetix.configuration.UserDefaultOptions.Options;
import com.cytetix.control.WatchedEditText;
import com.cytetix.service.GlobalData;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BillingInformationActivity extends BaseActivity 
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, WatchedEditText.WatchedKeyCallback {
	
	/**
	 * Holds the trimmed text last read from or written to the edit field.
	 */
	private String billingInformation;
	/**
	 * Snapshot of the value loaded in onCreate; onBackPressed compares against it to choose
	 * RESULT_OK or RESULT_CANCELED.
	 */
	private String originalBillingInformation;

	/**
	 * Guards access to the recent list from the adapter and the long-click handler.
	 */
	private Object lock = new Object();
	/**
	 * Ordered oldest first: new entries are appended and overflow is removed from index 0.
	 */
	private List<RecentBillingInformationRecord> recentBillingInformationRecords;
	
	/**
	 * Set on every change to the recent list, so onDestroy writes storage only when something
	 * changed.
	 */
	private boolean recentBillingInformationRecordsDirty;

	private ListView listViewRecentBillingInformationList;
	private WatchedEditText watchedEditTextBillingInformation;
	private ImageView imageViewErase;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	public BillingInformationActivity() {
		recentBillingInformationRecords = new ArrayList<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UtilitiesScreen.setTheme(this);
		setContentView(R.layout.activity_billing_information);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
				
		getActionBar().setTitle(UtilitiesScreen.getTextWithFont(
				R.string.title_activity_billing_information,
				R.attr.SL_RegularFont,
				this));

		watchedEditTextBillingInformation = (WatchedEditText) findViewById(R.id.watchedEditTextBillingInformation);
		imageViewErase = (ImageView) findViewById(R.id.imageViewErase);
		imageViewErase.setVisibility(View.INVISIBLE);

		listViewRecentBillingInformationList = (ListView) findViewById(R.id.listViewRecentBillingInformationList);
		// The adapter reads the record list field on every call, so the list loaded a few lines
		// below is still what it shows.
		listViewRecentBillingInformationList.setAdapter(new RecentBillingInformationAdapter(this));
		listViewRecentBillingInformationList.setOnItemClickListener(this);
		listViewRecentBillingInformationList.setOnItemLongClickListener(this);

		StorageRecentBillingInformation storageRecentBillingInformation = new StorageRecentBillingInformation(this);
		recentBillingInformationRecords = storageRecentBillingInformation.getRecords();
		
		UserDefaultOptions userDefaultOptions = new UserDefaultOptions(this);
		// Falls back to an empty string, and the erase icon is shown only for non-empty text.
		billingInformation = userDefaultOptions.getString(Options.BillingInformation, "");
		watchedEditTextBillingInformation.setText(billingInformation);
		if (billingInformation != null && !billingInformation.isEmpty()) {
			imageViewErase.setVisibility(View.VISIBLE);
		}
		originalBillingInformation = billingInformation;
		// setFilters replaces the field's filter array, so the emoji filter becomes its only input
		// filter.
		watchedEditTextBillingInformation.setFilters(new InputFilter [] {new EmojiInputFilter()});
		watchedEditTextBillingInformation.setCallback(this);

		// Volume keys adjust the notification stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.billing_information_activity, menu);
		UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// Only the in-memory list is cleared here; storage is rewritten in onDestroy because the
		// dirty flag is set.
		case R.id.menu_delete_all:
			recentBillingInformationRecords.clear();
			recentBillingInformationRecordsDirty = true;
			((RecentBillingInformationAdapter)listViewRecentBillingInformationList.getAdapter()).notifyDataSetChanged();
			break;
		case R.id.menu_done:
			// Done uses the same save path as Back.
			onBackPressed();
			break;
		case R.id.menu_cancel:
			// Cancel leaves the stored text untouched with result 0, but recent-list edits already
			// made are still saved in onDestroy.
			setResult(0);
			finish();
			return true;
		 case android.R.id.home :
             setResult(0);
             finish();
             return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private LocalBroadcastReceiver localAlertBroadcastReceiver = new LocalBroadcastReceiver();

	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
	 * activity is in front.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String message;
			NotificationManager notificationManager;

			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			action = intent.getAction();
			if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action) == true) {
				GlobalData.GetEscalationAlertStatus();
				message = intent.getStringExtra("escalation_alert_text");
				if (message == null) {
					message = "";
				}
				Utilities.generateAlertDialog(BillingInformationActivity.this, message);
				notificationManager.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
			}
			else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action) == true) {
				GlobalData.GetMessageAlertStatus();
				Intent msg;
				
				msg = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
				long id = intent.getLongExtra("message_alert_id", -1);
				msg.putExtra("message_alert_id", id);
				LocalBroadcastManager.getInstance(BillingInformationActivity.this).sendBroadcast(msg);
				
				message = intent.getStringExtra("message_alert_msg");
				Utilities.generateMessageAlertDialog(BillingInformationActivity.this, message);
				notificationManager.cancel(R.integer.notificationSafetyLinkTextMessageID);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A pending state change closes this screen at once with RESULT_CANCELED, skipping the
		// registration and alert handling below.
		if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;	
		}
		((RecentBillingInformationAdapter)listViewRecentBillingInformationList.getAdapter()).notifyDataSetChanged();

		IntentFilter filter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
		filter.addAction("com.cytetix.service.SafetyLinkService.message_alert");
		LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver,  filter);
		
		// Alerts raised while paused were not received, so their stored status is checked again on
		// resume.
		if (GlobalData.GetEscalationAlertStatus() == true) {
			String message;
			
			message = GlobalData.GetEscalationAlertMessage();
			Utilities.generateAlertDialog(this, message);
		}
		
		if (GlobalData.GetMessageAlertStatus() == true) {
			Intent msg;
			
			// Instead of showing the message here, the service is asked to rebroadcast it so that
			// the registered receiver can handle it.
			msg = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);
		
		Utilities.hideKeyboard(this);
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		watchedEditTextBillingInformation.setCallback(null);
		listViewRecentBillingInformationList.setAdapter(null);
		listViewRecentBillingInformationList.setOnItemLongClickListener(null);
		listViewRecentBillingInformationList.setOnItemClickListener(null);
		// Records are written only if the list changed during this session.
		if (recentBillingInformationRecordsDirty == true) {
			StorageRecentBillingInformation storageRecentBillingInformationRecord;
			
			storageRecentBillingInformationRecord = new StorageRecentBillingInformation(this, false);
			storageRecentBillingInformationRecord.saveRecords(recentBillingInformationRecords);
		}
	}

	@Override
	public void onBackPressed() {
		// The trimmed text is normalised to at most three non-empty lines, and the field shows
		// that normalised form. Any non-empty text is moved to the newest end of the recent list,
		// even when it is unchanged.
		billingInformation = watchedEditTextBillingInformation.getText().toString().trim();
		billingInformation = updateRecentBillingInformation(billingInformation);
		watchedEditTextBillingInformation.setText(billingInformation);
		if (!billingInformation.equals(originalBillingInformation)) {
			UserDefaultOptions optionsFile;
			String previous;
			
			// Don't make a write if nothing has changed.
			optionsFile = new UserDefaultOptions(this, false);
			previous = optionsFile.getString(Options.BillingInformation, "");
			// Text may differ from the loaded value yet match what is already stored; the write is
			// skipped then, but the result is still RESULT_OK.
			if (!previous.equals(billingInformation)) {
				optionsFile.putString(Options.BillingInformation, billingInformation);
				optionsFile.commit();
			}
			setResult(RESULT_OK);
		}
		else {
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}

	/**
	 * Also called from onItemClick with a null view. Trims the field in place and shows the erase
	 * icon for non-empty text; it never hides the icon.
	 */
	public void onClick_BillingInformation(View view) {
		billingInformation = watchedEditTextBillingInformation.getText().toString().trim();
		watchedEditTextBillingInformation.setText(billingInformation);
		if (!billingInformation.isEmpty()) {
			imageViewErase.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		result = super.onKeyDown(keyCode, event);
		
		return result;
	}

	@Override
	public void watchedKeyPressOccurred(int keyCode) {
		// Compares the reported code with the IME action constants for Done and Next, and hides
		// the soft keyboard for either.
		if (keyCode == EditorInfo.IME_ACTION_DONE || keyCode == EditorInfo.IME_ACTION_NEXT) {
			Utilities.hideKeyboard(this);
		}
	}

	public void onClick_EraseBillingInformation(View view) {
		billingInformation = "";
		watchedEditTextBillingInformation.setText(billingInformation);
		imageViewErase.setVisibility(View.INVISIBLE);
	}

	/**
	 * Bound to the erase icon inside a list row. The row's text is found through the icon's parent
	 * layout.
	 */
	public void onClick_EraseRecentBillingInformation(View view) {
		LinearLayout parentItemLayout;
		TextView textViewItem;
		String text;
		
		try {
			parentItemLayout = (LinearLayout) ((ImageView)view).getParent();
			textViewItem = (TextView) parentItemLayout.findViewById(R.id.textViewRecentBillingInformationItem);
			text = textViewItem.getText().toString().trim();
			
			for (RecentBillingInformationRecord r : recentBillingInformationRecords) {
				// The match is exact and case-sensitive, and only the first match is removed.
				// Breaking right after the removal keeps the for-each loop from continuing over a
				// modified list.
				if (text.equals(r.getText())) {
					recentBillingInformationRecords.remove(r);
					recentBillingInformationRecordsDirty = true;
					((RecentBillingInformationAdapter)listViewRecentBillingInformationList.getAdapter()).notifyDataSetChanged();
					break;
				}
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Returns the normalised text and updates the list. A case-insensitive duplicate is removed, a
	 * new record with the current time is appended, then the oldest entries are dropped down to
	 * the configured maximum. Null or empty text returns unchanged and the list is not touched.
	 */
	private String updateRecentBillingInformation(String billingInformation) {
		RecentBillingInformationRecord recent;
		int i;
		int maximumRecords;
		
		if (billingInformation == null || billingInformation.isEmpty()) {
			return billingInformation;
		}
		
		billingInformation = limitLines(billingInformation);
		for (i = 0; i < recentBillingInformationRecords.size(); i++) {
			recent = recentBillingInformationRecords.get(i);
			if (billingInformation.equalsIgnoreCase(recent.getText())) {
				recentBillingInformationRecords.remove(recent);
				break;
			}
		}
		
		recent = new RecentBillingInformationRecord(true, System.currentTimeMillis(), billingInformation);
		recentBillingInformationRecords.add(recent);
		recentBillingInformationRecordsDirty = true;
		
		maximumRecords = getResources().getInteger(R.integer.MaximumRecentBillingInformation);
		// Example: with a maximum of 5 and five records, adding a sixth removes index 0, the
		// oldest.
		while (recentBillingInformationRecords.size() > maximumRecords) {
			recentBillingInformationRecords.remove(0);
		}
		
		return billingInformation;
	}

	/**
	 * Keeps the first three non-empty lines, each trimmed and joined with newlines. Example: "
	 * A\n\n B \nC\nD " becomes "A\nB\nC". Per-line trim also strips a trailing carriage return.
	 */
	private String limitLines(String body) {
		String [] lines;
		String modifiedBody;
		String line;
		int counter;
		int i;

		if (body == null || body.isEmpty() == true) {
			return body;
		}

		modifiedBody = "";
		body = body.trim();
		lines = body.split("\n");
		for (counter = 0, i = 0; i < lines.length && counter < 3; i++) {
			line = lines[i].trim();
			if (line.isEmpty()) {
				continue;
			}
			
			modifiedBody += line + "\n";
			counter++;
		}
		
		// Drops the newline added after the last kept line.
		return modifiedBody.trim();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecentBillingInformationRecord r;
		
		r = (RecentBillingInformationRecord) parent.getItemAtPosition(position);
		// The adapter maps the position to a record in reverse order.
		watchedEditTextBillingInformation.setText(r.getText().trim());
		
		clearAllRecentEraseSymbols(parent);
		// Reuses the field-click handler to trim the text and show the erase icon.
		onClick_BillingInformation(null);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		RecentBillingInformationRecord r;
		ImageView img;
		
		synchronized (lock) {
			r = (RecentBillingInformationRecord) parent.getItemAtPosition(position);
			// Skip the long click if the item no longer matches the clicked id.
			if (r.getDate() != id) {
				return false;
			}
			
			clearAllRecentEraseSymbols(parent);
			
			img = (ImageView) view.findViewById(R.id.imageViewEraseRecent);
			
			if (img != null) {
				img.setVisibility(View.VISIBLE);
			}
		}
		
		return true;
	}

	/**
	 * Only visible rows exist as child views, so just that range is visited. Uses the list field
	 * rather than parent; both are the same list on this screen.
	 */
	private void clearAllRecentEraseSymbols(AdapterView<?> parent) {
		ImageView img;
		int i, start, end;
		View v;
		
		if (parent == null) {
			return;
		}
		
		start = parent.getFirstVisiblePosition();
		end = parent.getLastVisiblePosition();

		// If there is an erase button set to visible, hide it.
		for (i = start; i <= end; i++) {
			// Child views are indexed relative to the first visible position.
			v = listViewRecentBillingInformationList.getChildAt(i - start);
			if (v == null) {
				continue;
			}

			img = (ImageView) v.findViewById(R.id.imageViewEraseRecent);
			if (img != null) {
				img.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows records newest first by mapping position p to index maximumRecordIndex - p. Example:
	 * with 4 records, position 0 is index 3 and position 3 is index 0. getItem, getItemId and
	 * getView rely on getCount having set maximumRecordIndex first.
	 */
	private class RecentBillingInformationAdapter extends BaseAdapter {
		private int maximumRecordIndex;
		
		public RecentBillingInformationAdapter(Context context) {

		}
		
		@Override
		public int getCount() {
			synchronized(lock) {
				// An empty or null list gives -1, so any position maps to a negative index, and
				// the lookups below catch that and return null or -1.
				maximumRecordIndex = ((recentBillingInformationRecords == null) ? 0 : recentBillingInformationRecords.size()) - 1;
				return (recentBillingInformationRecords == null) ? 0 : recentBillingInformationRecords.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized(lock) {
				try {
					return recentBillingInformationRecords.get(maximumRecordIndex - position);
				} catch (Exception e) {
				
				}
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			synchronized(lock) {
				try {
					RecentBillingInformationRecord r = recentBillingInformationRecords.get(maximumRecordIndex - position);
					// The record's timestamp serves as the row id, which onItemLongClick checks.
					long date = r.getDate();
					return date;
				} catch (Exception e) {
			
				}
				return -1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentBillingInformationRecord r;
			
			// A new row is always inflated and convertView is ignored, so each row's erase icon
			// starts in its layout's default state.
			convertView = getLayoutInflater().inflate(R.layout.layout_recent_billing_information_item, parent, false);
			position = maximumRecordIndex - position;
			synchronized(lock) {
				try {
					r = recentBillingInformationRecords.get(position);
				} catch (Exception e) {
					r = null;
				}
			}
			
			((TextView) convertView.findViewById(R.id.textViewRecentBillingInformationItem)).setText(r.getText());
			
			return convertView;
		}
	}
}
