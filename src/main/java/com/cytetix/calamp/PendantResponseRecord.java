package com.cytetix.calamp;

public class PendantResponseRecord {
    public enum PendantResponseStatus {
        UNKNOWN(-1, "Unknown Reason code"),
        SUCCESS(0, "Success"),
        GENERAL_ERROR(1, "General Server Error"),       
        CALLSIGN_NOT_FOUND(2, "Callsign not found"),
        PENDANT_NOT_REGISTERED(3, "Pendant not registered"),
        UNABLE_TO_ASSIGN(4, "Unable to assign pendant to callsign");
        
        public int value;
        public String description;
        
        private PendantResponseStatus(int aValue, String aDescription) {
            value = aValue;
            description = aDescription;
        }
        
        /**
         * Linear search over the constants; any code not listed maps to UNKNOWN rather than
         * failing, so the raw code is kept separately in responseStatusValue.
         */
        static public PendantResponseStatus getEnum(int value) {
            for (PendantResponseStatus eachStatus : PendantResponseStatus.values()) {
                if (eachStatus.value == value) {
                    return eachStatus;
                }
            }
            return PendantResponseStatus.UNKNOWN; 
        }
    }    
    private int transmitSequenceNumber;
    private String pendantSafetyLinkPendantId;
    private PendantResponseStatus responseStatus;
    
    private int responseStatusValue;
    
    // Is this record valid?
    private boolean valid;
    /**
     * @param aTransmitSequenceNumber the transmit sequence number
     * @param aPndantSafetyLinkPendantId the pendant SafetyLink pendant id
     * @param aResponseStatus the response status
     * @param aResponseStatusValue the raw response status value
     */
    public PendantResponseRecord(int aTransmitSequenceNumber, String aPndantSafetyLinkPendantId,
            PendantResponseStatus aResponseStatus, int aResponseStatusValue) {
        transmitSequenceNumber = aTransmitSequenceNumber;
        // Throws NullPointerException when the pendant id is null. New records always start
        // invalid until setValidity is called.
        pendantSafetyLinkPendantId = new String(aPndantSafetyLinkPendantId);
        responseStatus = aResponseStatus;
        responseStatusValue = aResponseStatusValue;
        valid = false;
    }
    
    /**
     * Make a copy.
     * 
     * @param original the original from which we make a copy.
     */
    public PendantResponseRecord(PendantResponseRecord original) {
        transmitSequenceNumber = original.getTransmitSequenceNumber();
        // Fails if the original's pendant id was set to null through the setter, since that setter
        // does not guard against null.
        pendantSafetyLinkPendantId = new String(original.getPendantSafetyLinkPendantId());
        responseStatus = original.getResponseStatus();
        responseStatusValue = original.getResponseStatusValue();
        valid = original.isValid();
    }

    /**
     * @return the pendantSafetyLinkPendantId
     */
    public String getPendantSafetyLinkPendantId() {
        return pendantSafetyLinkPendantId;
    }

    /**
     * @return the responseStatus
     */
    public PendantResponseStatus getResponseStatus() {
        return responseStatus;
    }

    /**
     * @return the responseStatusValue
     */
    public int getResponseStatusValue() {
        return responseStatusValue;
    }

    /**
     * @return the transmitSequenceNumber
     */
    public int getTransmitSequenceNumber() {
        return transmitSequenceNumber;
    }

    /**
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }
    
    /**
     * @param pendantSafetyLinkPendantId the pendantSafetyLinkPendantId to set
     */
    public void setPendantSafetyLinkPendantId(
            String pendantSafetyLinkPendantId) {
        this.pendantSafetyLinkPendantId = pendantSafetyLinkPendantId;
    }

    // Set the response status.
    public void setResponseStatus(byte value) {
        
        // Set the enum.
        responseStatusValue = value;
        // The byte is sign-extended, so codes 128 to 255 are stored as negative numbers and
        // resolve to UNKNOWN.
        responseStatus = PendantResponseStatus.getEnum(value);
    }

    /**
     * @param transmitSequenceNumber the transmitSequenceNumber to set
     */
    public void setTransmitSequenceNumber(int transmitSequenceNumber) {
        this.transmitSequenceNumber = transmitSequenceNumber;
    }

    /**
     * @param valid the valid to set
     */
    public void setValidity(boolean valid) {
        this.valid = valid;
    }
}
