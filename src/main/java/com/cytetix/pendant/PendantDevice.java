/*
 * Holds a pendant's display name and address as a plain mutable pair.
 */
package com.cytetix.pendant;

public class PendantDevice
{
    public String name;
    public String address;

    public PendantDevice(String name, String address)
    {
        this.name = name;
        this.address = address;
    }
}
