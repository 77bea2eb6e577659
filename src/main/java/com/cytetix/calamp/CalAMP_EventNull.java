/*
 * Builds an ACK-service, NULL-type message with no payload, so buildMessage sends only the header
 * bytes and the sequence number.
 */
package com.cytetix.calamp;

import android.content.Context;

import com.cytetix.calamp.CalAMP_Constants.MESSAGE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.SERVICE_TYPE;

public class CalAMP_EventNull extends CalAMP_EventBasic {
  
  public CalAMP_EventNull(Context context) {
    super(context);
    
    serviceType = SERVICE_TYPE.ACK;
    messageType = MESSAGE_TYPE.NULL;
    
    eventData = null;
  }
  
}
