/*
 * Receiver for position updates that carry a quality rating, and for updates that carry only a
 * quality rating.
 */
package com.cytetix.location;

public interface LocationUpdateCallback
{
    public void updateLocation(final LocationPosition position, final LocationQuality locationQuality);
    public void updateLocationQuality(final LocationQuality locationQuality);
}
