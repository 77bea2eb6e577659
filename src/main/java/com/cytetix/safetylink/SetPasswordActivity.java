/*
 * Shows a single email field, checks the entry when the confirm button is pressed, and hands the
 * trimmed address back to the caller as a RESULT_OK extra keyed by the EmailAddress option name
 * before finishing. Cancel, the up arrow and any pending state change requested through GlobalData
 * close the screen with RESULT_CANCELED and no data. buttonIsActive blocks repeated confirm
 * presses while one is being handled.
 */
package com.cytetix.safetylink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.EmojiInputFilter;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SetPasswordActivity extends Activity {
	private boolean buttonIsActive;
	
	//for Calligraphy
	@Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

	//for Theme
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it.
		UtilitiesScreen.setDefaultTheme(this);
	
		setContentView(R.layout.activity_set_password);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(UtilitiesScreen.getThemeLogo(this));

		CharSequence title = UtilitiesScreen.getTextWithFont(R.string.title_activity_set_password,R.attr.SL_RegularFont,this);
		ab.setTitle(title);
		
		EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
		// Replaces any filters already on the field with the emoji filter alone.
		emailEditText.setFilters(new InputFilter[] { new EmojiInputFilter() });
		
		
		//set the volume pane to NOTIFICATION on the hardware buttons...
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		// Runs on every resume, so a state change requested while this screen was in the
		// background also closes it.
		if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_password_activity, menu);
		UtilitiesScreen.setMenuItemFont(this, R.attr.SL_RegularFont);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void onClick_ConfirmButton(View view) {
		// Validate the entered details

		// Don't do anything if the button has already been activated
		if (buttonIsActive)
			return;
		// Set before validation; each failure path resets it so the user can correct the entry and
		// retry, while on success it stays set because the activity is finishing.
		buttonIsActive = true;

		// validate entered email
		EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
		// Trimming first means whitespace-only input, such as three spaces, becomes empty and hits
		// the empty check.
		String emailAddress = emailEditText.getText().toString().trim();

		if (emailAddress.length() == 0) {
			Toast validationToast = Utilities.ScreenCenteredToast(getApplicationContext(),
					"Email can NOT be empty", Toast.LENGTH_SHORT);
			validationToast.show();
			buttonIsActive = false;
			return;
		}
		if (!Utilities.isEmailAddressValid(emailAddress)) {
			Toast validationToast = Utilities.ScreenCenteredToast(getApplicationContext(),
					"Email address does not appear to be valid",Toast.LENGTH_SHORT);
			validationToast.show();
			buttonIsActive = false;
			return;
		}

		// validated, send back new values
		Intent returnIntent = new Intent();
		// The option's enum name serves as the extra key, so the caller must read the result under
		// that same name.
		returnIntent.putExtra(UserInformationOptions.Options.EmailAddress.name(), emailAddress);

		setResult(RESULT_OK, returnIntent);

		finish();
	}


}
