package com.cytetix.common;

/**
 * Defines callback for results of a progress dialog box.
 */
public interface ProgressDialogResultListener
{
    /**
     * Result codes passed to OnProgressDialogResult.
     */
    public static final int CANCELLED = 0;
    public static final int TIMED_OUT = 1;

    public abstract void OnProgressDialogResult(int resultCode);
}
