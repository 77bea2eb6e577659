/*
 * Keeps the pendant and man-down settings in a private SharedPreferences file named
 * pendant_options_shared and loads them from an XML block. A constructor calls prepareClass, which
 * opens the preferences. When the object is writable, prepareClass also writes a default for each
 * missing key and commits. parseXML maps each XML child tag through Options to a preference key,
 * converts the text by the option's type, clamps numbers and stores it. It then writes defaults
 * for every option the XML did not mention. Typed getters and setters wrap the inherited
 * accessors, and resetToDefaults rewrites only the values that differ from their defaults. The
 * options, optionsEdit and isDirty fields are inherited and shared by all of these.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PendantOptions extends ConfigurationOptionsBase {
	
	private static final String PendantOptionsName = "pendant_options_shared";
	
	public static final int MANDOWN_IMPACT_THRESHOLD = 50; // 0 to 80
	public static final int MANDOWN_NO_MOTION_TIME = 30;
	public static final String MANDOWN_REPORT_AS = "emergency";

	
	/**
	 * Each constant ties an XML tag to a preference key, which is the constant's name, and carries
	 * its type, required flag, bounds and scale; for MandownReportAs a maxValue of 0 means no
	 * length limit.
	 */
	public enum Options {
		AllowPendantUse("allowPendantUse", ENUM_TYPE.BOOLEAN, false, 0, 0, 1),
		MandownEnable("mandownEnable", ENUM_TYPE.BOOLEAN, false, 0, 0, 1),
		MandownReportAs("mandownReportAs", ENUM_TYPE.STRING, false, 0, 0, 1),
		MandownImpactThreshold("mandownImpactThreshold", ENUM_TYPE.INT, false, 0, 80, 1),
		MandownNoMotionTime("mandownNoMotionTime", ENUM_TYPE.INT, false, 0, 7200, 1),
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
		 * Builds a map from XML tag to constant name for the five real options, leaving out
		 * UNKNOWN.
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
		 * Looks up by constant name, not by XML tag; null, empty or any unmatched name gives
		 * UNKNOWN instead of an exception.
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
	 * The one-argument constructor is read-only, so no editor is created and no defaults are
	 * written.
	 */
	public PendantOptions(Context context) {
		prepareClass(context, true);
	}
	
	public PendantOptions(Context context, boolean readOnly) {
		prepareClass(context, readOnly);
	}
	
	private void prepareClass(Context context, boolean readOnly) {
		options = context.getSharedPreferences(PendantOptionsName, Context.MODE_PRIVATE);
		if (!readOnly) {
			optionsEdit = options.edit();
			Map<String, ?> pres = options.getAll();
			// The map holds five tags, so five stored keys mean every option is present and the
			// fill-in is skipped.
			if (pres.size() != Options.getArrayXmlTags().size()) {
				for (Options item : Options.values()) {
					// Only keys not yet stored get a default, so values saved earlier survive; the
					// commit below still runs whenever the count check fires.
					if (!options.contains(item.name())) {
						switch (item) {
							case AllowPendantUse:
								optionsEdit.putBoolean(item.name(), true);
								isDirty = true;
								break;
							case MandownEnable:
								optionsEdit.putBoolean(item.name(), false);
								isDirty = true;
								break;
							case MandownReportAs:
								optionsEdit.putString(item.name(), MANDOWN_REPORT_AS);
								isDirty = true;
								break;
							case MandownImpactThreshold:
								optionsEdit.putInt(item.name(), MANDOWN_IMPACT_THRESHOLD);
								isDirty = true;
								break;
							case MandownNoMotionTime:
								optionsEdit.putInt(item.name(), MANDOWN_NO_MOTION_TIME);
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
	 * UNKNOWN has no stored key, so each typed getter returns the caller's default for it and each
	 * typed put ignores it.
	 */
	public boolean getBoolean(Options option, boolean defaultValue){
		if (option == Options.UNKNOWN)
			return defaultValue;
		return super.getBoolean(option.name(), defaultValue);
	}
	
	public int getInt(Options option, int defaultValue){
		if (option == Options.UNKNOWN)
			return defaultValue;
		return super.getInt(option.name(), defaultValue);
	}
	
	public long getLong(Options option, long defaultValue){
		if (option == Options.UNKNOWN)
			return defaultValue;
		return super.getLong(option.name(), defaultValue);
	}
	
	public String getString(Options option, String defaultValue){
		if (option == Options.UNKNOWN)
			return defaultValue;
		return super.getString(option.name(), defaultValue);
	}
	
	public void putBoolean(Options option, boolean value){
		if (option == Options.UNKNOWN)
			return;
		super.putBoolean(option.name(), value);
	}
	
	public void putInt(Options option, int value){
		if (option == Options.UNKNOWN)
			return;
		super.putInt(option.name(), value);
	}
	
	public void putLong(Options option, long value){
		if (option == Options.UNKNOWN)
			return;
		super.putLong(option.name(), value);
	}
	
	public void putString(Options option, String value){
		if (option == Options.UNKNOWN)
			return;
		super.putString(option.name(), value);
	}
	
	/**
	 * The default must match the option's stored type: Boolean for the two flags and Integer for
	 * the two numbers. A null or mismatched default throws from the cast or the unboxing, and the
	 * exception is rethrown.
	 */
	public Object getOption(Options option, Object defaultValue) throws Exception, IllegalArgumentException {
		if (option == null){
			throw new IllegalArgumentException("option cannot be null");
		}
		switch (option) {
		case AllowPendantUse:
				try {
					boolean defaultValueBoolean = (Boolean)defaultValue;
					return (Object)options.getBoolean(option.name(), defaultValueBoolean);
				} catch (Exception e) {
					throw e;
				}
			case MandownEnable:
				try {
					boolean defaultValueBoolean = (Boolean)defaultValue;
					return (Object)options.getBoolean(option.name(), defaultValueBoolean);
				} catch (Exception e) {
					throw e;
				}
			// Only the string option accepts a null default, which getString then returns when the
			// key is absent.
			case MandownReportAs:
				try {
					String defaultValueString = null;
					if (defaultValue != null){
						defaultValueString = (String)defaultValue;
					}
					return (Object)options.getString(option.name(), defaultValueString);
				} catch (Exception e) {
					throw e;
				}
			case MandownImpactThreshold:
				try {
					int defaultValueInt = (Integer)defaultValue;
					return (Object)options.getInt(option.name(), defaultValueInt);
				} catch (Exception e) {
					throw e;
				}
			case MandownNoMotionTime:
				try {
					int defaultValueInt = (Integer)defaultValue;
					return (Object)options.getInt(option.name(), defaultValueInt);
				} catch (Exception e) {
					throw e;
				}
			default:
				throw new IllegalArgumentException("option unknown");
		}
	}
	
	/**
	 * Returns false when a commit is requested on an instance without an editor, when the tag is
	 * missing, when the node is empty or unparsable, or when a known value fails to convert.
	 * Unknown tags are skipped, and no option is marked required.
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
			if (item.required && !pairs.containsKey(item.xmlTag))
				return false;
		}
	
		// process each item in the hash map
		for (Map.Entry<String, String> entry : pairs.entrySet()) {		
			String xmlNodeName = entry.getKey();
			String value = entry.getValue();
			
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
						// Numbers are multiplied by scale, which is 1 here, and then clamped:
						// mandownImpactThreshold "120" becomes 80, "-5" becomes 0, and
						// mandownNoMotionTime "9000" becomes 7200.
						int value1 = Integer.parseInt(value);
						newValue = value1 * (int)optionsEnum.scale;
					} catch (Exception e) {
						return false;
					}
					// Clamping is skipped only when both bounds are zero, and both INT options
					// have a nonzero maximum.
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
						newValue = value1 * (int)optionsEnum.scale;
					} catch (Exception e) {
						return false;
					}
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
					// MandownReportAs has maxValue 0, so its text is stored at full length; a null
					// value is stored as an empty string.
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
			// Every option the XML omits is reset to its default. For example, a block holding
			// only mandownEnable also sets the threshold back to 50 and the no-motion time back to
			// 30.
			if (optionsEdit != null && !pairs.containsKey(item.xmlTag)) {
				switch (item) {
					case AllowPendantUse:
						optionsEdit.putBoolean(item.name(), true);
						isDirty = true;
						break;
					case MandownEnable:
						optionsEdit.putBoolean(item.name(), false);
						isDirty = true;
						break;
					case MandownReportAs:
						optionsEdit.putString(item.name(), MANDOWN_REPORT_AS);
						isDirty = true;
						break;
					case MandownImpactThreshold:
						optionsEdit.putInt(item.name(), MANDOWN_IMPACT_THRESHOLD);
						isDirty = true;
						break;
					case MandownNoMotionTime:
						optionsEdit.putInt(item.name(), MANDOWN_NO_MOTION_TIME);
						isDirty = true;
						break;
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
	
	/**
	 * Writes through optionsEdit without committing, so the caller must hold a writable instance
	 * and commit afterwards. isDirty is set only when some value actually changed.
	 */
	public void resetToDefaults() {
		for (Options item : Options.values()) {
			switch (item) {
				case AllowPendantUse:
					// Passing the default itself as the fallback means a missing flag reads as
					// already correct and is not written.
					if (super.getBoolean(item.name(), true) != true) {
						optionsEdit.putBoolean(item.name(), true);
						isDirty = true;
					}
					break;
				case MandownEnable:
					if (super.getBoolean(item.name(), false) != false) {
						optionsEdit.putBoolean(item.name(), false);
						isDirty = true;
					}
					break;
				case MandownReportAs:
					// The comparison ignores case, so a stored "EMERGENCY" counts as the default
					// and is left unchanged.
					if (!super.getString(item.name(), "").equalsIgnoreCase(MANDOWN_REPORT_AS)) {
						optionsEdit.putString(item.name(), MANDOWN_REPORT_AS);
						isDirty = true;
					}
					break;
				case MandownImpactThreshold:
					// The -1 fallback lies outside the default, so a missing key always differs
					// and gets written.
					if (super.getInt(item.name(), -1) != MANDOWN_IMPACT_THRESHOLD) {
						optionsEdit.putInt(item.name(), MANDOWN_IMPACT_THRESHOLD);
						isDirty = true;
					}
					break;
				case MandownNoMotionTime:
					if (super.getInt(item.name(), -1) != MANDOWN_NO_MOTION_TIME) {
						optionsEdit.putInt(item.name(), MANDOWN_NO_MOTION_TIME);
						isDirty = true;
					}
					break;
			}
		}
	}
}
