package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared preferences for registration server, version, device data and a forced-get flag. The file
 * layout follows CommunicationsOptions.
 */
public class ConfigurationDataOptions extends ConfigurationOptionsBase
{

	private final static String ConfigurationDataOptionsName = "configurationdata_options_shared";

	/**
	 * opens the configuration data options in read only mode.
	 * 
	 * @param     context     Context used to get the shared preferences
	 */
	public ConfigurationDataOptions( Context context )
	{
		prepareClass( context, true );
	}

	/**
	 * opens the configuration data options.
	 * 
	 * @param     context     Context used to get the shared preferences
	 * @param     readOnly    when false missing options are filled with their defaults and saved.
	 */
	public ConfigurationDataOptions( Context context, boolean readOnly )
	{
		prepareClass( context, readOnly );
	}

	private void prepareClass( Context context, boolean readOnly )
	{
		// Stored keys are option.name(), while XML uses the lowercase tags from the enum.
		this.options = context.getSharedPreferences( ConfigurationDataOptionsName, Context.MODE_PRIVATE );
		if (readOnly == false)
		{
			// Without this editor, none of the put methods inherited for writable use have
			// anywhere to stage changes.
			optionsEdit = this.options.edit();
			// check that all options exists and if not update them.
			Map<String, ?> optionsMap = this.options.getAll();
			// The fill pass runs only when the stored entry count differs from this number.
			// Otherwise no key is checked.
			if (optionsMap.size() != Options.getArrayXmlTags().size())
			{
				for (Options option : Options.values())
				{
					// Existing values are kept, and only absent keys receive defaults.
					if (options.contains( option.name() ) == false)
					{
						// some option do not exists

						switch (option)
						{
							case RegistrationServer:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case Version:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case DeviceData:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case ForceGet:
								optionsEdit.putBoolean( option.name(), false );
								isDirty = true;
								break;

							case UNKNOWN:
								break;
							default:
								break;
						}
					}
				}
				// This is reached whenever the counts differed, whether or not anything was
				// staged.
				commit();
			}
		}
	}

	/**
	 * use to get the value of one of the options.
	 * 
	 * @param     option      OPTION to get the value stored in preferences
	 * @param     defValue    Types implemented are string, int, boolean, long Defualt value to use if an error ocurrs.
	 * @throws Exception 
	 * @throws IllegalArgumentException 
	 */
	public Object getOption( Options option, Object defValue ) throws Exception, IllegalArgumentException
	{
		Object value;
		if (option == null)
		{
			throw new IllegalArgumentException( "option cannot be null" );
		}
		else
		{
			switch( option)
			{
				case RegistrationServer:
					try
					{
				    	String defValToCheck = null;
						if (defValue != null)
						{
							defValToCheck = (String)defValue;
						}
						value = options.getString( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case Version:
					try
					{
				    	String defValToCheck = null;
						if (defValue != null)
						{
							defValToCheck = (String)defValue;
						}
						value = options.getString( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case DeviceData:
					try
					{
				    	String defValToCheck = null;
						if (defValue != null)
						{
							defValToCheck = (String)defValue;
						}
						value = options.getString( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case ForceGet:
					try
					{
						// Unboxing requires a Boolean here, and a null defValue throws
						// NullPointerException.
						boolean defValToCheck = (boolean)defValue;
						value = options.getBoolean( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				default:
					// UNKNOWN has no stored key and is rejected here instead of returning the
					// default.
					throw new IllegalArgumentException( "option unknown" );
			}
		}
		return value;
	}

	/**
	 * use to get the value of one of the options.
	 * 
	 * @param     option      OPTION to get the value stored in preferences
	 * @param     defValue    boolean Defualt value to use if an error ocurrs.
	 */
	public boolean getBoolean( Options option, boolean defValue )
	{
		// Reads of UNKNOWN always return the caller's default without touching storage.
		if (option == Options.UNKNOWN)
		{
			return defValue;
		}
		else
		{
			return super.getBoolean( option.name(), defValue );
		}
	}

	/**
	 * use to get the value of one of the options.
	 * 
	 * @param     option      OPTION to get the value stored in preferences
	 * @param     defValue    String Defualt value to use if an error ocurrs.
	 */
	public String getString( Options option, String defValue )
	{
		if (option == Options.UNKNOWN)
		{
			return defValue;
		}
		else
		{
			return super.getString( option.name(), defValue );
		}
	}

	/**
	 * use to put a value on one of the options.
	 * 
	 * @param     option   OPTION to put the value stored in preferences
	 * @param     value    boolean value to use for saving.
	 */
	public void putBoolean( Options option, boolean value )
	{
		// Writes to UNKNOWN are silently dropped.
		if (option == Options.UNKNOWN)
		{
			return;
		}
		else
		{
			super.putBoolean( option.name(), value );
		}
	}
	/**
	 * use to put a value on one of the options.
	 * 
	 * @param     option   OPTION to put the value stored in preferences
	 * @param     value    String value to use for saving.
	 */
	public void putString( Options option, String value )
	{
		if (option == Options.UNKNOWN)
		{
			return;
		}
		else
		{
			super.putString( option.name(), value );
		}
	}

	/**
	 * All fields here are marked not required with a zero range, so no XML tag is mandatory and no
	 * value is clamped or truncated.
	 */
	public enum Options
	{
		RegistrationServer( "regserver", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		Version( "version", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		DeviceData( "devicedata", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		ForceGet( "forceget", ENUM_TYPE.BOOLEAN, false, 0, 0, 1L ),
		UNKNOWN( "", ENUM_TYPE.STRING, false, 0, 0, 1L );

		public String	xmlTag;
		public ENUM_TYPE	enumType;
		public boolean required;
		public long		minValue;
		public long		maxValue;
		public long		scale;

		Options( String xmlTag, ENUM_TYPE enumType, boolean required, long minValue, long maxValue, long scale )
		{
			this.xmlTag = xmlTag;
			this.enumType = enumType;
			this.required = required;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.scale = scale;
		}

		public static Map<String, String> getArrayXmlTags()
		{
			Map<String, String> tags = new HashMap<String, String>();
			for (Options option : Options.values())
			{
				if (option != UNKNOWN)
				{
					tags.put( option.xmlTag, option.name() );					
				}
			}
			return tags;
		}

		/**
		 * Returns UNKNOWN instead of throwing for null, empty or unmatched constant names.
		 */
		public static Options getEnum( String option )
		{
			if ((option == null) || (option.length() == 0))
			{
				return UNKNOWN;
			}
			else
			{
				try
				{
					return valueOf( option );
				}
				catch (Exception ex)
				{
					return UNKNOWN;
				}
			}
		}
	}
}
