/*
 * Extends ResultReceiver to carry a service's status code and Bundle to a single listener through
 * the Handler given at construction. INTENT_RESULT_STATUS maps statuses to the int codes sent
 * across.
 */
package com.cytetix.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class IntentResultReceiver extends ResultReceiver
{
    public static final String ACTION_TAG = "Action";
    public static final String RECEIVER_TAG = "Receiver";

    /**
     * Codes do not follow declaration order (SUCCESS_PARTIAL is 5 and comes before FAILED at 3),
     * so lookups must use value, never ordinal.
     */
    public enum INTENT_RESULT_STATUS
    {
        ERROR (0),
        RESPONSE_ERROR (1),
        SUCCESS (2),
        SUCCESS_PARTIAL (5),
        FAILED(3),
        NO_SERVER (4);

        private int value;

        private INTENT_RESULT_STATUS(int intValue) { value = intValue; }

        /**
         * Searches the values in turn; a code with no match, such as 9, returns ERROR.
         */
        public static INTENT_RESULT_STATUS getEnum(int value)
        {
            INTENT_RESULT_STATUS[] a = values();

            for (INTENT_RESULT_STATUS r : a)
            {
                if (r.value == value)
                    return r;
            }

            return ERROR;
        }

        public static int getValue(INTENT_RESULT_STATUS intentResult)
        {
            return intentResult.value;
        }

        public int getValue() { return value; }
    }

    public interface IntentIntrimReceiver
    {
        void onReceiveInterimResult(int resultCode, Bundle resultData);
    }

    public interface IntentResultsReceiver
    {
        void onReceiveIntentResult(int resultCode, Bundle resultData, Class<?> source);
    }

    private Handler mHandler;
    private IntentIntrimReceiver mReceiver;

    public IntentResultReceiver(Handler handler)
    {
        super(handler);
        mHandler = handler;
    }

    public void setReceiver(IntentIntrimReceiver receiver)
    {
        mReceiver = receiver;
        if (mReceiver == null && mHandler != null)
        {
            // Clearing the receiver also drops pending callbacks and the handler, once. A later
            // non-null setReceiver does not restore the handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // A result that arrives while no receiver is set is dropped.
        if (mReceiver != null)
            mReceiver.onReceiveInterimResult(resultCode, resultData);
    }
}
