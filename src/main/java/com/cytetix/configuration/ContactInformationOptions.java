/*
 * Keeps six contact entries (phone, toll-free, fax, address, web site, email) in a private
 * SharedPreferences file, each under its Options constant name as JSON text with "display" and
 * sometimes "value" fields. A writable instance fills any missing entry with a built-in default
 * during construction and commits it; the one-argument constructor opens the store read-only.
 * parseXML replaces the entries from XML by turning each option element's attributes into JSON
 * text, and getOption or getOptionAttribute read the raw JSON or one of its fields back. Values
 * staged by the put methods, by parseXML without commit, or by resetToDefaults reach disk only
 * through commit().
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ContactInformationOptions extends ConfigurationOptionsBase
{
	/**
	 * Name of the preferences file, opened with MODE_PRIVATE.
	 */
	private static final String ContactInformationOptionsName = "contact_information_options_shared";

	/**
	 * Defaults are JSON objects; Fax and Address carry only "display", so reading "value" for them
	 * returns the caller's default.
	 */
	private static final String DefaultPhone
			= "{\"display\":\"555 | 010 | 0100\", \"value\":\"1-555-010-0100\"}";

	private static final String DefaultTollFree
			= "{\"display\":\"800 | 555 | 0100\", \"value\":\"1-800-555-0100\"}";

	private static final String DefaultFax
			= "{\"display\":\"555 | 010 | 0199\"}";

	/**
	 * The doubled backslash in source leaves a two-character backslash-n escape in the stored
	 * text, which JSON parsing decodes to a newline; getOption skips parsing and replaces it
	 * itself.
	 */
	private static final String DefaultAddress
			= "{\"display\":\"100 Example Road\\nSample Town, ZZ 000 000\"}";

	private static final String DefaultWebSite
			= "{\"display\":\"http://www.contact.example\", \"value\":\"http://www.contact.example\"}";

	private static final String DefaultEmail
			= "{\"display\":\"support@contact.example\", \"value\":\"support@contact.example\"}";

	/**
	 * Each constant pairs its XML tag with a value type, a required flag, bounds and a scale
	 * factor for integers. A zero maxValue leaves strings untruncated, and zero for both bounds
	 * leaves numbers unclamped. Stored keys are the constant names (e.g. "Phone"), while the XML
	 * uses xmlTag ("phone").
	 */
	public enum Options {

		Phone          ("phone",     ENUM_TYPE.STRING,   true, 0, 0, 1),
		TollFree       ("tollfree",  ENUM_TYPE.STRING,   true, 0, 0, 1),
		Fax            ("fax",       ENUM_TYPE.STRING,   true, 0, 0, 1),
		Address        ("address",   ENUM_TYPE.STRING,   true, 0, 0, 1),
		WebSite        ("website",   ENUM_TYPE.STRING,   true, 0, 0, 1),
		Email          ("email",     ENUM_TYPE.STRING,   true, 0, 0, 1),

		// list ends with unknown
		UNKNOWN ("", ENUM_TYPE.STRING, false, 0, 0, 1);

		public String xmlTag;
		public ENUM_TYPE enumType;
		public boolean required;
		public long minValue;
		public long maxValue;
		public long scale;

		Options(String xmlTag, ENUM_TYPE enumType, boolean required, long minValue, long maxValue, long scale)
		{
			this.xmlTag    = xmlTag;
			this.enumType  = enumType;
			this.required  = required;
			this.minValue  = minValue;
			this.maxValue  = maxValue;
			this.scale = scale;
		}

		/**
		 * Maps xmlTag to constant name for every constant except UNKNOWN, so its size, six, is the
		 * stored-entry count that prepareClass compares against.
		 */
		public static Map<String, String> getArrayXmlTags()
		{
			Map<String, String> activeOptions = new HashMap<>();

			for (Options option: Options.values())
			{
				if (option != Options.UNKNOWN)
				{
					activeOptions.put(option.xmlTag, option.name() );
				}
			}

			return activeOptions;
		}

		/**
		 * Looks up by constant name, case-sensitive ("Phone", not "phone"); null, empty or
		 * unmatched names give UNKNOWN instead of an exception.
		 */
		public static Options getEnum(String name)
		{
			if (name == null || name.length() == 0)
			{
				return UNKNOWN;
			}

			try
			{
				return valueOf(name);
			}
			catch (Exception e)
			{
				// if this does not work it means the value was not in the list
				return UNKNOWN;
			}
		}
	}

	/**
	 * Opens read-only: with no editor, defaults are not filled in and the base put methods stage
	 * nothing.
	 */
	public ContactInformationOptions(Context context)
	{
		prepareClass(context, true);
	}

	public ContactInformationOptions(Context context, boolean readOnly)
	{
		prepareClass(context, readOnly);
	}

	// **************************************************************************
	private void prepareClass(Context context, boolean readOnly)
	{
		// Assigned first because every getter and the count check below read through it.
		this.options =
				context.getSharedPreferences(ContactInformationOptionsName, Context.MODE_PRIVATE);

		if (!readOnly)
		{
			this.optionsEdit = options.edit();

			// A full store has one entry per option, so any other count, e.g. 0 on first use,
			// triggers the fill below; only absent keys are written, so existing values are kept.
			final int defaultedOptionCount = options.getAll().size();

			if (defaultedOptionCount != Options.getArrayXmlTags().size())
			{
				for (Options key : Options.values())
				{
					if (!this.options.contains(key.name()))
					{
						// UNKNOWN has no case here and is never written.
						switch (key)
						{
							case Phone:
								optionsEdit.putString(key.name(),DefaultPhone);
								this.isDirty = true;
								break;

							case TollFree:
								optionsEdit.putString(key.name(),DefaultTollFree);
								this.isDirty = true;
								break;

							case Fax:
								optionsEdit.putString(key.name(),DefaultFax);
								this.isDirty = true;
								break;

							case Address:
								optionsEdit.putString(key.name(),DefaultAddress);
								this.isDirty = true;
								break;

							case WebSite:
								optionsEdit.putString(key.name(),DefaultWebSite);
								this.isDirty = true;
								break;

							case Email:
								optionsEdit.putString(key.name(),DefaultEmail);
								this.isDirty = true;
								break;
						}
					}
				}

				// One commit for all staged defaults; if nothing was missing, commit() returns
				// without writing.
				commit();
			}
		}
	}

	// **************************************************************************
	public Object getOption(Options option, Object defaultValue)
		throws Exception, IllegalArgumentException
	{
		if (option == null)
		{
			// this cannot be null
			throw new IllegalArgumentException("option cannot be null");
		}

		// Every string option except Address returns its stored JSON text as is, or defaultValue
		// if absent; a non-String defaultValue fails the cast, and the ClassCastException is
		// rethrown.
		switch (option)
		{
			case Phone:
			case TollFree:
			case Fax:
			case WebSite:
			case Email:
				try
				{
					defaultValue = (defaultValue == null) ? null : (String) defaultValue;

					return (String) options.getString(option.name(), (String) defaultValue);
				}
				catch (Exception e)
				{
					throw (e);
				}

			case Address:
				try
				{
					defaultValue = (defaultValue == null) ? null : (String) defaultValue;
					String returnStringValue = options.getString(option.name(), (String) defaultValue);

					// Address text has each literal backslash-n pair turned into a newline, since
					// this path does not parse the JSON.
					if (returnStringValue != null)
					{
						// turn escaped newlines into real ones
						returnStringValue = returnStringValue.replace("\\n","\n");
					}

					return returnStringValue;
				}
				catch (Exception e)
				{
					throw (e);
				}
		}

		// reached for UNKNOWN
		throw new IllegalArgumentException("option unknown");
	}

	public Object getOptionAttribute(Options option, String attribute, Object defaultValue)
		throws Exception, IllegalArgumentException
	{
		// A null attribute is rejected with the same message as a null option.
		if ((option == null)||(attribute == null))
		{
			// this cannot be null
			throw new IllegalArgumentException("option cannot be null");
		}

		switch (option)
		{
			case Phone:
			case TollFree:
			case Fax:
			case WebSite:
			case Email:
				try
				{
					// A missing entry is read as "{}", so every attribute falls back to
					// defaultValue, and malformed stored text throws a JSONException that is
					// rethrown. E.g. "value" on the default Fax entry returns defaultValue.
					JSONObject valueObj = new JSONObject(options.getString(option.name(),"{}"));

					return (String)valueObj.optString(attribute, (String) defaultValue);
				}
				catch (Exception e)
				{
					throw (e);
				}

			case Address:
				try
				{
					JSONObject valueObj = new JSONObject(options.getString(option.name(),"{}"));

					// Parsing has already decoded JSON escapes; the replace also converts any
					// backslash-n left literal in the decoded value.
					String returnValue = valueObj.optString(attribute, (String)defaultValue);

					if (returnValue != null)
					{
						// turn escaped newlines into real ones
						returnValue = returnValue.replace("\\n","\n");
					}

					return returnValue;
				}
				catch (Exception e)
				{
					throw (e);
				}
		}

		// reached for UNKNOWN
		throw new IllegalArgumentException("option unknown");
	}

	/**
	 * The typed accessors key by constant name: UNKNOWN reads return defaultValue and UNKNOWN
	 * writes are ignored. Reads go through the base class, so a type mismatch also yields
	 * defaultValue, and writes are only staged until commit().
	 */
	public boolean getBoolean(Options option, boolean defaultValue)
	{
		if (option == Options.UNKNOWN)
		{
			return defaultValue;
		}

		return super.getBoolean(option.name(), defaultValue);
	}

	public int getInt(Options option, int defaultValue)
	{
		if (option == Options.UNKNOWN)
		{
			return defaultValue;
		}

		return super.getInt(option.name(), defaultValue);
	}

	public long getLong(Options option, long defaultValue)
	{
		if (option == Options.UNKNOWN)
		{
			return defaultValue;
		}

		return super.getLong(option.name(), defaultValue);
	}

	public String getString(Options option, String defaultValue)
	{
		if (option == Options.UNKNOWN)
		{
			return defaultValue;
		}

		return super.getString(option.name(), defaultValue);
	}

	public void putBoolean(Options option, boolean value)
	{
		if (option == Options.UNKNOWN)
		{
			return;
		}

		super.putBoolean(option.name(), value);
	}

	public void putInt(Options option, int value)
	{
		if (option == Options.UNKNOWN)
		{
			return;
		}

		super.putInt(option.name(), value);
	}

	public void putLong(Options option, long value)
	{
		if (option == Options.UNKNOWN)
		{
			return;
		}

		super.putLong(option.name(), value);
	}

	public void putString(Options option, String value)
	{
		if (option == Options.UNKNOWN)
		{
			return;
		}

		super.putString(option.name(), value);
	}

	// *************************************************************************
	// reads the option elements found under topElement; options missing from
	// the xml are reset to their defaults.
	public boolean parseXML(String xmlText, String topElement, boolean commit)
	{
		// Committing needs an editor, so a read-only instance fails here; with commit false the
		// staged values wait for a later commit().
		if (commit)
		{
			if (this.optionsEdit == null)
			{
				return false;
			}
		}

		String optionString;
		String optionValueString;

		// get the map of name-tags used by name in xml files and by option name in the class
		final Map<String, String> activeOptions = Options.getArrayXmlTags();

		// get all of the elements under the top tag. no tag means no options.
		final String xmlOptionsTagText
			= ConfigurationOptionsBase.getXMLNode(topElement, xmlText);

		// A missing topElement, or one with blank content, fails here; a self-closed one gives ""
		// and fails at the parse or empty check below.
		if (xmlOptionsTagText == null)
		{
			return false;
		}


		Map<String, Map<String, String>> optionElementsAndAttributes;

		// get all of the options elements
		try
		{
			// Yields xmlTag to attribute map, with element text under ___ELEMENT_DATA___, and a
			// repeated tag keeps its last element. E.g. <phone display="X" value="Y"/> gives phone
			// to {display=X, value=Y}.
			optionElementsAndAttributes
					= parseXMLSimpleNodeElementAttributesSet(xmlOptionsTagText);
		}
		catch (Exception e)
		{
			return false;
		}

		// did we get any options?
		if (optionElementsAndAttributes.size() < 1)
		{
			return false;
		}

		// make sure we have all the required
		for (Options key : Options.values())
		{
			// All six options are required, so each tag must be present with at least one
			// attribute or text; otherwise false is returned before any value is staged.
			if (key.required)
			{
				if (!optionElementsAndAttributes.containsKey(key.xmlTag))
				{
					return false;
				}
				else if (optionElementsAndAttributes.get(key.xmlTag).size() == 0)
				{
					return false;
				}
			}
		}

		Map<String, String> optionsAttributeData;

		// now the super loop
		for (Map.Entry<String, Map<String, String>> entry : optionElementsAndAttributes.entrySet())
		{
			String optionName = entry.getKey();
			optionsAttributeData = entry.getValue();

			// convert the attribute map to a single string representation
			// of the JSON object instance.
			optionValueString = new JSONObject(optionsAttributeData).toString();

			// Tags that are not options are skipped; a known tag's JSON text is converted
			// according to its declared type and staged under the constant name.
			if (activeOptions.containsKey(optionName))
			{
				optionString = activeOptions.get(optionName);

				if (optionString == null)
				{
					return false;
				}

				Options optionName2 = Options.getEnum(optionString);

				if (optionName2 == Options.UNKNOWN)
				{
					return false;
				}

				// get the type from the class enum type
				switch (optionName2.enumType)
				{
					case STRING:
						String stringValue;

						if (optionValueString == null)
						{
							stringValue = "";
						}
						else
						{
							stringValue = optionValueString;
						}

						int valueLength = optionValueString.length();

						// With maxValue 0, as for all six options, the JSON text is stored whole;
						// otherwise it is cut to maxValue characters.
						if (optionName2.maxValue != 0 && valueLength > optionName2.maxValue)
						{
							stringValue = stringValue.substring(0, (int) optionName2.maxValue);
						}

						// Uses the base putString by name, so the write is silently skipped if the
						// editor is null.
						putString(optionName2.name(), stringValue);
						break;

					case INT:
						int iValue;

						try
						{
							// Parsed value times scale, then clamped into [minValue, maxValue]
							// when either bound is non-zero; e.g. 5 with scale 10, min 0, max 40
							// becomes 50, then 40. A parse failure returns false with earlier
							// values already staged.
							iValue = Integer.parseInt(optionValueString);
							iValue = iValue * (int)optionName2.scale;
						}
						catch (Exception e)
						{
							return false;
						}

						if ((optionName2.minValue != 0) || (optionName2.maxValue != 0))
						{
							if (iValue < optionName2.minValue)
							{
								iValue = (int) optionName2.minValue;
							}
							else if (iValue > optionName2.maxValue)
							{
								iValue = (int) optionName2.maxValue;
							}
						}

						putInt(optionName2.name(), iValue);
						break;

					case LONG:
						long lValue;

						try
						{
							// Same scheme as INT, using long arithmetic.
							lValue = Long.parseLong(optionValueString);
							lValue = lValue * (int)optionName2.scale;
						}
						catch (Exception e)
						{
							return false;
						}

						if ((optionName2.minValue != 0) || (optionName2.maxValue != 0))
						{
							if (lValue < optionName2.minValue)
							{
								lValue = optionName2.minValue;
							}
							else if (lValue > optionName2.maxValue)
							{
								lValue = optionName2.maxValue;
							}
						}

						putLong(optionName2.name(), lValue);
						break;


					case BOOLEAN:
						boolean bValue;

						try
						{
							// parseBoolean accepts only true, false, 1, 0 or empty text.
							bValue = parseBoolean(optionValueString);
						}
						catch (Exception e)
						{
							return false;
						}

						putBoolean(optionName2.name(), bValue);
						break;

					// FLOAT and any other type make the whole parse fail.
					default:
						return false;
				}
			}
		}

		// Restores defaults for options whose tag is absent from the XML; required tags were
		// checked above, so only an option with required false could be restored here.
		for (Options key: Options.values())
		{
			if (!optionElementsAndAttributes.containsKey(key.xmlTag))
			{
				switch (key)
				{
					case Phone:
						optionsEdit.putString(key.name(),DefaultPhone);
						this.isDirty = true;
						break;

					case TollFree:
						optionsEdit.putString(key.name(),DefaultTollFree);
						this.isDirty = true;
						break;

					case Fax:
						optionsEdit.putString(key.name(),DefaultFax);
						this.isDirty = true;
						break;

					case Address:
						optionsEdit.putString(key.name(),DefaultAddress);
						this.isDirty = true;
						break;

					case WebSite:
						optionsEdit.putString(key.name(),DefaultWebSite);
						this.isDirty = true;
						break;

					case Email:
						optionsEdit.putString(key.name(),DefaultEmail);
						this.isDirty = true;
						break;
				}
			}
		}

		// all is well - commit only when asked to.
		return commit ? optionsEdit.commit() : true;
	}

	/**
	 * Stages the default JSON for all six options without writing, so call commit() afterwards; it
	 * uses optionsEdit directly and so needs a writable instance.
	 */
	public void resetToDefaults()
	{
		for (Options key: Options.values())
		{
			switch (key)
			{
				case Phone:
					optionsEdit.putString(key.name(),DefaultPhone);
					this.isDirty = true;
					break;

				case TollFree:
					optionsEdit.putString(key.name(),DefaultTollFree);
					this.isDirty = true;
					break;

				case Fax:
					optionsEdit.putString(key.name(),DefaultFax);
					this.isDirty = true;
					break;

				case Address:
					optionsEdit.putString(key.name(),DefaultAddress);
					this.isDirty = true;
					break;

				case WebSite:
					optionsEdit.putString(key.name(),DefaultWebSite);
					this.isDirty = true;
					break;

				case Email:
					optionsEdit.putString(key.name(),DefaultEmail);
					this.isDirty = true;
					break;
			}
		}
	}
}
