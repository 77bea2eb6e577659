/*
 * Callback through which implementers receive each new indicator status.
 */
package com.cytetix.service;

public interface SafetyLinkIndicatorStatusListener 
{
	public void updateIndicatorStatus(IndicatorStatus status);
}
