package com.cytetix.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.cytetix.common.Utilities;
import com.cytetix.configuration.LocationOptions;
import com.cytetix.service.SafetyLinkService;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements thread for location retrieval
 */
public class LocationThread extends Thread
{
 	private static final String TAG = "LocationThread";
	private static final boolean EnableLog = false;
	private static final boolean EnableSpecialLog = false;

	private enum MessageId { None, Start, Stop, Terminate, ImmediateGPS, ImmediateNetwork, DelayedGPS, DelayedNetwork, CheckFailure, BatteryChanged;
		private static MessageId[] enumValues = null;

		public static MessageId getEnum( int ordinal)
		{
			// The values array is cached lazily on first use. An ordinal with no matching enum
			// maps to None, and processMessage ignores None.
			if (enumValues == null) enumValues = MessageId.values();

			for (MessageId e : enumValues)
			    if (e.ordinal() == ordinal) return e;

			// anything not known comes back as "None"
			return None;
		}
	};  //Enumeration for various messages

	// Timing limits for location requests
	private static final long GPS_LOCATION_LIMIT = 180000; // 180 seconds
	private static final long NETWORK_LOCATION_LIMIT = 60000; // 60 seconds
	private static final long GPS_LOCATION_PERIOD = 3000; // 3 seconds
	private static final long NETWORK_LOCATION_PERIOD = 45000; // 45 seconds
	private static final long CHECK_FAILURE_PERIOD = 10000; // 10 seconds
	private static final long BATTERY_LOCATION_PERIOD_MINIMUM = 210000; // 3.5 minutes
	private static final int GPS_IMMEDIATE_SAMPLE_MINIMUM = 10; //inspected before adding into best pos appropriate for immediate
	private static final int GPS_SAMPLE_MINIMUM = 20; //inspected before adding into best pos, suited for continuous

	private static final long YEAR_2000_01_01 = 946684800000L; // Jan 1 2000
	private static final long YEAR_2100_01_01 = 4102444800000L; // Jan 1 2100
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Object lock = new Object();
	private Context applicationContext;
	private SafetyLinkService safetylinkService;
	private LocationManager locationManager;  //Android Location Manger
	LocationUpdateListener positionListeners;  //Listener of Position updates sync'ed

	private Looper locationThreadLooper;
	private Handler locationThreadHandler;
	private static final String ThreadName = "slLocationThread";
	
	private LocationPosition locationBest = new LocationPosition();  //best location received thus far
	private LocationQuality locationQuality = LocationQuality.Failed;  //quality of the location

	private long LocationAcquireRateBattery;   // Location request rate in battery saving mode
	private boolean inhibitBatteryMode;   // Use rapid update mode rather than battery save even when battery is running?
	private static final boolean InvertBatterySense = false;   // Invert logic/reported value for battery

	/*
	 * The last known provider state.
	 */
	private boolean networkProviderAvailable;
	private boolean networkProviderEnabled;
	private volatile boolean networkProviderRunning;
	private boolean networkTemporary_Out_of_Service;
	private long networkInitiatedTimeImmediate;
	private long networkInitiatedTimeContinuous;

	private boolean gpsProviderAvailable;
	private boolean gpsProviderEnabled;
	private volatile boolean gpsProviderRunning;
	private boolean gpsTemporary_Out_of_Service;
	private long gpsInitiatedTimeImmediate;
	private long gpsInitiatedTimeContinuous;
	private int gpsLocationImmediateSampleCount;   // number of location samples to inspect when started and also post timeout
	private int gpsLocationDelayedSampleCount;   // number of location samples to inspect when started and also post timeout
	private int gpsLocationImmediateSampleCountRestart;    // number of location samples to inspect after reset
	private int gpsLocationDelayedSampleCountRestart;    // number of location samples to inspect after reset

	private AtomicBoolean deviceIsCharging = new AtomicBoolean(false);
	private boolean locationInBatterySavingMode;

	private LocationListenerImmediate gpsImmediateListener = new LocationListenerImmediate();
	private LocationListenerImmediate networkImmediateListener = new LocationListenerImmediate();

	private LocationListenerContinuous gpsContinuousListener = new LocationListenerContinuous();
	private LocationListenerContinuous networkContinuousListener = new LocationListenerContinuous();

	/*
	 * Reactions to battery state changes
	 */
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean statusCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // inhibitBatteryMode makes every battery event count as charging, so battery saving
            // mode is never entered when the report rate is below the minimum.
            boolean charging = statusCharging ||
                                   (plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) ||
                                   inhibitBatteryMode;
            
            if (deviceIsCharging.get() != charging)
            {
            	deviceIsCharging.set(charging);
            	synchronized (lock)
            	{
            		// The message goes through the looper so that the provider restart runs on the
            		// location thread, not on the broadcast thread.
            		if (isLooperActive()) queueMessage(MessageId.BatteryChanged, 0);
            	}
            }
    	}
	};

	private IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	/**
	 * Default constructor disabled for application code
	 */
	private LocationThread()
	{
	}

	/**
	 * Constructor for this location thread
	 * 
	 * @param context   Application context used
	 * @param safetylinkService    Used to register receiver(s) for battery state change (ignored when on BB)
	 */
    public LocationThread(Context context, SafetyLinkService safetylinkService)
    {
        super.setName(ThreadName);
     	applicationContext = context;
     	this.safetylinkService = safetylinkService;
		locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		positionListeners = new LocationUpdateListener();
		LocationOptions loOptions = new LocationOptions(applicationContext);
        LocationAcquireRateBattery = loOptions.getLong(LocationOptions.Options.ReportRate, 300000l);

        // A report rate below 210000 ms (3.5 minutes) turns battery saving off. For example, the
        // default of 300000 ms keeps it on, while 120000 ms keeps continuous updates.
        inhibitBatteryMode = (LocationAcquireRateBattery < BATTERY_LOCATION_PERIOD_MINIMUM);		
    }

    /**
     * Returns a value indicating if the looper it is active.
     * 
     * @return {@code true} if the looper is active, otherwise {@code false}
     */
	private boolean isLooperActive()
	{
		return locationThreadLooper != null && locationThreadHandler != null;
	}

	
    /**
     * Returns a value to indicate whether or not this tracking client will obey battery save mode.
     * 
     * @return {@code true} if device's battery is running, otherwise {@code false}
     */
	private boolean isBatterySaveMode()
	{
		return !deviceIsCharging.get();
	}

	/**
	 * Queue messages for the location handler reacting to them
	 * 
	 * @param messageTag    Tag of the message to queue
	 * @param delay         Delay in ms after which the message is handled (zero means none))
	 */
	private void queueMessage(MessageId messageTag, long delay)
	{
		if (isLooperActive())
		{
	    	// A negative delay is clamped to zero and sent at once. Messages are dropped silently
	    	// when the looper is not yet prepared or has already shut down.
	    	if (delay < 0)
	    	{
	    		delay = 0;
	    	}

            Message msg = locationThreadHandler.obtainMessage();
            
            if (msg != null)
            {
            	msg.what = messageTag.ordinal();

            	if (delay > 0) locationThreadHandler.sendMessageDelayed(msg, delay);
            	else locationThreadHandler.sendMessage(msg);
            }
		}
	}

	/**
	 * Request starting operations reacting to location change
	 */
	public void RequestStart()
	{
		synchronized (lock)
		{
			if (isLooperActive())
				queueMessage(MessageId.Start, 0);
		}
	}

	/**
	 * Request stopping location change
	 */
	public void RequestStop()
	{
		synchronized (lock)
		{
			if (isLooperActive())
				queueMessage(MessageId.Stop, 0);
		}
	}

	/**
	 * Request immediate location update
	 * 
	 * @return True if requested and false when not running
	 */
	public boolean RequestImmediateLocation()
	{
		synchronized (lock)
		{
			// Returns false before run() has prepared the looper, and also when no provider has
			// been started yet.
			if ((networkProviderRunning || gpsProviderRunning) &&
					isLooperActive())
			{
				if (networkProviderRunning)
				{
					queueMessage(MessageId.ImmediateNetwork, 0);
				}
				if (gpsProviderRunning)
				{
					queueMessage(MessageId.ImmediateGPS, 0);
				}

				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Add a location update listener
	 * 
	 * @param callback Listener to be added
	 */
	public void RequestAddLocationListener(LocationUpdateCallback callback)
	{
		if (positionListeners == null) return;
		
		positionListeners.addListener(callback);
	}

	/**
	 * Run the location thread (called by thread.start())
	 */
	public void run()
	{
		// The handler must be created here, on this thread, so every message and the location
		// callbacks registered from it run on one thread. Because of that, the provider fields are
		// shared across these calls without locking.
		Looper.prepare();
		locationThreadLooper = Looper.myLooper();
		locationThreadHandler = new Handler(locationThreadLooper, new android.os.Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				if ((msg != null) && (locationThreadHandler != null) && (locationThreadLooper != null))
				{
					processMessage(msg);
				}
				
				return true;
			}
		});
		
		if (!Utilities.isBlackBerry())
		{
			safetylinkService.registerReceiver(batteryChangedReceiver, batteryChangedFilter);
		}
		// Inform of current quality
		reportLocationQuality(LocationQuality.Failed, locationQuality);   // ensure delivery

		// This call blocks until a Terminate message quits the looper. The cleanup below then runs
		// once, on this thread.
		Looper.loop();

		if (!Utilities.isBlackBerry())
		{
		    safetylinkService.unregisterReceiver(batteryChangedReceiver);
		}

		// The looper is cleared first, so isLooperActive turns false and new requests from other
		// threads are ignored during cleanup.
		locationThreadLooper = null;
		
		locationManager.removeUpdates(gpsImmediateListener);
		locationManager.removeUpdates(networkImmediateListener);
		locationManager.removeUpdates(gpsContinuousListener);
		locationManager.removeUpdates(networkContinuousListener);

		locationManager = null;
		positionListeners.removeAllListeners();  //update listeners
		locationThreadHandler = null;
	}

	public void interrupt()
	{
		synchronized (lock)
		{
			if (isLooperActive()) queueMessage(MessageId.Terminate, 0);
		}
	}

	/**
	 * Process a message that come to the given location thread.
	 * 
	 * @param msg   Message to be handled
	 */
	private void processMessage(Message msg)
	{
		// On BlackBerry devices the reported charging state is not trusted;
		// unless battery mode is inhibited, the device is treated as not charging.
		if (Utilities.isBlackBerry() && !inhibitBatteryMode && deviceIsCharging.get())
		{
			deviceIsCharging.set(false);
		}

		// Dispatch by message id
		MessageId e = MessageId.getEnum(msg.what);
		switch (e)
		{
			case Terminate:
				locationThreadLooper.quit();
				break;
				
			case Start:
				startLocationProvider(false);
				break;

			case Stop:
				stopLocationProvider(false);
				break;

			case DelayedNetwork:
				getLocationDelayed(e);
				break;
				
			case DelayedGPS:
				getLocationDelayed(e);
				break;

			case ImmediateNetwork:
				getLocationNow(e);
				break;
				
			case ImmediateGPS:
				getLocationNow(e);
				break;
				
			case CheckFailure:
				doCheckFailure();
				break;

			case BatteryChanged:
				restartLocationProvider();
				break;
		}
	}
	
	/**
	 * Locations interested in receiving location updates
	 * 
	 * @param location New location
	 * @param wasRequested is the location result only because one was requested immediately
	 */
	private void reportLocation(Location location, boolean wasRequested)
	{
		// Fixes with a time before 2000 or after 2100 are dropped without clearing the pending
		// request time. The request can therefore still time out in doCheckFailure.
		if ((location == null) || (location.getTime() < YEAR_2000_01_01) ||
				(location.getTime() > YEAR_2100_01_01)) return;   // Bad values reported when date is reset or in future

		if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
		{
			// Any accepted fix clears the matching start time, so doCheckFailure treats the
			// request as answered.
			if (wasRequested) networkInitiatedTimeImmediate = 0;
			else networkInitiatedTimeContinuous = 0;
		}
		else
		{
			if (wasRequested) gpsInitiatedTimeImmediate = 0;
			else gpsInitiatedTimeContinuous = 0;
		}

		// Listeners hear of a location only when updateIfBetter accepts it. Quality is High for a
		// GPS best fix and Medium otherwise.
		if (locationBest.updateIfBetter(location))
		{
			locationBest.SetRequested(wasRequested);
			locationBest.SetBatterySaving(locationInBatterySavingMode);
	        LocationQuality oldLoc = locationQuality;
	        locationQuality = locationBest.IsGPS() ? LocationQuality.High:LocationQuality.Medium;

	        // Inform of location received
			if (positionListeners != null) positionListeners.reportLocation(locationBest, locationQuality);

	        // Inform of quality change
			if (oldLoc != locationQuality) reportLocationQuality(oldLoc, locationQuality);

		}
	}

	/**
	 * Locations interested in receiving location quality change
	 * 
	 * @param oldValue The old quality
	 * @param newValue The new quality
	 */
	private void reportLocationQuality(LocationQuality oldValue, LocationQuality newValue)
	{
		if (positionListeners != null) positionListeners.reportQuality(newValue);
	}

	private void restartLocationProvider()
	{
		// A restart only happens when something is running, so a battery event while stopped does
		// not start the providers.
		if (networkProviderRunning || gpsProviderRunning)
		{
			// Passing restarting as true skips the Failed quality report, the last-known lookups
			// and a second CheckFailure chain, because one is already running.
			stopLocationProvider(true);
			startLocationProvider(true);
		}
	}

	/**
	 * Start location provider to receive location information
	 */
	private void startLocationProvider(boolean restarting)
	{
		// The start is skipped only when both providers are running. After a partial stop, both
		// are set up again.
		if (networkProviderRunning && gpsProviderRunning)
		{
			return;
		}

		// The battery mode is fixed here for the whole run. A later charging change takes effect
		// only through BatteryChanged and restartLocationProvider.
		locationInBatterySavingMode = isBatterySaveMode();
		
		if (!restarting)
		{
			// Inform that location quality is now failed
			locationQuality = LocationQuality.Failed;
			reportLocationQuality(LocationQuality.Failed, locationQuality);   // ensure delivery
		}

		// Start the Network (the fast one)
		networkProviderAvailable = true;
		networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		networkProviderRunning = true;

		networkInitiatedTimeImmediate = 0;
		networkInitiatedTimeContinuous = 0;
		
		if (!locationInBatterySavingMode)
		{
			// Continuous updates with no minimum time or distance
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkContinuousListener);
		}
		else
		{
			// Delayed position update responsible for continuous updates
			queueMessage(MessageId.DelayedNetwork, LocationAcquireRateBattery);

			// Single location update requested
			queueMessage(MessageId.ImmediateNetwork, 0);
		}

		if (!restarting)
		{
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (location != null) reportLocation(location, true);
		}

		gpsProviderAvailable = true;
		gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		gpsProviderRunning = true;

		gpsInitiatedTimeImmediate = 0;
		gpsInitiatedTimeContinuous = 0;

		if (!locationInBatterySavingMode)
		{
			// Continuous updates with no minimum time or distance
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsContinuousListener);
		}
		else
		{
			// Delayed position update responsible for continuous updates
			queueMessage(MessageId.DelayedGPS, LocationAcquireRateBattery);

			// Single location update requested
			queueMessage(MessageId.ImmediateGPS, 0);
		}

		if (!restarting)
		{
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location != null) reportLocation(location, true);
		}

		if (!restarting) startCheckFailure();
	}

	/**
	 * Stop location provider from receiving location information
	 */
	private void stopLocationProvider(boolean restarting)
	{
		if (networkProviderRunning)
		{
			networkProviderRunning = false;
			locationManager.removeUpdates(networkImmediateListener);
			locationManager.removeUpdates(networkContinuousListener);
			// Pending poll messages must be removed, or a queued DelayedNetwork would keep
			// rescheduling itself after the stop.
			locationThreadHandler.removeMessages(MessageId.ImmediateNetwork.ordinal());
			locationThreadHandler.removeMessages(MessageId.DelayedNetwork.ordinal());
			networkInitiatedTimeImmediate = 0;
			networkInitiatedTimeContinuous = 0;
		}
		
		if (gpsProviderRunning)
		{
			gpsProviderRunning = false;
			locationManager.removeUpdates(gpsImmediateListener);
			locationManager.removeUpdates(gpsContinuousListener);
			locationThreadHandler.removeMessages(MessageId.ImmediateGPS.ordinal());
			locationThreadHandler.removeMessages(MessageId.DelayedGPS.ordinal());
			gpsInitiatedTimeImmediate = 0;
			gpsInitiatedTimeContinuous = 0;
		}

		if (!restarting)
		{
			// Inform that location quality is now failed
			locationQuality = LocationQuality.Failed;
			reportLocationQuality(LocationQuality.Failed, locationQuality);   // ensure delivery
		}
	}

	/**
	 * Start to periodically check location provider for failure
	 */
	private void startCheckFailure()
	{
		if (!isLooperActive())
		{
			return;
		}

		queueMessage(MessageId.CheckFailure, CHECK_FAILURE_PERIOD);
	}

	/**
	 * Schedule next location retrival at given period
	 * 
	 * @param priorMessage Next location request scheduled after this message processed
	 */
	private void getLocationDelayed(MessageId priorMessage)
	{
		if (priorMessage == MessageId.DelayedNetwork)
		{
			networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (networkProviderRunning && networkProviderEnabled)
			{
				networkTemporary_Out_of_Service = false;

				// get location immediately now
				networkInitiatedTimeContinuous = SystemClock.elapsedRealtime();
				// Single location update requested
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkContinuousListener, null);
			}
			queueMessage(MessageId.DelayedNetwork, LocationAcquireRateBattery);
		}
		else
		{
			// Each battery-mode poll asks for 20 GPS samples and reports only the last. The first
			// fixes after start are usually poor.
			gpsLocationDelayedSampleCountRestart = GPS_SAMPLE_MINIMUM;
			gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (gpsProviderRunning && gpsProviderEnabled)
			{
				gpsTemporary_Out_of_Service = false;

				// get location immediately now
				gpsInitiatedTimeContinuous = SystemClock.elapsedRealtime();

	    		// Need to obtain some samples(this number will be decremented in LocationListener)
	    		// before deciding if none were provided.
	    		gpsLocationDelayedSampleCount = gpsLocationDelayedSampleCountRestart;

	    		// Continuous updates with no minimum time or distance until enough samples arrived
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsContinuousListener);
			}
			queueMessage(MessageId.DelayedGPS, LocationAcquireRateBattery);
		}
	}

	/**
	 * Request location retrieval now
	 * 
	 * @param priorMessage Next location request scheduled after this message processed
	 */
	private void getLocationNow(MessageId priorMessage)
	{
		// Request service to perform location retrieval
		
		if (priorMessage == MessageId.ImmediateNetwork)
		{
			networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (networkProviderRunning && networkProviderEnabled)
			{
				networkTemporary_Out_of_Service = false;

				// get location
				networkInitiatedTimeImmediate = SystemClock.elapsedRealtime();
				// Single location update requested
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkImmediateListener, null);
			}
		}
		else
		{
			gpsLocationImmediateSampleCountRestart = GPS_IMMEDIATE_SAMPLE_MINIMUM;  //Number of sample to inspect before adding into best pos
			
			gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (gpsProviderRunning && gpsProviderEnabled)
			{
				gpsTemporary_Out_of_Service = false;

				// get location
				gpsInitiatedTimeImmediate = SystemClock.elapsedRealtime();

	    		// Need to obtain some samples before deciding if none were provided.
	    		gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;

	    		// Request continuous location updated  with parameters of zero to ensure we get at least X samples
	    		// and then we know either we have samples or the provider cannot give us location now.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsImmediateListener);
			}
		}
	}

	/**
	 * Check the current location provider status and alter subsequent behavior accordingly.
	 * Reschedules itself while a provider is running.
	 */
	private void doCheckFailure()
	{
        LocationQuality oldLocationQuality = locationQuality;
        boolean oldLocationKnownNow = locationBest != null? locationBest.GetKnownNow() : false;

        long millis = SystemClock.elapsedRealtime();
		// Local copies shadow the fields, so timeouts found here lower quality only for this
		// check; the fields keep their values and are cleared by the listeners or the next
		// immediate or delayed request.
		boolean networkTemporary_Out_of_Service = this.networkTemporary_Out_of_Service;
		boolean gpsTemporary_Out_of_Service = this.gpsTemporary_Out_of_Service;

		// Time an outstanding request may take before its provider is considered out of service
		long networkLimit;
		long gpsLimit;

		// In battery saving mode a request only has to answer within the LIMIT values. In
		// continuous mode the PERIOD values apply, so GPS fixes must keep arriving within 3 s and
		// network fixes within 45 s.
		if (locationInBatterySavingMode)
		{
			networkLimit = NETWORK_LOCATION_LIMIT;
			gpsLimit = GPS_LOCATION_LIMIT;
		}
		else
		{
			networkLimit = NETWORK_LOCATION_PERIOD;
			gpsLimit = GPS_LOCATION_PERIOD;
		}
			
		// A zero start time means no request is outstanding. A request counts as out of service
		// once start plus the limit is earlier than now; for example, a GPS request started at
		// 100000 ms with the 180000 ms battery limit times out after 280000 ms.
		if (networkInitiatedTimeImmediate != 0 && networkInitiatedTimeImmediate + networkLimit < millis)
		{
			networkInitiatedTimeImmediate = 0;
			locationManager.removeUpdates(networkImmediateListener);
			networkTemporary_Out_of_Service = true;
		}

		if (gpsInitiatedTimeImmediate != 0 && gpsInitiatedTimeImmediate + gpsLimit < millis)
		{
			gpsInitiatedTimeImmediate = 0;
			locationManager.removeUpdates(gpsImmediateListener);
			gpsTemporary_Out_of_Service = true;
		}

		if (networkInitiatedTimeContinuous != 0 && networkInitiatedTimeContinuous + networkLimit < millis)
		{
			networkInitiatedTimeContinuous = 0;
			locationManager.removeUpdates(networkContinuousListener);
			networkTemporary_Out_of_Service = true;
		}

		if (gpsInitiatedTimeContinuous != 0 && gpsInitiatedTimeContinuous + gpsLimit < millis)
		{
			gpsInitiatedTimeContinuous = 0;
			locationManager.removeUpdates(gpsContinuousListener);
			gpsTemporary_Out_of_Service = true;
		}

		// Quality only steps down here, High to Medium when GPS is unusable and Medium to Failed
		// when both providers are. Raising it again happens only in reportLocation when a new best
		// location arrives.
		if (!gpsProviderAvailable || !gpsProviderEnabled || !gpsProviderRunning || gpsTemporary_Out_of_Service)
		{
			if (locationQuality == LocationQuality.High) locationQuality = LocationQuality.Medium;
		}

		if (!networkProviderAvailable || !networkProviderEnabled || !networkProviderRunning || networkTemporary_Out_of_Service)
		{
			if (locationQuality == LocationQuality.Medium && (!gpsProviderAvailable || !gpsProviderEnabled || !gpsProviderRunning || gpsTemporary_Out_of_Service))
			{
				locationQuality = LocationQuality.Failed;
			}
		}

        if (locationQuality != oldLocationQuality)
        {
        	reportLocationQuality(oldLocationQuality, locationQuality);
        }
        else if (locationBest != null && locationBest.IsGPS())
        {
        	boolean locationKnownNow = locationBest.IsLastKnown();

        	// If the known state has changed in the known now flag _only_, we trigger a quality change
        	if (locationQuality == LocationQuality.High && locationKnownNow && locationKnownNow != oldLocationKnownNow)
        	{
        		locationQuality = LocationQuality.Medium;
        		reportLocationQuality(oldLocationQuality, locationQuality);
        	}
        }

		// Check if a provider has become enabled again
		boolean networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsRetriable = false;
		boolean networkRetriable = false;

		// A provider that came back on is noticed here by polling, because the listeners may not
		// be registered in battery mode. A restart happens only in battery mode, since continuous
		// registrations stay in place and resume by themselves.
		if (networkOn && !networkProviderEnabled)
		{
			networkProviderEnabled = true;
			networkRetriable = locationInBatterySavingMode; // only restarted in battery saving mode
		}

		boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gpsOn && !gpsProviderEnabled)
		{
			gpsProviderEnabled = true;
			gpsRetriable = locationInBatterySavingMode; // only restarted in battery saving mode
		}

		if (networkRetriable || gpsRetriable)
		{
			restartLocationProvider();
		}

		// start up periodic checking again if providers are started
		if (networkProviderRunning || gpsProviderRunning) startCheckFailure();
	}

	/**
	 * Listener for receiving and reacting to immediate position events currently generated only as needed
	 */
	class LocationListenerImmediate implements LocationListener
	{
		public void onLocationChanged(Location location)
		{
			if (location == null) return;

			// A count of zero or less means no sampling round is set up, for example when a fix
			// arrives before getLocationNow ran. It is refilled so the decrement below still waits
			// for a full round.
			if (gpsLocationImmediateSampleCount <= 0) gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart; // Exceptional for GPS...immediate handles this

			if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
			{
				// Got network location  
				networkTemporary_Out_of_Service = false;
				networkInitiatedTimeImmediate = 0;
				locationManager.removeUpdates(networkImmediateListener);

                reportLocation(location, true);
			}
			else
			{
				// got GPS location
				gpsTemporary_Out_of_Service = false;
				// Only every Nth GPS fix is reported, with N being 10 here. The count then resets,
				// and updates stop until the next request.
				gpsLocationImmediateSampleCount--;

				// Report only once enough samples have been inspected
				if (gpsLocationImmediateSampleCount < 1)
				{
					gpsInitiatedTimeImmediate = 0;
					gpsLocationImmediateSampleCount = 0;
					locationManager.removeUpdates(gpsImmediateListener);
					gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;

					reportLocation(location, true);
				}
			}
		}

		/**
		 * A given provider has been disabled.
		 * 
		 * @param provider The given provider string
		 */
		public void onProviderDisabled(String provider)
		{
			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
			{
				networkInitiatedTimeImmediate = 0;
				networkProviderEnabled = false;
				locationManager.removeUpdates(networkImmediateListener);
			}
			else
			{
				gpsInitiatedTimeImmediate = 0;
				gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;
				gpsProviderEnabled = false;
				locationManager.removeUpdates(gpsImmediateListener);
				}
		}

		/**
		 * A given provider has been enabled.
		 * 
		 * @param provider The given provider string
		 */
		public void onProviderEnabled(String provider)
		{
			Location location;

			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
			{
				networkProviderEnabled = true;
				networkTemporary_Out_of_Service = false;
				locationManager.removeUpdates(networkImmediateListener);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			else
			{
				gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;
				gpsProviderEnabled = true;
				gpsTemporary_Out_of_Service = false;
				locationManager.removeUpdates(gpsImmediateListener);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			// If there was a last know location, we immediately report it
			if (location != null) reportLocation(location, true);
		}

		/**
		 * A sign that a given provider has changed its status
		 * 
		 * @param provider The given provider string
		 * @param status New status
		 * @param extras Extra data provided with status change
		 */
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
				case LocationProvider.AVAILABLE:
					if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
					{
						networkTemporary_Out_of_Service = false;
						networkProviderAvailable = true;
					}
					else
					{
						gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;
						gpsTemporary_Out_of_Service = false;
						gpsProviderAvailable = true;
					}
					break;
					
				case LocationProvider.OUT_OF_SERVICE:
					if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
					{
						networkProviderAvailable = false;
						networkInitiatedTimeImmediate = 0;
						locationManager.removeUpdates(networkImmediateListener);
					}
					else
					{
						gpsProviderAvailable = false;
						gpsInitiatedTimeImmediate = 0;
						locationManager.removeUpdates(gpsImmediateListener);
						gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;
					}
					break;
					
				default:
					if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
					{
						networkTemporary_Out_of_Service = true;
					}
					else
					{
						gpsTemporary_Out_of_Service = true;
						gpsLocationImmediateSampleCount = gpsLocationImmediateSampleCountRestart;
					}
					break;
			}
		}
	}

	/**
	 * Listener for receiving and reacting to continuous position events currently generated only as needed
	 */
	class LocationListenerContinuous implements LocationListener
	{
		public void onLocationChanged(Location location)
		{
			if (location == null) {
				return;
			}
			boolean isNetwork = location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER);
			// In continuous mode the sample count is not used. Every fix is reported and the start
			// time is refreshed, so the 3 s or 45 s period in doCheckFailure measures the gap
			// between fixes.
			if (gpsLocationDelayedSampleCount <= 0) gpsLocationDelayedSampleCount = gpsLocationDelayedSampleCountRestart;   // Exceptional for GPS...immediate handles this

			if (locationInBatterySavingMode)
			{
				if (isNetwork)
				{
					// Got network location
					networkTemporary_Out_of_Service = false;
					networkInitiatedTimeContinuous = 0;
					locationManager.removeUpdates(networkContinuousListener);
	                reportLocation(location, false);
				}
				else
				{
					// got GPS location
					gpsTemporary_Out_of_Service = false;
					gpsLocationDelayedSampleCount--;

					// Report only once enough samples have been inspected
					if (gpsLocationDelayedSampleCount < 1)
					{
						gpsInitiatedTimeContinuous = 0;
						gpsLocationDelayedSampleCount = 0;
						locationManager.removeUpdates(gpsContinuousListener);
						gpsLocationDelayedSampleCount = gpsLocationDelayedSampleCountRestart;
		                reportLocation(location, false);
					}
				}
			}
			else
			{
				// Continuous mode: refresh the request time and report every location
				if (isNetwork) networkInitiatedTimeContinuous = SystemClock.elapsedRealtime();
				else gpsInitiatedTimeContinuous = SystemClock.elapsedRealtime();
				reportLocation(location, false);
			}
		}

		/**
		 * A given provider has been disabled.
		 * 
		 * @param provider The given provider string
		 */
		public void onProviderDisabled(String provider)
		{
			boolean isNetwork = provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER);

			if (locationInBatterySavingMode)
			{
				if (isNetwork)
				{
					networkInitiatedTimeContinuous = 0;
					locationManager.removeUpdates(networkContinuousListener);
					networkProviderEnabled = false;
				}
				else
				{
					gpsInitiatedTimeContinuous = 0;
					locationManager.removeUpdates(gpsContinuousListener);
					gpsProviderEnabled = false;
					gpsLocationDelayedSampleCount = gpsLocationDelayedSampleCountRestart;
				}
			}
			else
			{
				if (isNetwork) networkProviderEnabled = false;
				else gpsProviderEnabled = false;
			}
		}

		/**
		 * A given provider has been enabled.
		 * 
		 * @param provider The given provider string
		 */
		public void onProviderEnabled(String provider)
		{
			Location location;

			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
			{
				networkProviderEnabled = true;
				networkTemporary_Out_of_Service = false;
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			else
			{
				gpsProviderEnabled = true;
				gpsTemporary_Out_of_Service = false;
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			// If there was a last know location, we immediately report it
			if (location != null) reportLocation(location, false);
		}

		/**
		 * A sign that a given provider has changed its status
		 * 
		 * @param provider The given provider string
		 * @param status New status
		 * @param extras Extra data provided with status change
		 */
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			boolean isNetwork = provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER);

			switch (status)
			{
				case LocationProvider.AVAILABLE:
					if (isNetwork) networkProviderAvailable = true;
					else gpsProviderAvailable = true;
					break;

				case LocationProvider.OUT_OF_SERVICE:
					if (locationInBatterySavingMode)
					{
						if (isNetwork)
						{
							networkProviderAvailable = false;
							networkInitiatedTimeContinuous = 0;
							locationManager.removeUpdates(networkContinuousListener);
						}
						else
						{
							gpsProviderAvailable = false;
							gpsInitiatedTimeContinuous = 0;
							locationManager.removeUpdates(gpsContinuousListener);
							gpsLocationDelayedSampleCount = gpsLocationDelayedSampleCountRestart;
						}
					}
					else
					{
						// In continuous mode the registration is kept, so updates resume by
						// themselves when the provider comes back.
						if (isNetwork)
						{
							networkProviderAvailable = false;
							networkInitiatedTimeContinuous = 0;
						}
						else
						{
							gpsProviderAvailable = false;
							gpsInitiatedTimeContinuous = 0;
						}
					}
					break;
					
				default:
					if (isNetwork)
					{
						networkTemporary_Out_of_Service = true;
					}
					else
					{
						gpsTemporary_Out_of_Service = true;
						if (locationInBatterySavingMode) gpsLocationDelayedSampleCount = gpsLocationDelayedSampleCountRestart;
					}
					break;
			}
		}
	}
}
