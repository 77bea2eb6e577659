/*
 * Holds one message: a validity flag, an ID, a date, a sender, text and an unread flag. String
 * fields are copied on the way in and on the way out, so callers never share String instances with
 * the record. A record made with the default constructor is invalid and read, with zero ID and
 * date and null strings.
 */
package com.cytetix.calamp;

/*******************************************************************************************************************************************
 * MessageRecord - Stores message information
 *******************************************************************************************************************************************/
public class MessageRecord {

    // Fields
    private boolean messageValid;
    private long messageDate;       // message date
    private long messageId;         // ID of the message
    private String messageFrom;
    private String messageText;
    private boolean messageUnread;

    // Default constructor
    public MessageRecord() { }

    // Copy constructor
    public MessageRecord( MessageRecord rhs ) {
        messageValid = rhs.isValid();
        messageDate = rhs.getDate();
        messageId = rhs.getId();
        messageFrom = ( rhs.getFrom() == null ) ? null: new String( rhs.getFrom() );
        messageText = ( rhs.getText() != null ) ? new String( rhs.getText() ) : null;
        messageUnread = rhs.getUnread();
    }

    /**
     * The ID comes before the date in the parameters, although the fields are declared date first.
     * Callers must keep that order.
     */
    public MessageRecord( boolean valid, long id, long date, String fromID, String text, boolean unread )  {
        messageValid = valid;
        messageDate = date;
        messageId = id;
        messageFrom = ( fromID == null ) ? null: new String( fromID );
        messageText = ( text != null ) ? new String( text ) : null;
        messageUnread = unread;
    }

    public boolean isValid() { return messageValid; }
    public long getDate() { return messageDate; }
    public long getId() { return messageId; }
    /**
     * Each call returns a new String copy, or null if nothing is set.
     */
    public String getFrom() { return ( messageFrom == null ) ? null: new String( messageFrom ); }
    public String getText() { return ( messageText != null ) ? new String( messageText ) : null; }
    public boolean getUnread() { return messageUnread; }

    /**
     * Replaces every field at once, with the same ID-then-date order as the full constructor.
     */
    public void set( boolean valid, long id, long date, String fromID, String text, boolean unread ) {
        messageValid = valid;
        messageId = id;
        messageDate = date;
        messageFrom = ( fromID != null ) ? new String( fromID )  : null;
        messageText = ( text != null ) ? new String( text ) : null;
        messageUnread = unread;
    }

    public void setValidity( boolean validity ) { messageValid = validity; }
    public void setDate( long date ) { messageDate = date; }
    public void setId( long id ) { messageId = id; }
    public void setFrom( String fromID ) { messageFrom = ( fromID == null ) ? null: new String( fromID ); }
    public void setText( String text ) { messageText = ( text == null ) ? null: new String( text ); }
    public void setUnread( boolean unread ) { messageUnread = unread; }
    /**
     * Has the same effect as setUnread(false).
     */
    public void markRead() { this.messageUnread = false; }
}
