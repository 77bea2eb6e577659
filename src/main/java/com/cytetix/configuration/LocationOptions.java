/*
 * Keeps the location settings in a private SharedPreferences file named location_options_shared
 * and loads them from an XML block. A constructor calls prepareClass, which opens the preferences.
 * When the object is writable, prepareClass also stores the 300000 ms default for any missing key
 * and commits. parseXML finds the sub-node under the given tag and maps each child tag through
 * Options to a preference key. It then scales and clamps the number and writes defaults for tags
 * the XML left out. The options, optionsEdit and isDirty fields are inherited and shared by every
 * method here.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LocationOptions extends ConfigurationOptionsBase {
	
	private static final String LocationOptionsName = "location_options_shared";
	
	public static final int REPORT_RATE = 300000; //milliseconds
	
	/**
	 * Each constant ties an XML tag to a preference key, which is the constant's name, and carries
	 * its value type, required flag, clamp bounds and scale; UNKNOWN is the fallback for names
	 * that match nothing.
	 */
	public enum Options {
		ReportRate("reportRate", ENUM_TYPE.LONG, false, 1000, 600000, 1000), //report rate is in milliseconds but the packet is in seconds, convert to milliseconds
		UNKNOWN("", ENUM_TYPE.STRING, false, 0, 0, 1);
		
		public String xmlTag;
		public ENUM_TYPE enumType;
		public boolean required;
		public long minValue;
		public long maxValue;			//maxValue is also the maximum length for strings
		public long scale;				//scale is the multiplier applied to parsed ints and longs
		
		private Options(String xmlTag, ENUM_TYPE enumType, boolean required, long minValue, long maxValue,
				long scale) {
			this.xmlTag = xmlTag;
			this.enumType = enumType;
			this.required = required;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.scale = scale;
		}
		
		/**
		 * Builds a map from XML tag to constant name, leaving out UNKNOWN, so here it holds the
		 * single entry reportRate to ReportRate.
		 */
		public static Map<String, String> getArrayXmlTags() {
			Map<String, String> mapEntries = new HashMap<String, String>();
			for (Options item : Options.values()) {
				if (item != Options.UNKNOWN)
					mapEntries.put(item.xmlTag, item.name());
			}
			return mapEntries;
		}
		
		/**
		 * Looks up by constant name, not by XML tag; null, empty or any name that valueOf rejects
		 * gives UNKNOWN instead of an exception.
		 */
		public static Options getEnum(String option) {
			if (option == null || option.length() == 0)
				return UNKNOWN;
			try {
				return Enum.valueOf(Options.class, option);
			} catch (Exception e) {
				return UNKNOWN;
			}
		}
	}
	
	/**
	 * The one-argument constructor is read-only, so optionsEdit is not set up by prepareClass and
	 * no defaults are written.
	 */
	public LocationOptions(Context context) {
		prepareClass(context, true);
	}
	
	public LocationOptions(Context context, boolean readOnly) {
		prepareClass(context, readOnly);
	}
	
	private void prepareClass(Context context, boolean readOnly) {
		options = context.getSharedPreferences(LocationOptionsName, Context.MODE_PRIVATE);
		if (!readOnly) {
			optionsEdit = options.edit();
			Map<String, ?> pres = options.getAll();
			// getArrayXmlTags already leaves out UNKNOWN, so this compares the stored count
			// against the number of options, and a missing key triggers the fill-in of defaults.
			if (pres.size() != Options.getArrayXmlTags().size()) {
				for (Options item : Options.values()) {
					if (!options.contains(item.name())) {
						switch (item) {
							case ReportRate:
								optionsEdit.putLong(item.name(), REPORT_RATE);
								isDirty = true;
								break;
						}
					}
				}
				commit();
			}
		}
	}
	
	/**
	 * UNKNOWN has no stored key, so this read returns the caller's default and the matching put
	 * drops the write.
	 */
	public long getLong(Options option, long defaultValue){
		if (option == Options.UNKNOWN)
			return defaultValue;
		return super.getLong(option.name(), defaultValue);
	}
	
	public void putLong(Options option, long value){
		if (option == Options.UNKNOWN)
			return;
		super.putLong(option.name(), value);
	}
	
	/**
	 * For ReportRate the default must be a Long; a null or another type fails in the cast or the
	 * unboxing, and that exception is rethrown to the caller.
	 */
	public Object getOption(Options option, Object defaultValue) throws Exception, IllegalArgumentException {
		if (option == null){
			throw new IllegalArgumentException("option cannot be null");
		}
		switch (option) {
			case ReportRate:
				try {
					long defaultValueLong = (Long)defaultValue;
					return (Object)options.getLong(option.name(), defaultValueLong);
				} catch (Exception e) {
					throw e;
				}
			default:
				throw new IllegalArgumentException("option unknown");
		}
	}
	
	/**
	 * Returns false when a commit is requested on an instance without an editor, when the tag is
	 * not found, when the node is empty or cannot be parsed, or when a known value fails to parse;
	 * with doCommit false the writes stay pending.
	 */
	public boolean parseXML(String startTag, String xmlCode, boolean doCommit) {
		if (doCommit && optionsEdit == null)
			return false;
		
		Map<String, String> mapEntries = Options.getArrayXmlTags();
		String subNode = getXMLNode(xmlCode, startTag);
		if (subNode == null)
			return false;
		
		// Create a hash map of the XML
	    Map<String, String> pairs;
	    try {
	    	pairs = parseXMLSimpleNodeElements(subNode);
	    } catch (Exception e) {
	    	return false;
	    }
	    
	    // process a verification pass to catch any missing mandatory fields
	    // if missing mandatory, then do not proceed
	    if (pairs.size() < 1)
	    	return false;
	    
	    // check if the required fields are there
	    for (Options item : Options.values()) {
			// No option here is marked required, so this pass never rejects a non-empty node.
			if (item.required && !pairs.containsKey(item.xmlTag))
				return false;
		}
	
		// process each item in the hash map
		for (Map.Entry<String, String> entry : pairs.entrySet()) {
			String xmlNodeName = entry.getKey();
			String value = entry.getValue();
			
			// Tags that no option claims are skipped rather than failing the parse.
			if (!mapEntries.containsKey(xmlNodeName))
				continue;
			
			String tmpStr = mapEntries.get(xmlNodeName);
			if (tmpStr == null)
				return false;
			
			Options optionsEnum = Options.getEnum(tmpStr);
			if (optionsEnum == Options.UNKNOWN)
				return false;
			
			switch (optionsEnum.enumType) {				
				case BOOLEAN:
				{
					boolean newValue;
					try {
						newValue = parseBoolean(value);
					} catch (Exception e) {
						return false;
					}
					putBoolean(optionsEnum.name(), newValue);
				}
				break;
				case INT:
				{
					int newValue = 0;
					try {
						int value1 = Integer.parseInt(value);
						newValue = value1 * (int)optionsEnum.scale;
					} catch (Exception e) {
						return false;
					}
					if (optionsEnum.minValue != 0 || optionsEnum.maxValue != 0) {
						if (newValue < optionsEnum.minValue)
							newValue = (int)optionsEnum.minValue;
						else if (newValue > optionsEnum.maxValue)
							newValue = (int)optionsEnum.maxValue;
					} 
					putInt(optionsEnum.name(), newValue);
				}
				break;
				case LONG:
				{
					long newValue = 0;
					try {
						long value1 = Long.parseLong(value);
						// ReportRate arrives in seconds: "300" becomes 300 * 1000 = 300000, which
						// lies inside 1000 to 600000; "900" becomes 900000 and is clamped to
						// 600000, and "0" is raised to 1000.
						newValue = value1 * (int)optionsEnum.scale;
					} catch (Exception e) {
						return false;
					}
					// Clamping is skipped only when both bounds are zero.
					if (optionsEnum.minValue != 0 || optionsEnum.maxValue != 0) {
						if (newValue < optionsEnum.minValue)
							newValue = optionsEnum.minValue;
						else if (newValue > optionsEnum.maxValue)
							newValue = optionsEnum.maxValue;
					}
					putLong(optionsEnum.name(), newValue);
				}
				break;
				case STRING:
				{
					String newValue = "";
					if (value == null)
						newValue = "";
					else
						newValue = value;
					int length = newValue.length();
					if (optionsEnum.maxValue != 0 && length > optionsEnum.maxValue)
						newValue = newValue.substring(0, (int)optionsEnum.maxValue);
					putString(optionsEnum.name(), newValue);
				}
				break;
				default:
					return false;
			}
		}
		
		// check for missing variables and populate them with defaults
		for (Options item : Options.values()) {
			// An XML block that omits reportRate resets it to REPORT_RATE instead of keeping the
			// stored value, but only when an editor exists.
			if (!pairs.containsKey(item.xmlTag)) {
				switch (item) {
					case ReportRate:
						if (optionsEdit != null) {
							optionsEdit.putLong(item.name(), REPORT_RATE);
							isDirty = true;
						}
				}
			}
		}
		
		// With doCommit the result of the commit is returned; otherwise true, with the edits left
		// uncommitted.
		if (doCommit)
			return optionsEdit.commit();
		else
			return true;
	}
}
