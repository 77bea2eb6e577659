/*
 * Holds an outgoing text message with its id, a delay and whether a reply is awaited, plus flags
 * that track whether it was sent and answered.
 */
package com.cytetix.pendant;

public class TransmitMessageContainer {
	public String Buffer;
	public int MessageId;
	public boolean waitForResponse;
	public boolean messageSent;
	public boolean responseReceived;
	public long delayDuration;
	
	public static final int NULL_MESSAGE_ID = 0;
	
	public TransmitMessageContainer(String message, int messageId, long delay, boolean responseNeeded) {
		Buffer = message;
		MessageId = messageId;
		delayDuration = delay;
		waitForResponse = responseNeeded;
		messageSent = false;
	}

}
