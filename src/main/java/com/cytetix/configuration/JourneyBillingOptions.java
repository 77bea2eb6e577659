/*
 * Stores the journey billing switch in a private SharedPreferences file and can load it from an
 * XML node. When writable, the constructor creates the editor and writes a false default if
 * AllowBillingUse is missing. parseXML reads the node's child elements into a tag-to-value map and
 * checks the required tags. It then converts each known tag by its declared type, applying
 * scaling, clamping or truncation. Options absent from the XML are reset to their defaults, and
 * the changes are committed only on request. resetToDefaults stages the same defaults without
 * committing them.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class JourneyBillingOptions extends ConfigurationOptionsBase {
	private static final String JourneyBillingOptionsName = "journey_billing_options_shared";
	
	public JourneyBillingOptions(Context context) {
		// The one-argument form is read-only, so optionsEdit stays null, and parseXML checks for
		// that before a committing parse.
		prepareClass(context,true);
	}
	
	public JourneyBillingOptions(Context context,boolean isReadOnly) {
		prepareClass(context,isReadOnly);
	}
	
	private void prepareClass(Context context,boolean isReadOnly) {
		options = context.getSharedPreferences(JourneyBillingOptionsName, Context.MODE_PRIVATE);
		if (isReadOnly != true) {
			optionsEdit = options.edit();
			// Fill in defaults for any option missing from the stored preferences
			if (options.getAll().size() != Options.getArrayXmlTags().size()) {
				// The tag map has one entry, so this loop runs only when the file does not hold
				// exactly one key.
				for (Options option : Options.values()) {
					if (options.contains(option.name()) == true) {
						continue;
					}
					switch (option) {
					case AllowBillingUse:
						optionsEdit.putBoolean(option.name(), false); isDirty = true;
						break;
					default:
						break;
					}
				}
				commit();
			}
		}
	}
	
	/**
	 * AllowBillingUse is the only real option. It is stored under its constant name, while the XML
	 * uses its lower-camel tag.
	 */
	public enum Options {
		AllowBillingUse 		("allowBillingUse",				ENUM_TYPE.BOOLEAN,	false, 0,0,1),
		UNKNOWN					("",							ENUM_TYPE.STRING,	false, 0,0,1),
		;

		public String xmlTag;
		public ENUM_TYPE enumType;
		public boolean required;
		public long minValue;
		public long maxValue;
		public long scale;
		
		Options(String xmlTagname, ENUM_TYPE enumtype, boolean mandatory, long minimumValue, long maximumValue, long scalefactor) {
			xmlTag = xmlTagname;
			enumType = enumtype;
			required = mandatory;
			minValue = minimumValue;
			maxValue = maximumValue;
			scale    = scalefactor;
		}
		
		public static Map<String,String> getArrayXmlTags() {
			Map<String,String> tags = new HashMap<String,String>();
			for (Options o : Options.values()) {
				if (o == Options.UNKNOWN) {
					continue;
				}
				tags.put(o.xmlTag,o.name());
			}
			return tags;
		}
		
		/**
		 * Turns null, empty and unmatched names into UNKNOWN by swallowing the exception from
		 * valueOf.
		 */
		public static Options getEnum(String enumName) {
			if (enumName == null || enumName.length()  == 0) {
				return Options.UNKNOWN;
			}
			
			try {
				return Options.valueOf(enumName);
			}
			catch (Exception e) {
				
			}
			
			return Options.UNKNOWN;
		}
	};
	
	/**
	 * A null defaultValue throws NullPointerException on unboxing and a non-Boolean one throws
	 * ClassCastException, and both are rethrown. UNKNOWN ends in the "option unknown" exception.
	 */
	public Object getOption(Options option, Object defaultValue) throws Exception,IllegalArgumentException {
		if (option == null) {
			throw new IllegalArgumentException("option cannot be null");
		}
		
		switch (option) {
			case AllowBillingUse:
				try {
					boolean optionValue = (Boolean) defaultValue;
					return options.getBoolean(option.name(), optionValue);
				}
				catch (Exception e) {
					throw e;
				}
			default:
				break;
		}
		
		throw new IllegalArgumentException("option unknown"); 
	}
	
	
	// Typed wrappers around the base class accessors
	public boolean getBoolean(Options appOption,boolean defValue) {
		// In each typed wrapper, UNKNOWN returns the default or drops the write. Real options
		// delegate to the base accessor, keyed by the constant name.
		if (appOption == Options.UNKNOWN) {
			return defValue;
		}
		return super.getBoolean(appOption.name(),defValue);
	}
	
	public int getInt(Options appOption,int defValue) {
		if (appOption == Options.UNKNOWN) {
			return defValue;
		}
		return super.getInt(appOption.name(),defValue);
	}
	
	public long getLong(Options appOption,long defValue) {
		if (appOption == Options.UNKNOWN) {
			return defValue;
		}
		return super.getLong(appOption.name(),defValue);
	}
	
	public String getString(Options appOption,String defValue) {
		if (appOption == Options.UNKNOWN) {
			return defValue;
		}
		return super.getString(appOption.name(),defValue);
	}
		

	public void putBoolean(Options appOption, boolean value) {
		if (appOption == Options.UNKNOWN) {
			return;
		}
		super.putBoolean(appOption.name(),value);
	}
	
	public void putInt(Options appOption,int value) {
		if (appOption == Options.UNKNOWN) {
			return;
		}
		super.putInt(appOption.name(),value);
	}
	
	public void putLong(Options appOption,long value) {
		if (appOption == Options.UNKNOWN) {
			return;
		}
		super.putLong(appOption.name(),value);
	}
	
	public void putString(Options appOption,String value) {
		if (appOption == Options.UNKNOWN) {
			return;
		}
		super.putString(appOption.name(),value);
	}
	
	/**
	 * Returns true once the values are staged, or the commit's result when doCommit is set. It
	 * returns false for a missing node, an empty node, a missing required tag or an unparsable
	 * value. A failing value can stop the parse after earlier values were already put.
	 */
	public boolean parseXML(String xml,String xmlNode,boolean doCommit) {
		
		if (doCommit == true) {
			if (optionsEdit == null) {
				// Launched in read-only mode, so Editor failed to be created
				return false;
			}
		}
		
		Map<String,String> xmlValues;
		Map<String,String> arrayXmlTags = Options.getArrayXmlTags();
		
		// xmlNode names the element whose child elements are read.
		String xmlOptions = getXMLNode(xmlNode,xml);
		if (xmlOptions == null) {
			return false;
		}

		try {
			xmlValues = parseXMLSimpleNodeElements(xmlOptions);
		}
		catch (Exception e) {
			return false; // failed to parse xml
		}

		// An element with no children counts as a failure, not as a request for all defaults.
		if (xmlValues.size() < 1) {
			return false;
		}

		// Preparse to ensure all required entries are present
		for (Options option : Options.values()) {
			// No option here is marked required, so this check does not reject anything at
			// present. It applies as soon as a constant's flag is true.
			if (option.required == true) {
				if (xmlValues.containsKey(option.xmlTag) == false) {
					return false;
				}
			}
		}
		
		// Process now
		Set<Entry<String,String>> keys = xmlValues.entrySet();
		Iterator<Entry<String,String>> items = keys.iterator();
		while (items.hasNext()) {
			Entry<String,String> item = items.next();
			
			String xmlTag = item.getKey();
			String value = item.getValue();
			
			// Skip tags that are not known options
			if (arrayXmlTags.containsKey(xmlTag) == false) {
				// Unknown tags are ignored rather than rejected, so extra elements in the XML do
				// not fail the parse.
				continue;
			}
			
			// Do we know how to process this XML tag?
			String optionStr;
			optionStr = arrayXmlTags.get(xmlTag);
			if (optionStr == null) {
				return false;
			}
			
			// The values in the tag map are constant names, so this maps the tag back to its
			// option.
			Options option = Options.getEnum(optionStr);
			if (option == Options.UNKNOWN) {
				return false;
			}
	
			switch (option.enumType) {
			case STRING:
				String xmlvalue = value;
				int len = 0;
				String str;
				
				if (xmlvalue == null) {
					str = "";
				}
				else {
					str = xmlvalue;    // ensure string is not null 
					len = xmlvalue.length();
				}
				
				// A maxValue of 0 means no length limit. With maxValue 8, "abcdefghij" is stored
				// as "abcdefgh".
				if (option.maxValue != 0 && len > option.maxValue) {
					str = str.substring(0, (int)option.maxValue);
				}
				putString(option.name(),str);
				
				break;
			case INT:
				int newInt;
				
				try {
					newInt = Integer.parseInt(value);
					// The scale multiplies the parsed number before clamping, so "7" with scale 10
					// becomes 70.
					newInt = newInt * (int)option.scale;
				}
				catch (Exception e) {
					return false;
				}
				// The bounds apply only when at least one of them is nonzero. With minValue 0 and
				// maxValue 50, 70 becomes 50 and -5 becomes 0.
				if (option.minValue != 0 || option.maxValue != 0) {
					if (newInt < option.minValue) {
						newInt = (int) option.minValue;
					}
					else if (newInt > option.maxValue) {
						newInt = (int) option.maxValue;
					}
				}
				
			putInt(option.name(), newInt);
			break;
			case LONG:
				long newLong;
				
				try {
					newLong = Long.parseLong(value);
					newLong = newLong * (int)option.scale;
				}
				catch (Exception e) {
					return false;
				}
				
				if (option.minValue != 0 || option.maxValue != 0) {
					if (newLong < option.minValue) {
						newLong = (long) option.minValue;
					}
					else if (newLong > option.maxValue) {
						newLong = (long) option.maxValue;
					}
				}
				
				putLong(option.name(), newLong);
				break;	
			case BOOLEAN:
				boolean boolvalue;
				
				try {
					// A value that parseBoolean rejects fails the whole parse.
					boolvalue = parseBoolean(value); 
				}
				catch (Exception e) {
					return false;
				}
				putBoolean(option.name(), boolvalue);
				break;
				
			default:
				return false;
			}
		}
		
		// Any removal of option detected
		for (Options option : Options.values()) {
			// Options absent from the XML are reset, so leaving allowBillingUse out of the source
			// turns billing off. UNKNOWN reaches the default branch and is skipped.
			if (xmlValues.containsKey(option.xmlTag) == false) {
				switch (option) {
				case AllowBillingUse:
					optionsEdit.putBoolean(option.name(), false); isDirty = true;
					break;
				default:
					continue;
				}
			}
		}
		
		if (doCommit == true) {
			// Editor.commit writes synchronously and returns whether the write succeeded.
			return optionsEdit.commit();
		}
		
		// Without doCommit the changes stay staged in optionsEdit for a later commit.
		return true;
	}
	
	public void resetToDefaults() {
		for (Options option : Options.values()) {
			switch (option) {
			case AllowBillingUse:
				// Writes only when the stored read returns true, so isDirty is set only when a
				// value actually changes. Nothing is committed here.
				if (super.getBoolean(option.name(), false) != false) {
					optionsEdit.putBoolean(option.name(), false); isDirty = true;
				}
				break;
			default:
				break;
			}
		}
	}
}
