/*
 * Callback delivering each new position together with a quality rating for it.
 */
package com.cytetix.service;

import com.cytetix.location.LocationPosition;
import com.cytetix.location.LocationQuality;

public interface SafetyLinkLocationListener 
{
	public void onLocationChange(LocationPosition aloneLocation, LocationQuality locationQuality);
}
