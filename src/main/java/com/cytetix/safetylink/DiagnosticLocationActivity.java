/*
 * Shows a diagnostic grid that puts the latest GPS fix beside the latest network-provider fix.
 * onStart binds to SafetyLinkService, registers the activity as a location listener and sends a
 * START_LOCATION request; onStop sends STOP_LOCATION and unbinds. Each incoming fix is routed by
 * its provider name into one of two LocationData holders, and LocationElementAdapter reads those
 * holders whenever the grid redraws. Menu choices either switch the latitude/longitude format
 * among three codes or close the screen with a cancelled result.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.location.LocationPosition;
import com.cytetix.location.LocationQuality;
import com.cytetix.service.GlobalData;
import com.cytetix.service.SafetyLinkLocationListener;
import com.cytetix.service.SafetyLinkService;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiagnosticLocationActivity extends Activity
	implements SafetyLinkLocationListener
{
	/**
	 * Created fresh in each onStart and cleared in onStop; a non-null value means a bind is
	 * outstanding, and that is what guards unbindService.
	 */
	private ServiceConnection safetylinkConnection;
	/**
	 * Set only once onServiceConnected runs, so it is null before the bind completes and again
	 * after onStop or a disconnect.
	 */
	private SafetyLinkService safetylinkService;

	private LocationElementAdapter locationElement;
	private GridView gridViewLocation;

	/**
	 * Both holders live as long as the activity and are handed to the adapter in onCreate; later
	 * fixes change them in place, so the adapter sees new data without being re-pointed.
	 */
	private LocationData gpsLocationData = new LocationData();
	private LocationData networkLocationData = new LocationData();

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
		super.onCreate(savedInstanceState);

		// Sets the user's desired appearance theme
		UtilitiesScreen.setTheme( this );

		// Inflate the layout
		setContentView( R.layout.activity_location );

		// Enables using the app icon after the back button to return to the last activity
		getActionBar().setDisplayHomeAsUpEnabled( true );
		
		// Set the Device logo
		getActionBar().setLogo( UtilitiesScreen.getThemeLogo( this ) );

		// Title the activity's bar
		getActionBar().setTitle( R.string.title_activity_location );

		// Grab the view objects
		gridViewLocation = (GridView) findViewById( R.id.gridViewLocation );
		
		// Kept in a field so the menu handlers can change the format; the listener reaches the
		// same object again through getAdapter.
		gridViewLocation.setAdapter( locationElement = new LocationElementAdapter( this ) );
		
		// Initialize the data to display
		locationElement.updateLeft( gpsLocationData );
		// GPS fills the left column and network the right; getObjectText chooses between them by
		// the parity of the grid position.
		locationElement.updateRight( networkLocationData );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.location_activity, menu );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() ) 
		{
			// Action bar Home clicked, return to the device diagnostics activity with cancel
			case android.R.id.home: case R.id.menu_finished:
			{
				setResult( RESULT_CANCELED );
				finish();
	
				return true;
			}
			
			case R.id.menu_location_d:
			{
				// Codes 0, 1 and 2 are passed on to Utilities.GetFormatedLocation. updateFormat
				// redraws the grid, so the new format appears at once.
				locationElement.updateFormat( 0 );
				return true;
			}

			case R.id.menu_location_dm:
			{
				locationElement.updateFormat( 1 );
				return true;
			}

			case R.id.menu_location_dms:
			{
				locationElement.updateFormat( 2 );
				return true;
			}
			
			default:
			{
				break;
			}
		}

		// Items not handled above fall through to the platform's default handling.
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Create the connection/disconnection service callback
		safetylinkConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className, IBinder iService )
			{
				// The cast requires the service to return its own SafetyLinkBinder, which is only
				// possible when it runs in this process.
				SafetyLinkService.SafetyLinkBinder safetylinkBind = (SafetyLinkService.SafetyLinkBinder)iService;
				
				// Update the service
				safetylinkService = safetylinkBind.getService();
				
				// Set the service event callbacks
				safetylinkService.addSafetyLinkLocationListener( DiagnosticLocationActivity.this );
			}

			@Override
			public void onServiceDisconnected( ComponentName componentName )
			{
				// Only the service reference is dropped; the connection object is kept, so onStop
				// still unbinds.
				safetylinkService = null;
			}
		};

		// Request a binding to the service
		bindService
		(
			new Intent( this, SafetyLinkService.class ), safetylinkConnection, Context.BIND_AUTO_CREATE
		);
		
		// onResume also calls locationStart, so a normal launch sends the START_LOCATION request
		// twice, once here and once there.
		locationStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	
		// Finish this activity if a mode change is requested
		if( GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL )
		{
			setResult( RESULT_CANCELED );
			finish();
			
			// Returning here keeps locationStart from running on an activity that is already
			// finishing.
			return;
		}

		locationStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The stop request is sent before unbinding, while the activity still holds its binding.
		locationStop();

		// If there was a service connection
		if( safetylinkConnection != null )
		{
			// Stop the service's location callbacks; onStart registers again
			if( safetylinkService != null )
				safetylinkService.removeSafetyLinkLocationListener( this );

			// Unbind from the service
			unbindService( safetylinkConnection );
			
			// Clearing both fields makes a second onStop without an onStart in between skip the
			// unbind.
			safetylinkConnection = null;
			safetylinkService = null;
		}
	}

	// For starting the location service
	private void locationStart()
	{
		// Start and stop both travel as a service start command carrying a "RequestType" extra
		// rather than through the bound interface, so they work even before the bind has
		// connected.
		Intent activityIntent = new Intent( this, SafetyLinkService.class );

		// Assign the request type
		activityIntent.putExtra( "RequestType", SafetyLinkService.ServiceRequestType.START_LOCATION );
		
		// Send the intent to the service
		Utils.startService( this, activityIntent );
	}
	
	// For stopping the location service
	private void locationStop()
	{
		Intent activityIntent = new Intent( this, SafetyLinkService.class );

		// Assign the request type
		activityIntent.putExtra( "RequestType", SafetyLinkService.ServiceRequestType.STOP_LOCATION );
		
		// Send the intent to the service
		Utils.startService( this, activityIntent );
	}

	// Location Listeners
	@Override
	public void onLocationChange( final LocationPosition location, LocationQuality quality )
	{
		// Sanity
		if( location == null )
		{
			// Null fixes are dropped before any work is posted to the UI thread.
			return;
		}
		
		// Post to UI thread so updates don't cause thread error
		runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Branch according to provider
					if( location.GetPosition().getProvider().equalsIgnoreCase( LocationManager.GPS_PROVIDER ) )
					{
						// Update data
						gpsLocationData.updateLocation( location );
						
						// Grab the adapter for the grid view and update it
						LocationElementAdapter adapter = (LocationElementAdapter)gridViewLocation.getAdapter();
						// notifyDataSetChanged makes the grid rebuild every cell, in both columns.
						adapter.notifyDataSetChanged();
					}
					else if( location.GetPosition().getProvider().equalsIgnoreCase( LocationManager.NETWORK_PROVIDER ) )
					{
						// Update data
						networkLocationData.updateLocation( location );
						
						// Grab the adapter for the grid view and update it
						LocationElementAdapter adapter = (LocationElementAdapter)gridViewLocation.getAdapter();
						adapter.notifyDataSetChanged();
					}
				}
			}
		);
	}
	
	// Enum list of the displayed location fields
	private enum LocationElementTypes
	{
		/**
		 * Index is the grid row, and getView maps position / 2 to it, so the indexes must stay
		 * contiguous from 0. actualEnumSize leaves out exactly one constant, which is why UNKNOWN
		 * must remain the only extra constant.
		 */
		ENABLED				( 0, "Enabled" ),
		VALID				( 1, "Valid" ),
		/**
		 * The value shown for this row is the raw fix time in milliseconds since 1970.
		 */
		FIX_SECONDS			( 2, "Fix milliseconds" ),
		FIX_TIME			( 3, "Fix time" ),
		LATITUDE			( 4, "Latitude" ),
		LONGITUDE			( 5, "Longitude" ),
		ALTITUDE			( 6, "Altitude (msl)" ),
		SPEED				( 7, "Speed" ),
		HEADING				( 8, "Heading" ),
		ACCURACY			( 9, "Accuracy" ),
		SATELLITES			( 10, "Satellites" ),
		
		UNKNOWN				( 99, "Unknown" );

		private String Label;
		private int Index;
		
		private LocationElementTypes( int index, String label )
		{
			Index = index;
			Label = label;
		}
		
		/**
		 * Linear search on Index; an index with no matching constant, such as 11 or -1, gives
		 * UNKNOWN.
		 */
		public static LocationElementTypes getEnum( int index )
		{
			for( LocationElementTypes type: values() )
			{
				if( type.Index == index )
				{
					return type;
				}
			}
			
			return LocationElementTypes.UNKNOWN;
		}
	};
	
	/**
	 * Per-provider state: valid becomes true with the first fix, and location stays null until
	 * then, so getObjectText shows blanks for every field that needs a fix.
	 */
	private class LocationData
	{
		private boolean enabled;
		private boolean valid;
		private LocationPosition location;
		
		public LocationData()
		{
			enabled = false;
			valid = false;
			location = null;
		}
		
		public void updateLocation( LocationPosition data )
		{
			location = new LocationPosition( data );
			valid = true;
		}
		
		public void updateEnabled( boolean enabled )
		{
			this.enabled = enabled;
		}
		
		public void updateValid( boolean valid )
		{
			this.valid = valid;
		}
	};
	
	// Grid of location fields, GPS data on the left and network data on the right
	private class LocationElementAdapter
		extends BaseAdapter
	{
		private Context context;
		private LocationData left;
		private LocationData right;
		/**
		 * Holds the numbers 1 to 2N, one per cell, and getItem returns them.
		 */
		private Integer[] itemIds;
		/**
		 * Format code 0, 1 or 2; updateFormat refuses any other value.
		 */
		private int formatDMS;
		
		// Using sized determined by code or by resource based on build
		private float line1TextSize;	// Label
		private float line2TextSize; 	// Data
		
		/**
		 * Count of real rows, which is every constant except UNKNOWN: 11 with the current enum,
		 * giving 22 cells.
		 */
		private final int actualEnumSize = LocationElementTypes.values().length - 1;
		private int line1Color;
		private int line2Color;
		
		// Reductions are to allow text to fit the grid box
		int fontMarginReduction;

		// Default
		public LocationElementAdapter( Context cntxt )
		{
			context = cntxt;
			left = null;
			right = null;
			
			// Create the item ID list
			itemIds = new Integer[actualEnumSize * 2];
	
			// With 11 rows the ids run from 1 to 22.
			for( int i = 0; i < actualEnumSize * 2; ++i )
			{
				itemIds[i] = new Integer( i + 1 );
			}
			
			formatDMS = 2;	// Default to degrees, minutes and seconds
			
			// Inside this inner class, getResources and getTheme belong to the enclosing activity.
			Resources resource = getResources();
			
			// Resources access for size depends on the build
			try
			{
				line1TextSize = UtilitiesScreen.convertSizeToSP( context, resource.getDimension( R.dimen.textSizeLine1TextGrid ) );
			}
			catch( Resources.NotFoundException nf )
			{
				// If the dimension is missing, the size falls back to 7 passed through
				// UtilitiesScreen.convertSizeToSP.
				line1TextSize = UtilitiesScreen.convertSizeToSP( context, 7 );
			}
			
			// Resources access for size depends on the build
			try
			{
				line2TextSize = UtilitiesScreen.convertSizeToSP( context, resource.getDimension( R.dimen.textSizeLine2TextGrid ) );
			}
			catch( Resources.NotFoundException nf )
			{
				line2TextSize = UtilitiesScreen.convertSizeToSP( context, 9 );
			}
			
			// Resources access for color depends on the build
			try
			{
		        TypedValue typedTextColorTitle = new TypedValue();
		        
		        // With resolveRefs set to true, resourceId receives the referenced color. A color
		        // resource that cannot be found makes getColor throw NotFoundException, which
		        // selects the fixed fallback color.
		        getTheme().resolveAttribute( R.attr.SL_BodyFieldLabelTextColor, typedTextColorTitle, true );
				line1Color = getResources().getColor( typedTextColorTitle.resourceId );
			}
			catch( Resources.NotFoundException nf )
			{
				line1Color = Color.parseColor( "#FFFFFF" );
			}
			
			// Resources access for color depends on the build
			try
			{
		        TypedValue typedTextColorTitle = new TypedValue();
		        
		        getTheme().resolveAttribute( R.attr.SL_BodyFieldLabelTextColor, typedTextColorTitle, true );
				line2Color = getResources().getColor( typedTextColorTitle.resourceId );
			}
			catch( Resources.NotFoundException nf )
			{
				line2Color = Color.parseColor( "#FFFFFF" );
			}
			
			// Resources access for size depends on the build
			try
			{
				// The cast truncates the dimension toward zero. getView uses this value as the top
				// margin of both lines and the bottom margin of the data line; the fallback is -5.
				fontMarginReduction = (int)resource.getDimension( R.dimen.textSizeFontMarginReduce );
			}
			catch( Resources.NotFoundException nf )
			{
				fontMarginReduction = -5;
			}
		}
		
		public void updateLeft( LocationData left )
		{
			this.left = left;
		}
		
		public void updateRight( LocationData right )
		{
			this.right = right;
		}
		
		public void updateFormat( int formatDMS )
		{
			// Any other value is ignored and the previous format stays.
			if( formatDMS == 0 || formatDMS == 1 || formatDMS == 2 )
			{
				this.formatDMS = formatDMS;
				notifyDataSetChanged();
			}
		}
		
		// How many items are in the grid
		@Override
		public int getCount()
		{
			// Two cells per field: even positions are GPS and odd positions are network, so each
			// pair forms one row when the grid shows two columns.
			return actualEnumSize * 2;
		}
	
		// Return the list order number for the associated object
		@Override
		public Object getItem( int location )
		{
			// itemIds is indexed directly, so a position outside 0 to count-1 throws.
			return (Object)itemIds[location];
		}
	
		// Items have no distinct IDs
		@Override
		public long getItemId( int position )
		{
			// Every item reports the same id, 0.
			return 0;
		}
	
		// Build the view for the item
		@SuppressWarnings( "deprecation" )
		@Override
		public View getView( int position, View listItem, ViewGroup parent )
		{
			// Example: position 9 gives 9 / 2 = 4, which is LATITUDE, and because 9 is odd it
			// shows the network value.
			LocationElementTypes listItemType = LocationElementTypes.getEnum( position / 2 );

			if( listItemType == LocationElementTypes.UNKNOWN )
			{
				// An empty layout stands in for a position that has no field.
				return new LinearLayout( context );
			}
			
			// Create a text for the top line of the grid item
			TextView labelText = new TextView( context );
			
			// If left-side, assign the label for the item
			if( ( position & 1 ) == 0 )
			{
				labelText.setText( listItemType.Label );
			}
			else
			{
				// The right cell gets an empty label so that both cells keep two lines and line
				// up.
				labelText.setText( "" );
			}
			
			// Give this text an ID to identify it upon use
			labelText.setId( 1 );
			
			labelText.setTextSize( line1TextSize );
			
			labelText.setTypeface( null, Typeface.BOLD );
			labelText.setTextColor( line1Color );
			
			// setBackground requires Jelly Bean or later
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
			{
				labelText.setBackground( null );
			}
			
			// Create the text for the bottom line of the grid item
			TextView infoText = new TextView( context );
			
			// Assign the available text appropriate to the label
			infoText.setText( getObjectText( position, listItemType ) );
			
			// Give this text an ID to identify it upon use
			infoText.setId( 2 );
			
			infoText.setTextSize( line2TextSize );
			
			infoText.setTypeface( null, Typeface.NORMAL );
			infoText.setTextColor( line2Color );
			
			// Create a layout to hold the two sections for vertical alignment in the grid
			LinearLayout layout = new LinearLayout( context );
			
			// Pack the views into the layout
			layout.setOrientation( LinearLayout.VERTICAL );
			layout.addView( labelText );	// Line 1 - Label
			layout.addView( infoText );	// Line 2 - Data
			
			// GridView layout likes to add a lot of vertical space between items
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)labelText.getLayoutParams();
			params.setMargins( 0, fontMarginReduction, 0, 0 );
			labelText.setLayoutParams( params );
			
			params = (LinearLayout.LayoutParams)infoText.getLayoutParams();
			params.setMargins( 0, fontMarginReduction, 0, fontMarginReduction );
			infoText.setLayoutParams( params );
			
			return layout;
		}
		
		// Assign the available text appropriate to the label
		private String getObjectText( int position, LocationElementTypes type )
		{
			// Even positions show the left data, odd positions the right data
			LocationData data = ( ( position & 1 ) == 0 ) ? left : right;
			
			if( data == null )
			{
				return "";
			}
				
			// Branch on the label
			switch( type )
			{
				case ENABLED:
				{
					return data.enabled ? "Yes" : "No";
				}
				
				case VALID:
				{
					return data.valid ? "Yes" : "No";
				}
				
				case FIX_SECONDS:
				{
					return data.location == null ? "" : Long.toString( data.location.GetPosition().getTime() );
				}
				
				case FIX_TIME:
				{
					if( data.location == null )
					{
						return "";
					}
					else
					{
						String time;
						// The pattern uses the device's default locale and time zone, and HH gives
						// a 24-hour clock.
						SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
						
						// Get the time in milliseconds from 1970
						Date date = new Date( data.location.GetPosition().getTime() );
						
						// Format the time to a date/time text string
						time = dateFormatter.format( date );
						
						return time;
					}
				}
	
				case LATITUDE:
				{
					if( data.location == null )
					{
						return "";
					}
					else
					{
						// The false refers to a display for latitude, not longitude
						return Utilities.GetFormatedLocation( data.location.GetPosition().getLatitude(), false, formatDMS );
					}
				}
				
				case LONGITUDE:
				{
					if( data.location == null )
					{
						return "";
					}
					else
					{
						// The true refers to a display for longitude, not latitude
						return Utilities.GetFormatedLocation( data.location.GetPosition().getLongitude(), true, formatDMS );
					}
				}
	
				case ALTITUDE:
				{
					return data.location == null ? "" : String.format( "%.2f m", Double.valueOf( data.location.GetPosition().getAltitude() ) );
				}
				
				case SPEED:
				{
					// Convert m/s to km/hr
					return data.location == null ? "" : String.format( "%.1f km/hr", Double.valueOf( (double)data.location.GetPosition().getSpeed() * 3600.0 / 1000.0 ) );
				}
	
				case HEADING:
				{
					return data.location == null ? "" : String.format( "%.1f\u00B0", Float.valueOf( data.location.GetPosition().getBearing() ) );
				}
	
				case ACCURACY:
				{
					return data.location == null ? "" : String.format( "%.1f m", Float.valueOf( data.location.GetPosition().getAccuracy() ) );
				}
	
				case SATELLITES:
				{
					// The satellite count comes from LocationPosition itself, not from the
					// platform location.
					return data.location == null ? "" : String.valueOf( data.location.GetSatelliteCount() );
				}
	
				default:
				{
					return "";
				}
			}
		}
	};
}
