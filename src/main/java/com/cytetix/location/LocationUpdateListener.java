/*
 * Fans location and quality reports out to every registered callback on the main thread. Each
 * report method posts a Runnable to a Handler bound to the main looper. That Runnable iterates the
 * inherited Listeners collection and calls each callback in turn, so callbacks run one at a time
 * and never on the thread that made the report. Once removeAllListeners has run, the handler is
 * gone and later reports are dropped instead of posted.
 */
package com.cytetix.location;

import android.os.Handler;

import com.cytetix.common.ServiceListenerContainer;
import com.cytetix.service.GlobalData;

import java.util.Iterator;

public class LocationUpdateListener extends ServiceListenerContainer<LocationUpdateCallback>
{
    private Handler handlerToUse;

    public LocationUpdateListener()
    {
        // Make sure the handler is in the main thread. The Android OS needs the main thread to handle location updates.
        handlerToUse = new Handler(GlobalData.GetApplicationContext().getMainLooper());
    }

    private LocationUpdateListener(LocationUpdateListener locationUpdateListener) // prevent copying
    {

    }

    public void addListener(LocationUpdateCallback callback)
    {
        add(callback);
    }

    public void removeListener(LocationUpdateCallback callback)
    {
        remove(callback);
    }

    public void removeAllListeners()
    {
        removeAll();
        // With the handler cleared, every later reportLocation and reportQuality returns early,
        // and nothing shown here sets it again.
        handlerToUse = null;
    }

    public void reportLocation(final LocationPosition position, final LocationQuality locationQuality)
    {
        // Reads the field once into a local, so a concurrent removeAllListeners cannot null it
        // between the check and the post.
        Handler handlerToUse = this.handlerToUse;
        if (handlerToUse == null)
        {
            return;
        }
        handlerToUse.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Iteration happens under the Listeners lock, so each callback runs while that
                // lock is held and delays any other thread waiting for it.
                synchronized (Listeners)
                {
                    Iterator<LocationUpdateCallback> iterator = Listeners.iterator();
                    while (iterator.hasNext())
                    {
                        LocationUpdateCallback locationUpdateCallback = iterator.next();
                        locationUpdateCallback.updateLocation(position, locationQuality);
                    }
                }
            }
        });
    }

    public void reportQuality(final LocationQuality locationQuality)
    {
        Handler handlerToUse = this.handlerToUse;
        if (handlerToUse == null)
        {
            return;
        }
        handlerToUse.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (Listeners)
                {
                    Iterator<LocationUpdateCallback> iterator = Listeners.iterator();
                    while (iterator.hasNext())
                    {
                        LocationUpdateCallback locationUpdateCallback = iterator.next();
                        locationUpdateCallback.updateLocationQuality(locationQuality);
                    }
                }
            }
        });
    }
}
