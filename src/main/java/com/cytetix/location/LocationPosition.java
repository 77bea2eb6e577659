package com.cytetix.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.cytetix.configuration.LocationOptions;
import com.cytetix.service.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationPosition
{
    /**
     * Age limits are in milliseconds, compared against SystemClock.elapsedRealtime() values.
     */
    private static final long AGE_TIME_MINIMUM = 10000;
    /**
     * Read once at class load from the report rate option, so a later change to that option has no
     * effect until the process restarts.
     */
    private static final long AGE_TIME_MAXIMUM = setLocationAgeLimit();
    private static final long DELTA_TIME_MAXIMUM = 90000;
    private static final float ACCURACY_LIMIT_911 = 300;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static long setLocationAgeLimit()
    {

        LocationOptions options = new LocationOptions(GlobalData.GetApplicationContext());
        long reportRate = options.getLong(LocationOptions.Options.ReportRate, 300000);
        // Allow 10% over the report rate.
        // If this value comes out to less than 10 secs... just let it be 10 secs
        long maxAgeLimit = reportRate;
        // With the default 300000 ms report rate this gives 330000 ms.
        maxAgeLimit += (10 * maxAgeLimit) / 100;

        // For report rates under 10 ms the 10% rounds to zero; the increment keeps the limit
        // strictly above the rate, although the minimum below then overrides it anyway.
        if (maxAgeLimit == reportRate)
        {
            maxAgeLimit++;
        }

        if (maxAgeLimit < AGE_TIME_MINIMUM)
        {
            maxAgeLimit = AGE_TIME_MINIMUM;
        }

        return maxAgeLimit;
    }

    /**
     * Each instance holds its own copy of the Location, so changes to the caller's object do not
     * reach it.
     */
    private Location position;
    private long updateTime;
    private long updateClockTime;
    /**
     * Wall clock minus fix time, measured when the fix was stored; only set below API 17.
     */
    private long deltaTime;
    /**
     * Fix time on the elapsed realtime clock in milliseconds, so it can be compared with
     * updateTime and SystemClock.elapsedRealtime().
     */
    private long positionTime;
    private boolean isGPS;
    private int satelliteCount;
    /**
     * Once set this flag stays true until clear(); a fix that has aged out is never treated as
     * fresh again.
     */
    private boolean lastKnown;
    private boolean batterySavingMode;
    private boolean requestedPosition;
    private boolean badAccuracy;

    public boolean IsAccuracyBad()
    {
        return badAccuracy;
    }

    public boolean IsBatterySaving()
    {
        return batterySavingMode;
    }

    public void SetBatterySaving(boolean b)
    {
        batterySavingMode = b;
    }

    public boolean IsGPS()
    {
        return isGPS;
    }

    public boolean IsRequested()
    {
        return requestedPosition;
    }

    public void SetRequested(boolean b)
    {
        requestedPosition = b;
    }

    public LocationPosition()
    {
        clear();
    }

    public LocationPosition(LocationPosition other)
    {
        copy(other);
        // See if the last know position occured before the age limit on where
        // we would not accept it.
        IsLastKnown();
    }

    public LocationPosition(Location location)
    {
        update(location);
    }

    public boolean IsValid()
    {
        return position != null;
    }

    /**
     * Returns true when the fix is older than AGE_TIME_MAXIMUM, and latches that result.
     */
    public boolean IsLastKnown()
    {
        if (!IsValid())
        {
            return false;
        }

        if (lastKnown)
        {
            return true;
        }

        // See if we are over the age limit
        long deltaTime = SystemClock.elapsedRealtime() - positionTime;
        if (deltaTime > AGE_TIME_MAXIMUM)
        {
            lastKnown = true;
            return true;
        }

        return false;
    }

    /**
     * Returns the latched flag only, without re-checking the age.
     */
    public boolean GetKnownNow() { return lastKnown; }

    public Location GetPosition()
    {
        return position;
    }

    // Satellite count is available for GPS fixes. This value is set to 0 when the
    // last fix was from Network.
    public int GetSatelliteCount()
    {
        if (!IsValid())
        {
            return 0;
        }
        return satelliteCount;
    }

    /**
     * Returns true when this fix is at least as recent as the other, so equal times count as
     * newer.
     */
    private boolean isNewer(LocationPosition other)
    {
        // Newer is defined as having the most recent time. If on JellyBean or better,
        // compare using elapsed realtime nanos.
        if ((this.isGPS != other.isGPS) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1))
        {
            // Two fixes made from different providers.
            // Take into account the time to perform the search to find the
            // two positions so we can compare them to find the most recent.
            if (this.isGPS)
            {
                long newTime = other.positionTime - deltaTime;
                if (this.positionTime < newTime)
                {
                    // This fix is older than the other adjusted fix time
                    return false;
                }
            } else
            {
                long oldTime = this.positionTime - other.deltaTime;
                if (oldTime < other.positionTime)
                {
                    // This Old fix is older than the other
                    return false;
                }
            }
        } else
        {
            // The two fixes were made from the same provider or
            // have the same provider.
            if (this.positionTime < other.positionTime)
            {
                // This Old fix is older than the other
                return false;
            }
        }
        // This position is newer than the other
        return true;
    }

    // Replaces the stored fix when the given one is better.
    // true == updated
    public boolean updateIfBetter(Location other)
    {
        boolean updated = false;
        if (this.position == null)
        {
            // A null location here goes through update(), which clears this position and still
            // reports true.
            update(other);
            updated = true;
        } else if (other != null)
        {
            LocationPosition otherPosition = new LocationPosition(other);
            otherPosition.batterySavingMode = batterySavingMode;
            otherPosition.requestedPosition = requestedPosition;
            // An older fix is never taken, whatever its accuracy.
            if (otherPosition.isNewer(this))
            {
                // Same provider: the newer fix wins.
                if (otherPosition.isGPS == this.isGPS)
                {
                    copy(otherPosition);
                    updated = true;
                } else if (otherPosition.position.getAccuracy() < this.position.getAccuracy())
                {
                    // The new position is more accurate.
                    copy(otherPosition);
                    updated = true;
                } else if (otherPosition.updateTime - this.updateTime > DELTA_TIME_MAXIMUM)
                {
                    // The old position is to old to use
                    copy(otherPosition);
                    updated = true;
                }
            }
            // Just see if the accuracy is getting poor.
            badAccuracy = other.getAccuracy() > ACCURACY_LIMIT_911;
            IsLastKnown();
        }
        return updated;
    }

    private void clear()
    {
        positionTime = 0;
        updateClockTime = 0;
        updateTime = 0;
        deltaTime = 0;
        position = null;
        isGPS = false;
        satelliteCount = 0;
        lastKnown = false;
        batterySavingMode = false;
        requestedPosition = false;
        badAccuracy = false;
    }

    private void copy(LocationPosition other)
    {
        updateTime = other.updateTime;
        updateClockTime = other.updateClockTime;
        deltaTime = other.deltaTime;
        positionTime = other.positionTime;
        position = other.position != null ? new Location(other.position) : null;
        isGPS = other.isGPS;
        satelliteCount = other.satelliteCount;
        lastKnown = other.lastKnown;
        batterySavingMode = other.batterySavingMode;
        requestedPosition = other.requestedPosition;
        badAccuracy = other.badAccuracy;
    }

    @Override
    public String toString()
    {
        if (position == null)
        {
            return "LP: nothing yet.";
        }

        String text = (isGPS ? "GPS" : "Network") + " Fix Time: ";
        // Format the Date Object as a String
        Date timeDate = new Date(position.getTime());
        text += sdf.format(timeDate);
        text += ", Acy: " + Float.toString(position.getAccuracy());

        return text;
    }

    private void update(Location location)
    {
        updateTime = SystemClock.elapsedRealtime();
        updateClockTime = System.currentTimeMillis();
        if (location == null)
        {
            clear();
        } else
        {
            position = new Location(location);
            // Any provider other than network, including passive or fused, is counted as GPS.
            isGPS = !(location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER));
            badAccuracy = location.getAccuracy() > ACCURACY_LIMIT_911;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) // API 17
            {
                // Nanoseconds to milliseconds, on the same clock as SystemClock.elapsedRealtime().
                positionTime = location.getElapsedRealtimeNanos() / 1000000;
            } else
            {
                deltaTime = updateClockTime - location.getTime();
                // Example: wall clock 1000500, fix time 1000000 gives a delta of 500; with elapsed
                // 20000 the fix time becomes 19500.
                positionTime = updateTime - deltaTime;
            }
            if (isGPS)
            {
                Bundle extra = location.getExtras();
                if (extra != null && extra.containsKey("satellites"))
                {
                    // The satellite count is read from the "satellites" location extra; it is 0
                    // when that key is absent.
                    satelliteCount = extra.getInt("satellites");
                } else
                {
                    satelliteCount = 0;
                }
            } else
            {
                satelliteCount = 0;
            }
        }
        IsLastKnown();
    }
}
