package com.cytetix.calamp;

import android.content.Context;

import com.cytetix.location.LocationPosition;
import com.cytetix.location.LocationQuality;

import java.util.concurrent.atomic.AtomicBoolean;

/** Placeholder: the monitor-centre link (issue 3 gives it its behaviour). */
public class CommunicationsThread extends Thread {
    public AtomicBoolean StopFlag = new AtomicBoolean(false);

    public CommunicationsThread(Context context, CommunicationsThreadCallback callback) {}

    public boolean getLoadedFlag() { return false; }
    public void requestTransmission(CalAMP_EventBasic message, int messageId) {}
    public CommunicationsState requestState() { return null; }
    public void requestStateReport() {}
    public LocationPosition getLastUsedLocation() { return null; }
    public void updateLocation(LocationPosition position, LocationQuality quality) {}
    public void enableLocationReport(boolean enable) {}
    public void forceLocationReport() {}
    public static void clearAllNotifications(Context context) {}
}
