/*
 * Mutable snapshot of four connectivity flags, all false on construction. It can be duplicated
 * with the copy constructor or overwritten in place with CopyFrom.
 */
package com.cytetix.service;

public class ConnectionStatus
{
    public boolean  bluetoothIsOn                       = false;
    public boolean  haveDataConnection                  = false;
    public boolean  mobileIsConnected                   = false;
    public boolean  wifiIsConnected                     = false;

    //======================================================================================
    public ConnectionStatus()
    {

    }

    //======================================================================================
    public ConnectionStatus(ConnectionStatus original )
    {
        CopyFrom( original );
    }

    //======================================================================================
    public void CopyFrom(ConnectionStatus original )
    {
        // Copies all four flags by value, so later changes to the original don't affect this
        // object; a null original throws NullPointerException.
        bluetoothIsOn = original.bluetoothIsOn;
        haveDataConnection = original.haveDataConnection;
        mobileIsConnected = original.mobileIsConnected;
        wifiIsConnected = original.wifiIsConnected;
    }
}
