/*
 * Holds one monitoring-centre status snapshot for the device: state, requested action, check-in
 * limit and three deadlines (safety, hazard, sign-off), kept as epoch milliseconds where zero
 * means unset. A snapshot is built either from a known state or by parsing a 19-byte record, and
 * can be compared with another through equals and merged through CopyFrom or
 * CopyFromCheckNotifications. checkForNotifications promotes the state to OVER_DUE when a deadline
 * has passed and posts staged warning, then overdue, notifications, using per-timer flags so each
 * stage is posted once per deadline. The formatting methods turn the deadlines into dates or
 * countdowns for display.
 */
package com.cytetix.calamp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.cytetix.calamp.CalAMP_Constants.ALONE_ACTION_TYPE;
import com.cytetix.calamp.CalAMP_Constants.EVENT_CODE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.MONITOR_CENTER_STATE;
import com.cytetix.common.NotificationHelper;
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.safetylink.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitorCenterState 
{
	public static final long MONITOR_RESPONSE_LIMIT = 2*60*1000;   // 2 minutes in millis
	/**
	 * Zero is the "unset" sentinel for all three deadlines, and also for lastCheckTime, so a
	 * parsed field of zero seconds reads as not used.
	 */
	public static final long SIGN_OFF_NOT_USED = 0;
	public static final long HAZARD_NOT_USED = 0;
	public static final long SAFETY_NOT_USED = 0;
	/**
	 * A second sentinel, distinct from zero, that marks the safety timer as switched off by the
	 * user; it is a whole number of seconds, so it survives the seconds-to-milliseconds scaling in
	 * the byte constructor unchanged.
	 */
	public static final long SAFETY_USER_DISABLED = 946684800000L; // 2000 year
	
	public MONITOR_CENTER_STATE monitorState;
	public ALONE_ACTION_TYPE actionRequested;
	public long safetyTime;
	public int checkInLimit;
	public long hazardTime;
	public long monitoringOffTime;
	public boolean monitorAccepts;
	
	/**
	 * Wall-clock time at which this snapshot was built; the byte constructor measures overdue
	 * deadlines against it rather than against the current time.
	 */
	public long receiveTime;
	/**
	 * SystemClock.elapsedRealtime baseline for the minInterval throttle in checkForNotifications;
	 * SAFETY_NOT_USED means it has not been set yet, and CopyFromCheckNotifications leaves it
	 * untouched.
	 */
	private long lastCheckTime;

	/**
	 * Each timer has three flags, one per notification stage (overdue, second warning, first
	 * warning), so that a stage's notification is posted only when its flag goes from false to
	 * true.
	 */
	private boolean signOffOverDue;
	private boolean signOffSecondWarning;
	private boolean signOffFirstWarning;
	
	private boolean safetyOverDue;
	private boolean safetySecondWarning;
	private boolean safetyFirstWarning;
	
	private boolean hazardOverDue;
	private boolean hazardSecondWarning;
	private boolean hazardFirstWarning;

	/**
	 * Builds a snapshot in a given state with every deadline unset and every notification flag
	 * clear.
	 */
	public MonitorCenterState( MONITOR_CENTER_STATE stateJustSaved )
	{
		actionRequested = ALONE_ACTION_TYPE.NULL;
		monitorState = stateJustSaved;
		safetyTime = SAFETY_NOT_USED;
		checkInLimit = 0;		// Just time it until reply
		hazardTime = HAZARD_NOT_USED;
		monitoringOffTime = SIGN_OFF_NOT_USED;
		monitorAccepts = false;		// Only after CheckIn ACK

		receiveTime = System.currentTimeMillis();
		lastCheckTime = SAFETY_NOT_USED;
		
		signOffOverDue = false;
		signOffSecondWarning = false;
		signOffFirstWarning = false;
		
		safetyOverDue = false;
		safetySecondWarning = false;
		safetyFirstWarning = false;
		
		hazardOverDue = false;
		hazardSecondWarning = false;
		hazardFirstWarning = false;
	}
	
	/**
	 * Parses a 19-byte big-endian record; on a wrong length or a missing 0xFF marker it returns
	 * early, leaving state INVALID, action NULL, checkInLimit 60 and all deadlines unset.
	 */
	public MonitorCenterState( final byte[] data )
	{
		actionRequested = ALONE_ACTION_TYPE.NULL;
		monitorState = MONITOR_CENTER_STATE.INVALID;
		safetyTime = SAFETY_NOT_USED;
		checkInLimit = 60;
		hazardTime = HAZARD_NOT_USED;
		monitoringOffTime = SIGN_OFF_NOT_USED;
		monitorAccepts = false;

		receiveTime = System.currentTimeMillis();
		lastCheckTime = SAFETY_NOT_USED;
		
		signOffOverDue = false;
		signOffSecondWarning = false;
		signOffFirstWarning = false;
		
		safetyOverDue = false;
		safetySecondWarning = false;
		safetyFirstWarning = false;
		
		hazardOverDue = false;
		hazardSecondWarning = false;
		hazardFirstWarning = false;
		
		if ( data.length != 19 )
			return;
		if ( data[ 0 ] != (byte)0xFF )
			return;
        // Byte 1 is the state code, and bytes 2-3 are an event code that is mapped to an action
        // type.
        monitorState = MONITOR_CENTER_STATE.getEnum(data[1] & 0xFF);
        actionRequested = EVENT_CODE_TYPE.getAloneActionType( EVENT_CODE_TYPE.getEnum( ((data[2] & 0xFF)<<8)|(data[3] & 0xFF)));
        // Bytes 4-5 form an unsigned 16-bit check-in limit; for example 0x00,0x3C gives 60.
        checkInLimit = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        // Bytes 6-9 are an unsigned 32-bit count of seconds, masked with 0xFFL so high bytes never
        // sign-extend; for example 0x00,0x00,0x01,0x2C gives 300 s, scaled below to 300000 ms.
        safetyTime = (((data[6] & 0xFFL) << 24) |
                ((data[7] & 0xFFL) << 16) |
                ((data[8] & 0xFFL) << 8) |
                ((data[9] & 0xFFL)));
        safetyTime *= 1000;
        // Bytes 10-13 hold the hazard deadline and bytes 14-17 the sign-off deadline, both in
        // seconds and parsed the same way.
        hazardTime = (((data[10] & 0xFFL) << 24) |
                ((data[11] & 0xFFL) << 16) |
                ((data[12] & 0xFFL) << 8) |
                ((data[13] & 0xFFL)));
        hazardTime *= 1000;
        monitoringOffTime = (((data[14] & 0xFFL) << 24) |
                ((data[15] & 0xFFL) << 16) |
                ((data[16] & 0xFFL) << 8) |
                ((data[17] & 0xFFL)));
        monitoringOffTime *= 1000;
        
      	// Byte 18 is a flag: any nonzero value means true.
      	monitorAccepts = (data[18] == 0 ? false : true);

      	// Set automatic state
        if ( isOn() )
        {
        	// While monitoring is on, a deadline already at or before receiveTime turns the state
        	// into OVER_DUE. Sign-off is tested first, then hazard, then safety; the safety
        	// deadline is skipped when unset or user-disabled. checkForNotifications repeats this
        	// test against the current time.
        	if ( monitoringOffTime != SIGN_OFF_NOT_USED && monitoringOffTime <= receiveTime )
        		monitorState = MONITOR_CENTER_STATE.OVER_DUE;
        	else if ( hazardTime != HAZARD_NOT_USED && hazardTime <= receiveTime )
        		monitorState = MONITOR_CENTER_STATE.OVER_DUE;
        	else if ( safetyTime != SAFETY_NOT_USED && safetyTime != SAFETY_USER_DISABLED &&
        			  safetyTime <= receiveTime )
        		monitorState = MONITOR_CENTER_STATE.OVER_DUE;
        }
	}

	/**
	 * Compares only the seven content fields; receiveTime, lastCheckTime and the notification
	 * flags are ignored. A null or non-MonitorCenterState argument throws inside the cast, and the
	 * catch turns that into false.
	 */
	public boolean equals( Object lhs )
	{
		try
		{
			if ( this.monitorState != ((MonitorCenterState)lhs).monitorState )
				return false;
			if ( this.safetyTime != ((MonitorCenterState)lhs).safetyTime )
				return false;
			if ( this.hazardTime != ((MonitorCenterState)lhs).hazardTime )
				return false;
			if ( this.monitoringOffTime != ((MonitorCenterState)lhs).monitoringOffTime )
				return false;
			if ( this.checkInLimit != ((MonitorCenterState)lhs).checkInLimit )
				return false;	
			if ( this.monitorAccepts != ((MonitorCenterState)lhs).monitorAccepts )
				return false;
			if ( this.actionRequested != ((MonitorCenterState)lhs).actionRequested )
				return false;
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * Copies every field, including lastCheckTime and the notification flags, so the copy
	 * continues the source's notification history exactly.
	 */
	public void CopyFrom( MonitorCenterState rhs )
	{
		this.actionRequested = rhs.actionRequested;
		this.monitorState = rhs.monitorState;
		this.safetyTime = rhs.safetyTime;
		this.hazardTime = rhs.hazardTime;
		this.monitoringOffTime = rhs.monitoringOffTime;
		this.checkInLimit = rhs.checkInLimit;
		this.monitorAccepts = rhs.monitorAccepts;
		this.receiveTime = rhs.receiveTime;
		this.lastCheckTime = rhs.lastCheckTime;
		
		this.signOffOverDue = rhs.signOffOverDue;
		this.signOffSecondWarning = rhs.signOffSecondWarning;
		this.signOffFirstWarning = rhs.signOffFirstWarning;
		
		this.safetyOverDue = rhs.safetyOverDue;
		this.safetySecondWarning = rhs.safetySecondWarning;
		this.safetyFirstWarning = rhs.safetyFirstWarning;
		
		this.hazardOverDue = rhs.hazardOverDue;
		this.hazardSecondWarning = rhs.hazardSecondWarning;
		this.hazardFirstWarning = rhs.hazardFirstWarning;
	}
	
	/**
	 * Merges the content of rhs while keeping this object's notification history. Then it forces
	 * an immediate notification check and returns its result: 1 for a new overdue, -1 for a new
	 * warning, 0 otherwise.
	 */
	public int CopyFromCheckNotifications( MonitorCenterState rhs, Context context, Class<?> classToReset  )
	{
		this.actionRequested = rhs.actionRequested;
		this.monitorState = rhs.monitorState;
		
		// A changed deadline clears its timer's flags, so the new deadline can warn and go overdue
		// again. An unchanged deadline keeps its flags, so the same notification is not posted
		// twice.
		if (this.safetyTime != rhs.safetyTime)
		{
			this.safetyOverDue = false;
			this.safetySecondWarning = false;
			this.safetyFirstWarning = false;
		}

		this.safetyTime = rhs.safetyTime;
		
		if (this.hazardTime != rhs.hazardTime)
		{
			this.hazardOverDue = false;
			this.hazardSecondWarning = false;
			this.hazardFirstWarning = false;
		}

		this.hazardTime = rhs.hazardTime;
		
		if (this.monitoringOffTime != rhs.monitoringOffTime)
		{
			this.signOffOverDue = false;
			this.signOffSecondWarning = false;
			this.signOffFirstWarning = false;
		}

		this.monitoringOffTime = rhs.monitoringOffTime;

		this.checkInLimit = rhs.checkInLimit;
		this.monitorAccepts = rhs.monitorAccepts;
		this.receiveTime = rhs.receiveTime;
		//Source do not provide lastCheckTime
		return checkForNotifications(0L, context, classToReset);
	}

	/**
	 * Builds the status label. For OVER_DUE it names the first overdue timer, checking hazard
	 * before safety and before sign-off; if none is overdue by the current clock, the prefix is
	 * empty and only " OVERDUE" is returned.
	 */
	public String getMonitorStatus( boolean longForm )
	{
		if ( monitorState == MONITOR_CENTER_STATE.OVER_DUE )
		{
			String retVal = "";
			if ( isHazardTimeOverdue() )
				retVal = MONITOR_CENTER_STATE.HAZARD_TIMER.toString( longForm );
			else if ( isSafetyTimeOverdue() )
				retVal = MONITOR_CENTER_STATE.SAFETY_TIMER.toString( longForm );
			else if ( isOffTimeOverdue() )
				retVal = MONITOR_CENTER_STATE.SIGN_OFF_TIMER.toString( longForm );
			return retVal+" OVERDUE";
		}
		else if ( monitorState == MONITOR_CENTER_STATE.HAZARD && isHazardTimeOverdue() )
			return MONITOR_CENTER_STATE.HAZARD_TIMER.toString( longForm )+" OVERDUE";
		else if ( isSafetyTimeOverdue() )
			return MONITOR_CENTER_STATE.SAFETY_TIMER.toString( longForm )+" OVERDUE";
		else if ( isOffTimeOverdue() )
			return MONITOR_CENTER_STATE.SIGN_OFF_TIMER.toString( longForm )+" OVERDUE";
		else
			return monitorState.toString( longForm );
	}
	
	/**
	 * Formats the sign-off deadline as a local date and time, using a 24-hour or am/pm pattern to
	 * follow the device setting; an unset deadline yields the default resource text.
	 */
	public String getMonitorOffTime( Context context, boolean forNotification )
	{
		SimpleDateFormat sdf;
		if(DateFormat.is24HourFormat(context))
		{
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");		
		}
		else
		{
			sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
		}
		
		String offTimeStr;
		if (monitoringOffTime == 0)
		{
			Resources res = context.getResources();
			offTimeStr = res.getString(R.string.SignOffTextDefault);
		}
		else
		{
			offTimeStr = sdf.format( new Date( monitoringOffTime ) ); 
			
			// Only notification text gets the overdue suffix, and a deadline exactly equal to now
			// already counts as overdue.
			if(forNotification && (monitoringOffTime - System.currentTimeMillis()) <= 0)
			{
				//Need to append OVERDUE indicator.
				Resources res = context.getResources();
				offTimeStr = offTimeStr + "  " + res.getString(R.string.SignOffTextOverdue);
			}
		}
		
		return offTimeStr;

	}
	
	/**
	 * Returns a countdown to the safety deadline, or the time elapsed since it passed with the
	 * overdue text appended. For example, a deadline 90 s in the past gives remainingTime -90000,
	 * so formatInterval receives 90000.
	 */
	public String getRemainingSafetyTime(Context context)
	{
		String remainingTimeString;
		if ((safetyTime == 0))
		{
			Resources res = context.getResources();
			remainingTimeString = res.getString(R.string.SafetyTimerTextDefault);
		}	
		else if (safetyTime == SAFETY_USER_DISABLED)
		{
			Resources res = context.getResources();
			remainingTimeString = res.getString(R.string.SafetyTimerTextDisabled);
		}	
		else 
		{
			long remainingTime = safetyTime - System.currentTimeMillis();
			
			if(remainingTime<=0)
			{
				remainingTimeString = Utilities.formatInterval(-remainingTime);
				
				//Need to append OVERDUE indicator.
				Resources res = context.getResources();
				remainingTimeString = remainingTimeString + "  " + res.getString(R.string.SafetyTimerTextOverdue);
			}
			else
			{			
				remainingTimeString = Utilities.formatInterval(remainingTime);
			}	
		}
		
		return remainingTimeString;
	}	
	
	/**
	 * Same date formatting as getMonitorOffTime, with an extra branch so the user-disabled
	 * sentinel shows as text rather than as a date.
	 */
	public String getSafetyTime( Context context, boolean forNotification )
	{
		SimpleDateFormat sdf;
		if(DateFormat.is24HourFormat(context))
		{
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");		
		}
		else
		{
			sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
		}
		
		String safetyTimeStr;
		if (safetyTime == 0)
		{
			Resources res = context.getResources();
			safetyTimeStr = res.getString(R.string.SafetyTimerTextDefault);
		}
		else if (safetyTime == SAFETY_USER_DISABLED)
		{
			Resources res = context.getResources();
			safetyTimeStr = res.getString(R.string.SafetyTimerTextDisabled);
		}
		else	
		{
			safetyTimeStr = sdf.format( new Date( safetyTime ) );
			
			if(forNotification && (safetyTime - System.currentTimeMillis()) <= 0)
			{
				//Need to append OVERDUE indicator.
				Resources res = context.getResources();
				safetyTimeStr = safetyTimeStr + "  " + res.getString(R.string.SafetyTimerTextOverdue);
			}
		}	
		
		return safetyTimeStr;
	}
	
	/**
	 * The hazard timer has no disabled sentinel, so only zero gets special text.
	 */
	public String getHazardTime( Context context, boolean forNotification )
	{
		SimpleDateFormat sdf;
		if(DateFormat.is24HourFormat(context))
		{
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");		
		}
		else
		{
			sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
		}
		
		String hazardTimeStr;
		if (hazardTime == 0)
		{
			Resources res = context.getResources();
			hazardTimeStr = res.getString(R.string.HazardTimerTextDefault);
		}
		else
		{
			hazardTimeStr = sdf.format( new Date( hazardTime ) ); 
			
			if(forNotification && (hazardTime - System.currentTimeMillis()) <= 0)
			{
				//Need to append OVERDUE indicator.
				Resources res = context.getResources();
				hazardTimeStr = hazardTimeStr + "  " + res.getString(R.string.HazardTimerTextOverdue);
			}
		}
		
		return hazardTimeStr;
	}	
	
	/**
	 * Hazard countdown, built like getRemainingSafetyTime: a passed deadline is shown as a
	 * positive elapsed interval plus the overdue text.
	 */
	public String getRemainingHazardTime(Context context)
	{
		String remainingTimeString;
		if (hazardTime == 0)
		{
			Resources res = context.getResources();
			remainingTimeString = res.getString(R.string.HazardTimerTextDefault);
		}	
		else 
		{
			long remainingTime = hazardTime - System.currentTimeMillis();
			
			if(remainingTime<=0)
			{
				remainingTimeString = Utilities.formatInterval(-remainingTime);
				
				//Need to append OVERDUE indicator.
				Resources res = context.getResources();
				remainingTimeString = remainingTimeString + "  " + res.getString(R.string.HazardTimerTextOverdue);
			}
			else
			{			
				remainingTimeString = Utilities.formatInterval(remainingTime);
			}	
		}
		
		return remainingTimeString;
	}	
	
	public boolean isForceLocationRequired()
	{
		// True only for the ASSIST, EMERGENCY and HAZARD states.
		return (monitorState == MONITOR_CENTER_STATE.ASSIST || monitorState == MONITOR_CENTER_STATE.EMERGENCY || monitorState == MONITOR_CENTER_STATE.HAZARD); 
	}
	
	public boolean isOn()
	{
		return CalAMP_Constants.MONITOR_CENTER_STATE.isOn( monitorState );
	}
	
	/**
	 * Ignores the field and tests the state passed in, delegating to the same check as isOn().
	 */
	public boolean isOn(MONITOR_CENTER_STATE monitorState)
	{
		return CalAMP_Constants.MONITOR_CENTER_STATE.isOn( monitorState );
	}
	
	public boolean isUseAllowed()
	{
		return CalAMP_Constants.MONITOR_CENTER_STATE.isUseAllowed( monitorState );
	}
	
	public boolean isUseAllowed(MONITOR_CENTER_STATE monitorState)
	{
		return CalAMP_Constants.MONITOR_CENTER_STATE.isUseAllowed( monitorState );
	}	
	
	/**
	 * Inclusive test: a hazard deadline equal to the current time already counts as overdue.
	 */
	public boolean isHazardTimeOverdue()
	{
		if (hazardTime == HAZARD_NOT_USED)
			return false;
		
		return (hazardTime <= System.currentTimeMillis());
	}

	public boolean isHazardTimeValid()
	{
		return (hazardTime != HAZARD_NOT_USED);
	}	
	
	public boolean isOffTimeOverdue()
	{
		if (monitoringOffTime == SIGN_OFF_NOT_USED)
			return false;
		
		return (monitoringOffTime <= System.currentTimeMillis());
	}	
	
	public boolean isOffTimeValid()
	{
		return (monitoringOffTime != SIGN_OFF_NOT_USED);
	}
	
	/**
	 * Both the unset and the user-disabled sentinels count as not overdue, matching
	 * isSafetyTimeValid.
	 */
	public boolean isSafetyTimeOverdue()
	{		
		return (safetyTime != SAFETY_NOT_USED) && (safetyTime != SAFETY_USER_DISABLED) &&
				(safetyTime <= System.currentTimeMillis());
	}		
	
	public boolean isSafetyTimeValid()
	{
		return (safetyTime != SAFETY_NOT_USED) && (safetyTime != SAFETY_USER_DISABLED);
	}
	
	public boolean isSafetyTimeDisabled()
	{
		return (safetyTime == SAFETY_USER_DISABLED);
	}
	
	/**
	 * Updates state and notifications against the current time. Returns 1 if any timer newly went
	 * overdue, otherwise -1 if any new warning was posted, otherwise 0. A minInterval of 0 forces
	 * evaluation; a positive one throttles the notification work against lastCheckTime.
	 */
	public int checkForNotifications(long minInterval, Context context, Class<?> classToReset  )
	{
		//first used for monitor status change;
		//second for new warning
		int monitorOverDue = 0;
		int monitorWarning = 0;
		
		boolean validUpdateTime = false;
		long curTime = System.currentTimeMillis(); 
		// Elapsed realtime keeps running when the wall clock is changed, so the throttle measures
		// it rather than currentTimeMillis.
		long curElapsedTime = SystemClock.elapsedRealtime();
		
		// On the first call the baseline is set to now, so with a positive minInterval the
		// difference is 0 and this call returns before any notification work.
		if (lastCheckTime == SAFETY_NOT_USED)
		{
			//initialize
			lastCheckTime = curElapsedTime;
			
		}	
		
		// The OVER_DUE promotion runs before the throttle, so even a throttled call that returns 0
		// may have changed monitorState.
		if (isOn())
		{
			if ((monitoringOffTime != SIGN_OFF_NOT_USED) && (monitoringOffTime <= curTime))
				monitorState = MONITOR_CENTER_STATE.OVER_DUE;
			else if ((hazardTime != HAZARD_NOT_USED) && (hazardTime <= curTime))
				monitorState = MONITOR_CENTER_STATE.OVER_DUE;
			else if (	(safetyTime != SAFETY_NOT_USED) && (safetyTime != SAFETY_USER_DISABLED) &&
						(safetyTime <= curTime))
				monitorState = MONITOR_CENTER_STATE.OVER_DUE;
		}	

		if (minInterval != 0)
		{
			// Example: with minInterval 30000 and a baseline 45000 ms earlier, 45000 >= 30000, so
			// the notification work runs.
			if ((curElapsedTime - lastCheckTime) >= minInterval)
			{
				validUpdateTime = true;
			}
		}	
		else
		{
			//From command, always update
			validUpdateTime = true;
		}
		
		if (!validUpdateTime)
			return 0;
		
		//from now on, the time is changing for warning state
		Context appContext = context.getApplicationContext();
		Resources res =  appContext.getResources();
		
		int screenSize = UtilitiesScreen.getSmallestWidth(context);
		// Screens narrower than 360 (smallest width) get the short notification titles.
		boolean short_version = (screenSize<360) ? true : false;

		// Read after the promotion above, so every handler below sees the possibly updated state.
		boolean isOn = isOn();
		
		RCCOptions options = null;
		// Options are loaded only while on; every handler that reads them also requires isOn, so
		// options is never null where it is used.
		if (isOn)
			options = new RCCOptions(context);
		
		//Safety Time Handler
		if (isSafetyTimeValid() && isOn)
		{
			int notificationID;
			long preWarn1;
			long preWarn2;
			String contentTitle;
			String contentText;
			String ticker = null;
			String expiredString = ""; 
			String resetString = ""; 
			
			notificationID = R.integer.notificationSafetyLinkWarningSafetyID;
			try
			{				
				// Pre-warning lead times are added directly to millisecond timestamps. A missing
				// or wrongly typed option throws into the catch and becomes 0, which turns that
				// warning stage off.
				preWarn1 = (Long)options.getOption( RCCOptions.Options.CheckInPreWarn1 , (Long)0L);
			}
			catch(Exception e)
			{
				preWarn1 = 0;
			}				
			
			try
			{				
				preWarn2 = (Long)options.getOption( RCCOptions.Options.CheckInPreWarn2 , (Long)0L);
			}
			catch(Exception e)
			{
				preWarn2 = 0;
			}					
		
			// The second pre-warning is tested before the first, so the window that contains the
			// deadline decides the stage. With preWarn1 = 600000 and preWarn2 = 120000, a deadline
			// 300000 ms away gives the first warning and one 60000 ms away gives the second.
			if (safetyTime > curTime)
			{
				if ((preWarn2 > 0) && (safetyTime < (curTime + preWarn2)))
				{	
					if (!safetySecondWarning)
					{
						contentText = res.getString(R.string.notification_safetytimer_checkin_reset_long);
						if (short_version)
							contentTitle = res.getString(R.string.notification_safetytimer_expiring_short);
						else
							contentTitle = res.getString(R.string.notification_safetytimer_expiring);

						resetString = res.getString(R.string.notification_safetytimer_checkin_reset_short);
						
						NotificationHelper.clearableNotification(contentTitle, contentText, resetString, ticker, notificationID, context, classToReset);

						monitorWarning = -1;
					}

					// The flag is set even when no notification is posted, so staying inside the
					// window does not repost on later calls.
					safetySecondWarning = true;
				}
				else if ((preWarn1 > 0) && (safetyTime < (curTime + preWarn1)))
				{
					if (!safetyFirstWarning)
					{
						contentText = res.getString(R.string.notification_safetytimer_checkin_reset_long);
						if (short_version)
							contentTitle = res.getString(R.string.notification_safetytimer_expiring_short);
						else
							contentTitle = res.getString(R.string.notification_safetytimer_expiring);

						resetString = res.getString(R.string.notification_safetytimer_checkin_reset_short);
						
						NotificationHelper.clearableNotification(contentTitle, contentText, resetString, ticker, notificationID, context, classToReset);

						monitorWarning = -1;
					}

					safetyFirstWarning = true;
				}	
				else
				{
					// The deadline is outside both warning windows, for example after being pushed
					// later, so every stage is re-armed.
					safetyOverDue = false;
					safetySecondWarning = false;
					safetyFirstWarning = false;
				}
			}
			else
			{
				// The safety deadline is at or before now: post the expired notification once, and
				// mark the overdue result for the caller.
				if (!safetyOverDue)
				{
					contentText = res.getString(R.string.notification_safetytimer_checkin_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_safetytimer_expired_short);
					else
						contentTitle = res.getString(R.string.notification_safetytimer_expired);

					expiredString = res.getString(R.string.notification_safetytimer_checkin_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, expiredString, ticker, notificationID, context, classToReset);

					monitorOverDue = 1;
				}
				safetyOverDue = true;
			}	
		}	
		else
		{
			//cancel any notification getting clear
			if(safetyOverDue || safetySecondWarning || safetyFirstWarning)
			{
				clearSafetyNotifications(context);
			}	
			
			safetyOverDue = false;
			safetySecondWarning = false;
			safetyFirstWarning = false;
		}	

		//hazard Time Handler
		if (isHazardTimeValid() && isOn)
		{
			int notificationID;
			long preWarn1;
			long preWarn2;
			String contentTitle;
			String contentText;
			String ticker = null;
			String expiredString = ""; 
			String resetString = ""; 
			
			
			notificationID = R.integer.notificationSafetyLinkWarningHazardID;
			try
			{				
				preWarn1 = (Long)options.getOption( RCCOptions.Options.HazardPreWarn1 , (Long)0L);
			}
			catch( Exception e )
			{
				preWarn1 = 0;
			}					
			
			try
			{				
				preWarn2 = (Long)options.getOption( RCCOptions.Options.HazardPreWarn2 , (Long)0L);
			}
			catch( Exception e )
			{
				preWarn2 = 0;
			}				
			
			// The deadline has passed: the overdue notification is posted once and raises the
			// return value to 1.
			if (hazardTime <= curTime)
			{
				if (!hazardOverDue)
				{
					contentText = res.getString(R.string.notification_hazard_reset_cancel_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_hazard_expired_short);
					else
						contentTitle = res.getString(R.string.notification_hazard_expired);

					expiredString = res.getString(R.string.notification_hazard_reset_cancel_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, expiredString, ticker, notificationID, context, classToReset);

					monitorOverDue = 1;
				}	

				hazardOverDue = true;
			}
			else if ((preWarn2 > 0) && (hazardTime < (curTime + preWarn2)))
			{
				if(!hazardSecondWarning)
				{	
					contentText = res.getString(R.string.notification_hazard_reset_cancel_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_hazard_expiring_short);
					else
						contentTitle = res.getString(R.string.notification_hazard_expiring);

					resetString = res.getString(R.string.notification_hazard_reset_cancel_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, resetString, ticker, notificationID, context, classToReset);

					monitorWarning = -1;
				}

				hazardSecondWarning = true;
			}
			else if ((preWarn1 > 0) && (hazardTime < (curTime + preWarn1)))
			{
				if (!hazardFirstWarning)
				{
					contentText = res.getString(R.string.notification_hazard_reset_cancel_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_hazard_expiring_short);
					else
						contentTitle = res.getString(R.string.notification_hazard_expiring);

					resetString = res.getString(R.string.notification_hazard_reset_cancel_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, resetString, ticker, notificationID, context, classToReset);

					monitorWarning = -1;
				}

				hazardFirstWarning = true;
			}	
			else
			{
				hazardOverDue = false;
				hazardSecondWarning = false;
				hazardFirstWarning = false;
			}
		}
		else
		{
			//cancel any notification getting clear
			if(hazardOverDue || hazardSecondWarning || hazardFirstWarning)
			{
				clearHazardNotifications(context);
			}	
			
			hazardOverDue = false;
			hazardSecondWarning = false;
			hazardFirstWarning = false;
		}	
		
		
		//Sign Off Time Handler
		if (isOffTimeValid() && isOn)
		{
			int notificationID;
			long preWarn1;
			long preWarn2;
			String contentTitle;
			String contentText;
			String ticker = null;
			String expiredString = ""; 
			String resetString = ""; 

			
			notificationID = R.integer.notificationSafetyLinkWarningSignOffID;
			try
			{				
				preWarn1 = (Long)options.getOption( RCCOptions.Options.SignOffPreWarn1 , (Long)0L);
			}
			catch(Exception e)
			{
				preWarn1 = 0;
			}					
			
			try
			{				
				preWarn2 = (Long)options.getOption( RCCOptions.Options.SignOffPreWarn2 , (Long)0L);
			}
			catch(Exception e)
			{
				preWarn2 = 0;
			}				
			
			// Sign-off deadline reached: post once per deadline and report overdue.
			if (monitoringOffTime <= curTime)
			{

				if (!signOffOverDue)
				{
					contentText = res.getString(R.string.notification_signoff_change_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_signoff_expired_short);
					else
						contentTitle = res.getString(R.string.notification_signoff_expired);

					expiredString = res.getString(R.string.notification_signoff_change_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, expiredString, ticker, notificationID, context, classToReset);

					monitorOverDue = 1;
				}	

				signOffOverDue= true;
			}
			else if ((preWarn2 > 0) && (monitoringOffTime < (curTime + preWarn2)))
			{
				if(!signOffSecondWarning)
				{	
					contentText = res.getString(R.string.notification_signoff_change_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_signoff_expiring_short);
					else
						contentTitle = res.getString(R.string.notification_signoff_expiring);

					resetString = res.getString(R.string.notification_signoff_change_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, resetString, ticker, notificationID, context, classToReset);

					monitorWarning = -1;
				}

				signOffSecondWarning= true;
			}
			else if ((preWarn1 > 0) && (monitoringOffTime < (curTime + preWarn1)))
			{

				if (!signOffFirstWarning)
				{
					contentText = res.getString(R.string.notification_signoff_change_long);
					if (short_version)
						contentTitle = res.getString(R.string.notification_signoff_expiring_short);
					else
						contentTitle = res.getString(R.string.notification_signoff_expiring);

					resetString = res.getString(R.string.notification_signoff_change_short);
					
					NotificationHelper.clearableNotification(contentTitle, contentText, resetString, ticker, notificationID, context, classToReset);

					monitorWarning = -1;
				}

				signOffFirstWarning= true;
			}	
			else	
			{
				signOffOverDue = false;
				signOffSecondWarning = false;
				signOffFirstWarning = false;
			}
		}
		else
		{
			//cancel any notification getting clear
			if(signOffOverDue || signOffSecondWarning || signOffFirstWarning)
			{
				clearOffNotifications(context);
			}	
			
			signOffOverDue= false;
			signOffSecondWarning = false;
			signOffFirstWarning = false;
		}	

		// An overdue in any timer outranks warnings, so 1 wins over -1 when both happened in the
		// same call.
		if (monitorOverDue != 0)
			return 1;
		else if (monitorWarning != 0)
			return -1;
		else
			return 0;
			
	}

	
	/**
	 * Cancels all three timer notifications; the resource identifiers themselves are used as the
	 * notification ids, matching the ids used when posting.
	 */
	public void clearNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 

		int notificationID = R.integer.notificationSafetyLinkWarningSafetyID;
		mNotificationManager.cancel(notificationID);

		notificationID = R.integer.notificationSafetyLinkWarningHazardID;
		mNotificationManager.cancel(notificationID);
		
		notificationID = R.integer.notificationSafetyLinkWarningSignOffID;
		mNotificationManager.cancel(notificationID);
	}	
	
	/**
	 * Cancels only the sign-off notification; checkForNotifications calls this when the sign-off
	 * timer stops applying.
	 */
	public void clearOffNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 

		int notificationID = R.integer.notificationSafetyLinkWarningSignOffID;
		mNotificationManager.cancel(notificationID);
	}
	
	/**
	 * Cancels only the hazard notification, using the same id as the hazard handler in
	 * checkForNotifications.
	 */
	public void clearHazardNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 

		int notificationID = R.integer.notificationSafetyLinkWarningHazardID;
		mNotificationManager.cancel(notificationID);
	}	
	
	/**
	 * Cancels only the safety notification, using the same id as the safety handler in
	 * checkForNotifications.
	 */
	public void clearSafetyNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 

		int notificationID = R.integer.notificationSafetyLinkWarningSafetyID;
		mNotificationManager.cancel(notificationID);
	}	
}
