/*
 * Represents one contact with a name, an active flag, a phone number, an email address and email
 * detail. It can be built from a copy, from element-style XML, from raw strings, or from a single
 * attribute-style XML element through setFromAttributes. getxml writes the element-style form back
 * out. Every build path that succeeds requires a name and trims it, but leaves the other fields as
 * given. Contacts sort by name in a natural order, where a run of digits compares by its length.
 */
package com.cytetix.calamp;

import com.cytetix.configuration.ConfigurationOptionsBase;

import java.util.List;
import java.util.Map;

/*******************************************************************************************************************************************
 * EscalationContactInformation - Specifies the contact information for a given escalation level.
 *******************************************************************************************************************************************/
public class EscalationContactInformation implements Comparable {

    public String name;     // the contact name used for display
    public boolean active;      // the current active state of the contact
    public String phoneNumber;  // phone number identifier for the contact
    public String emailAddress; // email address for the contact
    public String emailDetail;
    /**
     * Becomes true only when a constructor or setFromAttributes succeeds. Callers should check
     * isValid before trusting the fields.
     */
    private boolean valid;

    // Constructor for a contact info list item with no elements
    public EscalationContactInformation() {
        valid = false;
    }

    // Deep copy constructor
    public EscalationContactInformation( EscalationContactInformation rhs ) {
        // If rhs is null or invalid, this copy stays invalid with null strings and active false.
        valid = false;

        if ( rhs == null ) {
            return;
        }

        valid = rhs.isValid();
        if ( valid ) {
            this.name = ( rhs.name != null ) ? new String( rhs.name ) : null;
            this.phoneNumber = ( rhs.phoneNumber != null ) ? new String( rhs.phoneNumber ) : null;
            this.emailAddress = ( rhs.emailAddress != null ) ? new String( rhs.emailAddress ) : null;
            this.emailDetail = ( rhs.emailDetail != null ) ? new String( rhs.emailDetail ) : null;
            this.active = rhs.active;
        }
    }

    // Constructor used to create an alert contact info from an XML string. Example input XML follows:
    //      <ContactInfo>
    //          <Name> contact's name </Name>
    //          <Number> phone number </Number>
    //          <Email> email address </Email>
    //          <EMailDetail> email detail </EMailDetail>
    //      </ContactInfo>
    // The contact's name must specified to create a valid object.
    public EscalationContactInformation( String contactXML ) {
        // Succeeds only when a ContactInfo node is found, parses, has at least one child element
        // and includes Name. On success the contact is marked active and valid. Any failure leaves
        // it invalid.
        valid = false;
        active = false;

        if ( contactXML == null ) {
            return;
        }

        String xmlinnerString = ConfigurationOptionsBase.getXMLNode("ContactInfo", contactXML );
        if ( xmlinnerString == null ) {
            return;
        }

        Map<String, String> contactFields;
        try {
            contactFields = ConfigurationOptionsBase.parseXMLSimpleNodeElements( xmlinnerString );
        } catch( Exception e ) {
            return;
        }
        if ( contactFields.size() < 1 ) {
            return;
        }

        // Only the name is required and trimmed. Number, Email and EMailDetail are stored as
        // found, and any that are absent are null.
        this.name = contactFields.get( "Name" );
        if ( this.name == null ) {
            return;
        }
        this.name = this.name.trim();
        phoneNumber = contactFields.get( "Number" );
        emailAddress = contactFields.get( "Email" );
        emailDetail = contactFields.get( "EMailDetail" );
        active = true;
        valid = true;
    }

    // Constructor designed to create an alert contact info from actual data
    public EscalationContactInformation( final String activeStatus, final String contactName, final String contactNumber, final String contactEMail, final String contactEMailDetail ) {

        // activeStatus must be non-null whenever contactName is non-null, because it is
        // dereferenced. Only "true" in any case, or "1", makes the contact active. Any other value
        // leaves it inactive but still valid.
        valid = false;

        if ( contactName == null ) {
            return;
        }

        this.name = contactName.trim();
        this.active = false;
        if ( activeStatus.equalsIgnoreCase( "true" ) || activeStatus.equals( "1" ) ) {
            this.active = true;
        }
        this.phoneNumber = contactNumber;
        this.emailAddress = contactEMail;
        this.emailDetail = contactEMailDetail;
        valid = true;
    }

    // Sets the contact from an attribute level XML string holding a single contact. The attributes are:
    //      name=“name” (required)
    //      status=“status” (required)
    //      contact=“contact_info”  (optional)
    //      email=“contact_email”   (optional)
    //      email_detail=“email_detail” (optional)
    public boolean setFromAttributes( final String contactAttributeXML ) {
        // valid and active are cleared first, so a failed call leaves the contact invalid. Fields
        // that were already set keep their old values, except that name may already have been
        // overwritten when status turns out to be missing.
        this.valid = false;
        this.active = false;

        if ( contactAttributeXML == null ) {
            return false;
        }

        List<Map<String, String>> contactFields;
        try {
            contactFields = ConfigurationOptionsBase.parseXMLSimpleNodeElementAttributes(contactAttributeXML);
        } catch( Exception e ) {
            return false;
        }
        // Exactly one element is accepted. Zero elements or several elements both fail.
        if ( contactFields.size() != 1 ) {
            return false;
        }

        Map<String, String> contactFields0 = contactFields.get( 0 );
        this.name = contactFields0.get( "name" );
        String activeString = contactFields0.get( "status" );
        if ( ( this.name == null ) || ( activeString == null ) ) {
            return false;
        }
        this.name = this.name.trim();
        this.active = false;
        if ( activeString.equalsIgnoreCase( "true" ) || activeString.equals( "1" ) ) {
            this.active = true;
        }

        this.phoneNumber = contactFields0.get( "contact" );
        this.emailAddress = contactFields0.get( "email" );
        this.emailDetail = contactFields0.get( "email_detail" );
        this.valid = true;
        return true;
    }

    public boolean isValid() { return valid; }

    /**
     * Fields are inserted with XML escaping, and null fields become empty elements such as
     * <Number />, matching the layout read by the XML constructor.
     */
    public String getxml() {
        String contactXML;
        if ( name == null ) {
            contactXML = "<ContactInfo><Name />";
        } else {
            contactXML = "<ContactInfo><Name>" + escapeXml( name ) + "</Name>";
        }
        if ( phoneNumber == null ) {
            contactXML += "<Number />";
        } else {
            contactXML += "<Number>" + escapeXml( phoneNumber ) + "</Number>";
        }
        if ( emailAddress == null ) {
            contactXML += "<Email />";
        } else {
            contactXML += "<Email>" + escapeXml( emailAddress ) + "</Email>";
        }
        if ( emailDetail == null ) {
            contactXML += "<EMailDetail />";
        } else {
            contactXML += "<EMailDetail>" + escapeXml( emailDetail ) + "</EMailDetail>";
        }
        contactXML += "</ContactInfo>";
        return contactXML;
    }

    /**
     * The ampersand is replaced first, so the ampersands added by &lt; and &gt; are not escaped
     * again. Quotes are left as they are.
     */
    private static String escapeXml( String value ) {
        return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    @Override
    public int compareTo(Object rhsContact ) {

        // A contact with a null name sorts before any contact that has a name, and two null names
        // compare equal. Otherwise the natural-order result is narrowed to -1, 0 or 1.
        EscalationContactInformation rhs = (EscalationContactInformation)rhsContact;

        if ( ( this.name == null ) && ( rhs.name == null ) ) {
            return 0;
        }

        if ( this.name == null ) {
            return -1;
        }

        if (rhs.name == null ) {
            return 1;
        }

        int result = compareNatural( this.name, rhs.name );
        if ( result < 0 ) {
            return -1;
        } else if ( result > 0 ) {
            return 1;
        }
        return 0;
    }

    /**
     * Walks both strings up to the first character that differs. A digit sorts after a non-digit.
     * When both differing characters are digits, the longer run of digits after them wins. For
     * example, "Unit9" against "Unit10" differs at '9' and '1'; no digits follow '9' but one
     * follows '1', so the result is -1. For "A15" against "A9" the result is 1.
     */
    private int compareNatural(String lhsString, String rhsString ) {
        int lhsLen = lhsString.length();
        int rhsLen = rhsString.length();

        int i = 0;
        char lhsChar = 0;
        char rhsChar = 0;

        for( i = 0; ( i < lhsLen ) && ( i < rhsLen ); i++ ) {
            lhsChar = lhsString.charAt(i);
            rhsChar = rhsString.charAt(i);
            if ( lhsChar != rhsChar ) {
                break;
            }
        }

        // Equal final characters mean no difference was found within the shorter length, or both
        // strings are empty, so the length decides. "Bob" against "Bobby" gives -2.
        if ( lhsChar == rhsChar ) {
            return lhsLen - rhsLen;
        }

        if ( Character.isDigit( lhsChar ) ) {
            if ( ! Character.isDigit( rhsChar ) ) {
                return ( 1 );
            }
            // Counting starts after the differing position. The digit runs are measured only past
            // that point, and the characters before it are already known to match. When both runs
            // have the same length, the differing digits decide: "A15" against "A27" gives '1'
            // minus '2', which is -1.
            int lhsStart = i + 1;
            int lhsEnd = lhsStart;
            int rhsStart = lhsStart;
            int rhsEnd = lhsStart;
            while( ( lhsEnd < lhsLen ) && Character.isDigit( lhsString.charAt( lhsEnd ) ) ) {
                lhsEnd++;
            }
            while ( ( rhsEnd < rhsLen ) && Character.isDigit( rhsString.charAt( rhsEnd ) ) ) {
                rhsEnd++;
            }
            if ( ( lhsEnd - lhsStart ) == ( rhsEnd - rhsStart ) ) {
                return ( lhsChar - rhsChar );
            }
            return ( lhsEnd - lhsStart ) - (  rhsEnd - rhsStart );
        }
        if ( Character.isDigit( rhsChar ) ) {
            return -1;
        }

        return lhsChar - rhsChar;
    }
}
