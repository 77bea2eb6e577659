package com.cytetix.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.MonitorCenterState;
import com.cytetix.calamp.ParameterPair;
import com.cytetix.configuration.CommunicationsOptions;
import com.cytetix.safetylink.R;
import com.cytetix.service.SafetyLinkService;

import java.util.List;

/**
 * Drives one request: send it, show progress, report transmit success, then wait for a Monitor
 * Center confirmation or a timeout. Results reach the parent through SendMessageListener on the UI
 * thread.
 */
public class ActivitySendMessage implements DialogResultListener {
    private static final String TAG = ActivitySendMessage.class.getSimpleName();
    private static final boolean EnableLog = false;
    
    public final static int PROMPT_FATAL = 1;
    public final static int PROMPT_RETRY = 2;
    
    public final static int TRANSMIT_SUCCESS = 3;
    public final static int TRANSMIT_SUCCESS_ANSWER = 3;

    public final static int RECEIVED_CONFIRM = 4;
    public final static int RECEIVED_CONFIRM_ANSWER = 4;
    
    public final static int MONITOR_TIMEOUT = 5;
    public final static int MONITOR_TIMEOUT_ANSWER = 5;
    
    
    // The parent activity results listener.
    SendMessageListener parentResultsListener;
    
    // This is the application context.
    private Context myContext;
    
    // This is the SafetyLink service.
    private SafetyLinkService mySafetylinkService;
    
    // This is the progress dialog we show while waiting for completion.
    private DelayedProgressDialog myProgressDialog;
    
    // Is this dialog currently active?
    private long SendMessageTime;
    
    // The current send message Id.
    private int SendMessageId;
    
    // This is the time we wait for a response from a request.
    private long MonitorResponseTimeout;
    
    // This is a temporary dialog.
    private Dialog_YesNoOK myDialog;
    
    // This is the type of the currently requested message.
    CalAMP_Constants.ALONE_ACTION_TYPE requestedActionType;
    
    /**
     * This is the constructor.
     * @param activity the parent activity.
     * @param mySafetylinkService2 the SafetyLink service.
     */
    public ActivitySendMessage(Context activity, SafetyLinkService mySafetylinkService2) {

        // Save the context.
        myContext = activity;
        
        // Save the SafetyLink service.
        mySafetylinkService = mySafetylinkService2;
        
        // Get the results listener.
        try {
            // The context must implement SendMessageListener; if it does not, every reference is
            // cleared and Send returns false from then on.
            parentResultsListener = (SendMessageListener)activity;
        }
        catch(ClassCastException e) {
            myContext = null;
            mySafetylinkService = null;
            parentResultsListener = null;
        }
        
        // There is no current send Id.
        SendMessageId = -1;
        
        // Get the communications options.
        CommunicationsOptions communicationsOptions;
        communicationsOptions = new CommunicationsOptions(activity);
        
        // Get the response timeout.
        MonitorResponseTimeout = communicationsOptions.getLong(CommunicationsOptions.Options.ResponseTimeout,
                20000L);
        
        // Increase the timeout to account for the communications time.
        MonitorResponseTimeout = (MonitorResponseTimeout * 150) / 100;
    }
    
    /**
     * The parent is shutting down.
     * 
     * This object should clean up any resources it may have allocated.
     */
    public void Cancel() {
        
        // We are no longer active.
        SendMessageTime = 0;
        
        // Stop the progress dialog.
        stopProgressDialog();
        
        // Cancel any active dialog.
        if (myDialog != null) {
            myDialog.Cancel();
            myDialog = null;
        }
        
        // Release our context.
        myContext = null;
        
        // Release our SafetyLink service object.
        if (mySafetylinkService != null) {
            mySafetylinkService = null;
        }
        
        // Release our results listener.
        parentResultsListener = null;
    }
    
    // Get from the SafetyLink service if we are still active and if that message has timed out.
    public boolean CheckMonitorTimeout() {
        
        // Are we active?
        if (SendMessageTime <= 0) {
            // A zero time means no request is outstanding, either because Send failed or because
            // Cancel ran.
            return(false);
        }
        
        // Is this messages recent enough?
        if ((SystemClock.elapsedRealtime() - SendMessageTime) > MonitorResponseTimeout) {

            // The request is no longer outstanding.
            SendMessageTime = 0;

            // Notify the SafetyLink service.
            try {
                // Failures from the service are ignored so the parent is still told about the
                // timeout.
                mySafetylinkService.ActivityDetectedMonitorTimeout();
            }
            catch(Exception e) {
            }
 
            // Yes, this message has timed out.
            MonitorTimedOut();
            
            // Indicate we timed out.
            return(true);
        }
        
        // We have not timed out.
        return(false);
    }
    /**
     * We detected a monitor timeout. 
     */
    private void MonitorTimedOut() {
        
        // Do this on the UI thread.
        ((Activity) myContext).runOnUiThread(new Runnable() {
@Override
            public void run() {
                
                // If the parent is gone...
                if (parentResultsListener == null) {
                    return;  // Done...
                }
                
                // Notify the parent of the results.
                parentResultsListener.OnSendResult(MONITOR_TIMEOUT_ANSWER, requestedActionType, MONITOR_TIMEOUT);
            }

        });        
    }
    
    /**
     * The Monitor Center confirmed a request.
     */
    public void ReceiveConfirm(MonitorCenterState monitorCenterState) {
        
        // Is this a monitor response to our request?
        if (monitorCenterState.actionRequested == requestedActionType && myContext != null) {
            
            // The request is no longer outstanding.
            SendMessageTime = 0;
            
            // Do this on the UI thread.
            ((Activity) myContext).runOnUiThread(new Runnable() {
@Override
            public void run() {
                
                // If the parent is gone...
                if (parentResultsListener == null) {
                    return;  // Done...
                }
                
                // Notify the parent of the results.
                parentResultsListener.OnSendResult(RECEIVED_CONFIRM_ANSWER, requestedActionType, RECEIVED_CONFIRM);
            }

            });
        }
    }

    /**
     * This is the ALONE version of the completion message.
     * 
     * @param actionType the type of the completed request.
     */
    public void ReceiveConfirm(CalAMP_Constants.ALONE_ACTION_TYPE actionType) {
        
        // Is this a monitor response to our request?
        if (actionType == requestedActionType && myContext != null) {
            
            // The request is no longer outstanding.
            SendMessageTime = 0;
            
            // Do this on the UI thread.
            ((Activity) myContext).runOnUiThread(new Runnable() {
@Override
            public void run() {
                
                // If the parent is gone...
                if (parentResultsListener == null) {
                    return;  // Done...
                }
                
                // Notify the parent of the results.
                parentResultsListener.OnSendResult(RECEIVED_CONFIRM_ANSWER, requestedActionType, RECEIVED_CONFIRM);
            }

            });

        }
    }
    /**
     * request the service to send this message to the server.
     * @param actionType the type of this request.
     * @param pairs the parameter information to send.
     * @return true if this was successful, false if not.
     */
    public boolean Send(CalAMP_Constants.ALONE_ACTION_TYPE actionType, List<ParameterPair> pairs) {
        
        // Are we still alive?
        if (myContext == null
                || mySafetylinkService == null) {
            return (false); // Done...
        }
        
        // Save the request type.
        requestedActionType = actionType;
       
        // Assume the request will fail.
        SendMessageId = -1;
        
        // Make the request.
        try {
            // Exceptions are ignored; the id stays -1 and this is handled as a fatal failure
            // below.
            SendMessageId = mySafetylinkService.ActivitySendMessageToServer(actionType, pairs);
        }
        catch(Exception e) {
        }
        
        // Did the request succeed?
        if (SendMessageId <= 0) {
            
            // Something happened and this is a fatal error - I hope this cannot happen.
            SendMessageTime = 0;
            
            // Tell the user.
            myDialog = new Dialog_YesNoOK(this, myContext);
            myDialog.adviseUser("FATAL: Internal Condition", "Please exit and restart the application",
                    Dialog_YesNoOK.DialogType.OK, PROMPT_FATAL);
            return (false); // Done...
        }
        
        // We are active.
        SendMessageTime = SystemClock.elapsedRealtime();

        // This is a synchronous call - so tell the use we are making a request from the server.
        startProgressDialog(null, -1);
        
        // Indicate we are making the request.
        return(true);
    }
    
    public void TransmitResult(final boolean transmitResult, int messageId,String errorCode) {

        // Is this the message we are waiting for?
        if (messageId <= 0 || SendMessageId != messageId || myContext == null) {
            return;  // Done...
        }

        // We cannot change the UI directly.  Allow the UI thread to do it.
        ((Activity) myContext).runOnUiThread(new Runnable() {
    
            @Override
            public void run() {

                // Was the transmit successful?
                if (transmitResult) {
                    
                    // If the parent is gone...
                    if (parentResultsListener == null) {
                        // Only the success path checks the listener; the failure path still shows
                        // the retry prompt after Cancel, and myContext may then be null.
                        return;  // Done...
                    }
                    
                    // Stop the progress dialog.
                    stopProgressDialog();
                    
                    // This is an accepted request - we will use the SendMessageId
                    // as the flag that we have made a valid request.
                    SendMessageId = 0;
                    
                    // Notify the parent of the results.
                    parentResultsListener.OnSendResult(TRANSMIT_SUCCESS_ANSWER, requestedActionType, TRANSMIT_SUCCESS);
                    
                    // Yes, it succeeded.
                    // This is a synchronous call - so tell the use we are waiting for the Monitor Center to respond.
                    startProgressDialog("Waiting for Monitor Center", 0);
                }
                else {

                    // Stop waiting.
                    stopProgressDialog();
                    
                    // The request failed - ask the user what to do.
                    promptUserForRetry(errorCode);
                }
            }
        });
    }
    
    /**
     * Start the progress dialog.
     * 
     * @param message the message to put into the dialog.
     * @param delay the dialog delay.  When -1, use the default, when 0 use half the default.
     */
    private void startProgressDialog(String message, int delay) {
        
        // Is this the default?
        if (delay < 0) {
            // Any negative delay, not only -1, selects the default delay.
            delay = myContext.getResources().getInteger(R.integer.ProgressDialogDelay);
        }
        
        // If half?
        else if (delay == 0) {
            delay = myContext.getResources().getInteger(R.integer.ProgressDialogDelay) / 2;
        }
        
        // If we are already active...
        if (myProgressDialog != null) {
            // An earlier dialog is cancelled first so that only one is shown at a time.
            myProgressDialog.cancel(true);
        }
        
        // Build the request.
        myProgressDialog = new DelayedProgressDialog(message, null, delay, myContext);
        
        // Show the progress dialog.
        myProgressDialog.execute(null, null, null);
    }
    
    /**
     * Stop the progress dialog.
     */
    private void stopProgressDialog() {
        
        // Stop the progress dialog.
        // Stop any previous progress dialog.
        if (myProgressDialog != null) {

            // Remove the dialog.
            myProgressDialog.cancel(true);
            myProgressDialog = null;
        }        
    }
    
    /**
     * This request failed - do we want to retry?
     * 
     * @param message message the server supplied us.
     */
    private void promptUserForRetry(String message) {
        
        // Show the message.
        myDialog = new Dialog_YesNoOK(this, myContext);
        // A null error code appears as the text "null".
        myDialog.adviseUser("Error sending request to the server.", "\n" + message + "\n\nTry again?",
                Dialog_YesNoOK.DialogType.YES_NO, PROMPT_RETRY);
    }
    
    /**
     * The Dialog system has provided us a result.
     * 
     * @param answer the answer to the question asked
     * @param token the token we provided when we started the dialog.
     * @param activity the owner of this dialog.
     */
    @Override
    public void OnDialogResult(final int answer, final int token, Context activity) {

        // We cannot change the UI directly.  Allow the UI thread to do it.
        ((Activity) activity).runOnUiThread(new Runnable() {
    
            @Override
            public void run() {

                // If the parent is gone...
                if (parentResultsListener == null) {
                    // After Cancel, dialog results are dropped. Because the fields are only
                    // cleared after a result is passed on, this object handles one dialog result
                    // and then becomes unusable.
                    return;  // Done...
                }
                // The dialog is no longer active.
                myDialog = null;

                // Stop the progress dialog.
                stopProgressDialog();

                // Pass the dialog result to the parent.
                parentResultsListener.OnSendResult(answer, requestedActionType, token);

                // Clearing these references makes every later Send return false; the parent needs
                // a new instance to try again.
                myContext = null;

                // No request is outstanding any more.
                SendMessageTime = 0;

                // Release our SafetyLink service object.
                if (mySafetylinkService != null) {
                    mySafetylinkService = null;
                }

                // Release our results listener.
                parentResultsListener = null;
            }
        });
    }
}
