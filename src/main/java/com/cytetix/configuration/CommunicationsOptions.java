package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CommunicationsOptions extends ConfigurationOptionsBase
{

	public final static int				RETRY_TO_FAIL            = 3;
	public final static int				RESPONSE_TIMEOUT         = 20000;
	public final static int				KEEPALIVE_INTERVAL       = 90000;
	public final static int				CONNECTION_TIMEOUT       = 20000;
	public final static int				SERVER_PORT              = 51001;

	private final static String			CommunicationOptionsName  = "communications_options_shared";

	/**
	 * opens the communications options in read only mode.
	 * 
	 * @param     context     Context used to get the shared preferences
	 */
	public CommunicationsOptions( Context context )
	{
		prepareClass( context, true );
	}

	/**
	 * opens the communications options.
	 * 
	 * @param     context     Context used to get the shared preferences
	 * @param     readOnly    when false missing options are filled with their defaults and saved.
	 */
	public CommunicationsOptions( Context context, boolean readOnly )
	{
		prepareClass( context, readOnly );
	}

	private void prepareClass( Context context, boolean readOnly )
	{
		// Values are stored under option.name(), not under the XML tag, so renaming an enum
		// constant orphans its stored value.
		this.options = context.getSharedPreferences( CommunicationOptionsName, Context.MODE_PRIVATE );
		if (readOnly == false)
		{
			// The editor exists only in writable mode, and parseXML with save set to true depends
			// on it being non-null.
			optionsEdit = this.options.edit();
			// check that all options exists and if not update them.
			Map<String, ?> optionsMap = this.options.getAll();
			// The fill pass runs only when the stored entry count differs from this number. When
			// the counts match, no option is checked for presence.
			if (optionsMap.size() != Options.getArrayXmlTags().size())
			{
				for (Options option : Options.values())
				{
					// Only missing keys get a default, so existing stored values are never
					// overwritten here.
					if (options.contains( option.name() ) == false)
					{
						// some option do not exists

						switch (option)
						{
							case PrimaryServerName:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case PrimaryServerDNS:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case PrimaryServerPort:
								optionsEdit.putInt( option.name(), SERVER_PORT );
								isDirty = true;
								break;

							case SecondaryServerName:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case SecondaryServerDNS:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case SecondaryServerPort:
								optionsEdit.putInt( option.name(), SERVER_PORT );
								isDirty = true;
								break;

							case RetryToFail:
								optionsEdit.putInt( option.name(), RETRY_TO_FAIL );
								isDirty = true;
								break;

							case ResponseTimeout:
								// Timeouts are stored as long and ints as int. A later getInt or
								// getLong on the wrong type throws ClassCastException from
								// SharedPreferences.
								optionsEdit.putLong( option.name(), RESPONSE_TIMEOUT );
								isDirty = true;
								break;

							case KeepAliveInterval:
								optionsEdit.putLong( option.name(), KEEPALIVE_INTERVAL );
								isDirty = true;
								break;

							case UseTLS:
								optionsEdit.putBoolean( option.name(), false );
								isDirty = true;
								break;

							case TLSCommonName:
								optionsEdit.putString( option.name(), "" );
								isDirty = true;
								break;

							case UNKNOWN:
								break;
						}
					}
				}
				// This is reached only when the counts differed, even if every key was already
				// present and nothing was staged.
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
				case PrimaryServerName:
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
						// Rethrowing keeps the cast or storage exception visible to the caller
						// instead of substituting the default.
						throw ex;
					}
					break;

				case PrimaryServerDNS:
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

				case PrimaryServerPort:
					try
					{
						// Unboxing requires an Integer here. A Long or a null defValue throws
						// before the preferences are read.
						int defValToCheck = (int)defValue;
						value = options.getInt( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case SecondaryServerName:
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

				case SecondaryServerDNS:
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

				case SecondaryServerPort:
					try
					{
						int defValToCheck = (int)defValue;
						value = options.getInt( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case RetryToFail:
					try
					{
						int defValToCheck = (int)defValue;
						value = options.getInt( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case ResponseTimeout:
					try
					{
						// ResponseTimeout and KeepAliveInterval need a Long default, so a literal
						// like 20000 must be written 20000L.
						long defValToCheck = (long)defValue;
						value = options.getLong( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case KeepAliveInterval:
					try
					{
						long defValToCheck = (long)defValue;
						value = options.getLong( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case UseTLS:
					try
					{
						boolean defValToCheck = (boolean)defValue;
						value = options.getBoolean( option.name(), defValToCheck );
					}
					catch (Exception ex)
					{
						throw ex;
					}
					break;

				case TLSCommonName:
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

				default:
					// UNKNOWN lands here because it has no stored key.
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
		// UNKNOWN is never stored, so reads of it always return the caller's default.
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
	 * @param     defValue    int Defualt value to use if an error ocurrs.
	 */
	public int getInt( Options option, int defValue )
	{
		if (option == Options.UNKNOWN)
		{
			return defValue;
		}
		else
		{
			return super.getInt( option.name(), defValue );
		}
	}

	/**
	 * use to get the value of one of the options.
	 * 
	 * @param     option      OPTION to get the value stored in preferences
	 * @param     defValue    long Defualt value to use if an error ocurrs.
	 */
	public long getLong( Options option, long defValue )
	{
		if (option == Options.UNKNOWN)
		{
			return defValue;
		}
		else
		{
			return super.getLong( option.name(), defValue );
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
	 * @param     value    int value to use for saving.
	 */
	public void putInt( Options option, int value )
	{
		// Writes to UNKNOWN are silently dropped.
		if (option == Options.UNKNOWN)
		{
			return;
		}
		else
		{
			super.putInt( option.name(), value );
		}
	}

	/**
	 * use to put a value on one of the options.
	 * 
	 * @param     option   OPTION to put the value stored in preferences
	 * @param     value    long value to use for saving.
	 */
	public void putLong( Options option, long value )
	{
		if (option == Options.UNKNOWN)
		{
			return;
		}
		else
		{
			super.putLong( option.name(), value );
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
	 * Each option carries its XML tag, value type, whether the XML must contain it, a clamp range
	 * and a scale applied to parsed numbers. When minValue and maxValue are both 0, numbers are
	 * not clamped and strings are not truncated.
	 */
	public enum Options
	{
		PrimaryServerName( "primaryServerName", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		PrimaryServerDNS( "primaryServer", ENUM_TYPE.STRING, true, 0, 0, 1L ),
		/**
		 * Ports are clamped to 1..65534, so a parsed "0" is stored as 1 and "70000" as 65534.
		 */
		PrimaryServerPort( "primaryServerPort", ENUM_TYPE.INT, false, 1, 65534, 1L ),
		SecondaryServerName( "secondaryServerName", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		SecondaryServerDNS( "secondaryServer", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		SecondaryServerPort( "secondaryServerPort", ENUM_TYPE.INT, false, 1, 65534, 1L ),
		/**
		 * The range 0..10 makes the clamp active because maxValue is nonzero, so "15" is stored as
		 * 10.
		 */
		RetryToFail( "retryToFail", ENUM_TYPE.INT, false, 0, 10, 1L ),
		/**
		 * The XML value is multiplied by 1000 before clamping. For example, "20" becomes 20000,
		 * and "1" becomes 1000, which is then raised to the minimum of 2000.
		 */
		ResponseTimeout( "roundTripSec", ENUM_TYPE.LONG, false, 2000, 120000, 1000L ),
		/**
		 * With the same scaling, "700" becomes 700000 and is clamped to 600000.
		 */
		KeepAliveInterval( "keepAliveInterval", ENUM_TYPE.LONG, false, 10000, 600000, 1000L ),
		UseTLS( "useTLS", ENUM_TYPE.BOOLEAN, false, 0, 0, 1L ),
		TLSCommonName( "tlsCommonName", ENUM_TYPE.STRING, false, 0, 0, 1L ),
		UNKNOWN( "", ENUM_TYPE.STRING, false, 0, 0, 1L );

		public String	xmlTag;
		public ENUM_TYPE	enumType;
		public boolean		required;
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

		/**
		 * Maps XML tag to enum constant name for every option except UNKNOWN.
		 */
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
		 * Returns UNKNOWN instead of throwing for null, empty or unmatched names. Matching is on
		 * the enum constant name, not the XML tag.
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
	
	/**
	 * Reads the child elements of tagName from theXML into the staged preferences. It returns
	 * false when the node is missing or empty, a required tag is absent, or a number or boolean
	 * fails to parse. Values already staged before a failure stay in the editor uncommitted. With
	 * save set to true, the options must have been opened writable, otherwise this returns false
	 * at once.
	 */
	public boolean parseXML( String tagName, String theXML, boolean save )
	{
		if ((save == false) || (optionsEdit != null))
		{
			Map<String, String> xmlTagsToProcess = Options.getArrayXmlTags();
			String xmlNode = getXMLNode( theXML, tagName );
			if (xmlNode == null)
			{
				return false;
			}
			else
			{
				// read the simple child elements of the node
				Map<String, String> map;
				try
				{
					map = parseXMLSimpleNodeElements( xmlNode );
				}
				catch (Exception ex)
				{
					return false;
				}
				// A node with no child elements is rejected instead of resetting every option to
				// its default.
				if (map.size() < 1)
				{
					return false;
				}
				// verify required ones.
				for (Options option : Options.values())
				{
					if (option.required)
					{
						if (!map.containsKey( option.xmlTag ))
						{
							// required tag is not present
							return false;
						}
					}
				}
				// now lets process the tags
				for (Map.Entry<String, String> tag : map.entrySet())
				{
					String xmlTag = tag.getKey();
					String value = tag.getValue();
					// Tags that match no option are ignored.
					if (xmlTagsToProcess.containsKey( xmlTag ))
					{
						String optionName = xmlTagsToProcess.get( xmlTag );
						if (optionName == null)
						{
							return false;
						}
						else
						{
							Options option = Options.getEnum( optionName );
							if (option == Options.UNKNOWN)
							{
								return false;
							}
							switch( option.enumType)
							{
								case STRING:
								{
									String valueToSet = "";
									if (value != null)
									{
										valueToSet = value;
									}
									int len = value.length();
									
									// Strings longer than a nonzero maxValue are cut to maxValue
									// characters.
									if ((option.maxValue != 0) && (len > option.maxValue))
									{
										// need to truncate the string
										valueToSet = valueToSet.substring( 0, (int)option.maxValue);
										
									}
									this.putString( option.name(), valueToSet );
									break;
								}
								case INT:
								{
									int valueToSet = 0;
									try
									{
										int tmpVal = Integer.parseInt( value );
										// Parsing happens before scaling, so a value with a
										// fraction fails the whole parse instead of being rounded.
										valueToSet = tmpVal * (int)option.scale;
									}
									catch (Exception ex)
									{
										return false;
									}
									// The clamp is skipped only when both bounds are 0. For ranges
									// starting at 0, the nonzero maximum keeps the check on.
									if ((option.minValue != 0) || (option.maxValue != 0))
									{
										// check values
										if (valueToSet < option.minValue)
										{
											// need to reset it
											valueToSet = (int)option.minValue;
										}
										else if (valueToSet > option.maxValue)
										{
											// need to reset it
											valueToSet = (int)option.maxValue;
										}
									}
									this.putInt( option.name(), valueToSet );
									break;
								}
								case LONG:
								{
									long valueToSet = 0;
									try
									{
										long tmpVal = Long.parseLong( value );
										valueToSet = tmpVal * (int)option.scale;
									}
									catch (Exception ex)
									{
										return false;
									}
									if ((option.minValue != 0) || (option.maxValue != 0))
									{
										// check values
										if (valueToSet < option.minValue)
										{
											// need to reset it
											valueToSet = option.minValue;
										}
										else if (valueToSet > option.maxValue)
										{
											// need to reset it
											valueToSet = option.maxValue;
										}
									}
									this.putLong( option.name(), valueToSet );
									break;
								}
								case BOOLEAN:
								{
									boolean valueToSet = false;
									try
									{
										valueToSet = parseBoolean( value );
									}
									catch (Exception ex)
									{
										return false;
									}
									this.putBoolean( option.name(), valueToSet );
									break;
								}
								default:
									return false;
							}
						}
					}
				}
				// before we commit lets check if we need to modify the configuration of the device to support missing information
				for (Options option : Options.values())
				{
					if (!map.containsKey( option.xmlTag))
					{
						// XML do not have this tag, reset the option to its default value
						switch (option)
						{
							case PrimaryServerName:
								this.putString( option.name(), "" );
								isDirty = true;
								break;

							case PrimaryServerDNS:
								this.putString( option.name(), "" );
								isDirty = true;
								break;

							case PrimaryServerPort:
								this.putInt( option.name(), SERVER_PORT );
								isDirty = true;
								break;

							case SecondaryServerName:
								this.putString( option.name(), "" );
								isDirty = true;
								break;

							case SecondaryServerDNS:
								this.putString( option.name(), "" );
								isDirty = true;
								break;

							case SecondaryServerPort:
								this.putInt( option.name(), SERVER_PORT );
								isDirty = true;
								break;

							case RetryToFail:
								this.putInt( option.name(), RETRY_TO_FAIL );
								isDirty = true;
								break;

							case ResponseTimeout:
								this.putLong( option.name(), RESPONSE_TIMEOUT );
								isDirty = true;
								break;

							case KeepAliveInterval:
								this.putLong( option.name(), KEEPALIVE_INTERVAL );
								isDirty = true;
								break;

							case UseTLS:
								this.putBoolean( option.name(), false );
								isDirty = true;
								break;

							case TLSCommonName:
								this.putString( option.name(), "" );
								isDirty = true;
								break;

							case UNKNOWN:
								break;
						}
					}
				}
				// With save set to false, the changes stay staged in the editor and are written
				// only by a later commit.
				if (save)
				{
					return optionsEdit.commit();
				}
				else
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}
	}
}
