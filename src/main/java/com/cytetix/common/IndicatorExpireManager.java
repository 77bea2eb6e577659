package com.cytetix.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytetix.configuration.CredentialOptions;
import com.cytetix.safetylink.R;

import java.util.concurrent.TimeUnit;

/**
 *This class used to manage Expire Indicator
 */
public class IndicatorExpireManager
{
    private static final long DEFAULT_EXPIRY_WARN_DAYS_START = 60;
    private Activity activity;
    private long  ExpiryWarnDaysStart; 

    //  Constructor.
    public IndicatorExpireManager(Context mContext)
    {
        // The context must be an Activity because views are looked up on it.
        activity = (Activity) mContext;
        // Set the threshold time from when to start warning the user from the specified resource (in days).
        ExpiryWarnDaysStart = GetDaysTillWarning(activity);
    }

    public boolean setExpireDays()
    {
      CredentialOptions credentials = new CredentialOptions(activity);  
      // A missing license expiry reads as 0 (the epoch), which shows as "Expired".
      return setExpireDays(credentials.getLong(CredentialOptions.Options.LicenseExpire, 0));
    }

    public boolean setExpireDays(long expireTime)
    {
      // Determine number of days left until expired given the input date and now.
      long daysTillExpired = GetDaysTillExpired(expireTime, activity);
      // The warning point comes from the ExpiryWarnDaysStart resource.
      if (daysTillExpired < 0)
      {
        // Past due date.
        ((TextView) activity.findViewById(R.id.textViewExpireDays)).setText("Expired");
        ((TextView) activity.findViewById(R.id.textViewExpireLabel)).setVisibility(View.INVISIBLE);
        ((LinearLayout) activity.findViewById(R.id.linearLayoutStatusExpire)).setVisibility(View.INVISIBLE);
        // True only when expired, so callers can react to an expired license.
        return true;
      }
      else
      if (daysTillExpired < ExpiryWarnDaysStart)
      {
        // Approaching expire date.
        ((TextView) activity.findViewById(R.id.textViewExpireDays)).setText(String.valueOf(daysTillExpired) + " Days");
        ((TextView) activity.findViewById(R.id.textViewExpireLabel)).setVisibility(View.VISIBLE);
        ((LinearLayout) activity.findViewById(R.id.linearLayoutStatusExpire)).setVisibility(View.VISIBLE);
      }
      else
        // No expiration nearby.  Hide the indicator.
        ((LinearLayout) activity.findViewById(R.id.linearLayoutStatusExpire)).setVisibility(View.INVISIBLE);
      return false;
    }
    
    /**
     * This routine will look up the number of days prior to when the unit will expire that the device should start warning the user when
     *  they start the app.
     */
    public static long GetDaysTillWarning(Context activity)
    {
      // We need to know when to start warning the user that there is an expiration date approaching so they can do something about it.
      //  This threshold is normal set in the value resource file, if the resource file can't be located then the threshold is defaulted to 60 days.
      long retCode = DEFAULT_EXPIRY_WARN_DAYS_START;
      // Only NotFoundException is caught. Without the resource the 60 day default stands.
      try {
    	// Try to look up the resource.  If it doesn't work iut will throw the exception and fall in to the catch below.
    	retCode = activity.getResources().getInteger(
    			  R.integer.ExpiryWarnDaysStart);
      }
      catch (Resources.NotFoundException e) 
      {
    	// If there is no resource found it gets defaulted to 60 days by the initializer above. 
      }
      
      return (retCode);
    }

    public static long GetDaysTillExpired(long expire, Context context)
    {
      long expiryTime = expire - System.currentTimeMillis(); 

      // convert truncates toward zero, so less than a day past expiry yields 0, not -1. "Expired"
      // appears only after a full day has passed.
      long daysTillExpired = TimeUnit.DAYS.convert(expiryTime, TimeUnit.MILLISECONDS);
      return(daysTillExpired);
    }

}
