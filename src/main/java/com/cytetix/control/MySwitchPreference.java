/*
 * A switch preference with the four standard constructors, each passing its arguments straight to
 * SwitchPreference; it adds no behavior, so it acts exactly like the platform switch preference
 * wherever it is used.
 */
package com.cytetix.control;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class MySwitchPreference extends SwitchPreference
{
    public MySwitchPreference( Context context )
    {
        super( context );
    }

    public MySwitchPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public MySwitchPreference( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    public MySwitchPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }
}
