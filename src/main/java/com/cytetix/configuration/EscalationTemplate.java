/*
 * Builds contact lists for escalation levels 2 to 4 from a template XML string and looks up a
 * contact's XML by name. The constructor walks templateoptions, then its version and contactlists
 * nodes. It reads each level's display name and its listentry attributes into
 * EscalationContactInformation arrays, then sorts each array. Only a complete walk sets the
 * version and marks the template valid. A missing node or a parse failure stops early, leaving
 * valid false and version "0".
 */
package com.cytetix.configuration;

import com.cytetix.calamp.EscalationContactInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EscalationTemplate {
	private EscalationContactInformation level2[];
	private EscalationContactInformation level3[];
	private EscalationContactInformation level4[];
	private String titleLevel2;
	private String titleLevel3;
	private String titleLevel4;
	private boolean valid;
	private String  version;
	
	/**
	 * Leaves the level arrays and titles null, and isValid reports false.
	 */
	public EscalationTemplate() {
		valid = false;
		version = "0";
	}

	/**
	 * The titles get their defaults first, so they are set even when parsing stops early.
	 */
	public EscalationTemplate(String xml) {
		version = "0";
		String xmlValue = null;
		List<Map<String,String>> xmlValues;
		
		titleLevel2 = "Level 2";
		titleLevel3 = "Level 3";
		titleLevel4 = "Level 4";
		
		String xmlOptions = ConfigurationOptionsBase.getXMLNode("templateoptions", xml);
		if (xmlOptions == null || xmlOptions.length() == 0) {
			return;
		}

		// Obtain version number
		xmlValue = ConfigurationOptionsBase.getXMLNode("version", xmlOptions);
		// The version text is held in xmlValue and copied to the field only after all three levels
		// parse, so a partial template keeps "0".
		if (xmlValue == null || xmlValue.length() == 0) {
			return;
		}

		// From here xmlOptions holds only the contactlists body, and every later lookup searches
		// that body.
		xmlOptions = ConfigurationOptionsBase.getXMLNode("contactlists",xmlOptions);
		if (xmlOptions == null || xmlOptions.length() == 0) {
			return;
		}
		
		// Get levels names:
		titleLevel2 = ConfigurationOptionsBase.getXMLNodeNamedAttribute("level2options", "name", xmlOptions);
		if (titleLevel2 == null || titleLevel2.length() == 0) {
			titleLevel2 = "Level 2";
		}
		titleLevel3 = ConfigurationOptionsBase.getXMLNodeNamedAttribute("level3options", "name", xmlOptions);
		if (titleLevel3 == null || titleLevel3.length() == 0) {
			titleLevel3 = "Level 3";
		}
		titleLevel4 = ConfigurationOptionsBase.getXMLNodeNamedAttribute("level4options", "name", xmlOptions);
		if (titleLevel4 == null || titleLevel4.length() == 0) {
			titleLevel4 = "Level 4";
		}
		
		
		// Level 2
		try {
			// An exception here abandons the whole template, but any level arrays already built
			// stay assigned.
			xmlValues = ConfigurationOptionsBase.getXMLNodeNamedElementAttributes("level2options", "listentry", xmlOptions);
		}
		catch (Exception e) {
			return;
		}
		// An empty list leaves level2 null. The getter returns that null as it is, and
		// getLevel2xml treats it as no match.
		if (xmlValues.isEmpty() != false) {
			// No xml entries which is ok
		}
		else {
			level2 = new EscalationContactInformation[xmlValues.size()];
			for (int i=0;i<xmlValues.size();i++) {
				Map<String,String> contact = xmlValues.get(i);
				// Each listentry's status, name, contact, email and email_detail attributes go to
				// the constructor. An absent attribute arrives as null from Map.get.
				level2[i] = new EscalationContactInformation(contact.get("status"),contact.get("name"),contact.get("contact"),contact.get("email"),contact.get("email_detail"));
			}
			if (level2.length > 1) {
				// Arrays.sort uses the elements' natural ordering, so EscalationContactInformation
				// must be Comparable. This order decides which entry getLevel2xml finds first.
				Arrays.sort(level2);
			}
		}
		
		// Level 3
		try {
			xmlValues = ConfigurationOptionsBase.getXMLNodeNamedElementAttributes("level3options", "listentry", xmlOptions);
		}
		catch (Exception e) {
			return;
		}
		if (xmlValues.isEmpty() != false) {
			// No xml entries which is ok
		}
		else {
			level3 = new EscalationContactInformation[xmlValues.size()];
			for (int i=0;i<xmlValues.size();i++) {
				Map<String,String> contact = xmlValues.get(i);
				level3[i] = new EscalationContactInformation(contact.get("status"),contact.get("name"),contact.get("contact"),contact.get("email"),contact.get("email_detail"));
			}
			if (level3.length > 1) {
				Arrays.sort(level3);
			}
		}
		
		// Level 4
		try {
			xmlValues = ConfigurationOptionsBase.getXMLNodeNamedElementAttributes("level4options", "listentry", xmlOptions);
		}
		catch (Exception e) {
			return;
		}
		if (xmlValues.isEmpty() != false) {
			// No xml entries which is ok
		}
		else {
			level4 = new EscalationContactInformation[xmlValues.size()];
			for (int i=0;i<xmlValues.size();i++) {
				Map<String,String> contact = xmlValues.get(i);
				level4[i] = new EscalationContactInformation(contact.get("status"),contact.get("name"),contact.get("contact"),contact.get("email"),contact.get("email_detail"));
			}
			if (level4.length > 1) {
				Arrays.sort(level4);
			}
		}
		
		// Reached only when every step above has succeeded.
		this.version = xmlValue;
		
		valid = true;
	}
	
	/**
	 * Returns the XML of the first entry, in sorted order, that is valid, active and whose name
	 * equals name exactly. It returns null for an empty name, an empty level or no match. The
	 * level 3 and level 4 lookups follow the same rules.
	 */
	public String getLevel2xml(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}

		if (level2 == null || level2.length == 0) {
			return null;
		}

		for (int i=0;i<level2.length;i++) {
			if (level2[i].isValid() == true && level2[i].active == true && name.equals(level2[i].name) == true) {
				return level2[i].getxml();
			}
		}
		return null;
	}
	
	public String getLevel3xml(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		
		if (level3 == null || level3.length == 0) {
			return null;
		}

		for (int i=0;i<level3.length;i++) {
			if (level3[i].isValid() == true && level3[i].active == true && name.equals(level3[i].name) == true) {
				return level3[i].getxml();
			}
		}
		
		return null;
	}
	
	public String getLevel4xml(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		
		if (level4 == null || level4.length == 0) {
			return null;
		}

		for (int i=0;i<level4.length;i++) {
			if (level4[i].isValid() == true && level4[i].active == true && name.equals(level4[i].name) == true) {
				return level4[i].getxml();
			}
		}
		
		return null;
	}

	public boolean isValid() {
		return valid;
	}
	
	public String getTitleLevel2() {
		return titleLevel2;
	}
	
	public String getTitleLevel3() {
		return titleLevel3;
	}
	
	public String getTitleLevel4() {
		return titleLevel4;
	}
	
	public EscalationContactInformation[] getLevel2List() {
		return level2;
	}
	
	public EscalationContactInformation[] getLevel3List() {
		return level3;
	}
	
	public EscalationContactInformation[] getLevel4List() {
		return level4;
	}

	public String getVersion() {
		return version;
	}
}
