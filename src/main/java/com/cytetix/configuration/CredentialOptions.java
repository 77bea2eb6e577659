/*
 * Keeps login and key settings in a private SharedPreferences file and exposes them through the
 * Options enum, with each value stored under the constant's name rather than its XML tag. Opening
 * an instance for writing creates an editor. When the stored key count differs from the count of
 * real options, it writes an empty string, false or zero for each option not yet present, then
 * commits. Reads go through the typed getters or getOption, and both send UNKNOWN to the caller's
 * default or to an error instead of to storage.
 */
package com.cytetix.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CredentialOptions extends ConfigurationOptionsBase {
	private final static String CredentialOptionsName = "credential_options_shared";
	
	public CredentialOptions(Context context) {
		// The one-argument form opens read-only, so no editor is created and no defaults are
		// written.
		prepareClass(context,true);
	}
	
	public CredentialOptions(Context context,boolean isReadOnly) {
		prepareClass(context,isReadOnly);
	}
	
	private void prepareClass(Context context,boolean isReadOnly) {
		options = context.getSharedPreferences(CredentialOptionsName, Context.MODE_PRIVATE);
		// Only a writable instance gets optionsEdit, and the default-filling step below needs it.
		if (isReadOnly != true) {
			optionsEdit = options.edit();
			// Fill in defaults for any option missing from the stored preferences
			if (options.getAll().size() != Options.getArrayXmlTags().size()) {
				// Only the counts are compared, and UNKNOWN is left out of them. With 11 real
				// options, a file holding 9 of them starts this loop, which skips the 9 present
				// keys by name and fills the other 2.
				for (Options option : Options.values()) {
					if (options.contains(option.name()) == true) {
						continue;
					}
					switch (option) {
					case RememberMe:
						optionsEdit.putBoolean(option.name(), false); isDirty = true;
						break;
					case Callsign:
					case Domain:
					case Password:
					case CallsignRemembered:
					case DomainRemembered:
					case PasswordRemembered:
					case EncryptedPassword:
					case ServerKey:
					case MyKey:
						// String options default to the empty string, not null, so later reads
						// through options.getString return "" instead of the default a caller
						// supplies.
						optionsEdit.putString(option.name(), ""); isDirty = true;
						break;
					case LicenseExpire:
						optionsEdit.putLong(option.name(), 0); isDirty = true;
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
	 * Each constant carries its XML tag, value type, required flag, range and scale. UNKNOWN is
	 * the fallback for names that match no real option, and the tag map and every typed accessor
	 * skip it.
	 */
	public enum Options {
		RememberMe 			("remmeberme",				ENUM_TYPE.BOOLEAN,	false, 	0,		0,			1),
		Callsign 			("callsign",				ENUM_TYPE.STRING,	false,	0,		0,			1),
		Domain 				("domain",					ENUM_TYPE.STRING,	false,	0,		0,			1),
		Password 			("password",				ENUM_TYPE.STRING,	false,	0,		0,			1),
		CallsignRemembered	("callsignremembered",		ENUM_TYPE.STRING,	false,	0,		0,			1),
		DomainRemembered	("domainremembered",		ENUM_TYPE.STRING,	false,	0,		0,			1),
		PasswordRemembered	("passwordremembered",		ENUM_TYPE.STRING,	false,	0,		0,			1),
		EncryptedPassword	("encryptedpassword",		ENUM_TYPE.STRING,	false,	0,		0,			1),
		LicenseExpire		("LicExpire",				ENUM_TYPE.LONG,		false,  0,		0,			1),
		ServerKey			("serverkey",				ENUM_TYPE.STRING,	false,	0,		0,			1),
		MyKey				("mykey",					ENUM_TYPE.STRING,	false,	0,		0,			1),
		UNKNOWN				("",						ENUM_TYPE.STRING,	false, 	0,		0,			1),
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
		
		/**
		 * Maps each XML tag to its constant name. The size of this map is the option count the
		 * constructor compares against.
		 */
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
		 * valueOf throws IllegalArgumentException for an unmatched name. That exception is
		 * swallowed, so null, empty and unknown names all yield UNKNOWN.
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
	 * Picks the stored type from the option and unboxes defaultValue to match it. A null or
	 * wrongly typed default for RememberMe or LicenseExpire throws NullPointerException or
	 * ClassCastException, which is rethrown. String options accept a null default. UNKNOWN falls
	 * through to the "option unknown" exception.
	 */
	public Object getOption(Options option, Object defaultValue) throws Exception,IllegalArgumentException {
		if (option == null) {
			throw new IllegalArgumentException("option cannot be null");
		}
		
		switch (option) {
			case RememberMe:
				try {
					boolean optionValue = (Boolean) defaultValue;
					return options.getBoolean(option.name(), optionValue);
				}
				catch (Exception e) {
					throw e;
				}
			case Callsign:
			case Domain:
			case Password:
			case CallsignRemembered:
			case DomainRemembered:
			case PasswordRemembered:
			case EncryptedPassword:
			case ServerKey:
			case MyKey:
				try {
					String defStr = null;
					if (defaultValue != null) {
						defStr = (String) defaultValue;
					}
					return options.getString(option.name(), defStr);
				}
				catch (Exception e) {
					throw e;
				}
				
			case LicenseExpire:
				try {
					long defLong = (Long) defaultValue;
					return options.getLong(option.name(), defLong);					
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
		// UNKNOWN short-circuits here and in each other typed wrapper, so reads return the default
		// and writes are ignored. Real options delegate to the base accessor, keyed by the
		// constant's name.
		if (appOption == Options.UNKNOWN) {
			return defValue;
		}
		return super.getBoolean(appOption.name(),defValue);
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
}
