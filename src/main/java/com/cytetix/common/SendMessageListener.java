package com.cytetix.common;

/**
 * Defines callback on success or failure of send operation.
 */
public interface SendMessageListener
{
    /**
     * Meaning of resultCode, resultData and infoCode is set by each sender.
     */
    public abstract void OnSendResult(int resultCode, Object resultData, int infoCode);
}
