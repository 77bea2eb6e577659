package com.cytetix.calamp;

import com.cytetix.configuration.ConfigurationOptionsBase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/*******************************************************************************************************************************************
 * Escalation Schedule. Specifies a sequential list of times of day, when it is time to send an alert.
 *******************************************************************************************************************************************/
public class EscalationAlertSchedule {
    private boolean valid;  // validity of the alert schedule
    public EscalationAlertScheduleOption[] options; // list of schedule options

    // Constructor for a schedule with no options
    public EscalationAlertSchedule() { this.valid = false; }

    // Deep copy constructor
    public EscalationAlertSchedule( EscalationAlertSchedule rhs ) {
        // Starts invalid so a null source gives an empty, invalid schedule.
        this.valid = false;

        if ( rhs == null ) {
            return;
        }

        this.valid = rhs.isValid();
        // Options are copied only from a valid source; a valid schedule with no options keeps
        // options null.
        if ( this.valid && ( rhs.options != null ) && ( rhs.options.length > 0 ) ) {
            this.options = new EscalationAlertScheduleOption[ rhs.options.length ];
            for ( int i = 0; i < rhs.options.length; i++ ) {
                this.options[ i ] = new EscalationAlertScheduleOption( rhs.options[ i ] );
            }
        }
    }

    // Constructor for a schedule with options. The input string contains the options in the folowing format:
    //      <scheduleoptions>
    //          <option tod="time_of_day" mins="minutes_to_alert" msg="message_to_alert" />
    //      </scheduleoptions>
    // Note - the options are sorted after being read in.
    public EscalationAlertSchedule( final String scheduleString ) {
        this.valid = false;

        if ( scheduleString == null ) {
            return;
        }

        // An empty string is a valid schedule that has no options.
        if ( scheduleString.length() == 0 ) {
            this.valid = true;
            return;
        }

        if ( ! scheduleString.contains("<scheduleoptions") ) {
            return;
        }

        String optionXML = ConfigurationOptionsBase.getXMLNode("scheduleoptions", scheduleString );
        // Finding the scheduleoptions tag is enough to be valid; a missing inner node still leaves
        // a valid schedule with no options.
        this.valid = true;

        if ( optionXML == null ) {
            return;
        }

        List<Map<String, String>> optionsInfo;
        try {
            optionsInfo = ConfigurationOptionsBase.parseXMLSimpleNodeElementAttributes( optionXML );
        } catch( Exception e ) {
            this.valid = false;
            return;
        }

        if ( optionsInfo.isEmpty() ) {
            return;
        }

        this.options = new EscalationAlertScheduleOption[ optionsInfo.size() ];
        for ( int i = 0; i < optionsInfo.size(); i++ ) {
            Map<String, String> option = optionsInfo.get( i );
            this.options[i] = new EscalationAlertScheduleOption( option.get( "tod" ), option.get( "mins" ), option.get( "msg" ) );
            // One bad option makes the whole schedule invalid, and the rest are not parsed, so the
            // array may keep null entries after the bad one.
            if ( ! this.options[i].isValid() ) {
                this.valid = false;
                break;
            }
        }

        if ( ! this.valid ) {
            return;
        }

        // Sorted by start time of day so checkForAlert returns the earliest matching option.
        if ( this.options.length > 1 ) {
            Arrays.sort( this.options );
        }
    }

    public boolean isValid() { return valid; }

    // Checks for an alert time between the given previous check time and current time.
    // Returns the option index of the alert option in the schedule, or -1 for no alert.
    public int checkForAlert( long currentTime, long previousCheckTime) {
        int tod = -1;

        // convert to local
        long timeOffset = TimeZone.getDefault().getOffset( ( new Date() ).getTime() );
        currentTime += timeOffset;
        previousCheckTime += timeOffset;

        // Every option of the schedule is searched, including a single option.
        if ( ( options != null ) && ( options.length > 0 ) ) {
            for ( int i = 0; i < options.length; i++ ) {
                if ( options[i].checkForAlert( currentTime, previousCheckTime ) ) {
                    tod = i;
                    break;
                }
            }
        }
        return tod;
    }

    // Retrieves the message for the given option. Returns null if there is no current message for the option
    public String getOptionMessage( final int optionIndex ) {
        // Returns null for an out-of-range index, a null entry or an invalid option, so callers
        // can pass -1 from checkForAlert straight in.
        if ( ( options == null ) || ( optionIndex < 0 ) || ( optionIndex >= options.length ) || ( options[optionIndex] == null ) || !options[optionIndex].isValid() ) {
            return null;
        }
        return options[optionIndex].message;
    }

    /*******************************************************************************************************************************************
     * EscalationAlertScheduleOption - Specifies a single scheduled alert time option for a given contact
     *******************************************************************************************************************************************/
    public final class EscalationAlertScheduleOption implements Comparable {
        public long startTime;      // UTC time of day start time
        public long duration;       // delay duration, in milliseconds
        public String message;      // initial message transmitted to the contact
        private boolean valid;

        private EscalationAlertScheduleOption() { valid = false; }

        public EscalationAlertScheduleOption( EscalationAlertScheduleOption rhs ) {
            valid = rhs.isValid();
            startTime = rhs.startTime;
            duration = rhs.duration;
            message = new String( rhs.message );
        }

        /**
         * Every field is needed: a null input or a parse failure leaves the option invalid, with
         * message possibly already set.
         */
        public EscalationAlertScheduleOption( final String inputTOD , final String inputMins, final String inputMessage ) {
            valid = false;

            if ( ( inputTOD == null )  ||  ( inputMins == null ) || ( inputMessage == null ) ) {
                return;
            }
            this.message = new String( inputMessage );
            try {
                duration = Integer.parseInt( inputMins );
            } catch( Exception e )   {
                return;
            }
            // Minutes become milliseconds; for example "15" gives 900000.
            duration *= ( 60L * 1000L );
            try {
                SimpleDateFormat todFormat = new SimpleDateFormat("HH:mm");
                // Parsing "HH:mm" in UTC gives milliseconds from midnight; for example "08:30"
                // gives 30600000.
                todFormat.setTimeZone( TimeZone.getTimeZone( "UTC") );
                Date todDate = todFormat.parse( inputTOD );
                startTime = todDate.getTime();
            } catch( Exception e )   {
                return;
            }
            valid = true;
        }

        public boolean isValid() { return valid; }

        // True when this option's start time, on the day of currentTime, is after previousCheckTime and not after currentTime
        public boolean checkForAlert( long currentTime , long previousCheckTime ) {
            boolean alertOption = false;

            // Whole-day index of currentTime. For example, currentTime of 1.5 days gives day 1, so
            // the start time is placed on that day.
            long currentTime_Day = currentTime / (1000L * 60L * 60L * 24L );
            long currentTime_StartTime = startTime + ( currentTime_Day * (1000L * 60L * 60L * 24L ) );

            // True when the placed start lies in (previousCheckTime, currentTime]. A window across
            // midnight only tests currentTime's day.
            if ( ( previousCheckTime < currentTime_StartTime ) && ( currentTime >= currentTime_StartTime ) ) {
                alertOption = true;
            }
            return alertOption;
        }

        @Override
        public int compareTo(Object rhsOption ) {
            EscalationAlertScheduleOption rhs = (EscalationAlertScheduleOption) rhsOption;
            if ( this.startTime < rhs.startTime ) {
                return -1;
            } else if ( this.startTime > rhs.startTime ) { return 1; }
            return 0;
        }
    }
}
