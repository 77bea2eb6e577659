package com.cytetix.calamp;

/**
 * This object carries the current Monitor Center configuration information from the server.
 * 
 */
public class MonitorCenterConfigurationInformation {
    
    // The configuration version is increased each time the MC administrator changes the structure
    // of the Monitor Center.
    private int configurationVersion;
    
    // The configuration expiration date.
    private long expireDate;
    
    // Is the unit registered with the MC?
    private boolean registered;
    
    // Was the message a valid one?
    private boolean messageValid;
    
    // When did we receive this message?
    private long receiveTime;
    
    /**
     * Constructor for an invalid message.
     */
    public MonitorCenterConfigurationInformation() {
        // Indicate we are invalid.
        configurationVersion = 0;
        expireDate = 0;
        registered = false;
        messageValid = false;
        receiveTime = 0;
    }
    
    // Message format:
    // 
    // 0:3 = Configuration version.
    // 4:7 = Expire date (seconds).
    //   8 = Registered.
    //     
    public MonitorCenterConfigurationInformation(byte[] payload, int[] offsets) {
        
        // Initialize the object.
        configurationVersion = 0;
        expireDate = 0;
        registered = false;
        messageValid = true;
        receiveTime = System.currentTimeMillis();
        
        // Make sure we have all of the data.
        if ((offsets[0] - offsets[1]) < 9) {
            // Indicate we are invalid.
            messageValid = false;
            // A short payload leaves every field at its default and the read cursor unmoved, so
            // the caller can tell nothing was consumed.
            return;
        }
        
        // Parse the message as follows:
        
        // Get the configuration version.
        configurationVersion = getUINT_32(payload, offsets);
        
        // Get the configuration expire date.
        expireDate = getUINT_32(payload, offsets) * 1000L;
        
        // Get the registered status.
        registered = payload[offsets[1]++] != 0;
    }
    
    /**
     * Copies every field, including validity and receive time, so the target becomes
     * indistinguishable from the source.
     */
    public void CopyFrom(MonitorCenterConfigurationInformation monitorCenterConfigurationInformation) {
        this.configurationVersion = monitorCenterConfigurationInformation.configurationVersion;
        this.expireDate = monitorCenterConfigurationInformation.expireDate;
        this.registered = monitorCenterConfigurationInformation.registered;
        this.messageValid = monitorCenterConfigurationInformation.messageValid;
        this.receiveTime = monitorCenterConfigurationInformation.receiveTime;
    }
    
    /**
     * Return if the message was properly parsed.
     * 
     * @return true if the message is valid, false if not.
     */
    public boolean isValid() {
        return(messageValid);
    }
    
    /**
     * Get the current configuration version, which is increased by the Monitor Center administrator
     * when the Monitor Center structure changes.
     * 
     * @return configurationVersion.
     */
    public int getConfigurationVersion() {
        return(configurationVersion);
    }
    
    // Get the expire date of the current configuration.
    public long getExpireDate() {
        return(expireDate);
    }
    
    /**
     * Is this client registered?
     * 
     * @return true if registered, false if not.
     */
    public boolean getRegistered() {
        return(registered);
    }
    
    // Return the time the message was received.
    public long getReceiveTime() {
        return(receiveTime);
    }
    
    private int getUINT_32(byte[] data, int[] offsets) {
        int r = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: bytes 01 02 03 04 give 0x01020304. Masking with 0xFF stops a negative
            // byte from sign-extending over the bits already assembled. Values of 0x80000000 and
            // above come back negative.
            r = (r << 8) | (data[offsets[1]++] & 0x000000FF);
        }
        return(r);
    }
}
