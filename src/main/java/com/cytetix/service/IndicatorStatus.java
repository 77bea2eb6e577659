/*
 * Stores five indicator states (companion visibility and companion, GPS, monitor and server
 * status) plus the monitor response time. Each setter and set() returns whether a state actually
 * changed, so callers can react only to real changes. A new instance starts with the companion
 * hidden and every status BAD.
 */
package com.cytetix.service;

import com.cytetix.common.IndicatorImageManager;

public class IndicatorStatus
{
    private boolean                         showCompanion;
    private IndicatorImageManager.IndicatorState companionStatus;
    private IndicatorImageManager.IndicatorState gpsStatus;
    private IndicatorImageManager.IndicatorState monitorStatus;
    private IndicatorImageManager.IndicatorState serverStatus;
    /**
     * Written only by setStatusOfMON; the copy constructor and set() neither copy it nor compare
     * it.
     */
    private long                            monitorResponseTime;

    public IndicatorStatus()
    {
        showCompanion = false;
        companionStatus = IndicatorImageManager.IndicatorState.BAD;
        gpsStatus = IndicatorImageManager.IndicatorState.BAD;
        monitorStatus = IndicatorImageManager.IndicatorState.BAD;
        serverStatus = IndicatorImageManager.IndicatorState.BAD;
    }

    /**
     * Copies the five indicator fields; the response time starts at 0 in the copy.
     */
    public IndicatorStatus(IndicatorStatus previous)
    {
        showCompanion = previous.showCompanion;
        companionStatus = previous.companionStatus;
        gpsStatus = previous.gpsStatus;
        monitorStatus = previous.monitorStatus;
        serverStatus = previous.serverStatus;
    }

    /**
     * Always copies all five fields from the source and returns true if any of them differed. For
     * example, when only gpsStatus changes from BAD, it returns true.
     */
    public boolean set(IndicatorStatus from)
    {
        boolean dif;

        dif = (showCompanion != from.showCompanion) ||
                (companionStatus != from.companionStatus) ||
                (gpsStatus != from.gpsStatus) ||
                (monitorStatus != from.monitorStatus) ||
                (serverStatus != from.serverStatus);
        showCompanion = from.showCompanion;
        companionStatus = from.companionStatus;
        gpsStatus = from.gpsStatus;
        monitorStatus = from.monitorStatus;
        serverStatus = from.serverStatus;

        return dif;
    }

    public boolean ShowCompanion()
    {
        return showCompanion;
    }

    public IndicatorImageManager.IndicatorState statusOfCompanion() { return companionStatus; }

    public IndicatorImageManager.IndicatorState statusOfGPS()
    {
        return gpsStatus;
    }


    public IndicatorImageManager.IndicatorState statusOfMON()
    {
        return monitorStatus;
    }

    public IndicatorImageManager.IndicatorState statusOfSVR()
    {
        return serverStatus;
    }

    public long responseTimeMON() { return monitorResponseTime; }


    public boolean setShowCompanion(boolean showCompanion)
    {
        boolean dif;
        dif = (this.showCompanion != showCompanion);
        this.showCompanion = showCompanion;
        return dif;
    }

    public boolean setStatusOfCompanion(IndicatorImageManager.IndicatorState companionStatus)
    {
        boolean dif;
        dif = (this.companionStatus != companionStatus);
        this.companionStatus = companionStatus;
        return dif;
    }

    public boolean setStatusOfGPS(IndicatorImageManager.IndicatorState gpsStatus)
    {
        boolean dif;
        dif = (this.gpsStatus != gpsStatus);
        this.gpsStatus = gpsStatus;
        return dif;
    }

    /**
     * The response time is always stored, but the return value reflects only the state, so a new
     * time with the same state returns false.
     */
    public boolean setStatusOfMON(IndicatorImageManager.IndicatorState monitorStatus, long mon_dt)
    {
        boolean dif;
        dif = (this.monitorStatus != monitorStatus);
        this.monitorStatus = monitorStatus;
        this.monitorResponseTime = mon_dt;
        return dif;
    }

    public boolean setStatusOfSVR(IndicatorImageManager.IndicatorState serverStatus)
    {
        boolean dif;
        dif = (this.serverStatus != serverStatus);
        this.serverStatus = serverStatus;
        return dif;
    }
}
