/*
 * Holds the app's theme choice and whether one has been set, in a private SharedPreferences file
 * reached through the options, optionsEdit and isDirty members of the base class. A writable
 * instance fills in any missing keys on construction: ThemeUndefined true, ThemeName the default
 * label. parseXML loads a theme element from XML text, stores the recognised values, marks the
 * theme defined and commits on request. Readers get a THEME_TYPE through getThemeType, which falls
 * back to the default for unknown labels. Values are stored under the enum constant names, while
 * XML uses the xmlTag names.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to handle Theme Options.
 */
public class ThemeOptions extends ConfigurationOptionsBase
{
	private static final String ThemeOptionsName = "theme_options_shared";

	// construction
	public ThemeOptions(Context context)
	{
		// Read-only: no editor and no fill-in of missing keys.
		prepareClass(context, true);
	}

	public ThemeOptions(Context context, boolean readOnly)
	{
		prepareClass(context, readOnly);
	}

	/**
	 * Fallback theme, used when the file has no name, holds an unmatched label, or is reset.
	 */
	public static final THEME_TYPE DEFAULT_THEME_NAME = THEME_TYPE.Aware360Default;

	public THEME_TYPE getThemeType()
	{
		// Starts from the default label so a failed read still yields Aware360Default.
		String labelValue = DEFAULT_THEME_NAME.label;
		try
		{
			labelValue = (String) getOption(Options.ThemeName, labelValue);

		}
		catch (Exception e)
		{
			// keep the default theme
		}
		return THEME_TYPE.getEnum(labelValue);
	}

	public boolean isThemeDefined()
	{
		boolean retVal = false;
		try
		{
			// A missing key defaults to true, i.e. undefined, so a fresh store reports false.
			retVal = !(Boolean) getOption(Options.ThemeUndefined, true);
		}
		catch (Exception e)
		{
			// treat as undefined
		}
		return retVal;
	}

	// prepare for all
	private void prepareClass(Context context, boolean readOnly)
	{
		options = context.getSharedPreferences(ThemeOptionsName, Context.MODE_PRIVATE);
		if (!readOnly)
		{
			optionsEdit = options.edit();
			// The fill-in pass runs when the stored key count differs from the two tagged options.
			if (options.getAll().size() != Options.getArrayXmlTags().size())
			{
				for (Options option : Options.values())
				{
					// Existing values are kept; only absent keys get defaults, so a file holding
					// just "ThemeName" gains ThemeUndefined true and keeps its name.
					if (options.contains(option.name()))
						continue;

					switch (option)
					{
					case ThemeUndefined:
						optionsEdit.putBoolean(option.name(), true);
						isDirty = true;
						break;

					case ThemeName:
						optionsEdit.putString(option.name(), DEFAULT_THEME_NAME.label);
						isDirty = true;
						break;

					default:
						continue;
					}
				}
				commit();
			}
		}
	} // prepareClass

	// support structures
	public static enum Options
	{
		ThemeUndefined("ThemeUndefined", ENUM_TYPE.BOOLEAN, false, 0, 0, 1), // #0
		ThemeName("themename", ENUM_TYPE.STRING, false, 0, 0, 1), // #1
		UNKNOWN("", ENUM_TYPE.STRING, false, 0, 0, 1), // #2
		;

		Options(String xmlTag, ENUM_TYPE enumType, boolean required, long minValue, long maxValue, long scale)
		{
			this.xmlTag = xmlTag;
			this.enumType = enumType;
			this.required = required;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.scale = scale;
		}

		public String xmlTag;
		public ENUM_TYPE enumType;
		public boolean required;
		public long minValue;
		public long maxValue;
		public long scale;

		/**
		 * Maps XML tag to enum constant name, e.g. "themename" to "ThemeName"; UNKNOWN is left
		 * out, so the map has two entries.
		 */
		public static Map<String, String> getArrayXmlTags()
		{
			Map<String, String> retVal = new HashMap<String, String>();
			for (Options e : values())
			{
				if (e != UNKNOWN)
				{
					retVal.put(e.xmlTag, e.name());
				}
			}
			return retVal;
		}

		/**
		 * Matches the constant name, not the XML tag, via valueOf; null, empty or unmatched names
		 * give UNKNOWN.
		 */
		public static Options getEnum(String name)
		{
			if (name == null || name.length() == 0)
			{
				return UNKNOWN;
			}

			try
			{
				Options retType = valueOf(name);
				return retType;
			}
			catch (Exception e)
			{
				return UNKNOWN;
			}
		}
	}// enum Options

	/**
	 * Only ThemeName and ThemeUndefined are readable; any other option raises
	 * IllegalArgumentException.
	 */
	public Object getOption(Options option, Object defaultValue) throws Exception, IllegalArgumentException
	{
		if (option == null)
		{
			throw new IllegalArgumentException("option cannot be null");
		}

		try
		{
			switch (option)
			{
			case ThemeName:
				String nameValue = null;
				if (defaultValue != null)
				{
					// A non-null default must be a String or the cast throws ClassCastException,
					// which the catch rethrows.
					nameValue = (String) defaultValue;
				}
				return options.getString(option.name(), nameValue);

			case ThemeUndefined:
				return options.getBoolean(option.name(), (Boolean) defaultValue);

			default:
				throw new IllegalArgumentException("option unknown");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	} // getOption

	// generic methods
	public boolean getBoolean(Options key, boolean defaultValue)
	{
		// UNKNOWN has no stored key, so reads return the caller's default and the put methods
		// below do nothing.
		if (key == Options.UNKNOWN)
			return defaultValue;
		else
			return super.getBoolean(key.name(), defaultValue);
	}

	public int getInt(Options key, int defaultValue)
	{
		if (key == Options.UNKNOWN)
			return defaultValue;
		else
			return super.getInt(key.name(), defaultValue);
	}

	public long getLong(Options key, long defaultValue)
	{
		if (key == Options.UNKNOWN)
			return defaultValue;
		else
			return super.getLong(key.name(), defaultValue);
	}

	public String getString(Options key, String defaultValue)
	{
		if (key == Options.UNKNOWN)
			return defaultValue;
		else
			return super.getString(key.name(), defaultValue);
	}

	public void putBoolean(Options key, boolean value)
	{
		if (key == Options.UNKNOWN)
			return;
		super.putBoolean(key.name(), value);
	}

	public void putInt(Options key, int value)
	{
		if (key == Options.UNKNOWN)
			return;
		super.putInt(key.name(), value);
	}

	public void putLong(Options key, long value)
	{
		if (key == Options.UNKNOWN)
			return;
		super.putLong(key.name(), value);
	}

	public void putString(Options key, String value)
	{
		if (key == Options.UNKNOWN)
			return;
		super.putString(key.name(), value);
	}

	// configuration from xml
	public boolean parseXML(String mainNode, String newValue, boolean commit)
	{
		// A commit is impossible without an editor, so a read-only instance rejects the call
		// before parsing.
		if (commit && optionsEdit == null)
			return false;

		Map<String, String> mapTags = Options.getArrayXmlTags();
		String theme = super.getXMLNode(newValue, mainNode);

		if (theme == null)
			return false;

		Map<String, String> values = null;
		try
		{
			values = parseXMLSimpleNodeElements(theme);
		}
		catch (Exception e)
		{
			return false;
		}

		if (values.size() < 1)
			return false;

		// check for required elements
		for (Options option : Options.values())
		{
			// All three options have required false, so with the current table this check never
			// rejects input.
			if (option.required && !values.containsKey(option.xmlTag))
			{
				return false;
			}
		}

		// parse them now
		for (Map.Entry<String, String> pair : values.entrySet())
		{
			String key = pair.getKey();
			String value = pair.getValue();

			// Tags that are not in the table are skipped silently.
			if (mapTags.containsKey(key))
			{
				String optionKeyStr = mapTags.get(key);
				if (optionKeyStr == null)
				{
					return false;
				}
				Options optionKey = Options.getEnum(optionKeyStr);
				if (optionKey == Options.UNKNOWN)
				{
					return false;
				}

				switch (optionKey.enumType)
				{
				case BOOLEAN:
					boolean b = false;
					try
					{
						b = parseBoolean(value);
					}
					catch (Exception e)
					{
						return false;
					}
					putBoolean(optionKey.name(), b);
					break;

				case INT:
					int i = 0;
					try
					{
						// Parsed numbers are multiplied by scale, then clamped to
						// minValue..maxValue only when either bound is nonzero; every option here
						// has scale 1 and bounds 0, so no clamping occurs.
						i = Integer.parseInt(value) * (int) optionKey.scale;
					}
					catch (Exception e)
					{
						return false;
					}

					if (optionKey.minValue != 0 || optionKey.maxValue != 0)
					{
						if (i < optionKey.minValue)
						{
							i = (int) optionKey.minValue;
						}
						else if (i > optionKey.maxValue)
						{
							i = (int) optionKey.maxValue;
						}
					}
					putInt(optionKey.name(), i);
					break;

				case LONG:
					long j = 0;
					try
					{
						j = Long.parseLong(value) * (int) optionKey.scale;
					}
					catch (Exception e)
					{
						return false;
					}

					if (optionKey.minValue != 0 || optionKey.maxValue != 0)
					{
						if (j < optionKey.minValue)
						{
							j = optionKey.minValue;
						}
						else if (j > optionKey.maxValue)
						{
							j = optionKey.maxValue;
						}
					}
					putLong(optionKey.name(), j);
					break;

				case STRING:
					String v = value == null ? "" : value;
					int vlen = value.length();
					// Truncation applies only when maxValue is nonzero; e.g. "telelink_journey"
					// under themename is stored whole as "ThemeName".
					if (optionKey.maxValue != 0 && vlen > optionKey.maxValue)
					{
						v = v.substring(0, (int) optionKey.maxValue);
					}
					putString(optionKey.name(), v);
					break;

				default:
					return false;
				}
			}
		}

		// Any parse that gets this far marks the theme as defined, so isThemeDefined turns true.
		putBoolean(Options.ThemeUndefined, false);

		for (Options option : Options.values())
		{
			// A theme element without a themename tag resets the stored name to the default label.
			if (!values.containsKey(option.xmlTag))
			{
				switch (option)
				{
				case ThemeName:
					putString(option, DEFAULT_THEME_NAME.label);
					isDirty = true;
					break;

				default:
					break;
				}
			}
		}
		if (commit)
		{
			// Without commit the puts stay pending in optionsEdit and the call returns true.
			return optionsEdit.commit();
		}
		else
		{
			return true;
		}
	} // parseXML

	/**
	 * Puts the default name if the stored one differs ignoring case, and always sets
	 * ThemeUndefined false; nothing is committed here.
	 */
	public void resetToDefaults()
	{
		for (Options option : Options.values())
		{
			String tmpString = null;
			switch (option)
			{
			case ThemeName:
				tmpString = super.getString(option.name(), "");
				if (!tmpString.equalsIgnoreCase(DEFAULT_THEME_NAME.label))
				{
					optionsEdit.putString(option.name(), DEFAULT_THEME_NAME.label);
					isDirty = true;
				}
				break;

			case ThemeUndefined:
				optionsEdit.putBoolean(option.name(), false);
				isDirty = true;
				break;

			default:
				break;
			}
		}
	} // resetToDefaults

	public static enum THEME_TYPE
	{
		Aware360Default("aware360_default"), //
		Aware360Commercial("aware360_commercial"), //
		TelelinkJourney("telelink_journey"), //
		TelelinkWorkAlone("telelink_workalone"), //
		InterconIAmOK("intercon_iamok"), //
		;

		private THEME_TYPE(String label)
		{
			this.label = label;
		}

		public String label;

		/**
		 * Matches the label exactly and case-sensitively; null or an unmatched label gives
		 * Aware360Default.
		 */
		public static THEME_TYPE getEnum(String name)
		{
			THEME_TYPE[] enums = THEME_TYPE.values();
			for (THEME_TYPE curType : enums)
			{
				if (curType.label.equals(name))
				{
					return curType;
				}
			}
			return Aware360Default;
		}
	}

} // class ThemeOptions
