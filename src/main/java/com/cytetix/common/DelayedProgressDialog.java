package com.cytetix.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;

//  Generic class to show Please Wait Progress Dialog after a specified delay whose purpose
//  is to avoid flashing the dialog in the case where the action it is warning about is expected to
//  produce an immediate result.  If it takes longer than the specified wait delay then the dialog will show
//  until the presumed valid event is generated.  
public class DelayedProgressDialog extends AsyncTask<Void, Void, Void>
{

    private static String DEFAULT_TITLE = "Contacting Server ...";
    private static String DEFAULT_MESSAGE = "Please Wait ...";
    private static int    MIN_DELAY = 250;  // minimum start hold of 250 ms

    private String           Title;
    private String           Message;
    private ProgressDialog   progressDialog;
    private Context          myContext;
    private long             Delay;
    private CountDownTimer   countDownTimer;

    // Constructor.
    public DelayedProgressDialog(String title, String message, int delay, Context mContext)
    {
        // Setup basic dialog
        Title = title;
        if (Title == null)
            Title = DEFAULT_TITLE;
        Message = message;
        if ((Message == null) || (Message.length() == 0))
            Message = DEFAULT_MESSAGE;
        Delay = delay;
        // Delay values below 250 ms are raised to 250, so a delay of 0 still waits a quarter
        // second before showing.
        if (Delay < MIN_DELAY)
            Delay = MIN_DELAY; // minimum start hold of 250 ms

        // Context so we can create the dialog
        myContext = mContext;

        // Create the progress dialog.
        progressDialog = new ProgressDialog(myContext);
        // Not cancelable by the user; only cancelling the task or its completing can take the
        // dialog down.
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
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // Clean up.

        // Stop the count down timer.
        if (countDownTimer != null)
        {
            // The timer is cancelled before the dialog is dismissed so onFinish cannot show the
            // dialog again after teardown.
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
        // The context is dropped so the finished task no longer holds the activity.
        myContext = null;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Start the count down timer.
        countDownTimer.start();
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
                // Wakes once a second to poll isCancelled, so the loop can outlive a cancel by up
                // to a second. Interrupts are swallowed and just trigger an early re-check.
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        } while (isCancelled() == false);
        // Reached only after cancel, and AsyncTask then calls onCancelled instead of
        // onPostExecute.
        return null;
    }

    @Override
    protected void onCancelled()
    {
        // If the dialog hasn't been created yet, the event has been canceled prior to it ever being needed...we don't care.
        //  If the dialog has been created then it will be showing at this point and it needs to be dismissed.

        if (countDownTimer != null)
        {
            // Same teardown as onPostExecute, because a cancelled task never reaches
            // onPostExecute.
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Dismiss can throw if the owning window is already gone. The reference is cleared either
        // way.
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
    }


}
