package com.cytetix.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;

//  Generic class to show Please Wait Progress Dialog after a specified delay whose purpose
//  is to avoid flashing the dialog in the case where the action it is warning about is expected to
//  produce an immediate result.  If it takes longer than the specified wait delay then the dialog will show.
//  A timeout duration is also specified at which point the dialog will also be programatically hidden upon call back.
//  The event will also fire.
public class DelayedProgressWithTimeoutDialog extends AsyncTask<Void, Void, Void>
{

    private static String DEFAULT_TITLE = "Contacting Server ...";
    private static String DEFAULT_MESSAGE = "Please Wait ...";
    private static final int MIN_DELAY = 250;
    private static final int MIN_TIMEOUT = 500;
    private String Title;
    private String Message;
    private long             Delay;
    private long             Timeout;
    private ProgressDialog   progressDialog;
    private CountDownTimer   countDownTimer;
    private CountDownTimer   timeoutTimer;
    private Context          myContext;
    /**
     * Read in onCancelled to choose 1 (timed out) or 0 (cancelled), and ends the background loop.
     */
    private volatile boolean timeExpired     = false; // Set when the timeout timer has run out.
    private ProgressDialogResultListener whoIsListening = null;


    public DelayedProgressWithTimeoutDialog(String title, String message, int delay, int timeout, 
            ProgressDialogResultListener whereToSendResult, Context mContext)
    {
        // Setup basic dialog
        Title = title;
        if (Title == null)
            Title = DEFAULT_TITLE;
        Message = message;
        if ((Message == null) || (Message.length() == 0))
            Message = DEFAULT_MESSAGE;
        Delay = delay;
        if (Delay < MIN_DELAY)
            Delay = MIN_DELAY; // minimum start hold of 250 ms

        // Setup the basic timeout timer.
        Timeout = timeout;
        // A timeout shorter than the delay becomes 500 ms, not the delay. For example, a delay of
        // 2000 with a timeout of 1000 gives a 500 ms timeout, so it fires before the dialog would
        // appear.
        if (Timeout < Delay)  // If the timeout is less than the delay set it to the minimum.
            Timeout = MIN_TIMEOUT;
        else
        if (Timeout < MIN_TIMEOUT)
            Timeout = MIN_TIMEOUT;
        whoIsListening = whereToSendResult;

        // Context so we can create the dialog
        myContext = mContext;

        // Create the progress dialog.
        progressDialog = new ProgressDialog(myContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(Title);
        progressDialog.setMessage(Message);
        progressDialog.setCancelable(false);

        // Delay start timer.
        countDownTimer = new CountDownTimer(Delay, Delay + 1)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Called on each tick of the timer.  Not applicable in this case.
            }
            @Override
            public void onFinish()
            {
                // If the event hasn't been generated and called onPostExecute by the time the timer has run out
                //  then it should be OK now to show the progress dialog.
                progressDialog.show();
            }
        };

        // This timer runs the amount of time requested as the timeout time and then generates the timeout event.
        timeoutTimer = new CountDownTimer(Timeout, Timeout + 1)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                //  Called on each tick of the timer.  Not applicable in this case.
            }
            @Override
            public void onFinish()
            {
                // Time has run out.  Make this look to the receiver like the dialog was dismissed or cancelled and pass notice on.
                timeExpired = true;
                // Calls onCancelled directly, so the task itself is not cancelled. onCancelled
                // cancels this timer and nulls it during its own onFinish.
                onCancelled();
            }
        };
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // Clean up.

        // Stop the timeout timer.
        if (timeoutTimer != null)
        {
            // On normal completion both timers stop, so the listener is not called from this path.
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Stop the count down timer.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // If the dialog has been created then this means something has happened and it is being told to come down.
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
        myContext = null;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Start the count down timer.
        countDownTimer.start();

        // Set the timeout period in any case.
        timeoutTimer.start();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // This event will get killed externally from outside when the calling action completes so 
        //  that it won't ever see the light of day.
        do
        {
            // Wait some time.
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        } while (isCancelled() == false && timeExpired == false);
        return null;
    }

    @Override
    protected void onCancelled()
    {
        // If the dialog hasn't been created yet, the event has been canceled prior to it ever being needed...we don't care.
        //  If the dialog has been created then it will be showing at this point and it needs to be dismissed.

        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        try
        {
            // Dismiss the PleaseWait Dialog
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
            progressDialog = null;
        }
        myContext = null;

        /// Return whether the event timed out (1) or was cancelled (0)
        if (whoIsListening != null)
            whoIsListening.OnProgressDialogResult(timeExpired == true ? 1 : 0);
        // Told once: a cancel after the timeout comes here again.
        whoIsListening = null;
    }

}
