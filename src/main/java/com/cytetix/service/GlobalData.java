/*
 * Holds process-wide static state that any thread can read or set. Single flags are
 * AtomicBooleans, and each string that goes with a flag or state is guarded by its own lock
 * object. The alert flags are one-shot: reading one clears it. A bounded in-memory log keeps up to
 * 200 timestamped lines. onCreate stores the application context that AddLogList needs for
 * formatting timestamps.
 */
package com.cytetix.service;

import android.app.Application;
import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.common.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GlobalData extends Application
{
    /**
     * Once the log holds this many lines, each new line drops the oldest one.
     */
    private static final int LOGGING_LINES_MAXIMUM = 200;

    private static       AtomicBoolean applicationIsActive = new AtomicBoolean(false);
    private static       AtomicReference<CalAMP_Constants.ALONE_ACTION_TYPE> stateChangeRequested =
                            new AtomicReference<CalAMP_Constants.ALONE_ACTION_TYPE>(CalAMP_Constants.ALONE_ACTION_TYPE.NULL);
    private static       String stateChangeRequestedCause = null;
    private static       Object       stateChangeSync = new Object();
    private static       AtomicBoolean companionEmergencySilent = new AtomicBoolean(false);
    private static       AtomicBoolean sonimTestMode = new AtomicBoolean(false);
    private static       AtomicBoolean escalationAlertPending = new AtomicBoolean(false);
    private static       String       escalationAlertPendingMessage;
    private static       Object       escalationSync = new Object();
    private static       AtomicBoolean messageAlertPending = new AtomicBoolean(false);
    private static       List<String> loggingList = new ArrayList<String>();
    private static       Object       loggingSync = new Object();
    private static       AtomicBoolean loggingEnable = new AtomicBoolean(false);

    // Application context, set in onCreate
    private static Context sContext;

    public static boolean IsApplicationActive()
    {
        return applicationIsActive.get();
    }

    public static void SetApplicationIsActive(boolean isActive)
    {
        applicationIsActive.set(isActive);
    }

    public static CalAMP_Constants.ALONE_ACTION_TYPE GetStateChangeRequested()
    {
        return stateChangeRequested.get();
    }

    /**
     * Returns only the cause; the state is read separately through GetStateChangeRequested, so the
     * two reads can come from different Set calls.
     */
    public static String GetStateChangedRequestedCause()
    {
        synchronized (stateChangeSync)
        {
            return stateChangeRequestedCause;
        }
    }

    public static void SetStateChangeRequested(CalAMP_Constants.ALONE_ACTION_TYPE state, String cause)
    {
        // The state and its cause are written together under stateChangeSync.
        synchronized (stateChangeSync)
        {
            // The state and its cause are set together under the lock; a null cause is stored as
            // null.
            stateChangeRequestedCause = (cause == null) ? null : new String(cause);
            stateChangeRequested.set(state);
        }
    }

    public static boolean GetCompanionEmergencySilent()
    {
        return companionEmergencySilent.get();
    }

    public static void SetCompanionEmergencySilent(boolean stateIsSilent)
    {
        companionEmergencySilent.set(stateIsSilent);
    }

    public static boolean GetSonimTestMode()
    {
        return sonimTestMode.get();
    }

    public static void SetSonimTestMode(boolean testMode)
    {
        sonimTestMode.set(testMode);
    }

    public static boolean GetEscalationAlertStatus()
    {
        // One-shot read: the first call after SetEscalationAlertStatus returns true, and later
        // calls return false until the flag is set again.
        return escalationAlertPending.getAndSet(false);
    }

    public static void SetEscalationAlertStatus()
    {
        escalationAlertPending.set(true);
    }

    public static String GetEscalationAlertMessage()
    {
        String ret;
        synchronized (escalationSync)
        {
            ret = escalationAlertPendingMessage;
        }
        return ret;
    }

    /**
     * Setting the message does not raise escalationAlertPending; callers set the two separately.
     */
    public static void SetEscalationAlertMessage(String message)
    {
        synchronized (escalationSync)
        {
            escalationAlertPendingMessage = (message == null) ? null : new String(message);
        }
    }

    public static boolean GetMessageAlertStatus()
    {
        // Consumed on read in the same way as the escalation alert flag.
        return messageAlertPending.getAndSet(false);
    }

    public static void SetMessageAlertStatus()
    {
        messageAlertPending.set(true);
    }

    /**
     * Turning logging either on or off discards every collected line.
     */
    public static void EnableLogging(boolean enableFlag)
    {
        synchronized (loggingSync)
        {
            loggingEnable.set(enableFlag);
            loggingList.clear();
        }
    }

    /**
     * Returns a copy taken under the lock, so later additions or clears do not change it.
     */
    public static ArrayList<String> GetLogList()
    {
        ArrayList<String> ret;
        synchronized (loggingSync)
        {
            ret = new ArrayList<String>(loggingList);
        }
        return ret;
    }

    /**
     * Lines are dropped silently while logging is disabled. At 200 entries, adding one removes
     * index 0, so the list stays at 200.
     */
    public static void AddLogList(String logMessage)
    {
        synchronized(loggingSync)
        {
            if (loggingEnable.get())
            {
                if (loggingList.size() >= LOGGING_LINES_MAXIMUM)
                    loggingList.remove(0);

                // The timestamp needs the context stored by onCreate.
                String s = Utilities.formatTime(System.currentTimeMillis(), true, GetApplicationContext());
                s = s + ":: " + logMessage;
                loggingList.add(s);
            }
        }
    }

    public static void AddLogList(String tag, String logMessage)
    {
        String atag;
        String amsg;
        // Fills in placeholders, so (null, "x") logs "<ET>: x" and ("T", "") logs "T: <empty>".
        atag = ((tag == null) || (tag.length() == 0)) ? "<ET>" : tag;
        amsg = ((logMessage == null) || (logMessage.length() == 0)) ? "<empty>" : logMessage;
        AddLogList(atag + ": " + amsg);
    }

    public static void ClearLogList()
    {
        synchronized(loggingSync)
        {
            loggingList.clear();
        }
    }

    public static boolean IsLoggingEnabled()
    {
        return loggingEnable.get();
    }

    public static int LoggingRecordCount()
    {
        return loggingList.size();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set once when the application is created; GetApplicationContext returns null before
        // this.
        sContext = getApplicationContext();
    }

    public static Context GetApplicationContext() {
        return sContext;
    }
}
