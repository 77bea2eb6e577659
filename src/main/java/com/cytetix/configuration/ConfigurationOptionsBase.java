/*
 * Wraps an Android SharedPreferences store and its editor for typed option subclasses, and adds
 * static helpers that pull values out of XML text. A subclass assigns options and optionsEdit. The
 * protected get methods read from options, and the put methods stage changes on optionsEdit and
 * set isDirty. commit() writes to disk only once something has been staged. getXMLNode cuts a node
 * out by plain string search, while the other XML helpers walk an XmlPullParser event stream and
 * collect element text or attribute maps. In those maps an element's trimmed text is stored under
 * the key ___ELEMENT_DATA___.
 */
package com.cytetix.configuration;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("unused")
public class ConfigurationOptionsBase
{
	// style enum for options value data type support
	public enum ENUM_TYPE
	{
		/**
		 * Value types an option can declare; subclasses switch on these to choose how parsed text
		 * is converted before it is stored.
		 */
		STRING,
		INT,
		LONG,
		BOOLEAN,
		FLOAT
	}

	// options access
	protected boolean isDirty = false;
	/**
	 * Backing store for every get method and optionExists; it is null here, so a subclass must
	 * assign it before any read.
	 */
	protected SharedPreferences options = null;
	/**
	 * Editor that stages writes; it stays null for a read-only instance, and then the put methods
	 * stage nothing because the NullPointerException is swallowed.
	 */
	protected SharedPreferences.Editor optionsEdit = null;

	// If this returns false then the commit failed.
	public boolean commit()
        {
            // With nothing staged there is no disk write, and success is reported without touching
            // optionsEdit, so a read-only instance with a null editor can still call commit().
            if (!isDirty)
            {
                return true;
            }

            // Editor.commit writes synchronously and returns false if the write fails.
            return optionsEdit.commit();
        }

	/**
	 * SharedPreferences throws ClassCastException when the key holds a value of another type; that
	 * case returns defaultValue, as a missing key does, and the other typed getters follow the
	 * same rule.
	 */
	protected boolean getBoolean(String name, boolean defaultValue)
	{
		try
		{
			return options.getBoolean(name, defaultValue);
		}
		catch (ClassCastException e)
		{
			return defaultValue;
		}
	}

	protected float getFloat(String name, float defaultValue)
	{
		try
		{
			return options.getFloat(name, defaultValue);
		}
		catch (ClassCastException e)
		{
			return defaultValue;
		}
	}

	protected int getInt(String name, int defaultValue)
	{
		try
		{
			return options.getInt(name, defaultValue);
		}
		catch (ClassCastException e)
		{
			return defaultValue;
		}
	}

	protected long getLong(String name, long defaultValue)
	{
		try
		{
			return options.getLong(name, defaultValue);
		}
		catch (ClassCastException e)
		{
			return defaultValue;
		}
	}

	protected String getString(String name, String defaultValue)
	{
		try
		{
			return options.getString(name, defaultValue);
		}
		catch (ClassCastException e)
		{
			return defaultValue;
		}
	}

	protected boolean optionExists(String name)
	{
		return this.options.contains(name);
	}

	/**
	 * Each put stages a value and marks the instance dirty; any exception is swallowed and leaves
	 * isDirty unchanged, and nothing reaches disk until commit().
	 */
	protected void putBoolean(String name, boolean value)
	{
		try
		{
			optionsEdit.putBoolean(name, value);
			this.isDirty = true;
		}
		catch (Exception e)
		{
		}
	}

	protected void putFloat(String name, float value)
	{
		try
		{
			optionsEdit.putFloat(name, value);
			this.isDirty = true;
		}
		catch (Exception e)
		{
		}
	}

	protected void putInt(String name, int value)
	{
		try
		{
			optionsEdit.putInt(name, value);
			this.isDirty = true;
		}
		catch (Exception e)
		{
		}
	}

	protected void putLong(String name, long value)
	{
		try
		{
			optionsEdit.putLong(name, value);
			this.isDirty = true;
		}
		catch (Exception e)
		{
		}
	}

	protected void putString(String name, String value)
	{
		try
		{
			optionsEdit.putString(name, value);
			this.isDirty = true;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Null, empty, "false" in any case, or "0" give false; "true" in any case or "1" give true;
	 * anything else, e.g. "yes" or " 1" with a space, throws.
	 */
	protected boolean parseBoolean(String sValue) throws Exception
	{
		if ((sValue == null) ||
				(sValue.length() == 0) ||
				(sValue.equalsIgnoreCase("false")) ||
				(sValue.equals("0")))
		{
			return false;
		}
		else if ((sValue.equalsIgnoreCase("true")) ||
				(sValue.equals("1")))
		{
			return true;
		}
		else
		{
			throw new Exception("Boolean text conversion - bad string");
		}
	}

	/**
	 * Plain text search with no parsing: returns the trimmed text between the first "<name>" and
	 * the first "</name>". E.g. name "opts" in "<r><opts> <a x='1'/> </opts></r>" gives "<a
	 * x='1'/>". Null or empty arguments, or a missing end tag, give null.
	 */
	public static String getXMLNode(String xmlNode, String fromText)
	{
		final String nodePlain = "<" + xmlNode + ">";
		final String nodeEmpty = "<" + xmlNode;
		final String nodeEnd = "</" + xmlNode + ">";

		if ((fromText == null) ||
				(fromText.length() == 0) ||
				(xmlNode == null) ||
				(xmlNode.length() == 0))
		{
			return null;
		}

		// find the start of the xml element
		int iStart = fromText.indexOf(nodePlain);

		if (iStart < 0)
		{
			// No bare open tag was found, so look for "<name" (a tag with attributes or a
			// self-closing one) to tell an empty element from a missing one.
			iStart = fromText.indexOf(nodeEmpty);

			if (iStart < 0)
			{
				return null;
			}

			// determine whether this is an empty element
			final int iClose
					= fromText.indexOf("/>", iStart);

			// A "/>" anywhere at or past the end of "<name" counts as a self-closed element and
			// yields ""; otherwise the node is treated as absent.
			if (iClose >= iStart + nodeEmpty.length())
			{
				// empty set
				return "";
			}

			return null;
		}

		// find the end of the xml element
		final int iEnd = fromText.indexOf(nodeEnd);

		if (iEnd < 0)
		{
			return null;
		}

		// get the text of the element
		final String value =
				fromText.substring(iStart + nodePlain.length(), iEnd).trim();

		// Blank content such as "<name>  </name>" returns null, the same as a missing node; only
		// the self-closed form yields "".
		if ((value == null) || (value.length() == 0))
		{
			// empty set
			return null;
		}

		return value.trim();
	}

	/**
	 * Returns attributeName's value on the first start tag whose local name is name. It returns ""
	 * when that tag lacks the attribute, when no such tag exists, or when parsing throws, since
	 * every exception is swallowed. E.g. name "phone" and attribute "display" on "<c><phone
	 * display='X'/></c>" give "X".
	 */
	public static String getXMLNodeNamedAttribute(String name, String attributeName, String fromText)
	{
		String attributeValue = "";

		try
		{
			final XmlPullParserFactory xmlPullParserFactory
					= XmlPullParserFactory.newInstance();

			// With namespace awareness on, getName returns the local name without a prefix, so
			// tags are matched by local name here and in the other parsers.
			xmlPullParserFactory.setNamespaceAware(true);

			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

			xmlPullParser.setInput(new StringReader(fromText));

			// now into the super loop
			int eventType = xmlPullParser.getEventType();
			boolean inDocument = false;

			// The parser starts at START_DOCUMENT, so the first pass sets inDocument; next() then
			// yields tags and text until END_DOCUMENT ends the loop.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT)
				{
					inDocument = true;
				}
				else if (eventType == XmlPullParser.END_DOCUMENT)
				{
					break;
				}
				else if (inDocument)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						if (xmlPullParser.getName().equals(name))
						{
							for (int i = 0; i < xmlPullParser.getAttributeCount(); i++)
							{
								String attName
										= xmlPullParser.getAttributeName(i);

								if (attName.equals(attributeName))
								{
									attributeValue
											= xmlPullParser.getAttributeValue(i);
									break;
								}
							}

							// Stops at the first element with a matching name even when the
							// attribute was not on it, so later elements of that name are never
							// examined.
							break;
						}
					}
				}
				eventType = xmlPullParser.next();
			}
		}
		catch(Exception e)
		{

		}

		return attributeValue;
	}

	/**
	 * Maps each leaf element's name to its trimmed text. A parent is not recorded, because its
	 * child's start tag replaces currentName and the child's end tag clears it. E.g. "<r><a> 1
	 * </a><b/></r>" gives {a=1, b=""}. A repeated name keeps the last value, and parse errors
	 * propagate to the caller.
	 */
	public static Map<String, String> parseXMLSimpleNodeElements(String xmlText)
			throws XmlPullParserException, IOException
	{
		Map<String, String> elements = new HashMap<>();

		final XmlPullParserFactory xmlPullParserFactory
				= XmlPullParserFactory.newInstance();

		xmlPullParserFactory.setNamespaceAware(true);

		XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

		xmlPullParser.setInput(new StringReader(xmlText));

		// now into the super loop
		int eventType = xmlPullParser.getEventType();
		boolean inDocument = false;

		// these are the values of each element we recognize
		String currentName = null;
		String currentValue = null;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_DOCUMENT)
			{
				inDocument = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
			{
				break;
			}
			else if (inDocument)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					currentName = xmlPullParser.getName();
					// Text belongs only to the most recently opened element; resetting here keeps
					// a previous element's text from carrying over.
					currentValue = null;
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					final String tagName
							= xmlPullParser.getName();

					if ((tagName != null) && (tagName.length() > 0))
					{
						if (tagName.equals(currentName))
						{
							// An element with no text event, such as "<b/>", is stored as ""
							// instead of null.
							if (currentValue == null)
							{
								currentValue = "";
							}

							elements.put(currentName, currentValue);
						}
					}

					// Cleared on every end tag, so text following a closed element is dropped at
					// the next end tag.
					currentName = null;
					currentValue = null;
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					String value = xmlPullParser.getText();
					currentValue = value.trim();
				}
			}

			eventType = xmlPullParser.next();
		}

		return elements;
	}

	/**
	 * Returns, in document order, one map per leaf element with its attributes plus its trimmed
	 * text under ___ELEMENT_DATA___. Elements with neither are skipped, and duplicates are all
	 * kept. E.g. "<r><o k='1'>t</o><o/></r>" gives [{k=1, ___ELEMENT_DATA___=t}].
	 */
	public static List<Map<String, String>> parseXMLSimpleNodeElementAttributes(String xmlText)
			throws XmlPullParserException, IOException
	{
		List<Map<String, String>> elementAttributesArray = new ArrayList<>();

		final XmlPullParserFactory xmlPullParserFactory
				= XmlPullParserFactory.newInstance();

		xmlPullParserFactory.setNamespaceAware(true);

		XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

		xmlPullParser.setInput(new StringReader(xmlText));

		// now into the super loop
		int eventType = xmlPullParser.getEventType();
		boolean inDocument = false;

		// these are the values of each element we recognize
		String currentName = null;
		Map<String, String> currentAttributes = null;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_DOCUMENT)
			{
				inDocument = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
			{
				break;
			}
			else if (inDocument)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					currentName = xmlPullParser.getName();

					// A fresh map on each start tag means an open parent's attributes are
					// discarded once a child element starts.
					currentAttributes = new HashMap<>();

					for (int i = 0; i < xmlPullParser.getAttributeCount(); i++)
					{
						currentAttributes.put(
								xmlPullParser.getAttributeName(i),
								xmlPullParser.getAttributeValue(i));
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					final String tagName
							= xmlPullParser.getName();

					if ((tagName != null) && (tagName.length() > 0))
					{
						if (tagName.equals(currentName))
						{
							// Whitespace-only text still stores ___ELEMENT_DATA___ as "", so "<o>
							// </o>" yields a non-empty map and is kept.
							if (currentAttributes != null
								&& !currentAttributes.isEmpty())
							{
								elementAttributesArray.add(currentAttributes);
							}
						}
					}

					currentName = null;
					currentAttributes = null;
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					String value = xmlPullParser.getText();
					value = value.trim();

					// text after a closed element has no element to belong to
					if (value != null && currentAttributes != null)
					{
						currentAttributes.put("___ELEMENT_DATA___", value);
					}
				}
			}

			eventType = xmlPullParser.next();
		}

		return elementAttributesArray;
	}

	/**
	 * Same walk as parseXMLSimpleNodeElementAttributes but keyed by element name in a HashMap, so
	 * a repeated name keeps only the last element's map and document order is lost.
	 */
	public static Map<String,Map<String, String>> parseXMLSimpleNodeElementAttributesSet(String xmlText)
			throws XmlPullParserException, IOException
	{
		Map<String, Map<String, String>> elementAttributesArray = new HashMap<>();

		final XmlPullParserFactory xmlPullParserFactory
				= XmlPullParserFactory.newInstance();

		xmlPullParserFactory.setNamespaceAware(true);

		XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

		xmlPullParser.setInput(new StringReader(xmlText));

		// now into the super loop
		int eventType = xmlPullParser.getEventType();
		boolean inDocument = false;

		// these are the values of each element we recognize
		String currentName = null;
		Map<String, String> currentAttributes = null;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_DOCUMENT)
			{
				inDocument = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
			{
				break;
			}
			else if (inDocument)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					currentName = xmlPullParser.getName();

					currentAttributes = new HashMap<>();

					for (int i = 0; i < xmlPullParser.getAttributeCount(); i++)
					{
						currentAttributes.put(
								xmlPullParser.getAttributeName(i),
								xmlPullParser.getAttributeValue(i));
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					final String tagName
							= xmlPullParser.getName();

					if ((tagName != null) && (tagName.length() > 0))
					{
						if (tagName.equals(currentName))
						{
							if (currentAttributes != null
									&& !currentAttributes.isEmpty())
							{
								elementAttributesArray.put(currentName, currentAttributes);
							}
						}
					}

					currentName = null;
					currentAttributes = null;
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					String value = xmlPullParser.getText();
					value = value.trim();

					// text after a closed element has no element to belong to
					if (value != null && currentAttributes != null)
					{
						currentAttributes.put("___ELEMENT_DATA___", value);
					}
				}
			}

			eventType = xmlPullParser.next();
		}

		return elementAttributesArray;
	}

	/**
	 * Collects the attribute maps, plus trimmed text under ___ELEMENT_DATA___, of each name
	 * element anywhere inside the first parentName element, in order. E.g. parent "list" and name
	 * "i" on "<r><i a='0'/><list><i a='1'/><x/><i a='2'/></list><i a='3'/></r>" give [{a=1},
	 * {a=2}].
	 */
	public static List<Map<String, String>> getXMLNodeNamedElementAttributes(
			String parentName, String name, String fromText)
		throws XmlPullParserException, IOException
	{
		List<Map<String, String>> attributeArray = new ArrayList<>();

		final XmlPullParserFactory xmlPullParserFactory
				= XmlPullParserFactory.newInstance();

		xmlPullParserFactory.setNamespaceAware(true);

		XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

		xmlPullParser.setInput(new StringReader(fromText));

		// now into the super loop
		int eventType = xmlPullParser.getEventType();
		boolean inDocument = false;
		// set once the parent element has been entered
		boolean inParent = false;
		String startName   = null;
		String currentName = null;
		Map<String, String> currentAttributes = null;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_DOCUMENT)
			{
				inDocument = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
			{
				break;
			}
			else if (inDocument)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					final String tagName = xmlPullParser.getName();

					// Only the first parentName start tag switches collection on; later ones are
					// not treated as parents.
					if (!inParent && tagName.equals(parentName))
					{
						startName     = tagName;
						inParent      = true;
					}
					else if (inParent && tagName.equals(name))
					{
						currentName = tagName;
						currentAttributes = new HashMap<>();

						for (int i = 0; i < xmlPullParser.getAttributeCount(); i++)
						{
							currentAttributes.put(
									xmlPullParser.getAttributeName(i),
									xmlPullParser.getAttributeValue(i));
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					final String tagName = xmlPullParser.getName();

					// Any end tag named parentName ends the walk, including one that closes a
					// nested element of the same name.
					if (inParent && tagName.equals(startName))
					{
						break;
					}
					else if (inParent && tagName.equals(currentName))
					{
						// Elements with neither attributes nor text are not added.
						if (currentAttributes != null
								&& !currentAttributes.isEmpty())
						{
							attributeArray.add(currentAttributes);
						}

						currentName = null;
						currentAttributes = null;
					}
				}
				else if (eventType == XmlPullParser.TEXT && inParent && currentName != null)
				{
					// Reached only while a name element is open; currentName is set together with
					// currentAttributes, so the map exists for the put below.
					String value = xmlPullParser.getText();
					value = value.trim();

					if (value != null)
					{
						currentAttributes.put("___ELEMENT_DATA___", value);
					}
				}
			}

			eventType = xmlPullParser.next();
		}

		return attributeArray;
	}
}
