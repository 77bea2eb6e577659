package com.cytetix.calamp;

public class CalAMP_Constants 
{
	//Settings
	public final static int MAXIMUM_CALLSIGN=20;
	//TODO: Make sure this is the right message size
	public final static int MAXIMUM_RAW_BUFFER_SIZE=20000;
	//Configuration Info
	public final static int MAXIMUM_VEHICLE_ID=20;
	public final static int MAXIMUM_PHONE_NUMBER=20;
	public final static int MAXIMUM_DATA_UINT8=400;
	public final static int MAXIMUM_DATA_CHAR=400;
	//Hazard
	public final static int MAXIMUM_HAZARD_COMMENTS=250;
	//User name
	public final static int MAXIMUM_USER_NAME=30;
	//Manual Check-in
	public final static int MAXIMUM_MANUAL_LOCATION=100;
	//Registration ID
	public final static int MAXIMUM_REGISTRATION_DOMAIN=20;
	public final static int MAXIMUM_REGISTRATION_ID=20;
	public final static int MAXIMUM_REGISTRATION_PASSWORD=20;
	//Monitor Note
	public final static int MAXIMUM_MONITOR_NOTE=400;
	//Master Device Type
	public final static int MAXIMUM_DEVICE_TYPE=30;
	public final static String MASTER_DEVICE_TYPE = "SP";
	//Level contact, split across Events 17, 18, 19.
	public final static int MAXIMUM_LEVEL_CONTACT=400;		
	//Pendant ID
	public final static int MAXIMUM_PENDANT_ID=20;
	public final static int MAXIMUM_PENDANT_SERIAL_NUMBER=20;
	//Fix flags
	public final static int FIX_2D = 16;
	public final static int FIX_DIFFERENTIAL_CORRECTED = 2;
	public final static int FIX_LAST_KNOWN = 4;
	public final static int FIX_INVALID = 8;
	public final static int FIX_HISTORIC = 32;
	//Mini-Fix flags
	public final static int MINI_FIX_INVALID = 32;
	public final static int MINI_FIX_LAST_KNOWN = 64;
	public final static int MINI_FIX_HISTORIC = 128;
	//Monitor
	public final static byte LMU_MONITOR_NOT_ACCEPTS = 0;
	public final static byte LMU_MONITOR_ACCEPTS = 1;
	//ACTION RESPONSE Contants
	public final static short LMU_ACTION_RESPONSE_ID=9999;
	/**
	 * Negative indexes sit outside the valid range of real indexes (0 and up), so they cannot
	 * collide with them.
	 */
	public final static byte LMU_ACTION_MONITOR_STATE_INDEX=-1;
	public final static byte GEMINI_EVENT_INDEX=-2;
	
	
	
	/**
	 * Lookup values for the monitor state. Negative values from -10 down are local timer states,
	 * kept apart from the 0..8 range. Each state carries a plain label and a 10-code label, chosen
	 * by toString(boolean).
	 */
	public enum MONITOR_CENTER_STATE
	{
		INVALID(-1, "Acquiring","Acquiring"),
		DISABLED(0,"Disabled","Disabled"),
		NOT_REGISTERED(1, "Not Registered", "Not Registered"),
		OFF(2, "Signed Off","10-35"),
		ON(3, "Signed On","10-36"),
		OVER_DUE(4, "Overdue","Overdue"),
		ASSIST(5, "Assist", "10-55"),
		EMERGENCY(6, "Emergency", "10-33"),
		HAZARD(7, "Hazard", "10-11"),
		EXPIRED(8, "Expired", "Expired"),
		SIGN_OFF_TIMER(-10, "Sign Off","10-35"),
		SAFETY_TIMER(-11, "Safety","10-70"),
		HAZARD_TIMER(-12, "Hazard","10-11");
		
		public int value;
		public String plainText;
		public String code10Text;
		
		private MONITOR_CENTER_STATE(int value,String plainText,String code10Text)
		{
			this.value =value;
			this.plainText = plainText;
			this.code10Text = code10Text;
		}
		public String toString(boolean is10Code) {
			return (is10Code ? code10Text : plainText);
		}
		/**
		 * Linear scan over all states; any value not listed, including the timer values if
		 * mistyped, maps to INVALID rather than throwing.
		 */
		public static MONITOR_CENTER_STATE getEnum(int value)
		{
			for(MONITOR_CENTER_STATE dt:MONITOR_CENTER_STATE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return INVALID;
		}
		/**
		 * "On" covers ON and every active alert state (overdue, assist, emergency, hazard). OFF,
		 * the timer states and INVALID give false. A null state throws in the switch.
		 */
		public static boolean isOn(MONITOR_CENTER_STATE state) {
			boolean rc=false;
			switch(state) {
			case HAZARD:
			case EMERGENCY:
			case ASSIST:
			case OVER_DUE:
			case ON:
				rc=true;
				break;
			}
			return rc;
		}
		/**
		 * Same set as isOn plus OFF, so a signed-off user may still act. Disabled, unregistered,
		 * expired and invalid states are refused.
		 */
		public static boolean isUseAllowed(MONITOR_CENTER_STATE state) {
			boolean rc = false;
			switch(state) {
			case HAZARD:
			case EMERGENCY:
			case ASSIST:
			case OVER_DUE:
			case ON:
			case OFF:
				rc=true;
				break;
			}
			return rc;
		}
	}
	
	
	public static enum UNIT_STATUS {
		/** the battery voltage is below the conserve level. */ 
		UNIT_BATTERY_LOW(0x8000),
		/** the battery voltage is below the critical level.*/
		UNIT_BATTERY_CRITICAL(0x4000),
		/**
		 * This 0x0007 mask shares bits with UNIT_DATA_VIA_WIFI, UNIT_NO_LOCATION and
		 * UNIT_NO_LOCATION_SOURCE, so testing it as a single flag also matches those bits.
		 */
		BATTERY_CRITICAL_LEVEL(0x0007),
		/** the gemini device is not connected to mobile. */
		UNIT_NO_MOBILE(0x2000),
		/** the gemini device WLAN antenna is not seeing a wireless access point. */
		UNIT_NO_WLAN(0x1000),
		/** the gemini device is connected to the mobile network. */
		UNIT_PHONE_CONNECTED(0x0200),
		/** the gemini device is roaming. */
		UNIT_ROAMING(0x0100),
		/** the gemini device is not receiving a response from the server. */
		UNIT_NO_SERVER_RESPONSE(0x0020),
		/** the gemini device is not moving. */
		UNIT_LOCATION_STATIONARY(0x0010),
		/** the gemini device is using the mobile network for data. */
		UNIT_DATA_VIA_MOBILE(0x0008),
		/** the gemini device is using the Wlan network for data. */
		UNIT_DATA_VIA_WIFI(0x0004),
		/**the gemini device session last location report is invalid or old. */
		UNIT_NO_LOCATION(0x0002),
		/** the gemini device does not have a valid location source. */
		UNIT_NO_LOCATION_SOURCE(0x0001);
		
		public int value;
		private UNIT_STATUS (int value) {
			this.value=value;
		}
	}
	
	/**
	 * Data types for the data_id field of the CalAMP_PDU.
	 */
	public static enum DATA_TYPES
	{
		//TODO: Translate the maximum sizes from the Datasheet for 16byte and also for more field max sizes.
		CALLSIGN(1,-1,CalAMP_Constants.MAXIMUM_CALLSIGN),
		/**
		 * dataSize -1 marks a variable-length field whose length is capped by maximumSize; fixed
		 * fields give the same number twice, e.g. 4 bytes for a 32-bit value.
		 */
		VEHICLE_ID(2,-1,CalAMP_Constants.MAXIMUM_VEHICLE_ID),
		
		PHONE_NUMBER(3,-1,CalAMP_Constants.MAXIMUM_PHONE_NUMBER),
		STOP_MONITORING_TIME(4,4,4),
		HAZARD_TIMER_DURATION(5,2,2),
		HAZARD_COMMENTS(6,-1,CalAMP_Constants.MAXIMUM_HAZARD_COMMENTS),
		USER_NAME(7,-1,CalAMP_Constants.MAXIMUM_USER_NAME),
		MANUAL_LOCATION(8,-1,CalAMP_Constants.MAXIMUM_MANUAL_LOCATION),
		
		REGISTRATION_DOMAIN(9,-1,CalAMP_Constants.MAXIMUM_REGISTRATION_DOMAIN),
		REGISTRATION_ID(10,-1,CalAMP_Constants.MAXIMUM_REGISTRATION_ID),
		REGISTRATION_PASSWORD(11,-1,CalAMP_Constants.MAXIMUM_REGISTRATION_PASSWORD),
		
		MONITOR_NOTE(12,-1,CalAMP_Constants.MAXIMUM_MONITOR_NOTE),
		DEVICE_TYPE(13,-1,CalAMP_Constants.MAXIMUM_DEVICE_TYPE),
		/**
		 * Both sizes are -1, so no length cap is given for this field.
		 */
		CLIENT_NAME(14,-1,-1),
		PENDANT_ID(15,-1,CalAMP_Constants.MAXIMUM_PENDANT_ID),
		PENDANT_SERIAL_NUMBER(16,-1,CalAMP_Constants.MAXIMUM_PENDANT_SERIAL_NUMBER),
		LEVEL_2_CONTACT(17,-1,CalAMP_Constants.MAXIMUM_LEVEL_CONTACT),
		LEVEL_3_CONTACT(18,-1,CalAMP_Constants.MAXIMUM_LEVEL_CONTACT),
		LEVEL_4_CONTACT(19,-1,CalAMP_Constants.MAXIMUM_LEVEL_CONTACT),
		TZ_OFFSET_SECONDS(20,4,4),
		
		/**
		 * The cap is the callsign limit plus 21 extra characters, 20 + 21 = 41. Ids from 32598 up
		 * are kept far from the 1..20 field ids.
		 */
		CALLSIGN_DOMAIN(32598,-1,CalAMP_Constants.MAXIMUM_CALLSIGN+21),//0x7f56,
		DATA_CHAR(32600,-1,CalAMP_Constants.MAXIMUM_DATA_CHAR),
		DATA_UINT8(32601,-1,CalAMP_Constants.MAXIMUM_DATA_UINT8),
		DATA_INT16(32602,2,2),
		DATA_UINT16(32603,2,2),
		DATA_INT32(32604,4,4),
		DATA_UINT32(32605,4,4),
		DATA_INT64(32606,8,8),
		DATA_UINT64(32607,8,8),
		DATA_FLOAT(32608,4,4),
		DATA_DOUBLE(32609,8,8);		
		
		public int value;
		public int dataSize;
		public int maximumSize;
		
		private DATA_TYPES(int value,int dataSize, int maximumSize)
		{
			this.value =value;
			this.dataSize=dataSize;
			this.maximumSize=maximumSize;
		}
	}
	
	

	
	/**
	 * Event types for the event_id of the messages for the smartphone, db_definition and CalAMP data_packets. 
	 */
	public static enum EVENT_CODE_TYPE
	{
		/**
		 * actionCodeValue links each event to ALONE_ACTION_TYPE by number; -1 means no action and
		 * resolves to ALONE_ACTION_TYPE.NULL. It is an int rather than an enum reference so the
		 * two enums can refer to each other without an initialization cycle.
		 */
		UNKNOWN(-1,"Unknown",-1),
		POWER_DOWN(102,"Power Down (102)",-1),
		POWER_UP(103,"Power Up (103)",-1),
		LOW_BATTERY(104,"Low Battery (104)",-1),
		CRITICAL_BATTERY(105,"Critical Battery (105)",-1),
		PATH_CHANGED(110,"Path Changed (110)",-1),
		SAFETY_ENABLE_DISABLE(132,"Safety Timer E/D (132)",200),
		STATIONARY(201,"Stationary (201)",-1),		
		REQUEST_STATE(400,"Request State (400)",15),
		REQUEST_HEARTBEAT(401,"Request Heartbeat (401)",16),
		POSITION_UPDATE(402,"Position Update (402)",-1),
		START_MONITORING(403,"Start Monitoring (403)",1),
		STOP_MONITORING(404,"Stop Monitoring (404)",0),
		ASSIST(405,"Assist (405)",9),
		ASSIST_CANCEL(406,"Cancel Assist (406)",10),		
		EMERGENCY(407,"Emergency (407)",11),
		EMERGENCY_CANCEL(408,"Cancel Emergency (408)",12),
		EMERGENCY_CANCEL_ASSIST(409,"Cancel Emergency to Assist (409)",13),
		HAZARD_TIMER(410,"Hazard Timer (410)",7),
		HAZARD_TIMER_CANCEL(411,"Cancel Hazard Timer (411)",8),
		MONITOR_CHANGE_STATE(414,"Monitor Change State (414)",14),
		START(415,"Start (415)",-1),
		STOP(416,"Stop (416)",-1),
		SET_DEVICE(418,"Set Device (418)",17),
		ASSIGN_PENDANT_ID(419,"Assign Pendant ID",18),
		REQUEST_TEMPLATE(420,"Request Template",19),
		SET_TEMPLATE(421,"Set Template",20);
		
		public int value;
		public String label;
		private int actionCodeValue;
		
		private EVENT_CODE_TYPE(int value,String label,int actionCodeValue)
		{
			this.value =value;
			this.label = label;
			this.actionCodeValue = actionCodeValue;
		}		
		/**
		 * First match wins and unknown values give UNKNOWN, so event ids must stay unique.
		 */
		public static EVENT_CODE_TYPE getEnum(int value)
		{
			for(EVENT_CODE_TYPE dt:EVENT_CODE_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return UNKNOWN;
		}
		/**
		 * For example, EMERGENCY (407) holds 11 and returns ALONE_ACTION_TYPE.EMERGENCY. A null
		 * type throws.
		 */
		public static ALONE_ACTION_TYPE getAloneActionType(EVENT_CODE_TYPE type) {
			return ALONE_ACTION_TYPE.getEnum(type.actionCodeValue);
		}
	}

	public static enum ALONE_MESSAGE_TYPE
	{
		MONITOR_STATE("Alone Monitor State"),
		ACTION_SENT("Alone Action Sent"),
		CONFIGURATION_INFO("Alone Cfg Received"),
		TEXT_MESSAGE("Alone Text Received"),		
		MANUAL_LOCATION("Alone Manual Location Sent"),
		LOCATE_REQUEST("Alone Locate Request"),
		PENDANT_RESPONSE("Alone Pendant Response"),
		TEMPLATE_RESPONSE("Alone Template Response");
		
		public String label;
		
		private ALONE_MESSAGE_TYPE(String label)
		{
			this.label = label;
		}				
	}

	/**
	 * Alone actions for the db_definition, CalAMP data_packets 
	 */
	public static enum ALONE_ACTION_TYPE
	{
		/**
		 * eventCodeValue points back to EVENT_CODE_TYPE. Each pair must agree both ways, e.g.
		 * ASSIST 9 <-> 405.
		 */
		NULL(-1,"Null",-1),
		MONITORING_OFF(0, "Off Monitoring",EVENT_CODE_TYPE.STOP_MONITORING.value),
		MONITORING_ON(1,"On Monitoring",EVENT_CODE_TYPE.START_MONITORING.value),
		CHECK_IN_MANUAL(4,"Manual Check-in",-1),
		HAZARD(7,"Hazard",EVENT_CODE_TYPE.HAZARD_TIMER.value),
		HAZARD_CANCEL(8,"Cancel Hazard",EVENT_CODE_TYPE.HAZARD_TIMER_CANCEL.value),
		ASSIST(9,"Assist",EVENT_CODE_TYPE.ASSIST.value),
		ASSIST_CANCEL(10,"Cancel Assist",EVENT_CODE_TYPE.ASSIST_CANCEL.value),
		EMERGENCY(11,"Emergency",EVENT_CODE_TYPE.EMERGENCY.value),
		EMERGENCY_CANCEL(12,"Cancel Emergency",EVENT_CODE_TYPE.EMERGENCY_CANCEL.value),
		EMERGENCY_CANCEL_ASSIST(13,"Cancel Emergency to Assist",EVENT_CODE_TYPE.EMERGENCY_CANCEL_ASSIST.value),

		MONITOR_CHANGE(14, "Monitor Change",EVENT_CODE_TYPE.MONITOR_CHANGE_STATE.value),
		REQUEST_STATE(15,"Request State",EVENT_CODE_TYPE.REQUEST_STATE.value),
		HEARTBEAT(16,"Heartbeat",EVENT_CODE_TYPE.REQUEST_HEARTBEAT.value),
		SET_DEVICE(17,"Set Device",EVENT_CODE_TYPE.SET_DEVICE.value),
		ASSIGN_PENDANT_ID(18,"Assign Pendant ID", EVENT_CODE_TYPE.ASSIGN_PENDANT_ID.value),
		REQUEST_TEMPLATE(19,"Request Template",EVENT_CODE_TYPE.REQUEST_TEMPLATE.value),
		SET_TEMPLATE(20,"Set Template",EVENT_CODE_TYPE.SET_TEMPLATE.value),
		
		/**
		 * Written as the literal 132 rather than a reference, so it must be kept equal to
		 * EVENT_CODE_TYPE.SAFETY_ENABLE_DISABLE by hand; that event maps back here through 200.
		 */
		SAFETY_ENABLE_DISABLE(200,"Safety Timer E/D", 132);
		
		public int value;
		public String label;
		private int eventCodeValue;
		
		private ALONE_ACTION_TYPE(int value,String label,int eventCodeValue)
		{
			this.value =value;
			this.label = label;
			this.eventCodeValue = eventCodeValue;
		}
		
		/**
		 * Unknown values give NULL. CHECK_IN_MANUAL (4) has no event code and converts to
		 * EVENT_CODE_TYPE.UNKNOWN.
		 */
		public static ALONE_ACTION_TYPE getEnum(int value)
		{
			for(ALONE_ACTION_TYPE dt:ALONE_ACTION_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return NULL;
		}
		public static EVENT_CODE_TYPE getEventCodeType(ALONE_ACTION_TYPE type) {
			return EVENT_CODE_TYPE.getEnum(type.eventCodeValue);
		}
	}
	
	public static enum UNIT_ACTION_TYPE
	{
		//The values are based on the unit function names.
		UNDEFINED(-1,"Undefined"),
		REBOOT(1,"Reboot (1)"),
		VERSION_REPORT(2,"Vns Rpt (2)"),
		PEG_RT_ACTION(3,"PRT Act (3)"),
		CHANGE_AUTHENTICATION(4,"Chg Auth (4)"),
		GPS_STATUS_REPORT(5,"GPS Sts Rpt (5)"),
		CLEAR_PEG_LIST(6,"Clr Peg List (6)"),
		SET_AUX_TIME(7,"Set AUx Time (7)"),
		PEG_SPECIAL_TRIGGER(8,"PEG Sp Trg (8)"),
		ID_REPORT(9,"Id Rpt (9)"),
		LOCATE_REPORT(10,"Locate Rpt (10)"),
		MESSAGE_STATS(11,"Msg Stats (11)"),
		RESET_MESSAGE_STATS(12,"Rst Msg Stats (12)"),
		CLEAR_ERROR_FLAGS(13,"Clr Err Flg (13)"),
		FORCE_DNS_LOOKUPS(14,"Force DNS (14)"),
		STATE_REPORT(15,"Ste Rpt (15)"),
		USER_FLAG_UPDATE(16,"Usr Flg Upd (16)"),
		SET_ENABLE_ZONE(17,"Set Enb Sone (17)");
		
		
		public int value;
		public String label;
		
		private UNIT_ACTION_TYPE(int value,String label)
		{
			this.value =value;
			this.label = label;
		}
		
		public static UNIT_ACTION_TYPE getEnum(int value)
		{
			for(UNIT_ACTION_TYPE dt:UNIT_ACTION_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return UNDEFINED;
		}
	}
	
	//CalAMP Message specifications
	//*********************************************************	
	
	/** Type of message is a one byte value that indicates the service type and quality of the message. 
	 * Based on the CalAMP_Data Packet docs
	 */
	public static enum SERVICE_TYPE
	{
		UNDEFINED(-1,"Undefined"),
		NO_ACK(0,"No Ack(0)"),
		ACK(1,"Ack (1)"),
		ACK_RESPONSE(2,"Ack Rsp (2)");
		
		public int value;
		public String label;
		
		private SERVICE_TYPE(int value,String label)
		{
			this.value =value;
			this.label = label;
		}
				
		/**
		 * One byte on the wire. Values outside 0..2 resolve to UNDEFINED.
		 */
		public static SERVICE_TYPE getEnum(int value)
		{
			for(SERVICE_TYPE dt:SERVICE_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return UNDEFINED;
		}
	}
	
	/*Message_type Field Notes      
	 * Defines the type of message that is contained in the payload.
    	 * Following are definitions of the first byte of the payload that defines the "message_id".
    	 * Detailed descriptions of message formats can be found in the CalAmp ICD supplemental docs
    	 * for SafetyLink Core.
	*/    
	public static enum MESSAGE_TYPE
	{
		UNDEFINED(-1,"Undefined"),
		/** No message is contained in the payload. The message_part, align_byte and 
	     * payload_length must be present with payload_length = 0, other fields are optional.
	     **/
		NULL(0,"Null (0)"),
		ACK_NAK(1,"Ack-Nak(1)"),
		EVENT(2,"Event (2)"),
		ID(3,"ID (3)"),
		USER_DATA(4,"User Data (4)"),
		APPLICATION_DATA(5,"App Data (5)"),
		CONFIGURATION_PARAMETER(6,"Cfg Param (6)"),
		UNIT_REQUEST(7,"Unit Rqst (7)"),
		LOCATE(8,"Locate (8)"),
		USER_DATA_ACCUMULATORS(9,"User Data Accum (9)"),
		MINI_EVENT(10,"Mini Event (10)"),
		
		SAFETYLINK_CONFIGURATION_INFO(50,"SL Cfg Info (50)"),
		
		/**
		 * Ids 129 and above do not fit in a signed byte; a value read from a byte must be masked
		 * with 0xFF before getEnum, or it comes out negative and maps to UNDEFINED.
		 */
		SAFETYLINK_EVENT(129,"SL Event (129)"),
		SAFETYLINK_CONFIGURATION_PARAMETER(130,"SL Cfg Param (130)"),
		SAFETYLINK_TEXT_MESSAGE(131,"SL Txt Msg (131)"),
		GENERIC_CHANGE_INFORMATION(132,"SL Chge Info (132)"),
		SAFETYLINK_PENDANT_RESPONSE(133,"SL Pndt Rsp (133)"),
		SAFETYLINK_COMPRESSED_PACKET(134,"SL Cps Pkt (134)"),
		SAFETYLINK_OUT_MESSAGE(135,"SL Out Msg (135)"),
		SAFETYLINK_TEMPLATE_RESPONSE(136,"SL Tpl Rsp (136)");
		
		public int value;
		public String label;
		
		private MESSAGE_TYPE(int value,String label)
		{
			this.value =value;
			this.label = label;
		}
				
		public static MESSAGE_TYPE getEnum(int value)
		{
			for(MESSAGE_TYPE dt:MESSAGE_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return UNDEFINED;
		}
	}
	
	public static enum ACK_NAK_TYPE
	{
		NONE(-1,"None"),
		ACK(0,"Ack"),
		NO_REASON(1,"No Reason (1)"),
		MESSAGE(2,"Message (2)"),
		OPERATION(3,"Operation (3)"),
		SERIAL_PASS(4,"Serial Pass (4)"),
		AUTHENTICATION(5,"Authentication (5)"),
		BAD_ID(6,"Bad Id (6)"),
		REPEAT(7,"Repeat (7)"),
		/**
		 * Codes 100 and 101 lie apart from the 0..7 range.
		 */
		DISABLED(100,"Disabled (100)"),
		IN_USE(101,"In use (101)");
		
		public int value;
		public String label;
		
		private ACK_NAK_TYPE(int value,String label)
		{
			this.value =value;
			this.label = label;
		}
				
		public static ACK_NAK_TYPE getEnum(int value)
		{
			for(ACK_NAK_TYPE dt:ACK_NAK_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return NONE;
		}
	}
	
	public static enum ACK_TYPE
	{
		NONE(-1,"None"),
		ACK(0,"Ack");
		
		public int value;
		public String label;
		
		private ACK_TYPE(int value,String label)
		{
			this.value =value;
			this.label = label;
		}
				
		public static ACK_TYPE getEnum(int value)
		{
			for(ACK_TYPE dt:ACK_TYPE.values())
			{
				if (dt.value ==value)
				{
					return dt;
				}
			}
			return NONE;
		}
	}
	
	//Generic Change Information - Module_Id sub field
    public static enum GENERIC_CHANGE_INFO_TYPE {
    	NONE (-1, "None"),
    	SAFETY_TIMER_CONTROL (1, "Safety Timer Control");
    	
    	public int value;
		public String label;
    	
      private GENERIC_CHANGE_INFO_TYPE(int value,String label) {
        this.value = value;
        this.label = label;
      }

      public static GENERIC_CHANGE_INFO_TYPE getEnum(int value)
  		{
  			for(GENERIC_CHANGE_INFO_TYPE dt:GENERIC_CHANGE_INFO_TYPE.values())
  			{
  				if (dt.value ==value)
  				{
  					return dt;
  				}
  			}
  			return NONE;
  		}
    }
 
}
