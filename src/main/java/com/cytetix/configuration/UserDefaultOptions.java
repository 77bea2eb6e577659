/*
 * Stores a fixed set of per-user defaults in a private SharedPreferences file through the
 * inherited options and optionsEdit fields, keyed by each Options constant's name. A writable
 * instance seeds any missing key with its default and commits once; a read-only one only opens the
 * file. Values are read either through getOption, which casts an untyped default to the type
 * stored for that key, or through the typed get and put wrappers, which pass the name to the base
 * class and ignore UNKNOWN.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UserDefaultOptions extends ConfigurationOptionsBase
{
    /**
     * Seed value written for a missing HazardDuration key and the fallback in getOption; it equals
     * HAZARD_MINIMUM_DURATION, so a freshly seeded file starts at the lower bound of 10.
     */
    public static final int HAZARD_DURATION_DEFAULT = 10;
    public static final int HAZARD_MINIMUM_DURATION = 10;
    /**
     * Upper bound stored on the HazardDuration constant as its maxValue, with
     * HAZARD_MINIMUM_DURATION as its minValue.
     */
    public static final int HAZARD_MAXIMUM_DURATION = 240;
    public static final int HAZARD_MAXIMUM_DURATION_DEFAULT = 120;
    /**
     * Name of the SharedPreferences file; writable and read-only instances open the same file, so
     * both see one store.
     */
    private static final String UserDefaultOptionsName = "userdefault_options_shared";

    public UserDefaultOptions( Context context )
    {
        // A read-only instance never seeds defaults, so reading a key that was never written
        // returns the caller's default.
        prepareClass( context, true ); // Default to read only
    }

    public UserDefaultOptions( Context context, boolean readOnly )
    {
        prepareClass( context, readOnly );
    }

    /**
     * Opens the store and, only when writable, gets an editor and fills in missing keys; the early
     * return for readOnly means a read-only instance does no editing here.
     */
    private void prepareClass( Context context, boolean readOnly )
    {
        boolean rebuild = false;

        options = context.getSharedPreferences( UserDefaultOptionsName, Context.MODE_PRIVATE );

        if ( readOnly == true )
        {
            return;
        }

        // The editor is taken before the size check so the seeding loop and the later commit share
        // one pending batch.
        optionsEdit = options.edit();

        //
        // Since this is private, map should always be correct.  However, on upgrade
        // the options may be outdated.  If we're not on a recent upgrade,
        // this code needn't cause rebuild.
        //
        if( options.getAll().size() != Options.values().length - 1 )
        {
            // Options has six constants and UNKNOWN is never stored, so a complete file holds five
            // keys; any other count, including zero for an empty file, starts the per-key pass
            // below.
            rebuild = true;
        }

        if ( rebuild == true )
        {
            for ( Options o : Options.values() )
            {
                // Only absent keys are written, so values already present keep their stored
                // contents even during a rebuild.
                if ( options.contains( o.name() ) == false )
                {
                    // Each case writes the type getOption later reads for that key; UNKNOWN has no
                    // case and is skipped, which is why the expected count subtracts one.
                    switch ( o )
                    {
                        case HazardDuration:
                        {
                            optionsEdit.putInt( o.name(), HAZARD_DURATION_DEFAULT );
                            isDirty = true;
                            break;
                        }
                        case ManualLocation:
                        {
                            optionsEdit.putString( o.name(), "" );
                            isDirty = true;
                            break;
                        }
                        case SignOffTime:
                        {
                            // Stored with putLong so getLong in getOption finds a long; an int
                            // stored under this key would make that read throw ClassCastException.
                            optionsEdit.putLong( o.name(), 0 );
                            isDirty = true;
                            break;
                        }
                        case BillingInformation:
                        {
                            optionsEdit.putString( o.name(), "" );
                            isDirty = true;
                            break;
                        }
                        case JourneyDestination:
                        {
                            optionsEdit.putString( o.name(), "" );
                            isDirty = true;
                            break;
                        }
                    }
                }
            }

            // Called once after the loop for all seeded keys; when the count already matches, it
            // is not called at all.
            commit();
        }

        return;
    }

    /**
     * Each constant carries the metadata passed to its constructor: an XML tag, a value type from
     * ENUM_TYPE, a required flag, a minimum, a maximum and a scale. Here every tag is empty, only
     * HazardDuration has a non-zero range of 10 to 240, and only SignOffTime has a scale other
     * than 1, namely 1000.
     */
    public enum Options
    {
        HazardDuration( "", ENUM_TYPE.INT, false, HAZARD_MINIMUM_DURATION, HAZARD_MAXIMUM_DURATION, 1 ),
        ManualLocation( "", ENUM_TYPE.STRING, false, 0, 0, 1 ),
        SignOffTime( "", ENUM_TYPE.LONG, false, 0, 0, 1000 ),
        BillingInformation( "", ENUM_TYPE.STRING, false, 0, 0, 1 ),
        JourneyDestination( "", ENUM_TYPE.STRING, false, 0, 0, 1 ),

        /**
         * Sentinel returned by getEnum for unmatched names; the accessors treat it as a no-op, and
         * it is left out of the stored keys and the tag map.
         */
        UNKNOWN( "", ENUM_TYPE.STRING, false, 0, 0, 1 );

        private Options(String p_xmlTag, ENUM_TYPE p_enumType, boolean p_required, long p_minValue, long p_maxValue, long p_scale )
        {
            this.xmlTag = p_xmlTag;
            this.enumType = p_enumType;
            this.required = p_required;
            this.minValue = p_minValue;
            this.maxValue = p_maxValue;
            this.scale = p_scale;
        }

        /**
         * Builds a tag-to-name map over every constant except UNKNOWN. Because all five tags here
         * are the same empty string, each put replaces the last, and the map ends with one entry:
         * the empty tag mapped to JourneyDestination, the last in declaration order.
         */
        public static Map<String,String> getArrayXmlTags()
        {
            Map<String,String> toMap = new HashMap<>();

            for ( Options o : values() )
            {
                if ( o != Options.UNKNOWN )
                {
                    toMap.put( o.xmlTag, o.name() );
                }
            }

            return toMap;
        }

        public String xmlTag;
        public ENUM_TYPE enumType;
        public boolean required;
        public long minValue;
        public long maxValue;
        public long scale;

        /**
         * Matches the constant name exactly and case-sensitively, not the XML tag; null, empty or
         * unmatched input such as "hazardduration" gives UNKNOWN instead of throwing.
         */
        public static Options getEnum( String optionString )
        {
            Options option;

            if ( optionString == null || optionString.length() == 0 )
            {
                return Options.UNKNOWN;
            }

            try
            {
                option = Enum.valueOf( Options.class, optionString );
            }
            catch ( Exception ex )
            {
                option = Options.UNKNOWN;
            }

            return option;
        }
    }

    /**
     * The default's runtime type must match the key's stored type: Integer for HazardDuration,
     * Long for SignOffTime, and String or null for the three string keys. A null option throws
     * IllegalArgumentException, and UNKNOWN matches no case and falls through to the same
     * exception. The catch blocks rethrow unchanged, so cast and read failures reach the caller.
     */
    public Object getOption( Options option, Object defaultValue ) throws Exception, IllegalArgumentException
    {
        if ( option == null )
        {
            throw new IllegalArgumentException( "option cannot be null" );
        }

        switch ( option )
        {
            case HazardDuration:
            {
                int d = HAZARD_DURATION_DEFAULT;

                try
                {
                    // Unboxing means a null default throws NullPointerException here, and a Long
                    // or String default throws ClassCastException, both before the store is read.
                    d = ( int )( Integer )defaultValue;

                    //
                    // Throws ClassCastException
                    //
                    // Throws all others
                    //
                    return options.getInt( option.name(), d );
                }
                catch ( Exception e )
                {
                    throw e;
                }
            }
            case ManualLocation:
            {
                String s = null;

                try
                {
                    // A null default is allowed for string keys and passed through, so a key
                    // missing from the file yields null.
                    if ( defaultValue != null )
                    {
                        s = ( String )defaultValue;
                    }

                    //
                    // Throws ClassCastException
                    //
                    return options.getString( option.name(), s );
                }
                catch ( Exception e )
                {
                    throw e;
                }
            }
            case SignOffTime:
            {
                long i = 0;

                try
                {
                    // The default must be a boxed Long: passing 0, which boxes to Integer, throws
                    // ClassCastException, while 0L works.
                    i = ( long )( Long )defaultValue;

                    //
                    // Throws ClassCastException
                    //
                    return options.getLong( option.name(), i );
                }
                catch ( Exception e )
                {
                    throw e;
                }
            }
            case BillingInformation:
            {
                String s = null;

                try
                {
                    if ( defaultValue != null )
                    {
                        s = ( String )defaultValue;
                    }

                    //
                    // Throws ClassCastException
                    //
                    return options.getString( option.name(), s );
                }
                catch ( Exception e )
                {
                    throw e;
                }
            }
            case JourneyDestination:
            {
                String s = null;

                try
                {
                    if ( defaultValue != null )
                    {
                        s = ( String )defaultValue;
                    }

                    //
                    // Throws ClassCastException
                    //
                    return options.getString( option.name(), s );
                }
                catch ( Exception e )
                {
                    throw e;
                }
            }
        }

        // Reached for UNKNOWN, the only constant with no case above.
        throw new IllegalArgumentException( "option unknown" );
    }

    /**
     * Each typed accessor below returns the default or skips the write for UNKNOWN and otherwise
     * passes the constant's name to the base class; a null key does not match the UNKNOWN check
     * and fails at key.name().
     */
    public boolean getBoolean( Options key, boolean defaultValue )
    {
        if ( key == Options.UNKNOWN )
        {
            return defaultValue;
        }

        return super.getBoolean( key.name(), defaultValue );
    }

    public int getInt( Options key, int defaultValue )
    {
        if ( key == Options.UNKNOWN )
        {
            return defaultValue;
        }

        return super.getInt( key.name(), defaultValue );
    }

    public long getLong( Options key, long defaultValue )
    {
        if ( key == Options.UNKNOWN )
        {
            return defaultValue;
        }

        return super.getLong( key.name(), defaultValue );
    }

    public String getString( Options key, String defaultValue )
    {
        if ( key == Options.UNKNOWN )
        {
            return defaultValue;
        }

        return super.getString( key.name(), defaultValue );
    }

    public void putBoolean( Options key, boolean value )
    {
        if ( key == Options.UNKNOWN )
        {
            return;
        }

        super.putBoolean( key.name(), value );
    }

    public void putInt( Options key, int value )
    {
        if ( key == Options.UNKNOWN )
        {
            return;
        }

        super.putInt( key.name(), value );
    }

    public void putLong( Options key, long value )
    {
        if ( key == Options.UNKNOWN )
        {
            return;
        }

        super.putLong( key.name(), value );
    }

    public void putString( Options key, String value )
    {
        if ( key == Options.UNKNOWN )
        {
            return;
        }

        super.putString( key.name(), value );
    }
}
