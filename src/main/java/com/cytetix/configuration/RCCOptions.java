/*
 * Stores the app's options in a private Android SharedPreferences file, keyed by each Options
 * constant's enum name, and loads new values from an XML fragment. For each option, the Options
 * enum holds its XML tag, its value type, a required flag, and the clamp range and scale that
 * parseXML applies. A writable instance seeds missing keys with defaults when it is built.
 * parseXML then stages the parsed values, plus defaults for absent tags, on the shared editor and
 * can commit them. The typed getters and setters wrap the base class's String-keyed ones and treat
 * UNKNOWN as a no-op or as a request for the caller's default.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RCCOptions extends com.cytetix.configuration.ConfigurationOptionsBase
{
	/**
	 * Default pre-warning times in milliseconds: 5*60*1000 = 300000 (five minutes) and 2*60*1000 =
	 * 120000 (two minutes). They are used both when prepareClass seeds missing keys and when
	 * parseXML resets options that the XML leaves out.
	 */
	public static final int CHECKIN_PREWARN_1 = 5*60*1000;
	public static final int CHECKIN_PREWARN_2 = 2*60*1000;
	public static final int HAZARD_PREWARN_1 = 5*60*1000;
	public static final int HAZARD_PREWARN_2 = 2*60*1000;
	public static final int SIGN_OFF_PREWARN_1 = 5*60*1000;
	public static final int SIGNOFF__PREWARN_2 = 2*60*1000;
	public static final float SHIFT_DURATION = 8;		//hours

	/**
	 * Rows with whole-number arguments bind to the long constructor, because long is more specific
	 * than float, so their float fields stay 0. The DefaultShiftDuration row uses float literals,
	 * binds to the float constructor, and leaves the long fields at 0. parseXML reads only the
	 * fields matching each row's type.
	 */
	public enum Options
	{
		//enum name						XML Tag							Enum Type						Required	Min			Max			Scale
		CheckInPreWarn1					("checkInPreWarn1",				ENUM_TYPE.LONG,					false,		0,				30*60*1000,	1*60*1000),
		/**
		 * For these LONG rows a value read from XML is multiplied by the 60000 scale and then
		 * clamped. For example, 3 becomes 180000; 45 becomes 2700000 and is clamped to the 1800000
		 * maximum; -1 becomes -60000 and is clamped to 0.
		 */
		CheckInPreWarn2					("checkInPreWarn2",				ENUM_TYPE.LONG,					false,		0,				30*60*1000,	1*60*1000),
		HazardPreWarn1					("hazardPreWarn1",				ENUM_TYPE.LONG,					false,		0,				30*60*1000,	1*60*1000),
		HazardPreWarn2					("hazardPreWarn2",				ENUM_TYPE.LONG,					false,		0,				30*60*1000,	1*60*1000),
		SignOffPreWarn1					("signOffPreWarn1",				ENUM_TYPE.LONG,					false,		0,				30*60*1000,	1*60*1000),
		SignOffPreWarn2					("signOffPreWarn2",				ENUM_TYPE.LONG,					false,		0,				30*60*1000,	1*60*1000),
		MonitorCenterPhoneNumber		("monitorCenterPhoneNumber",	ENUM_TYPE.STRING,				false,		0,				0,			1),
		EmergencyPhoneNumber			("emergencyPhoneNumber",		ENUM_TYPE.STRING,				false,		0,				0,			1),
		/**
		 * This max of 1 is never read: parseXML applies no range to BOOLEAN options.
		 */
		Allow10CodeOption				("allow10CodeOption",			ENUM_TYPE.BOOLEAN,				false,		0,				1,			1),
		RunAsLite						("lite",						ENUM_TYPE.BOOLEAN,				false,		0,				0,			1),
		AllowDisableSafetyTimer			("allowdisablesafetytimer",		ENUM_TYPE.BOOLEAN,				false,		0,				0,			1),
		AllowEditSignOffTime			("alloweditshifttime",			ENUM_TYPE.BOOLEAN,				false,		0,				0,			1),
		/**
		 * The XML value is multiplied by 1.0 and clamped to [0.25, 24], so 0.1 becomes 0.25 and 30
		 * becomes 24.
		 */
		DefaultShiftDuration			("defaultshifthours",				ENUM_TYPE.FLOAT,				false,		0.25F,			24.0F,		1.0F),
		EscalationListsURL				("escalationlisturl",			ENUM_TYPE.STRING,				false,		0,				0,			1),

		/**
		 * getEnum returns this fallback for empty or unmatched names. Its empty tag is left out of
		 * getArrayXmlTags, and the typed getters and setters treat it as a no-op.
		 */
		UNKNOWN							("",							ENUM_TYPE.STRING,				false,		0,				0,			1);

		public String xmlTag;
		public ENUM_TYPE enumType;
		public boolean required;
		public long minValue;
		public long maxValue;
		public long scale;
		public float minValueFloat;
		public float maxValueFloat;
		public float scaleFloat;
		
		Options(String theTag, ENUM_TYPE theType, boolean isRequired, long minimum, long maximum, long relativevalue)
		{
			xmlTag = theTag;
			enumType = theType;
			required = isRequired;
			minValue = minimum;
			maxValue = maximum;
			scale = relativevalue;
		}

		Options(String theTag, ENUM_TYPE theType, boolean isRequired, float minimum, float maximum, float relativevalue)
		{
			xmlTag = theTag;
			enumType = theType;
			required = isRequired;
			minValueFloat = minimum;
			maxValueFloat = maximum;
			scaleFloat = relativevalue;
		}
		
		/**
		 * Maps each XML tag to its constant's enum name for every option except UNKNOWN, which
		 * gives 14 entries with the current table. prepareClass compares this size with the stored
		 * entry count, and parseXML uses the map to recognise tags. If two rows shared a tag, the
		 * later row would win.
		 */
		public static Map<String, String> getArrayXmlTags()
		{
			Map<String, String> map = new HashMap<String, String>();

			for (Options opt : Options.values())
			{
				if (opt != Options.UNKNOWN)
					map.put(opt.xmlTag, opt.name());
			}
			return map;
		}

		/**
		 * Matches the enum name, not the XML tag. Null, empty or unmatched names give UNKNOWN,
		 * because the exception from valueOf is caught.
		 */
		public static Options getEnum(String optionName)
		{
			Options result = Options.UNKNOWN;

			if (optionName == null || optionName.length() == 0)
				return result;
			
			try
			{
				result = Options.valueOf(optionName);
			}
			catch (Exception ex)
			{
				result = Options.UNKNOWN;
			}

			return result;
		}
	}

	private static final String RCCOptionsName = "rcc_options_shared";

	/**
	 * Read-only: no editor is created, so no defaults are written and parseXML returns false.
	 */
	public RCCOptions(Context context)
	{
		prepareClass(context, true);
	}
	
	public RCCOptions(Context context, boolean isReadOnly)
	{
		prepareClass(context, isReadOnly);
	}
	

	/**
	 * Opens the preferences file. A writable instance also creates the shared editor. When the
	 * stored entry count differs from the number of XML tags, it writes a default for each missing
	 * key and then commits. Keys already present are never overwritten here.
	 */
	private void prepareClass(Context context, boolean isReadOnly)
	{
		options = context.getSharedPreferences(RCCOptionsName, Context.MODE_PRIVATE);

		if (!isReadOnly)
		{
			optionsEdit = options.edit();

			// initialize defaults
			if (options.getAll().size() != Options.getArrayXmlTags().size())
			{
				// EscalationListsURL and UNKNOWN have no case below, so they get no default and
				// stay absent.
				for (Options opt : Options.values())
				{
					if (!options.contains(opt.name()))
					{
						switch (opt)
						{
							case CheckInPreWarn1:
							{
								optionsEdit.putLong(opt.name(), CHECKIN_PREWARN_1);
								isDirty = true;
							} break;
							case CheckInPreWarn2:
							{
								optionsEdit.putLong(opt.name(), CHECKIN_PREWARN_2);
								isDirty = true;
							} break;
							case HazardPreWarn1:
							{
								optionsEdit.putLong(opt.name(), HAZARD_PREWARN_1);
								isDirty = true;
							} break;
							case HazardPreWarn2:
							{
								optionsEdit.putLong(opt.name(), HAZARD_PREWARN_2);
								isDirty = true;
							} break;
							case SignOffPreWarn1:
							{
								optionsEdit.putLong(opt.name(), SIGN_OFF_PREWARN_1);
								isDirty = true;
							} break;
							case SignOffPreWarn2:
							{
								optionsEdit.putLong(opt.name(), SIGNOFF__PREWARN_2);
								isDirty = true;
							} break;
							case MonitorCenterPhoneNumber:
							{
								optionsEdit.putString(opt.name(), "");
								isDirty = true;
							} break;
							case EmergencyPhoneNumber:
							{
								optionsEdit.putString(opt.name(), "");
								isDirty = true;
							} break;
							case Allow10CodeOption:
							{
								optionsEdit.putBoolean(opt.name(), false);
								isDirty = true;
							} break;
							case RunAsLite:
							{
								optionsEdit.putBoolean(opt.name(), false);
								isDirty = true;
							} break;
							case AllowDisableSafetyTimer:
							{
								optionsEdit.putBoolean(opt.name(), true);
								isDirty = true;
							} break;
							case AllowEditSignOffTime:
							{
								optionsEdit.putBoolean(opt.name(), true);
								isDirty = true;
							} break;
							case DefaultShiftDuration:
							{
								optionsEdit.putFloat(opt.name(), SHIFT_DURATION);
								isDirty = true;
							} break;
							default:
								break;
						}
					}
				}
				commit();
			}
		}
	}

	/**
	 * Returns the stored value boxed as a Long, String, Boolean or Float, depending on the option,
	 * and falls back to defaultValue. For the Long, Boolean and Float options, defaultValue must
	 * be a non-null instance of that exact wrapper, because it is cast and unboxed; String options
	 * accept null. UNKNOWN throws IllegalArgumentException. SharedPreferences throws
	 * ClassCastException when the stored entry has another type.
	 */
	public Object getOption(Options option, Object defaultValue) throws Exception, IllegalArgumentException
	{
		if (option == null)
			throw new IllegalArgumentException("option cannot be null");

		Object result = null;

		try
		{
			switch (option)
			{
				case CheckInPreWarn1:
				{
					result = options.getLong(option.name(), (Long)defaultValue);
				}
				break;
				
				case CheckInPreWarn2:
				{
					result = options.getLong(option.name(), (Long)defaultValue);
				}
				break;
				
				case HazardPreWarn1:
				{
					result = options.getLong(option.name(), (Long)defaultValue);
				}
				break;
				
				case HazardPreWarn2:
				{
					result = options.getLong(option.name(), (Long)defaultValue);
				}
				break;
				
				case SignOffPreWarn1:
				{
					result = options.getLong(option.name(), (Long)defaultValue);
				}
				break;
				
				case SignOffPreWarn2:
				{
					result = options.getLong(option.name(), (Long)defaultValue);
				}
				break;

				case MonitorCenterPhoneNumber:
				{
					String def = (defaultValue == null) ? null : (String)defaultValue;
					result = options.getString(option.name(), def);
				}
				break;
				case EmergencyPhoneNumber:
				{
					String def = (defaultValue == null) ? null : (String)defaultValue;
					result = options.getString(option.name(), def);
				}
				break;

				case Allow10CodeOption:
				{
					result = options.getBoolean(option.name(), (Boolean)defaultValue);
				}
				break;

				case RunAsLite:
				{
					result = options.getBoolean(option.name(), (Boolean)defaultValue);
				}
				break;

				case AllowDisableSafetyTimer:
				{
					result = options.getBoolean(option.name(), (Boolean)defaultValue);
				}
				break;
				
				case AllowEditSignOffTime:
				{
					result = options.getBoolean(option.name(), (Boolean)defaultValue);
				}
				break;
				
				case DefaultShiftDuration:
				{
					result = options.getFloat(option.name(), (Float)defaultValue);
				}
				break;
				
				case EscalationListsURL:
				{
					String def = (defaultValue == null) ? null : (String)defaultValue;
					result = options.getString(option.name(), def);
				}
				break;
				
			default:
				{
					throw new IllegalArgumentException("option unknown");
				}
			}
		}
		catch(Exception ex)
		{
			// Rethrown unchanged, so callers see the original exception type.
			throw ex;
		}

		return result;
	}
	

	/**
	 * The typed getters return defaultValue for UNKNOWN without reading storage. Any other option
	 * is read through the base class, using the enum name as the key.
	 */
	public boolean getBoolean(Options option, boolean defaultValue)
	{
		boolean result = defaultValue;

		if (option == Options.UNKNOWN)
			return defaultValue;

		result = super.getBoolean(option.name(), defaultValue);

		return result;
	}

	public float getFloat(Options option, float defaultValue)
	{
		float result = defaultValue;

		if (option == Options.UNKNOWN)
			return defaultValue;

		result = super.getFloat(option.name(), defaultValue);
		
		return result;
	}

	public long getLong(Options option, long defaultValue)
	{
		long result = defaultValue;

		if (option == Options.UNKNOWN)
			return defaultValue;

		result = super.getLong(option.name(), defaultValue);

		return result;
	}


	public String getString(Options option, String defaultValue)
	{
		String result = defaultValue;

		if (option == Options.UNKNOWN)
			return defaultValue;
			
		result = super.getString(option.name(), defaultValue);

		return result;
	}


	/**
	 * Checks by enum name. A null option throws NullPointerException, and UNKNOWN is looked up
	 * under the key "UNKNOWN".
	 */
	public boolean optionExists(Options option)
	{
		return optionExists(option.name());
	}

	/**
	 * The setters ignore UNKNOWN, so nothing is ever stored under its name through them.
	 */
	public void putBoolean(Options option, boolean value)
	{
		if (option == Options.UNKNOWN)
			return;

		super.putBoolean(option.name(), value);
	}

	public void putFloat(Options option, float value)
	{
		if (option == Options.UNKNOWN)
			return;

		super.putFloat(option.name(), value);
	}

	public void putLong(Options option, long value)
	{
		if (option == Options.UNKNOWN)
			return;

		super.putLong(option.name(), value);
	}

	public void putString(Options option, String value)
	{
		if (option == Options.UNKNOWN)
			return;

		super.putString(option.name(), value);
	}

	/**
	 * Extracts the xmlTag node from xmlText and applies each recognised child element to its
	 * option. It then resets every option whose tag is absent, so each call replaces the whole
	 * option set rather than merging into it. It returns false for a read-only instance, a missing
	 * or unparsable node, no child elements, a missing required tag, or a value that fails to
	 * parse. Values staged before such a failure stay on the editor uncommitted.
	 */
	public boolean parseXML(String xmlTag, String xmlText, boolean commitChanges)
	{
		// don't allow malformed calls to this public API
		if (optionsEdit == null)
			return false;

		Map<String, String>elements;
		Map<String, String>arrayXmlTags = Options.getArrayXmlTags();
		int scale;

		String xml = getXMLNode(xmlText, xmlTag);

		if (xml == null)
			return false;

		try
		{
			elements = parseXMLSimpleNodeElements(xml);
		} catch (Exception e)
		{
			return false;
		}

		// An empty node is rejected before defaults are applied, so it cannot reset every option.
		if (elements.size() < 1)
			return false;

		// No row in the current table is required, so this check passes for any element set.
		for (Options opt : Options.values())
		{
			if (opt.required)
			{
				if (!elements.containsKey(opt.xmlTag))
					return false;
			}
		}

		for (Map.Entry<String, String> item : elements.entrySet())
		{
			String tag = item.getKey();
			String value = item.getValue();

			// Tags that match no option are skipped silently.
			if (arrayXmlTags.containsKey(tag))
			{
				String stringEnum = arrayXmlTags.get(tag);

				if (stringEnum == null)
					return false;

				Options enumValue = Options.getEnum(stringEnum);

				if (enumValue == Options.UNKNOWN)
					return false;

				// Values are written under the enum name, which is the same key the getters read.
				switch (enumValue.enumType)
				{
					case STRING:
					{
						if (value == null)
							value = "";

						int len = value.length();

						// A maxValue of 0 means no length limit. Every STRING row has 0 today, so
						// nothing is truncated.
						if ((enumValue.maxValue != 0) && (len > enumValue.maxValue))
							value = value.substring(0, (int)enumValue.maxValue);

						putString(enumValue.name(), value);
					}
					break;

					// No option is declared INT in the current table.
					case INT:
					{
						int intValue;

						try
						{
							scale = (int)enumValue.scale;
							intValue = Integer.parseInt(value) * scale;
						} catch (Exception e)
						{
							return false;
						}

						if (enumValue.minValue != 0 || enumValue.maxValue != 0)
						{
							if (intValue < enumValue.minValue)
								intValue = (int)enumValue.minValue;
							else if (intValue > enumValue.maxValue)
								intValue = (int)enumValue.maxValue;
						}

						putInt(enumValue.name(), intValue);
					}
					break;

					case LONG:
					{
						long longValue;

						try
						{
							// The scale is narrowed to int, and 60000 fits. Because the scale is
							// applied after parsing, the XML gives minutes: "5" yields 300000.
							scale = (int)enumValue.scale;
							longValue = Long.parseLong(value) * scale;
						} catch (Exception e)
						{
							return false;
						}

						// Clamping runs only when the range is not 0..0; a row with both bounds at
						// 0 accepts any value.
						if (enumValue.minValue != 0 || enumValue.maxValue != 0)
						{
							if (longValue < enumValue.minValue)
								longValue = enumValue.minValue;
							else if (longValue > enumValue.maxValue)
								longValue = enumValue.maxValue;
						}

						putLong(enumValue.name(), longValue);
					}
					break;

					case FLOAT:
					{
						float floatValue;

						try
						{
							floatValue = Float.parseFloat(value) * enumValue.scaleFloat;
						} catch (Exception e)
						{
							return false;
						}

						if (enumValue.minValueFloat != 0 || enumValue.maxValueFloat != 0)
						{
							if (floatValue < enumValue.minValueFloat)
								floatValue = enumValue.minValueFloat;
							else if (floatValue > enumValue.maxValueFloat)
								floatValue = enumValue.maxValueFloat;
						}

						putFloat(enumValue.name(), floatValue);
					}
					break;

					case BOOLEAN:
					{
						boolean boolValue;

						try
						{
							// If the inherited parseBoolean throws, the whole parse is aborted.
							boolValue = parseBoolean(value);
						}
						catch(Exception ex)
						{
							return false;
						}

						putBoolean(enumValue.name(), boolValue);
					}
					break;

					default:
						return false;
				}
			}
		}

		// enforce defaults on options
		for (Options opt : Options.values())
		{
			// The check is by XML tag, so an option left out of the XML loses any earlier value.
			// For example, XML holding only checkInPreWarn1 resets CheckInPreWarn2 to 120000.
			if (!elements.containsKey(opt.xmlTag))
			{
				switch (opt)
				{
					case CheckInPreWarn1:
					{
						optionsEdit.putLong(opt.name(), CHECKIN_PREWARN_1);
						isDirty = true;
					} break;
					case CheckInPreWarn2:
					{
						optionsEdit.putLong(opt.name(), CHECKIN_PREWARN_2);
						isDirty = true;
					} break;
					case HazardPreWarn1:
					{
						optionsEdit.putLong(opt.name(), HAZARD_PREWARN_1);
						isDirty = true;
					} break;
					case HazardPreWarn2:
					{
						optionsEdit.putLong(opt.name(), HAZARD_PREWARN_2);
						isDirty = true;
					} break;
					case SignOffPreWarn1:
					{
						optionsEdit.putLong(opt.name(), SIGN_OFF_PREWARN_1);
						isDirty = true;
					} break;
					case SignOffPreWarn2:
					{
						optionsEdit.putLong(opt.name(), SIGNOFF__PREWARN_2);
						isDirty = true;
					} break;
					case MonitorCenterPhoneNumber:
					{
						optionsEdit.putString(opt.name(), "");
						isDirty = true;
					} break;
					case EmergencyPhoneNumber:
					{
						optionsEdit.putString(opt.name(), "");
						isDirty = true;
					} break;
					case Allow10CodeOption:
					{
						optionsEdit.putBoolean(opt.name(), false);
						isDirty = true;
					} break;
					case RunAsLite:
					{
						optionsEdit.putBoolean(opt.name(), false);
						isDirty = true;
					} break;
					case AllowDisableSafetyTimer:
					{
						optionsEdit.putBoolean(opt.name(), true);
						isDirty = true;
					} break;
					case AllowEditSignOffTime:
					{
						optionsEdit.putBoolean(opt.name(), true);
						isDirty = true;
					} break;
					case DefaultShiftDuration:
					{
						optionsEdit.putFloat(opt.name(), SHIFT_DURATION);
						isDirty = true;
					} break;
					
					case EscalationListsURL:
					{
						// A missing URL is removed instead of defaulted, so getOption then returns
						// the caller's default.
						optionsEdit.remove(opt.name());
						isDirty = true;
					} break;
					
					
				default:
					break;
				}
			}
		}

		// commit returns the editor's success flag. Without commitChanges the edits stay staged on
		// the shared editor for a later commit.
		return (commitChanges) ? optionsEdit.commit() : true;
	}
}
