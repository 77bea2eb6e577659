/*
 * Shows the app's in-memory log lines and lets the user enable or disable logging, clear it,
 * refresh it, or have it enabled at start. The lines come from GlobalData.GetLogList, and the
 * adapter is handed that list again after each menu action so it reflects the change. The
 * log-at-start choice is stored in a private SharedPreferences file named LogAtStartName under the
 * key LogAtStartTag, and disabling logging wipes that file. Tapping a row shows its full text in a
 * centered toast.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.service.GlobalData;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiagnosticLogActivity extends Activity
{
	/**
	 * Public so other code can read the same preference file and key.
	 */
	public static final String LogAtStartName = "log_at_start_shared";
	public static final String LogAtStartTag = "log_at_start";
	
	private LogListAdapter logListAdapter;
	private ListView listViewLog;

	// Get the context
	@Override
	protected void  attachBaseContext ( Context context )
	{
	    // Calligraphy
		super.attachBaseContext( CalligraphyContextWrapper.wrap( context ) );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Sets the user's desired appearance theme
		UtilitiesScreen.setTheme( this );
 
		// Inflate the layout
		setContentView( R.layout.activity_log );

		// Enables using the app icon after the back button to return to the last activity
		getActionBar().setDisplayHomeAsUpEnabled( true );
		
		// Set the Device logo
		getActionBar().setLogo( UtilitiesScreen.getThemeLogo( this ) );

		// Title the activity's bar
		getActionBar().setTitle( R.string.title_activity_log );
		
		// Grab the view objects
		listViewLog = (ListView)findViewById( R.id.listViewLog );

		logListAdapter = new LogListAdapter( this );

		listViewLog.setAdapter( logListAdapter );

		// updateEntries ignores null, so the list stays empty when GlobalData returns nothing.
		logListAdapter.updateEntries( GlobalData.GetLogList() );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.log_activity, menu );
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// Action bar Home clicked, return to the device diagnostics activity with cancel
			case android.R.id.home:
			{
				setResult( RESULT_CANCELED );
				finish();

				return true;
			}

			case R.id.menu_enable:
			{
				// Turns logging on for this run only; the at-start preference is left unchanged.
				GlobalData.EnableLogging( true );
				logListAdapter.updateEntries( GlobalData.GetLogList() );
				
				return true;
			}

			case R.id.menu_disable:
			{
				GlobalData.EnableLogging( false );
				logListAdapter.updateEntries( GlobalData.GetLogList() );
				
				// clear removes every key in this preference file, not only LogAtStartTag, which
				// also cancels logging at start.
				SharedPreferences settings =  getSharedPreferences( LogAtStartName, Context.MODE_PRIVATE );
				SharedPreferences.Editor settingsEditor = settings.edit();
			    
				// Clear it
				settingsEditor.clear();
				
				// commit writes synchronously on the UI thread and returns whether the write
				// succeeded; that result is not checked.
				settingsEditor.commit();
				
				return true;
			}

			case R.id.menu_enable_start:
			{
				GlobalData.EnableLogging( true );
				logListAdapter.updateEntries( GlobalData.GetLogList() );
				
				// Create an editor for this setting and assign it
				SharedPreferences settings =  getSharedPreferences( LogAtStartName, Context.MODE_PRIVATE );
				SharedPreferences.Editor settingsEditor = settings.edit();
			    
				// Enable logging at start
				settingsEditor.putBoolean( LogAtStartTag, true );

				settingsEditor.commit();
				
				return true;
			}

			case R.id.menu_refresh:
			{
				logListAdapter.updateEntries( GlobalData.GetLogList() );

				return true;
			}
			
			case R.id.menu_clear:
			{
				// The list is cleared and then re-read, so the screen shows it empty.
				GlobalData.ClearLogList();
				logListAdapter.updateEntries( GlobalData.GetLogList() );
				
				return true;
			}
			
			case R.id.menu_finished:
			{
				// Finished returns RESULT_OK, whereas Home returns RESULT_CANCELED.
				setResult( RESULT_OK );
				finish();
				return true;
			}
			
			default:
			{
				break;
			}
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Finish this activity if a mode change is requested
		if( GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL )
		{
			// Nothing follows in onResume, so no early return is needed after finish.
			setResult( RESULT_CANCELED );
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		logListAdapter = null;
	}
	
	// Log List
	private class LogListAdapter extends BaseAdapter
	{
		private ArrayList<String> entries;
		private Context context;
		private LayoutInflater layoutInflater;

		public LogListAdapter( Context cntxt )
		{
			// Starts empty until the first updateEntries from onCreate.
			entries = new ArrayList<String>();
			context = cntxt;
			layoutInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount()
		{
			return entries.size();
		}

		@Override
		public Object getItem( int location )
		{
			return (Object)entries.get( location );
		}

		@Override
		public long getItemId( int position )
		{
			// A row's position doubles as its id.
			return position;
		}

		@Override
		public View getView( int position, View listItem, ViewGroup parent )
		{
			// Get the row item that matches the data row
			RelativeLayout rowItem;

			// If the view does not already exist, then inflate it from xml
			if( listItem == null )
			{
				// Inflate to access the user controls
				rowItem = (RelativeLayout)layoutInflater.inflate( R.layout.layout_log_list_item, parent, false );
			}
			else
			{
				// Get the row already defined
				rowItem = (RelativeLayout)listItem;
			}

			// Grab the row item's controls
			TextView listItemText = (TextView)rowItem.findViewById( R.id.logListItem );
			
			// Update the row item's controls
			listItemText.setText( entries.get( position ) );

			// Set the row click callbacks
			listItemText.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View view )
					{
						// View is the text view, show its text in a toast
						Utilities.ScreenCenteredToast( GlobalData.GetApplicationContext(), ( (TextView)view ).getText(), Toast.LENGTH_SHORT ).show();
					}
				}
			);

			return rowItem;
		}

		public void updateEntries( ArrayList<String> data )
		{
			if( data != null )
			{
				// The adapter stores the list reference it is given, and notifyDataSetChanged
				// makes the ListView redraw from it.
				entries = data;
				notifyDataSetChanged();
			}
		}
	};
}
