/*
 * Holds a list of listeners of any type, and each add, remove and clear runs while locked on the
 * list itself.
 */
package com.cytetix.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines collection of generic listeners.
 */
public class ServiceListenerContainer<T>
{
    protected List<T> Listeners = new ArrayList<T>();

    protected void add(T listener)
    {
        // Subclasses that iterate Listeners need to lock the same list.
        synchronized(Listeners)
        {
            Listeners.add(listener);
        }
    }

    protected void remove(T listener)
    {
        synchronized(Listeners)
        {
            Listeners.remove(listener);
        }
    }

    protected void removeAll()
    {
        synchronized(Listeners)
        {
            Listeners.clear();
        }
    }
}
