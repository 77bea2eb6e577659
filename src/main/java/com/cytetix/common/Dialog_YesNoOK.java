/*
 * Shows an AlertDialog with either Yes and No buttons or a single OK button, and reports the
 * user's choice to a DialogResultListener as one of three int codes along with the caller's token.
 * adviseUser builds and shows the dialog. Each button or cancel handler calls the listener, then
 * clears the dialog, listener and context fields so the instance holds nothing afterwards. Cancel
 * closes the dialog from code without telling the listener.
 */
package com.cytetix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

//  Generic class to display a Yes/No Dialog Alert and return the user selection to who ever wants to know.
public class Dialog_YesNoOK
{
    public enum DialogType
    {
        YES_NO,
        OK
    }

    /**
     * Values passed as WhatHappened; a cancelled dialog reuses these codes instead of having its
     * own.
     */
    public static final int YES_CLICKED = 0;
    public static final int NO_CLICKED = 1;
    public static final int OK_CLICKED = 2;

    private DialogResultListener myDialogResultListener;
    private Context              myContext;
    /**
     * Holds the shown dialog so Cancel can close it; set to null once any handler has run.
     */
    AlertDialog                  myDialog;

    // Constructor.
    public Dialog_YesNoOK(DialogResultListener whoIsListening, Context mContext)
    {
        myDialogResultListener = whoIsListening;
        myContext = mContext;
    }

    // Public Method.

    public void Cancel()
    {
        if (myDialog != null)
        {
            // Removing the cancel listener first stops cancel() from reporting NO_CLICKED or
            // OK_CLICKED to the listener.
            myDialog.setOnCancelListener(null);
            myDialog.cancel();
            myDialog = null;
        }
        myDialogResultListener = null;
        myContext = null;
    }

    // Public Method to call to make this happen.

    public void adviseUser(String myTitle, String myMessage, DialogType dialogType, final int token)
    {
        // The builder uses myContext, so this must run before Cancel or a handler has cleared that
        // field.
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);

        // set title
        builder.setTitle(myTitle);
        builder.setMessage(myMessage);

        // A final local is needed so the anonymous handlers can reach the listener; they keep this
        // copy even after the field is nulled.
        final DialogResultListener listener = myDialogResultListener;

        if (dialogType == DialogType.YES_NO)
        {
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Call desired API
                    listener.OnDialogResult(YES_CLICKED, token, myContext);
                    myDialog = null;
                    myDialogResultListener = null;
                    myContext = null;
                }
            });
    
            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Call desired API
                    listener.OnDialogResult(NO_CLICKED, token, myContext);
                    myDialog = null;
                    myDialogResultListener = null;
                    myContext = null;
                }
            });
            // Cancelling the Yes/No dialog, for example with the back key, is reported as No.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Call desired API
                    listener.OnDialogResult(NO_CLICKED, token, myContext);
                    myDialog = null;
                    myDialogResultListener = null;
                    myContext = null;
                }
            });
        }
        else
        {
            // Just 1 button: OK.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Call desired API
                    listener.OnDialogResult(OK_CLICKED, token, myContext);
                    myDialog = null;
                    myDialogResultListener = null;
                    myContext = null;
                }
            });
            // Cancelling the OK dialog is reported as OK, so the listener sees the same code
            // whichever way it closes.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Call desired API
                    listener.OnDialogResult(OK_CLICKED, token, myContext);
                    myDialog = null;
                    myDialogResultListener = null;
                    myContext = null;
                }
            });
        }


        // show alert
        myDialog = builder.show();
    }
}
