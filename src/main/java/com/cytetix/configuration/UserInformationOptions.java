/*
 * Keeps the user's profile fields in a second private SharedPreferences file, shaped like the
 * defaults store: a writable instance seeds missing keys and commits, and values are read by
 * constant name through getOption or the boolean and string wrappers. Four fields are strings and
 * Use10Codes is a boolean. Each constant also carries its own XML tag, which getArrayXmlTags
 * returns as a tag-to-name map.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UserInformationOptions extends ConfigurationOptionsBase
{
    /**
     * Differs from the defaults store's file name, so the two sets of keys are kept in separate
     * files.
     */
    private static final String UserInformationOptionsName = "userinformation_options_shared";

    public UserInformationOptions( Context context )
    {
        // A read-only instance opens the file without seeding, so unwritten keys return the
        // caller's default.
        prepareClass( context, true ); // Default to read only
    }

    public UserInformationOptions( Context context, boolean readOnly )
    {
        prepareClass( context, readOnly );
    }

    private void prepareClass( Context context, boolean readOnly )
    {
        boolean rebuild = false;

        options = context.getSharedPreferences( UserInformationOptionsName, Context.MODE_PRIVATE );

        if ( readOnly == true )
        {
            return;
        }

        optionsEdit = options.edit();

        //
        // Since this is private, map should always be correct.  However, on upgrade
        // the options may be outdated.  If we're not on a recent upgrade,
        // this code needn't cause rebuild.
        //
        if( options.getAll().size() != Options.getArrayXmlTags().size() )
        {
            // The expected count comes from the tag map, which has five entries here because every
            // tag differs, matching the five stored keys; any other count, including zero for an
            // empty file, starts the per-key pass.
            rebuild = true;
        }

        if ( rebuild == true )
        {
            for ( Options o : Options.values() )
            {
                // Only absent keys are seeded, so existing profile values survive a rebuild.
                if ( options.contains( o.name() ) == false )
                {
                    // The four string fields share one case that seeds an empty string; Use10Codes
                    // is seeded false, and UNKNOWN has no case.
                    switch ( o )
                    {
                        case UserName:
                        case EmailAddress:
                        case PhoneNumber:
                        case VehicleId:
                        {
                            optionsEdit.putString( o.name(), "" );
                            isDirty = true;
                            break;
                        }
                        case Use10Codes:
                        {
                            optionsEdit.putBoolean( o.name(), false );
                            isDirty = true;
                            break;
                        }
                    }
                }
            }

            // Called once after the loop, and only when the count differed.
            commit();
        }

        return;
    }

    /**
     * Unlike the defaults enum, each constant has a distinct tag, which differs in case from its
     * name for all but UserName, such as EMail for EmailAddress; getEnum matches names, not tags.
     */
    public enum Options
    {
        UserName( "UserName", ENUM_TYPE.STRING, false, 0, 0, 1 ),
        EmailAddress( "EMail", ENUM_TYPE.STRING, false, 0, 0, 1 ),
        PhoneNumber( "phonenumber", ENUM_TYPE.STRING, false, 0, 0, 1 ),
        VehicleId( "vehicleid", ENUM_TYPE.STRING, false, 0, 0, 1 ),
        Use10Codes( "use10codes", ENUM_TYPE.BOOLEAN, false, 0, 0, 1 ),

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
         * Maps tag to constant name for the five real constants, for example "use10codes" to
         * "Use10Codes"; its size of five is the complete key count prepareClass checks against.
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
         * Exact, case-sensitive match on the constant name; null, empty or unknown strings,
         * including a tag such as "EMail", give UNKNOWN.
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
                option = Enum.valueOf( UserInformationOptions.Options.class, optionString );
            }
            catch ( Exception ex )
            {
                option = Options.UNKNOWN;
            }

            return option;
        }
    }

    /**
     * The default must be a String or null for the four text fields and a Boolean for Use10Codes;
     * a null option or UNKNOWN throws IllegalArgumentException.
     */
    public Object getOption( Options option, Object defaultValue ) throws Exception, IllegalArgumentException
    {
        if ( option == null )
        {
            throw new IllegalArgumentException( "option cannot be null" );
        }

        switch ( option )
        {
            case UserName:
            case EmailAddress:
            case PhoneNumber:
            case VehicleId:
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
            case Use10Codes:
            {
                boolean b = false;

                try
                {
                    // Unboxing makes a null default throw NullPointerException and any non-Boolean
                    // default throw ClassCastException; both catch clauses rethrow unchanged.
                    b = ( boolean )( Boolean )defaultValue;

                    //
                    // Throws ClassCastException
                    //
                    return options.getBoolean( option.name(), b );
                }
                catch ( ClassCastException e )
                {
                    throw e;
                }
                catch ( Exception e )
                {
                    throw e;
                }
            }

        }

        throw new IllegalArgumentException( "option unknown" );
    }

    /**
     * Only boolean and string accessors exist, matching the two stored types; UNKNOWN returns the
     * default or skips the write, and other keys go to the base class by name.
     */
    public boolean getBoolean( Options key, boolean defaultValue )
    {
        if ( key == Options.UNKNOWN )
        {
            return defaultValue;
        }

        return super.getBoolean( key.name(), defaultValue );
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

    public void putString( Options key, String value )
    {
        if ( key == Options.UNKNOWN )
        {
            return;
        }

        super.putString( key.name(), value );
    }
}
