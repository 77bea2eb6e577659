/*
 * Callback that hands implementers each key received, as a string.
 */
package com.cytetix.service;

public interface SafetyLinkSonimKeyListener 
{
	public void updateKeyReceived(String keyReceived);
}
