package com.cytetix.safetylink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.CommunicationsOptions;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts the startup flow: runs LoginActivity first, then MainActivity, and finishes once
 * MainActivity returns. The four login/main flags decide in onStart which screen, if any, to
 * launch.
 */
public class StartupActivity extends Activity
{
	// ============================================================================
	// Private data
	// ============================================================================

	private static final String TAG = StartupActivity.class.getSimpleName();
	private static final boolean EnableLog = false;

	private boolean loginRunning = false;
	private boolean loginComplete = false;
	private boolean mainRunning = false;
	private boolean mainComplete = false;
	private int loginResultCode = -1;
	/**
	 * Holds the "requestreason" extra from the launching intent; -1 means none was supplied. A 204
	 * is passed on to MainActivity once and then reset to -1.
	 */
	private int extraRequestReason = -1;

	private final String loginCompleteName = "loginCompleteName";
	private final String mainCompleteName = "mainCompleteName";
	private final String mainRunningName = "mainRunningName";

	// ============================================================================
	// Private methods
	// ============================================================================

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// All activities should call this
		GlobalData.SetApplicationIsActive(true);
	
		// We are starting over if we have no bundle
		if (savedInstanceState != null)
		{
			// The saved flags are only read back here to choose a clean starting state. Each
			// branch below resets the "running" flags to false so onStart launches the next screen
			// again.
			loginComplete = savedInstanceState.getBoolean(loginCompleteName);
			mainComplete = savedInstanceState.getBoolean(mainCompleteName);
			mainRunning = savedInstanceState.getBoolean(mainRunningName);

			// If the mainActivity is complete, we need to completely restart the application.
			if (mainComplete == true)
			{
				// The main screen already returned, so the whole login-then-main sequence runs
				// again from the start.
				mainRunning = false;
				loginComplete = false;
				loginRunning = false;
			}
			// If mainActivity is running, then we do not need to the LoginActivity.
			else if (mainRunning == true)
			{
				// Main was running when state was saved, so login is treated as done and onStart
				// relaunches MainActivity.
				loginComplete = true;
				loginRunning = false;
				mainComplete = false;
				mainRunning = false;
			}
			else
			{
				// Any other saved state restarts at the login screen.
				loginComplete = false;
				loginRunning = false;
				mainComplete = false;
				mainRunning = false;
			}
		}

		// ensure that ALL preferences are defined. Note: this needs to be
		// in an activity that gets executed early in the application.
		loadDefaultPreferences();
		
		/*
		 * Make sure ALL activities call UtilitiesScreen.setTheme() before
		 * setContentView(); this ensures the THEME is setup properly and the
		 * entire application and this activity use the same THEME
		 */
		UtilitiesScreen.setTheme(this);
		setContentView(R.layout.activity_startup);
		
		// We do not want a back-arrow
		getActionBar().setDisplayHomeAsUpEnabled(false);

		if(UtilitiesScreen.getTheme(GlobalData.GetApplicationContext()) == ThemeOptions.THEME_TYPE.InterconIAmOK)
		{
			getActionBar().setLogo(R.drawable.intercon_logo_iamok);
			// title wouldn't be shown if IamOK theme is alive
			getActionBar().setTitle(UtilitiesScreen.getTextWithFont(" ", R.attr.SL_RegularFont, this));
		}
		else
		{
			getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
			getActionBar().setTitle(UtilitiesScreen.getTextWithFont(R.string.title_activity_startup, R.attr.SL_RegularFont, this));
		}

		// Get out the reason SafetyLink was restarted
		Intent i = getIntent();
		// -1 is the default when the intent carries no reason; only 202 and 204 are acted on
		// below.
		extraRequestReason = (savedInstanceState == null) ? i.getIntExtra("requestreason", -1) : -1;
	
		if (extraRequestReason != -1)
		{
			switch(extraRequestReason)
			{
				// restart after being killed: clear the killed/destroyed shared preferences
				case 202:
				{
					// Clearing the whole file removes every key in "killed_destroyed_shared", not
					// just one flag.
					SharedPreferences prefs = getSharedPreferences("killed_destroyed_shared", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.clear();
					editor.commit();
					break;
				}
				// restart Main Activity for SOS
				case 204:
				{
					// When we restart for SOS, skip the login screen,
					// but make sure we are configured first.
					if (isApplicationConfigured() == true)
					{
						// Login is marked done so onStart goes straight to MainActivity.
						// loginResultCode is set to 2 so no 201 reason is added for the restart.
						loginComplete = true;
						loginRunning = false;
						mainComplete = false;
						mainRunning = false;
						loginResultCode = 2;
					}
					else
					{
						// Without credentials, no flags change, so onStart still shows the login
						// screen.
						GlobalData.SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE.NULL, "SOS Aborted, no valid credentials.");
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		
		// Check the preferences to see if we should enable SafetyLink logging,
		// then clear the setting again.
		SharedPreferences prefs = getSharedPreferences("log_at_start_shared", Context.MODE_PRIVATE);
		// The flag applies only to this start. The file is cleared right after, so the next launch
		// defaults to false unless it is set again.
		GlobalData.EnableLogging(prefs.getBoolean("log_at_start", false));
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

		/**
		 * Change which audio stream this application uses. This only applies
		 * when this activity is in the foreground.
		 */
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The running flags keep onStart, which runs on every return to the foreground, from
		// launching the same child activity twice.
		if (loginComplete == false)
		{
			if (loginRunning == false)
			{
				Intent i = new Intent(this, LoginActivity.class);
				// Request code 1 marks the LoginActivity result in onActivityResult.
				startActivityForResult(i, 1);

				loginRunning = true;
			}
		}
		else if (mainComplete == false)
		{
			if (mainRunning == false)
			{
				Intent i = new Intent(this, MainActivity.class);
				
				// Login result 3 is passed on to MainActivity as request reason 201.
				if (loginResultCode == 3)
				{
					i.putExtra("requestreason", 201);
				}

				// If the reason code was present when starting the application,
				// we need to re-issue it here for an SOS.
				if(extraRequestReason == 204)
				{
					// This is set after the 201 check, so it wins if both apply. It is cleared so
					// a later relaunch of main does not repeat the SOS.
					i.putExtra("requestreason", 204);
					extraRequestReason = -1;
				}

				// Request code 21 marks the MainActivity result. When it returns, this activity
				// finishes.
				startActivityForResult(i, 21);

				mainRunning = true;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// All activities should call this
		GlobalData.SetApplicationIsActive(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
	
		// Only these three flags are saved; loginRunning and loginResultCode start fresh after
		// recreation.
		savedInstanceState.putBoolean(loginCompleteName, loginComplete);
		savedInstanceState.putBoolean(mainCompleteName, mainComplete);
		savedInstanceState.putBoolean(mainRunningName, mainRunning);
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		switch (requestCode)
		{
			// LoginActivity
			case 1:
			{
				loginComplete = true;
				loginRunning = false;

				switch (resultCode)
				{
					// Any login result other than 2, 3 or 7 ends the application flow by finishing
					// this activity.
					default:
					{
						finish();
						break;
					}

					case 2:
					case 3:
					{
						// The code is kept so onStart can decide whether to add request reason 201
						// for MainActivity.
						loginResultCode = resultCode;
					
						// hide the soft keyboard on Blackberry
						if (Utilities.isBlackBerry() == true) 
						{
							Utilities.hideKeyboard(this);
						}
						break;
					}

					case 7:
					{
						// Unless a state change was requested, run the login again
						if (GlobalData.GetStateChangeRequested() == CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
						{
							// Clearing both flags makes the next onStart relaunch LoginActivity.
							loginComplete = false;
							loginRunning = false;
						}

						break;
					}
				}
				break;
			}
			
			// MainActivity
			case 21:
			{
				// mainComplete stays true so a restore from saved state restarts the sequence
				// instead of resuming main.
				mainComplete = true;
				mainRunning = false;
				finish();
				break;
			}
		}
    }
    
	/**
	 * Configured means ServerKey and MyKey are both non-blank, a primary server name is set, and,
	 * when TLS is on, a non-blank TLS common name is set. Whitespace-only values count as missing.
	 */
	private boolean isApplicationConfigured()
	{
		CredentialOptions credentialOptions = new CredentialOptions(getApplicationContext());
		String serverkey = credentialOptions.getString(CredentialOptions.Options.ServerKey, "").trim();
		String mykey = credentialOptions.getString(CredentialOptions.Options.MyKey, "").trim();

		// Both keys must be present
		if ((serverkey.length() == 0) || (mykey.length() == 0))
		{
			return false;
		}
		
		// We must have a primary server name, otherwise there is no one to talk
		// to.
		CommunicationsOptions commopt = new CommunicationsOptions(getApplicationContext());
		String primary = commopt.getString(CommunicationsOptions.Options.PrimaryServerName,
				                           "").trim();
		if (primary.length() == 0)
		{
			return false;
		}
		
		// If we are using TLS - you have to have a Common Name set to make it all valid
		if (commopt.getBoolean(CommunicationsOptions.Options.UseTLS, false) == true)
		{
			if (commopt.getString(CommunicationsOptions.Options.TLSCommonName, "").trim().length() == 0)
			{
				return false;
			}
		}
		
		return true;
	}

	private void loadDefaultPreferences()
	{
		// With readAgain set to true, the XML defaults are applied on every start. Values the user
		// already set are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_notifications, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_display, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_companion, true);
		PreferenceManager.setDefaultValues(this, R.xml.preferences_sonim, true);
	}
}
