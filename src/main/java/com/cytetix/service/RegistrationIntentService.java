/*
 * Runs registration requests on the intent service's worker thread. onHandleIntent reads the
 * request type from the "Action" extra, and buildIssueGetExchange checks the credential extras and
 * sends a GET with device and user fields to the registration server. The reply text is flattened
 * into name/value pairs by parseAnswerXML and judged by its Result pair through isGoodResult and
 * isExpiredResult. Those pairs sit in the shared responseNameValuePairs field, which
 * onHandleIntent copies into the bundle it returns through the caller's ResultReceiver with a
 * status code.
 */
package com.cytetix.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.cytetix.common.DeviceUID;
import com.cytetix.common.Utilities;
import com.cytetix.configuration.ConfigurationDataOptions;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.security.Authenticate;
import com.cytetix.security.Isaac;
import com.cytetix.service.IntentResultReceiver.INTENT_RESULT_STATUS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegistrationIntentService extends IntentService {

	/**
	 * Reply element that carries the outcome, and also the bundle key under which the outcome
	 * reaches the receiver.
	 */
	public static final String EXTRA_RESULT_TAG = "Result";
	/**
	 * Filled on the first intent this instance handles and reused for later ones.
	 */
	private DeviceUID deviceUID;
	private String appVersion;
	private String appName;
	/**
	 * Per-request state: reset in onHandleIntent, set by buildIssueGetExchange only when the reply
	 * holds a Result tag, then read back by onHandleIntent.
	 */
	private List<NameValuePair> responseNameValuePairs;
	
	/**
	 * Outcome codes named in the reply's Result element; the lookup goes by constant name, not by
	 * value or description.
	 */
	public enum REGISTRATION_RESULT_TYPE  
	{
	
		DEV_TERMINATED(10000, "Device Terminated"), 
		DEV_SUSPENDED(10001, "Device Suspended"), 
		REG_INVALID(10002, "Registration Invalid"), 
		DEV_FROZEN(10003, "Device Frozen"), 
		LIC_TERMINATED(10004, "License Terminated"), 
		LIC_SUSPENDED(10005, "License Suspended"), 
		LIC_EXPIRED(10006, "License Expired"), 
		REG_TERMINATED(10007, "Registration Terminated"), 
		REG_SUSPENDED(10008, "Registration Suspended"), 
		OK(10009, "Registration Successful"), 
		REG_FROZEN(10010, "Registration Frozen"), 
		LIC_FROZEN(10011, "License Frozen"), 
		UNKNOWN_PROBLEM(10012, "Unknown Problem"), 
		LIC_MAXACTIVATIONS (10013, "Maximum License Activations Reached"), 
		DEV_NOTREGISTERED(10014, "Device Not Registered"), 
		CONFIG_UPDATE(10015, "Configuration Update Available"), 
		COMM_ERROR(10016,"Communications Error"),
		REG_MAXACTIVATIONS(10017, "Maximum Registration Activations Reached"), 
		FIRMWARE_UPDATE(10018, "Firmware Update Available"), 
		PASSWORD_FAIL(10019, "Password Fail"), 
		TOO_MANY_PASSWORD_FAIL(10020, "Too many password attempts"), 
		RECOVERY_SENT(10021, "Recovery Email Sent"), 
		RECOVERY_NOEMAIL(10022, "No Email to use for Recovery"), 
		RECOVERY_ERROR(10023, "Recovery Error"), 
		UPDATE_SUCCESS(10024, "User Update Successful"), 
		UPDATE_ERROR(10025, "User Update Error"), 	
		UNKNOWN_RESPONSE(19999, "Unknown Response");

		public int value;
		public String description;

		REGISTRATION_RESULT_TYPE(int v, String d)
		{
			value = v;
			description = d;
		}
		
		/**
		 * Matches by name ignoring case, so "ok" gives OK, while null, empty, a numeric code such
		 * as "10009" or any unknown name gives UNKNOWN_RESPONSE, because valueOf throws and the
		 * exception is swallowed.
		 */
		public static REGISTRATION_RESULT_TYPE getEnum(String rawValue)
		{
			REGISTRATION_RESULT_TYPE rtnResult = REGISTRATION_RESULT_TYPE.UNKNOWN_RESPONSE;
			
			if (rawValue != null && rawValue.length() != 0)
				try 
				{
					rtnResult = REGISTRATION_RESULT_TYPE.valueOf(rawValue.toUpperCase());
				} 
				catch (Exception e) 
				{
				}
			return rtnResult;
		}
		
	}

	/**
	 * REQUEST_UNKNOWN is substituted when the "Action" extra is missing and leads to no exchange.
	 */
	public enum REGISTRATION_REQUEST_TYPE  
	{
	

		AUTHENTICATE(1), 
		UPDATE_USER(3), 
		RECOVER_PASSWORD(4), 
		REQUEST_UNKNOWN(5); 	

		public int value;

		REGISTRATION_REQUEST_TYPE(int v)
		{
			value = v;
		}
	}
	
	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Built lazily because these need a Context, which the service is once onHandleIntent
		// runs.
		if (deviceUID == null)
		{
			deviceUID = new DeviceUID(this);
			appVersion = Utilities.GetApplicationVersion(this);
			appName = Utilities.GetApplicationName(this);
		}
	
		responseNameValuePairs = null;
		// Stays ERROR for REQUEST_UNKNOWN, since no handler runs.
		IntentResultReceiver.INTENT_RESULT_STATUS status = IntentResultReceiver.INTENT_RESULT_STATUS.ERROR;
		ResultReceiver receiver = (ResultReceiver)intent.getParcelableExtra("Receiver");
		REGISTRATION_REQUEST_TYPE serviceRequestType = (REGISTRATION_REQUEST_TYPE)intent.getSerializableExtra("Action");
		
		if (serviceRequestType == null)
			serviceRequestType = REGISTRATION_REQUEST_TYPE.REQUEST_UNKNOWN;
		
		Bundle returnData = new Bundle();
		// Echoes the request type so the receiver can tell which request this result answers.
		returnData.putSerializable("Action", serviceRequestType);
		
		switch (serviceRequestType) 
		{
			case AUTHENTICATE:
				status = doAuthentication(intent);
				break;
			case RECOVER_PASSWORD:
				status =  doRecoverPassword(intent);
				break;
			case UPDATE_USER:
				status =  doUpdateUserInfo(intent);
				break;
			default:
				break;
		}
		
		// Each pair becomes a string extra keyed by element name; if the reply repeats a name, the
		// last value wins.
		if (responseNameValuePairs != null && responseNameValuePairs.size() > 0)
		{
			for (NameValuePair pair : responseNameValuePairs) 
			{
				returnData.putString(pair.getName(), pair.getValue());				
			}
		}
		
		// The status's getValue() becomes the result code for the receiver taken from the
		// "Receiver" extra.
		receiver.send(status.getValue(), returnData);
	
	}

	/**
	 * Connect and read timeouts are each 20000 ms (20 s); linger 0 closes sockets without waiting
	 * for unsent data, and TCP_NODELAY sends small packets at once.
	 */
	private HttpParams setConnectionParameters() 
	{
		final HttpParams connectionParameter = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(
				connectionParameter,
				20000);
    
		HttpConnectionParams.setLinger
		(connectionParameter, 0);
		
		HttpConnectionParams.setSoTimeout
		(connectionParameter, 20000);
		
		HttpConnectionParams.setTcpNoDelay
		(connectionParameter, true);

		return connectionParameter;
	}

	/**
	 * The three handlers differ only in the request type passed to the shared exchange.
	 */
	private INTENT_RESULT_STATUS doAuthentication(Intent intent) 
	{
		return buildIssueGetExchange(REGISTRATION_REQUEST_TYPE.AUTHENTICATE, intent);
	}
	
	private INTENT_RESULT_STATUS doRecoverPassword(Intent intent) 
	{
		return buildIssueGetExchange(REGISTRATION_REQUEST_TYPE.RECOVER_PASSWORD, intent);
	}
	private INTENT_RESULT_STATUS doUpdateUserInfo(Intent intent) 
	{
		return buildIssueGetExchange(REGISTRATION_REQUEST_TYPE.UPDATE_USER, intent);
	}
	
	/**
	 * Joins body lines with no separator, so line breaks are dropped; a null stream or any read
	 * error, including a missing entity, yields an empty string.
	 */
	private String assembleResponse(HttpResponse response) 
	{
		String rawResponse = "";
		StringBuilder sb = new StringBuilder("");
		BufferedReader reader = null;
		InputStream is = null;
		try 
		{
			is = response.getEntity().getContent();
			if (is != null)
				reader = new BufferedReader(new InputStreamReader(is));
			else
				return rawResponse;
			String line = null;
			while((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			rawResponse = sb.toString();
		} 
		catch (Exception e) 
		{
		}
		finally 
		{
			if (is != null) 
			{
			 	try {is.close();} catch (Exception e) {}
			}
			  
			if (reader != null) 
			{
				try { reader.close(); } catch (Exception e) {}
			}
		}
		return rawResponse.trim();
	}

	/**
	 * Maps each exit to a status: ERROR for bad input or any exception, NO_SERVER when no client
	 * is built, the call throws or HTTP is not 200, FAILED when no accepted Result arrives,
	 * SUCCESS when isGoodResult accepts it.
	 */
	private INTENT_RESULT_STATUS buildIssueGetExchange(REGISTRATION_REQUEST_TYPE requestType, Intent intent) 
	{
		INTENT_RESULT_STATUS rtnStatus = INTENT_RESULT_STATUS.ERROR;
		
		String callsign = intent.getStringExtra(CredentialOptions.Options.Callsign.name());
		String domain = intent.getStringExtra(CredentialOptions.Options.Domain.name());
		String password = null;
		String encryptedPassword = null;
		// An update sends the already encoded password from the intent; other requests encode the
		// plain one below.
		if (requestType == REGISTRATION_REQUEST_TYPE.UPDATE_USER)
			encryptedPassword = intent.getStringExtra(CredentialOptions.Options.EncryptedPassword.name());
		else		
			password = intent.getStringExtra(CredentialOptions.Options.Password.name());

		String userName = intent.getStringExtra(UserInformationOptions.Options.UserName.name());
		String emailAddress = intent.getStringExtra(UserInformationOptions.Options.EmailAddress.name());
		
		String currentVersion = intent.getStringExtra(ConfigurationDataOptions.Options.Version .name());

		if (currentVersion == null || currentVersion.length() == 0)
			currentVersion = "0";
		
		// Callsign and domain must be non-empty for every request; user name and email need only
		// be present, except for updates.
		if (callsign == null 
				|| domain == null
				|| userName == null 
				|| emailAddress == null 
				|| callsign.length() == 0 
				|| domain.length() == 0 )
		{
			return rtnStatus;
		}
		
		if (requestType == REGISTRATION_REQUEST_TYPE.UPDATE_USER)
		{
			if (encryptedPassword == null 
					|| userName.length() == 0
					|| emailAddress.length() == 0)
			{
				return rtnStatus;
			}
		}
		else if (requestType == REGISTRATION_REQUEST_TYPE.AUTHENTICATE)
		{
			// Recovery needs no password; authentication needs one present, though an empty one
			// encodes to "".
			if (password == null )
			{
				return rtnStatus;
			}
		}
		
		// Uppercased before encoding, so "abc" and "ABC" give the same encoded password and the
		// same regdomain/regid values.
		callsign = callsign.toUpperCase();
		domain = domain.toUpperCase();

		String identity =  Authenticate.generate(1,  null);
		
		if (identity != null)
		{
			if (requestType != REGISTRATION_REQUEST_TYPE.UPDATE_USER)
			{
				encryptedPassword = encodePassword(
						password, 
						domain, 
						callsign
						);

				// bail if the password could not be encoded
				if (encryptedPassword == null)
					return INTENT_RESULT_STATUS.ERROR;
			}
			
			try 
			{
				// Every mode sends the same device, app and user fields; only the mode parameter
				// differs.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("serialnum", deviceUID.DeviceId));
				params.add(new BasicNameValuePair("serialtype", deviceUID.DeviceIdType.name()));
            	params.add(new BasicNameValuePair("configver", currentVersion));
            	params.add(new BasicNameValuePair("appname", appName));
            	params.add(new BasicNameValuePair("appver", appVersion));
            	params.add(new BasicNameValuePair("platform",SafetyLinkConstants.SafetyLinkDeviceName));
				params.add(new BasicNameValuePair("regdomain", domain));
            	params.add(new BasicNameValuePair("regid", callsign));
				params.add(new BasicNameValuePair("username", userName));
            	params.add(new BasicNameValuePair("email", emailAddress));
            	params.add(new BasicNameValuePair("osver", android.os.Build.VERSION.RELEASE));
            	
        		String urlParameters = null;
        		String mode = null;
            	switch (requestType) 
            	{
					case AUTHENTICATE: 
						mode = "register";
						break;
					case RECOVER_PASSWORD: 
						mode = "recover";
						break;
					case UPDATE_USER: 
						mode = "update";
						break;
					case REQUEST_UNKNOWN: 
					default:
	                	return rtnStatus;
            	}
            	params.add(new BasicNameValuePair("mode", mode));
				urlParameters = URLEncodedUtils.format(
						params, 
            			"utf-8");

            	
				String session = SafetyLinkConstants.SafetyLinkRegistrationServer + "?" + urlParameters;
				HttpGet emailGet = new HttpGet(session);
				
				
				emailGet.addHeader("identity",identity);
				emailGet.addHeader("password",encryptedPassword);
	            // The client is chosen by the server URL's scheme; null means none could be built.
	            HttpClient client = SafetyLinkHttpClient.GetClient(SafetyLinkConstants.SafetyLinkRegistrationServer, setConnectionParameters());
	            if (client == null)
            		return INTENT_RESULT_STATUS.NO_SERVER;
            	HttpResponse response;
				try 
				{
					response = client.execute(emailGet);
				} 
				catch (Exception e) 
				{
					return INTENT_RESULT_STATUS.NO_SERVER;
				}
				
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return INTENT_RESULT_STATUS.NO_SERVER;
					
				String xmlResponse = assembleResponse(response);
				
				// The server was reached, so a reply without an accepted Result now yields FAILED
				// rather than ERROR.
				rtnStatus = INTENT_RESULT_STATUS.FAILED;
				
				if (xmlResponse != null && xmlResponse.length() != 0) 
				{
					// A text check before parsing: a reply lacking the literal opening Result tag
					// is never parsed and leaves responseNameValuePairs null.
					if (xmlResponse.indexOf("<"+ EXTRA_RESULT_TAG +">") >= 0)
					{
						responseNameValuePairs = parseAnswerXML(xmlResponse);
						if (responseNameValuePairs != null && responseNameValuePairs.size() != 0)
						{
							rtnStatus = INTENT_RESULT_STATUS.FAILED;
							
							for (NameValuePair pair : responseNameValuePairs) 
							{
								// Only the first Result pair is judged, since the loop breaks
								// after it.
								if (pair.getName().equalsIgnoreCase(EXTRA_RESULT_TAG))
								{
									if (isGoodResult(requestType, pair.getValue()))
									{
										rtnStatus = INTENT_RESULT_STATUS.SUCCESS;
										
										if (requestType == REGISTRATION_REQUEST_TYPE.AUTHENTICATE)
										{
											// have to clear encrypted password if no password
											// was sent
											if (password.length() == 0)
												encryptedPassword = "";
											
											// Adds the encoded password under the
											// EncryptedPassword key, the same extra name an update
											// request reads.
											responseNameValuePairs.add(
													new BasicNameValuePair(CredentialOptions.Options.EncryptedPassword.name(), encryptedPassword));
										}
									}
									// Expiry is checked whatever the Result said; a passed date
									// replaces the Result pair with LIC_EXPIRED, and rtnStatus
									// keeps the value already set.
									if (isExpiredResult())
									{
										responseNameValuePairs.remove(pair);
										responseNameValuePairs.add(
												new BasicNameValuePair(EXTRA_RESULT_TAG, REGISTRATION_RESULT_TYPE.LIC_EXPIRED.name()));
											
									}
									// Leaving right after the list changed keeps the for-each
									// iterator from advancing over a modified list, which would
									// throw ConcurrentModificationException.
									break;
								}
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
                
				rtnStatus = INTENT_RESULT_STATUS.ERROR;
			}
		}
		else
			rtnStatus =  INTENT_RESULT_STATUS.ERROR;

		return rtnStatus;
	}

	/**
	 * Hashes "callsign@domain@password" into 8 bytes with Isaac.GenerateIssacHash and
	 * Base64-encodes them without padding or wrapping; 64 bits give 11 characters. An IOException
	 * returns null, which the caller turns into ERROR.
	 */
	private String encodePassword(String password, String domain, String callsign) 
	{
		// on blank password pass blank result
		if (password == null || password.length() == 0)
			return "";
		
		String base64Password = password;
		base64Password = callsign + "@" + domain + "@" + base64Password;
		byte[] hashPassword = new byte[8];
		Isaac.GenerateIssacHash(base64Password, hashPassword , hashPassword.length);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(hashPassword.length);
		Base64OutputStream b64os = new Base64OutputStream(baos, Base64.NO_PADDING | Base64.NO_WRAP);
        try {
        	b64os.write(hashPassword, 0, hashPassword.length);
        	b64os.flush();
            b64os.close();
		} catch (IOException e) 
		{
			return null;
		}
        return baos.toString();
	}

	/**
	 * Reads only the first LicenseExpire pair as yyyy-MM-dd; the date parses to midnight GMT, so
	 * the license counts as expired from the start of that day. A missing or unparseable value
	 * means not expired.
	 */
	private boolean isExpiredResult() 
	{
		boolean expired = false;
		for (NameValuePair pair : responseNameValuePairs) 
		{
			if (pair.getName().equalsIgnoreCase(CredentialOptions.Options.LicenseExpire.xmlTag))
			{
				 Date expirationDate = null;
				 
				 try 
				 {
					 expirationDate =  DateUtils.parseDate(pair.getValue(), new String[] {"yyyy-MM-dd"});
				 } catch (Exception e) 
				 {
					 
				 }
				 if (expirationDate != null && expirationDate.getTime() < System.currentTimeMillis())
					 expired = true;
				
				break;
			}
		}
		return expired;
	}

	/**
	 * Authentication accepts OK, CONFIG_UPDATE or FIRMWARE_UPDATE; recovery accepts RECOVERY_SENT;
	 * update accepts UPDATE_SUCCESS; anything else, UNKNOWN_RESPONSE included, fails.
	 */
	private boolean isGoodResult(REGISTRATION_REQUEST_TYPE requestType, String rawValue) 
	{
		REGISTRATION_RESULT_TYPE result = REGISTRATION_RESULT_TYPE.getEnum(rawValue);
		switch (requestType) 
		{
			case AUTHENTICATE:
				if (result == REGISTRATION_RESULT_TYPE.OK || result == REGISTRATION_RESULT_TYPE.CONFIG_UPDATE || result == REGISTRATION_RESULT_TYPE.FIRMWARE_UPDATE)
					return true;
				break;
			case RECOVER_PASSWORD:
				if (result == REGISTRATION_RESULT_TYPE.RECOVERY_SENT)
					return true;
				break;
			case UPDATE_USER:
				if (result == REGISTRATION_RESULT_TYPE.UPDATE_SUCCESS)
					return true;
		}
		return false;
	}

	/**
	 * Flattens the reply into element name and trimmed text pairs in document order, ignoring
	 * attributes.
	 */
	private List<NameValuePair> parseAnswerXML(String xmlString) throws XmlPullParserException, IOException 
	{
		int eventType;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		boolean insideDocument = false;
		String tag = null;
		String attribute = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xxp = factory.newPullParser();
		xxp.setInput(new StringReader(xmlString));
		eventType = xxp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			switch(eventType) 
			{
			case XmlPullParser.START_DOCUMENT:
				insideDocument = true;
				break;
			case XmlPullParser.END_DOCUMENT:
				return nameValuePairs;
			case XmlPullParser.START_TAG:
				if (insideDocument)
				{
					tag = xxp.getName();
					// Resetting here keeps an earlier element's text off this one; an element with
					// no text gets a null value.
					attribute = null;
				}
				break;
			case XmlPullParser.END_TAG:
				if (insideDocument)
				{
					String closeTag = xxp.getName();
					if (closeTag != null && closeTag.length() > 0)
					{
						if (closeTag == tag)
							nameValuePairs.add(new BasicNameValuePair(tag, attribute));
					}
					// Cleared after every end tag, so an enclosing element's end tag finds tag
					// null and adds nothing; only innermost elements become pairs.
					tag = null;
					attribute = null;
				}
				break;
				
			case XmlPullParser.TEXT:
				if (insideDocument)
					attribute = xxp.getText().trim();
				break;
			}
			eventType = xxp.next();
		}
		return nameValuePairs;
	}

}
