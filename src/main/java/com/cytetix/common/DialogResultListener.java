/*
 * Callback contract that receives a dialog's outcome code, the caller's token and a context.
 */
package com.cytetix.common;

import android.content.Context;

/**
*    Dialog Result listener interface.
*/
public interface DialogResultListener
{
    public void OnDialogResult(int WhatHappened, int yourToken, Context mContext);
}
