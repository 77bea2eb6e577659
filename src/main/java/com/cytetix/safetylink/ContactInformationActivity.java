/*
 * Shows a contact-details screen filled from ContactInformationOptions, where each entry has a
 * "display" text shown on screen and a "value" used when the entry is tapped to dial, open a web
 * page or compose an email. onCreate reads the options once into the views and into the four
 * contact fields, which the click handlers later use. While resumed, the activity listens for
 * local escalation and message alerts and shows a dialog for each. It finishes at once if
 * GlobalData reports a pending state change, and it closes with the result code of any dialog
 * answer other than RESULT_OK.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.BaseActivity;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.ContactInformationOptions;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ContactInformationActivity
				extends BaseActivity
				implements DialogResultListener
	{
	/**
	 * These start empty, so a failed read in onCreate leaves them empty rather than null; the web
	 * and email handlers return early on an empty value.
	 */
	private String ContactPhoneNumber = "";
	private String ContactTollFreeNumber = "";
	private String ContactWebSite = "";
	private String ContactEmail = "";

	/**
	 * Set only by StartErrorDialog; onDestroy cancels it so no dialog outlives the activity.
	 */
	private Dialog_YesNoOK myDialog;


	@Override
	protected void attachBaseContext(Context newBase)
		{
		// Wrapping the base context lets Calligraphy apply the custom fonts to views this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
		}


	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the layout inflates with the theme's
		// attributes.
		UtilitiesScreen.setTheme(this);
		setContentView(R.layout.activity_contact_information);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
		getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_contact_information,
																R.attr.SL_RegularFont, this));

		// Set company logo...
		ImageView imageViewLogo = (ImageView)findViewById(R.id.imageViewLogo);
		imageViewLogo.setImageResource(UtilitiesScreen.getCompanyLogo(this));

		// Each option carries two attributes: "display" is the text for the screen and "value" is
		// what the click handlers act on; "" is passed as the default.
		ContactInformationOptions contactInfoOptions = new ContactInformationOptions(this);

		// A single try covers all reads, so an exception stops filling at that point: later views
		// keep their layout text and later contact fields stay empty.
		try
			{
			TextView text = (TextView)findViewById(R.id.textViewPhoneValue);
			text.setText((String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.Phone,
																	   "display", ""));
			ContactPhoneNumber = (String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.Phone,
																			   "value", "");

			text = (TextView)findViewById(R.id.textViewTollFreeValue);
			text.setText((String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.TollFree,
																	   "display", ""));
			ContactTollFreeNumber = (String)contactInfoOptions.getOptionAttribute(	ContactInformationOptions.Options
																								  .TollFree, "value",
																				   "");

			String fax;
			fax = (String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.Fax, "display", "");
			// With no fax display text, both the label and the value are hidden; fax has no click
			// action, so no value is read for it.
			if (fax == null || fax.isEmpty())
				{
				text = (TextView)findViewById(R.id.textViewFaxLabel);
				text.setVisibility(View.GONE);
				text = (TextView)findViewById(R.id.textViewFaxValue);
				text.setVisibility(View.GONE);
				}
			else
				{
				text = (TextView)findViewById(R.id.textViewFaxValue);
				text.setText(fax);
				}

			text = (TextView)findViewById(R.id.textViewAddressValue);
			text.setText((String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.Address,
																	   "display", ""));

			text = (TextView)findViewById(R.id.textViewWebSiteValue);
			text.setText((String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.WebSite,
																	   "display", ""));
			ContactWebSite = (String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.WebSite,
																		   "value", "");

			text = (TextView)findViewById(R.id.textViewEmailValue);
			text.setText((String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.Email,
																	   "display", ""));
			ContactEmail = (String)contactInfoOptions.getOptionAttribute(ContactInformationOptions.Options.Email,
																		 "value", "");
			}
		catch (Exception e)
			{
			}

		// Volume keys control the notification stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_information_activity, menu);

		UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);

		return (true);
		}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		int id = item.getItemId();
		switch (id)
			{
			default:
				return (super.onOptionsItemSelected(item));

			// Up and Cancel behave the same way, finishing with RESULT_CANCELED.
			case android.R.id.home:
				// respond to the action bar's Up/Home button
				setResult(RESULT_CANCELED);
				finish();
				return (true);

			case R.id.menu_cancel:
				setResult(RESULT_CANCELED);
				finish();
				return (true);
			}
		}


	@Override
	protected void onResume()
		{
		super.onResume();

		// A pending state change closes this screen before the receiver is registered or any alert
		// is shown.
		if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
			{
			setResult(RESULT_CANCELED);
			finish();
			return;
			}

		// Registered here and removed in onPause, so alert broadcasts reach this screen only while
		// it is in the foreground.
		IntentFilter localFilter = new IntentFilter("com.cytetix.service.SafetyLinkService.escalation_alert");
		localFilter.addAction("com.cytetix.service.SafetyLinkService.message_alert");

		// Register LOCAL intents.
		LocalBroadcastManager.getInstance(this).registerReceiver(localAlertBroadcastReceiver, localFilter);

		// See if an escalation alert has been received, and alert the user!
		if (GlobalData.GetEscalationAlertStatus())
			{
			// Covers an escalation that arrived while the activity was paused and the receiver was
			// not registered.
			Utilities.generateAlertDialog(this, GlobalData.GetEscalationAlertMessage());
			}

		// Make sure the user sees the last of any new message...
		if (GlobalData.GetMessageAlertStatus())
			{
			// Generate message alert rebroadcast...
			Intent messageAlert = new Intent("com.cytetix.service.SafetyLinkService.message_alert_rebroadcast");
			// This request is sent only after the receiver above is registered, so any
			// message_alert broadcast that follows can reach it.
			LocalBroadcastManager.getInstance(this).sendBroadcast(messageAlert);
			}
		}


	@Override
	protected void onPause()
		{
		super.onPause();

		// Stop LOCAL intents
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localAlertBroadcastReceiver);

		// Hide the keyboard so that it won't be shown on reactivation...
		Utilities.hideKeyboard(this);
		}


	@Override
	protected void onDestroy()
		{
		super.onDestroy();

		// The null check handles the case where StartErrorDialog never ran.
		if (myDialog != null)
			{
			myDialog.Cancel();
			myDialog = null;
			}
		}


	public void onClick_PhoneValue(View view)
		{
		// Dials the stored "value", not the displayed text, so the two can be formatted
		// differently.
		Utilities.startCall(this, ContactPhoneNumber);
		}


	public void onClick_TollFreeValue(View view)
		{
		Utilities.startCall(this, ContactTollFreeNumber);
		}


	public void onClick_WebSiteValue(View view)
		{
		// An empty value means the option was missing or failed to load, so the tap does nothing.
		if (ContactWebSite.isEmpty())
			{
			return;
			}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(ContactWebSite));

		try
			{
			startActivity(intent);
			}
		catch (ActivityNotFoundException e)
			{
			// unable to respond for some reason, so ignore
			}
		}


	public void onClick_EmailValue(View view)
		{
		if (ContactEmail.isEmpty())
			{
			return;
			}

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// fromParts builds a mailto URI from the address, and ACTION_SENDTO with a mailto URI
		// targets apps that compose email.
		intent.setData(Uri.fromParts("mailto", ContactEmail, null));

		try
			{
			startActivity(intent);
			}
		catch (ActivityNotFoundException e)
			{
			// unable to respond for some reason, so ignore
			}
		}


	/**
	 * Runs on the main thread because LocalBroadcastManager delivers there; it handles the two
	 * actions registered in onResume and ignores any others.
	 */
	private BroadcastReceiver localAlertBroadcastReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String			action		   = intent.getAction();
			NotificationManager nmgr		   = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			if ("com.cytetix.service.SafetyLinkService.escalation_alert".equals(action))
				{
				GlobalData.GetEscalationAlertStatus();

				// A missing text extra becomes "" so the dialog still shows.
				String	msg	 = intent.getStringExtra("escalation_alert_text");
				if (msg == null)
					{
					msg = "";
					}

				Utilities.generateAlertDialog(ContactInformationActivity.this, msg);

				// Make sure we only have one schedule boundary notification out there...
				nmgr.cancel(R.integer.notificationSafetyLinkScheduleBoundaryWarningID);
				}
			else if ("com.cytetix.service.SafetyLinkService.message_alert".equals(action))
				{
				GlobalData.GetMessageAlertStatus();

				// The id defaults to -1 when the extra is absent and is echoed back in a
				// message_alert_read broadcast before the dialog is shown.
				long	msgId = intent.getLongExtra("message_alert_id", -1);
				Intent	read  = new Intent("com.cytetix.service.SafetyLinkService.message_alert_read");
				read.putExtra("message_alert_id", msgId);
				LocalBroadcastManager.getInstance(ContactInformationActivity.this).sendBroadcast(read);

				String	msg = intent.getStringExtra("message_alert_msg");
				Utilities.generateMessageAlertDialog(ContactInformationActivity.this, msg);

				// Make sure we only have one text message notification out there...
				nmgr.cancel(R.integer.notificationSafetyLinkTextMessageID);
				}
			}
		};


	/**
	 * The passed context must be an Activity because of the cast below. RESULT_OK leaves the
	 * screen open, while any other code, such as RESULT_CANCELED, finishes the activity with that
	 * same code.
	 */
	@Override
	public void OnDialogResult(int requestId,
							   int resultCode,
							   Context context)
		{
		// callbacks are on non-ui thread.
		final int token = resultCode;

		((Activity)context).runOnUiThread(new Runnable()
			{
			public void run()
				{
				// Close the activity for any response other than RESULT_OK
				if (token != Activity.RESULT_OK)
					{
					ContactInformationActivity.this.setResult(token);
					ContactInformationActivity.this.finish();
					}
				}
			});
		}


	private void StartErrorDialog(String header, String info, int responseId)
		{
		// The activity serves as both context and listener, so the dialog's answer comes back
		// through OnDialogResult.
		myDialog = new Dialog_YesNoOK(this, this);

		if (header == null || header.isEmpty())
			header = "ERROR";

		// The close hint is always appended; for example, info "No link" shows "No link\n\nPress
		// OK to close." under the header, which is "ERROR" when none is given.
		myDialog.adviseUser(header, (info + "\n\nPress OK to close."),
							Dialog_YesNoOK.DialogType.OK, responseId);
		}
	}
