/*
 * Pairs a received text buffer with the PendantReceive status it arrived with.
 */
package com.cytetix.pendant;

public class ReceiveMessageContainer {
	public String Buffer;
	public PendantReceive.PendantReceiveStatus Status;
	
	public ReceiveMessageContainer(String message, PendantReceive.PendantReceiveStatus status) {
		Buffer = message;
		Status = status;
	}
	
}
