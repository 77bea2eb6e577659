package com.cytetix.safetylink;

/**
 * Intent extra keys, request codes and display labels shared between screens. The values must stay
 * the same on both sending and receiving sides.
 */
final public class ScreenConstants {
	
	public final static String EXTRA_REQUEST_CODE = "requestcode";
	public final static String EXTRA_REQUEST_REASON = "requestreason";
	public final static String EXTRA_REQUEST_TYPE = "RequestType";		// For Messages
	public final static String EXTRA_REQUEST_DEVICE_TYPE =  "RequestDeviceType";
	public final static String EXTRA_REQUEST_SELECTED_DEVICE =  "RequestSelectedDevice";
	public final static String EXTRA_REQUEST_CAUSE =  "RequestCause";
	public final static String EXTRA_LOCATION_HOLD = "LocationHold";
	
	/**
	 * Request codes must be distinct within each activity's onActivityResult handling. The 100,
	 * 200 and 300 ranges separate launch sources from screen requests.
	 */
	public final static int REQUEST_LOGIN = 1;				// Request Code for LoginActivity
	public final static int REQUEST_SET_USER_INFORMATION = 2;		// Request Code for setting user information
	public final static int REQUEST_SIGN_ON = 3;			// Request Code for Signon, Public version
	public final static int REQUEST_ASSIST = 5;			// Request code to inform activity it's an assist
	public final static int REQUEST_EMERGENCY = 6;			// Request code to inform activity it's an emergency
	public final static int REQUEST_HAZARD = 7;				// Request code to inform activity it's an hazard
	public final static int REQUEST_CHANGE_OFF_TIME = 8;	// Request code for changing the estimated off time
	public final static int REQUEST_MESSAGES = 9;			// Request code for launching MessageListFragment Activity
	public final static int REQUEST_MESSAGEDETAIL = 10;		// Requestcode for launching MessageDetailFragment Activity
	public final static int REQUEST_MANUALLOCATION = 11;	// Requestcode for launching Manual Location Activity
	public final static int REQUEST_SIGN_OFF = 12;			// Request Code for Sign Off
	public final static int REQUEST_HELP = 13;				// Request Code for Help Activity
	public final static int REQUEST_PREFERENCES = 14;
	public final static int REQUEST_VEHICLE_ID = 15;
	public final static int REQUEST_WHATS_NEW = 16;
	public final static int REQUEST_BILLING_ON = 17;
	public final static int REQUEST_BILLING_OFF = 18;
	public final static int REQUEST_BILLING_INFORMATION = 19;	//Request Code for Billing Details screen
	public final static int REQUEST_ESCALATION_INFORMATION = 20; //Request Code for Escalation Details screen
	public final static int REQUEST_MAIN = 21; //Request Code for Main screen

	public final static int REQUEST_STARTED_FROM_STATE = 200;		// Launched from 0%-99% State
	public final static int REQUEST_STARTED_WITH_NEW_CALLSIGN = 201;	// Launched with a new callsign
	public final static int REQUEST_STARTED_BY_PACKAGE_UPGRADE = 202;	// Application has been upgraded
	public final static int REQUEST_STARTED_BY_COMPANION = 203; //started by Companion Trigger
	public final static int REQUEST_STARTED_BY_SONIM_SOS = 204;
	public final static int REQUEST_JOURNEY_START = 300;	//from app, manually selected
	public final static int REQUEST_JOURNEY_END = 301;	//from app, manually selected
	public final static int REQUEST_JOURNEY_DESTINATION = 302;	//from app, manually selected

	
	public final static int REQUEST_COMMUNICATION = 100;	//from someone else, has a special case label.
	public final static int REQUEST_LOCATION = 101;			//From location
	public final static int REQUEST_SYSTEM = 102;			//From the system (boot, restart)
	final static public String JOURNEY_START_TEXT = "Start";
	final static public String JOURNEY_END_TEXT = "End";
	final static public String BILLING_ON_TEXT = "Start";
	final static public String BILLING_OFF_TEXT = "Stop";


	
	
	
	/**
	 * Each label has a plain form and a 10-code form. toString(true) returns the second, for
	 * example EMERGENCY gives "10-33", while toString(false) gives "Emergency".
	 */
	public enum Codes {
		
		ASSIST("Assist","10-55"),
		EMERGENCY("Emergency","10-33"),
		HAZARD("Hazard","10-11"),
		CHECK_IN("Check-in","Check-in"),
		SIGN_IN_TITLE("Sign On","10-36"),
		SIGN_OFF_TITLE("Sign Off","10-35"),
		CHANGE_SIGN_OFF_TITLE("Choose Off Time","Choose Off Time"),
		/**
		 * Several constants share the same text, for example SIGN_OFF_TITLE and SIGN_OFF_TIMER.
		 * Look them up by constant, not by the text they produce.
		 */
		SIGN_OFF_FIELD_ON("Sign Off","10-35"),
		SIGN_OFF_FIELD_CHANGE("Selected Sign Off","Selected 10-35"),
		GO_SIGN_IN("Sign On","Go 10-36"),
		GO_SIGN_OFF("Sign Off","Go 10-35"),
		GO_UPDATE_OFF("Update Sign Off","Update 10-35"),
		SIGN_OFF_TIMER("Sign Off","10-35"),
		SAFETY_TIMER("Safety","10-70"),
		HAZARD_TIMER("Hazard","10-11"),
		
		CANCEL_ASSIST("Cancel","Cancel"),
		SEND_ASSIST("Send","Send"),
		
		CANCEL_EMERGENCY("Cancel","Cancel"),
		SEND_EMERGENCY("Send","Send"),
		
		CANCEL_HAZARD("Cancel","10-08 10-11"),
		CANCEL_HAZARD_END("End","10-08 10-11");
			
			
			String plainText;
			String code10Text;
			
			Codes(String plainText, String code10Text) {
				this.plainText = plainText;
				this.code10Text = code10Text;
		    }
			
			public String toString(boolean codes) {
				if (codes) {
					return code10Text;
				}
		        return plainText;
		    }
		
	}


}
