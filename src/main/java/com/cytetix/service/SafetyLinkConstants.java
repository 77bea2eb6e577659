/*
 * Fixed endpoints and platform names; the registration service sends to the registration URL,
 * picks its client by that URL's scheme and reports the device name as its platform.
 */
package com.cytetix.service;

public class SafetyLinkConstants 
{
	public static final String SafetyLinkRegistrationServer = "https://config-server.example:2006/Service/RegisterDevice.aspx";
	public static final String SafetyLinkConfigurationServer = "https://config-server.example:2006/Service/GetConfig.aspx";
	public static final int SafetyLinkAndroid_ID = 1;
	public static final String SafetyLinkDeviceName = "Android";
	public static final String SafetyLinkDeviceNodeName = "android";
}
