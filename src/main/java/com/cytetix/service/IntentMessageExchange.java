/*
 * Starts one of three allowed intent services with a result receiver attached and shows a delayed
 * progress dialog while it runs. When the service replies, success and ERROR results go straight
 * to the context, which must implement IntentResultsReceiver. FAILED, RESPONSE_ERROR and NO_SERVER
 * replies first show a yes/no retry prompt. A retry restarts the same intent, and declining
 * forwards the stored result. Setting myContext to null marks the exchange finished, and any
 * callback after that is ignored.
 */
package com.cytetix.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cytetix.common.DelayedProgressDialog;
import com.cytetix.common.DialogResultListener;
import com.cytetix.common.Dialog_YesNoOK;
import com.cytetix.safetylink.R;
import com.cytetix.service.IntentResultReceiver.INTENT_RESULT_STATUS;
import com.cytetix.service.IntentResultReceiver.IntentIntrimReceiver;
import com.cytetix.service.IntentResultReceiver.IntentResultsReceiver;

public class IntentMessageExchange implements
        IntentIntrimReceiver,
        DialogResultListener
{
    public static final int PROMPT_RETRY = 1;

    private Dialog_YesNoOK myDialog;
    private Context myContext;
    private Intent intentUsed;
    private DelayedProgressDialog myProgressDialog;
    private Class<?> intentClassUsed;

    private Bundle resultData;
    private int resultCode;

    public IntentMessageExchange(Context ctx)
    {
        myContext = ctx;
    }

    /**
     * Returns false for any other service class, for a null intent, or when startService returns
     * null.
     */
    public boolean issueIntent(Intent intent, Class<?> clsName)
    {
       if ((clsName != RegistrationIntentService.class) &&
               (clsName != ConfigurationIntentService.class) &&
               (clsName != EscalationTemplateIntentService.class))
           return false;

        if (intent == null)
            return false;

        intentClassUsed = clsName;
        // new Handler() binds to the calling thread's looper, so results are delivered on that
        // thread.
        IntentResultReceiver rec = new IntentResultReceiver(new Handler());
        rec.setReceiver(this);

        intent.putExtra(IntentResultReceiver.RECEIVER_TAG, rec);
        if (myContext.startService(intent) == null)
            return false;

        // Kept for retries; the intent still carries the same receiver extra, so a restarted
        // service reports back to this object.
        intentUsed = intent;

        startProgressDialog(null, -1);
        return true;
    }

    /**
     * Clearing myContext makes any late result or dialog answer a no-op.
     */
    public void Cancel()
    {
        stopProgressDialog();

        if (myDialog != null)
        {
            myDialog.Cancel();
            myDialog = null;
        }

        intentUsed = null;
        myContext = null;
        resultData = null;
    }

    private void promptUserForRetry(String errorMsg)
    {
        myDialog = new Dialog_YesNoOK(this, myContext);
        myDialog.adviseUser("Error contacting server.",
               "\n" + errorMsg + "\n\nTry again?",
                Dialog_YesNoOK.DialogType.YES_NO,
                PROMPT_RETRY);
    }

    /**
     * A negative delay uses the ProgressDialogDelay resource, zero uses half of it, and a positive
     * delay is used as given; with a resource of 1000, zero gives 500 ms.
     */
    private void startProgressDialog(String progMessage, int delayMS)
    {
        if (delayMS < 0)
            delayMS = myContext.getResources().getInteger(R.integer.ProgressDialogDelay);
        else
        if (delayMS == 0)
            delayMS = myContext.getResources().getInteger(R.integer.ProgressDialogDelay) / 2;

        // Any earlier dialog is cancelled so that at most one is pending.
        if (myProgressDialog != null)
            myProgressDialog.cancel(true);
        myProgressDialog = new DelayedProgressDialog(progMessage, null, delayMS, myContext);
        myProgressDialog.execute(null, null, null);
    }

    private void stopProgressDialog()
    {
        if (myProgressDialog != null)
        {
            myProgressDialog.cancel(true);
            myProgressDialog = null;
        }
    }

    @Override
    public void onReceiveInterimResult(int resultCode, Bundle resultData)
    {
        INTENT_RESULT_STATUS rc;
        String errorMsg = null;

        if (myContext == null)
            return;

        stopProgressDialog();

        this.resultData = resultData;
        this.resultCode = resultCode;

        // Unknown codes map to ERROR and are forwarded without a prompt.
        rc = INTENT_RESULT_STATUS.getEnum(resultCode);
        switch(rc)
        {
            case RESPONSE_ERROR:
            case FAILED:
                RegistrationIntentService.REGISTRATION_RESULT_TYPE er;
                // The error text comes from the bundle's "Result" entry, looked up as a
                // registration result type.
                er = RegistrationIntentService.REGISTRATION_RESULT_TYPE.
                        getEnum(resultData.getString("Result"));
                if (er != RegistrationIntentService.REGISTRATION_RESULT_TYPE.UNKNOWN_RESPONSE)
                    errorMsg = er.description;
                else
                    errorMsg = "Unexpected Response.";
                break;
            case NO_SERVER:     errorMsg = "No Server.";
                                break;
            case ERROR:
            default:
                break;
        }

        // The context is cast to IntentResultsReceiver, so a context that does not implement it
        // causes a ClassCastException.
        if (errorMsg != null)
            promptUserForRetry(errorMsg);
        else
        {
            ((IntentResultsReceiver)myContext).onReceiveIntentResult(resultCode, resultData, intentClassUsed);
            intentUsed = null;
            myContext = null;
            this.resultData = null;
        }
    }

    /**
     * An answer of 0 means retry. Any other answer, or a failed restart, forwards the stored code
     * and bundle.
     */
    @Override
    public void OnDialogResult(final int answer, int reqCode, Context context)
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (myContext == null)
                    return;

                // On a successful restart only the dialog is cleared; the context and result stay
                // set for the next reply.
                if (answer == 0)
                {
                    if (myContext.startService(intentUsed) != null)
                    {
                        myDialog = null;
                        startProgressDialog(null, -1);
                        return;
                    }
                }
                ((IntentResultsReceiver) myContext).onReceiveIntentResult(resultCode, resultData, intentClassUsed);
                intentUsed = null;
                myContext = null;
                resultData = null;
            }
        });
    }
}
