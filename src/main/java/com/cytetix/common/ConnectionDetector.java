package com.cytetix.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class ConnectionDetector{
	
	private Context context;
	
	public ConnectionDetector(Context context1){
		context = context1;
	}
	
	// This method checks if the phone is connected to the Internet.
	public boolean isConnectedToInternet(){

		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null){
			// True if any network reports CONNECTED; this says nothing about whether the internet
			// can actually be reached.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
		}
		return false;
	}
	
	// This method checks if Airplane Mode is on.
	public boolean isAirplaneMode(){
		boolean res = false;
		// This method of detecting Airplane Mode, although supported, is
		// deprecated as of Android 4.2+.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Both reads default to 0, so a missing setting counts as airplane mode off. The older
			// path accepts any non-zero value, while the newer path only accepts 1.
			if (Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				res = true;
			}
		} else {
			if (Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
				res = true;
			}
		}
		return res;
	}
}
