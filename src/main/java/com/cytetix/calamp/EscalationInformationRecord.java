/*
 * Groups three escalation contacts, an alert schedule and an escalation ID under one validity
 * flag. Validity is never worked out from the contents; only the copy constructor and setValidity
 * change it. Setters store copies of what they are given, while getters hand back the stored
 * objects themselves, so changes made through a getter reach this record.
 */
package com.cytetix.calamp;

/*********************************************************************************************************************************************
 *
 * The Escalation Information record. Holds the level 2 to 4 contacts, the alert schedule and the escalation ID of one escalation sequence.
 *
 *********************************************************************************************************************************************/

public class EscalationInformationRecord {
    private EscalationContactInformation level2Contact;
    private EscalationContactInformation level3Contact;
    private EscalationContactInformation level4Contact;
    private EscalationAlertSchedule alertSchedule;
    private String escalationID;
    private boolean valid;

    public EscalationInformationRecord() { valid = false; }

    // Deep copy constructor
    public EscalationInformationRecord( EscalationInformationRecord rhs ) {
        // rhs must be non-null. If rhs is invalid, every member of this copy stays null.
        valid = rhs.isValid();
        if ( valid ) {
            level2Contact = ( rhs.getLevel2Contact() != null ) ? new EscalationContactInformation( rhs.getLevel2Contact() ) : null;
            level3Contact = ( rhs.getLevel3Contact() != null ) ? new EscalationContactInformation( rhs.getLevel3Contact() ) : null;
            level4Contact = ( rhs.getLevel4Contact() != null ) ? new EscalationContactInformation( rhs.getLevel4Contact() ) : null;
            alertSchedule = ( rhs.getAlertSchedule() != null ) ? new EscalationAlertSchedule( rhs.getAlertSchedule() ) : null;
            escalationID = ( rhs.escalationID != null ) ? new String( rhs.escalationID ) : null;
        }
    }

    public boolean isValid() { return valid; }
    public void setValidity( boolean state ) { valid = state; }

    /**
     * Each setter stores a copy. Passing null stores an invalid, empty object rather than null,
     * because the copy constructors of both member types turn null input into an invalid instance.
     */
    public void setLevel2Contact( EscalationContactInformation contactInfo ) { level2Contact = new EscalationContactInformation( contactInfo ); }
    public void setLevel3Contact( EscalationContactInformation contactInfo ) { level3Contact = new EscalationContactInformation( contactInfo ); }
    public void setLevel4Contact( EscalationContactInformation contactInfo ) { level4Contact = new EscalationContactInformation( contactInfo ); }
    public void setAlertSchedule( EscalationAlertSchedule schedule ) { alertSchedule = new EscalationAlertSchedule( schedule ); }
    /**
     * A null ID is ignored and the previous ID is kept.
     */
    public void setEscalationID( String inputID ) { if ( inputID != null ) { escalationID = new String( inputID ); } }

    public EscalationContactInformation getLevel2Contact() { return level2Contact; }
    public EscalationContactInformation getLevel3Contact() { return level3Contact; }
    public EscalationContactInformation getLevel4Contact() { return level4Contact; }
    public EscalationAlertSchedule getAlertSchedule() { return alertSchedule; }
    public String getEscalationID() { return escalationID; }
}
