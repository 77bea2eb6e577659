/*
 * Turns fields of an Android Location into display strings, in metric or imperial units.
 * getLocationText switches on the requested element; time, latitude and longitude are formatted by
 * Utilities, while altitude, speed, heading and accuracy are formatted here. ENABLED, VALID and
 * UNKNOWN have no case, so, like a null Location, they yield an empty string. String.format uses
 * the default locale, so the decimal separator may be a comma.
 */
package com.cytetix.common;

import android.content.Context;
import android.location.Location;

public class LocationFormatter
    {
    public static final double METERS_TO_FEET = 3.280839895013;  // multiply meters by this to get feet
    public static final double KMH_TO_MIH = 0.6213711922373;

    public static enum LocationElementTypes
        {
        // Used to determine what type of location information is being requested.
        // Current Location Information.
        ENABLED(0), VALID(1), FIX_SECONDS(2), FIX_TIME(3), LATITUDE(4), LONGITUDE(5), ALTITUDE(
                6), SPEED(7), HEADING(8), ACCURACY(9), UNKNOWN(99);
        /**
         * Explicit numeric code matched by getEnum; it does not follow the declaration order,
         * since UNKNOWN is 99.
         */
        private int Index;

        // Constructor.
        private LocationElementTypes(int Idx)
            {
            Index = Idx;
            }

        /**
         * Linear scan that maps a numeric code back to its constant; any unlisted code, for
         * example 10, gives UNKNOWN.
         */
        public static LocationElementTypes getEnum(int index)
            {
            LocationElementTypes[] enumArray;

            enumArray = LocationElementTypes.values();
            for (LocationElementTypes myType : enumArray)
                {
                if (myType.Index == index)
                    return (myType);
                }
            return (UNKNOWN);
            }
        }
    
    // Method to return a location string formatted in the units specified by the caller.
    //  Useful when populating location information for display.
    public static String getLocationText(LocationElementTypes eType, Location geoLoc, int formatType, boolean metric, Context context)
        {
        String retCode = "";

        if (geoLoc == null)
            return(retCode);  // Nothing to return.
        
        switch (eType)
            {
            case FIX_SECONDS:
                retCode = Long.toString(geoLoc.getTime());
                break;
    
            case FIX_TIME:
                retCode = Utilities.formatDateTime(geoLoc.getTime(), true, context);
                break;
    
            case LATITUDE:
                retCode = Utilities.GetFormatedLocation(geoLoc.getLatitude(), false, formatType);
                break;
    
            case LONGITUDE:
                retCode = Utilities.GetFormatedLocation(geoLoc.getLongitude(), true, formatType);
                break;
    
            case ALTITUDE:
                // Location altitude is in meters, so 100 m becomes 328.08 ft. Values of 10000 or
                // more in the chosen unit are capped and print as 9999.90.
                double altitude = geoLoc.getAltitude();
                if (!metric)
                    {
    
                    altitude = (double) (altitude * METERS_TO_FEET);
                    }
    
                if (altitude >= 10000)
                    altitude = (double) 9999.9f;
                retCode = metric ? String.format("%.2f m", altitude) : String.format("%.2f ft",altitude);
                break;
    
            case SPEED:
                // getSpeed is in meters per second; multiplying by 3600/1000 gives km/h, so 10 m/s
                // shows 36.0 km/hr, and multiplying again by KMH_TO_MIH shows 22.4 mi/hr.
                if (metric)
                    retCode = String.format("%.1f km/hr", (double) geoLoc.getSpeed() * 3600/1000);
                else
                    // Convert to MPH.
                    retCode = String.format("%.1f mi/hr",
                            (double) geoLoc.getSpeed() * 3600/1000 * KMH_TO_MIH);
                break;
    
            case HEADING:
                // One decimal followed by a degree sign, for example 90.0 followed by the sign.
                retCode = String.format("%.1f\u00B0", geoLoc.getBearing());
                break;
    
            case ACCURACY:
                // Meters converted and capped like altitude, but printed with one decimal, so 10 m
                // shows 32.8 ft.
                float acc = geoLoc.getAccuracy();
                if (!metric)
                    {
                	acc = (float) (acc * METERS_TO_FEET);
                    }
    
                if (acc >= 10000)
                    acc = (float) 9999.9;
                retCode = metric ? String.format("%.1f m", acc) : String.format("%.1f ft", acc);
                break;
    
            }
        return(retCode);
        }
    

    }
