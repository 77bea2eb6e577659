/*
 * Fetches this device's configuration from a fixed HTTPS endpoint, saves it to local option stores
 * and answers each request through the caller's ResultReceiver. onHandleIntent reads the Action
 * extra, runs doGetConfiguration for GET_CONFIGURATION and sends the resulting status code.
 * doGetConfiguration builds a query from device identity and the caller's credentials, reads the
 * body with assembleResponse, cuts out sections with getXMLNode, flattens the registration block
 * with parseXMLSimpleNode, and commits the stores only when every section parses. On most
 * failures, checkIfExistingConfiguration turns the status into SUCCESS_PARTIAL when a usable
 * stored configuration exists.
 */
package com.cytetix.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cytetix.common.DeviceUID;
import com.cytetix.common.Utilities;
import com.cytetix.configuration.CommunicationsOptions;
import com.cytetix.configuration.ConfigurationDataOptions;
import com.cytetix.configuration.ContactInformationOptions;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.JourneyBillingOptions;
import com.cytetix.configuration.LocationOptions;
import com.cytetix.configuration.PendantOptions;
import com.cytetix.configuration.RCCOptions;
import com.cytetix.configuration.ThemeOptions;
import com.cytetix.configuration.UserInformationOptions;
import com.cytetix.security.Authenticate;
import com.cytetix.service.IntentResultReceiver.INTENT_RESULT_STATUS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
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

public class ConfigurationIntentService extends IntentService
{
    /**
     * Tag names searched for inside the android section. Pendant, JourneyBilling, theme and
     * contactinfo are optional and reset to defaults when absent. Matching is a plain text search,
     * so a tag must appear exactly as written, with no attributes and the same case.
     */
    private static final String     ThemeNodeName                    = "theme";
    private static final String     PendantOptionsNodeName           = "Pendant";
    private static final String     JourneyBillingNodeName           = "JourneyBilling";
    private static final String     ContactInformationNodeName       = "contactinfo";
    private static final String     RCCOptionsNodeName               = "RCCOptions";
    private static final String     LocationOptionsNodeName          = "locationOptions";
    private static final String     CommunicationsOptionsNodeName     = "communicationsOptions";

    /**
     * Set once, on the first handled intent, and reused afterwards; they fill the serialnum,
     * serialtype, appname and appver query parameters.
     */
    private DeviceUID               deviceUID;
    private String                  appVersion;
    private String                  appName;

    /**
     * Sent by the caller as the serializable Action extra; a missing extra is handled as
     * REQUEST_UNKNOWN, which answers ERROR without any network call.
     */
    public enum CONFIGURATION_REQUEST_TYPE
    {
        GET_CONFIGURATION( 1 ),
        REQUEST_UNKNOWN( 2 );

        public int value;
        private CONFIGURATION_REQUEST_TYPE(int value)               { this.value = value; }
    }

    public enum CONFIGURATION_RESULT_TYPE
    {
        OK( 10000 ),
        UNKNOWN_RESPONSE( 19999 );

        public int value;
        private CONFIGURATION_RESULT_TYPE(int value)               { this.value = value; }
    }

    //======================================================================================
    public ConfigurationIntentService()
    {
        // IntentService handles intents one at a time on a single worker thread, so two requests
        // never touch the fields below at once.
        super( "ConfigurationIntentService" );
    }

    //======================================================================================
    @Override protected void onHandleIntent(Intent intent)
    {
        // The null check means this runs only for the first intent that this service instance
        // handles.
        if ( deviceUID == null )
        {
            deviceUID = new DeviceUID( this );
            appVersion = Utilities.GetApplicationVersion( this );
            appName = Utilities.GetApplicationName( this );
        }

        INTENT_RESULT_STATUS status = INTENT_RESULT_STATUS.ERROR;

        // The caller must supply the Receiver extra. The reply bundle carries only the request
        // type, so the caller learns the outcome from the status code alone.
        ResultReceiver resultReceiver = intent.getParcelableExtra( "Receiver" );
        CONFIGURATION_REQUEST_TYPE requestType = (CONFIGURATION_REQUEST_TYPE)intent.getSerializableExtra( "Action" );

        if (requestType == null)
        {
            requestType = CONFIGURATION_REQUEST_TYPE.REQUEST_UNKNOWN;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable( "Action", requestType );

        switch ( requestType )
        {
            case GET_CONFIGURATION:
                status = doGetConfiguration( intent );
                break;

            case REQUEST_UNKNOWN:
                status = INTENT_RESULT_STATUS.ERROR;
                break;
        }

        // The result code is the status's integer value, for example SUCCESS_PARTIAL when the
        // fetch failed but a stored configuration is still usable.
        resultReceiver.send( status.getValue(), bundle );
    }

    //======================================================================================
    private HttpParams setConnectionParameters()
    {
        // New parameters are built for every request. With 20 s connect and read timeouts, a
        // server that stalls longer makes execute throw, which doGetConfiguration reports as
        // NO_SERVER.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout( httpParams, 20000 );                         // set the timeout
        HttpConnectionParams.setLinger( httpParams, 0 );                                        // set the lingering (0 means disabled)
        HttpConnectionParams.setSoTimeout( httpParams, 20000 );                                 // set the socket timeout
        HttpConnectionParams.setTcpNoDelay( httpParams, true );                                 // let's send even the small fragment of data

        return httpParams;
    }

    //======================================================================================
    private INTENT_RESULT_STATUS doGetConfiguration(Intent intent )
    {
        // Starts as ERROR, which the early returns below give. Those returns skip
        // checkIfExistingConfiguration, so missing credentials, no identity or no HTTP client
        // report ERROR even when a stored configuration exists.
        INTENT_RESULT_STATUS resultStatus = INTENT_RESULT_STATUS.ERROR;

        String callsignOld = intent.getStringExtra( CredentialOptions.Options.Callsign.name() );
        String domainOld = intent.getStringExtra( CredentialOptions.Options.Domain.name() );
        String chosenUserName = intent.getStringExtra( UserInformationOptions.Options.UserName.name() );

        // Callsign and domain must be non-empty, while the user name only has to be present; an
        // empty user name is still sent.
        if ( callsignOld == null || domainOld == null || chosenUserName == null || callsignOld.length() == 0 || domainOld.length() == 0 )
        {
            return resultStatus;
        }

        // Sent upper-cased as regid and regdomain, so "ab12" and "AB12" query the same
        // registration.
        String callsign = callsignOld.toUpperCase();
        String domain = domainOld.toUpperCase();

        // The generated value is sent in the identity request header; a null result stops before
        // any network use.
        String identity = Authenticate.generate( 1, null );
        if (identity == null)
        {
            return resultStatus;
        }

        HttpGet httpGet;
        HttpClient myclient;
        HttpResponse response;

        try
        {
            // URLEncodedUtils form-encodes each pair in UTF-8 and joins them with '&', so a user
            // name of "new user" is sent as username=new+user.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add( new BasicNameValuePair( "serialnum", deviceUID.DeviceId ) );
            nvps.add( new BasicNameValuePair( "serialtype", deviceUID.DeviceIdType.name() ) );
            nvps.add( new BasicNameValuePair( "appname", appName ) );
            nvps.add( new BasicNameValuePair( "appver", appVersion ) );
            nvps.add( new BasicNameValuePair( "platform", "Android" ) );
            nvps.add( new BasicNameValuePair( "regdomain", domain ) );
            nvps.add( new BasicNameValuePair( "regid", callsign ) );
            nvps.add( new BasicNameValuePair( "username", chosenUserName ) );
            String paramString = URLEncodedUtils.format( nvps, "utf-8" );
            String url = "https://config-server.example:2006/Service/GetConfig.aspx" + "?" + paramString;
            httpGet = new HttpGet( url );
            httpGet.addHeader( "identity", identity );
            // The client is built for the same endpoint with the timeouts above. A null client, or
            // any exception while building the request, ends with ERROR.
            myclient = SafetyLinkHttpClient.GetClient( "https://config-server.example:2006/Service/GetConfig.aspx", setConnectionParameters() );
            if ( myclient == null )
            {
                return resultStatus;
            }
        }
        catch (Exception e)
        {
            return resultStatus;
        }

        try
        {
            // A network failure maps to NO_SERVER, which becomes SUCCESS_PARTIAL when a stored
            // configuration exists.
            response = myclient.execute( httpGet );
        }
        catch (Exception e)
        {
            return checkIfExistingConfiguration( INTENT_RESULT_STATUS.NO_SERVER );
        }

        try
        {
            int responseCode = response.getStatusLine().getStatusCode();

            // Only 200 counts; any other status code is treated like an unreachable server.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.NO_SERVER );
            }

            String serverResponse = assembleResponse( response );

            // An empty body is treated as a content failure rather than a connection failure.
            // assembleResponse also returns an empty body when reading fails.
            if ( serverResponse == null || serverResponse.length() == 0 )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            // Both clients markers must be present, but the section lookups below search the whole
            // response, not just the text between them.
            int startNode = serverResponse.indexOf( "<clients>" );
            if ( startNode < 0 )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            int endNode = serverResponse.indexOf( "</clients>" );
            if ( endNode <= 0 )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            // getXMLNode keeps the enclosing tags, so regInformation is a complete element the
            // pull parser can read, and deviceInformation is the android element given to each
            // options parser.
            String regInformation = getXMLNode( "GeneratedElements", serverResponse );
            String deviceInformation = getXMLNode( "android", serverResponse );

            if ( regInformation == null )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            if ( deviceInformation == null )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            // A parser exception here goes to the outer catch and yields ERROR or SUCCESS_PARTIAL,
            // not FAILED.
            Map<String, String> regMap = parseXMLSimpleNode( regInformation );
            if ( regMap == null || regMap.size() == 0 )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            String configurationVersion = regMap.get( "ConfigVer" );
            String onlineLicenseExpireDate = regMap.get( "ExpireDateGMT" );
            String serverKey = regMap.get( "ServerKey" );
            String myKey = regMap.get( "MyKey" );

            // All four registration values are required; if one is missing, nothing from this
            // response is committed.
            if ( configurationVersion == null || onlineLicenseExpireDate == null || serverKey == null || myKey == null )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            Date parsedDate = null;

            try
            {
                // The expiry must be a plain yyyy-MM-dd date, which DateUtils reads in GMT. Parse
                // exceptions are swallowed and show up as a null date, giving FAILED.
                parsedDate = DateUtils.parseDate( onlineLicenseExpireDate, new String[]{"yyyy-MM-dd"} );
            } catch (Exception e) {}


            if ( parsedDate == null )
            {
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }

            // Assume success and let each section downgrade it. Every section is still parsed
            // after one fails, and the commit calls come only in the block below.
            resultStatus = INTENT_RESULT_STATUS.SUCCESS;

            CommunicationsOptions communicationsOptions = new CommunicationsOptions( this, false );
            if ( !communicationsOptions.parseXML( deviceInformation, CommunicationsOptionsNodeName, false ) )
            {
                resultStatus = INTENT_RESULT_STATUS.FAILED;
            }

            LocationOptions locationOptions = new LocationOptions( this, false );
            if ( !locationOptions.parseXML( deviceInformation, LocationOptionsNodeName, false ) )
            {
                resultStatus = INTENT_RESULT_STATUS.FAILED;
            }

            RCCOptions rccOptions = new RCCOptions( this, false );
            if ( !rccOptions.parseXML( deviceInformation, RCCOptionsNodeName, false ) )
            {
                resultStatus = INTENT_RESULT_STATUS.FAILED;
            }

            PendantOptions pendantOptions = new PendantOptions( this, false );
            // An absent optional section is not an error: its options are reset to defaults
            // instead, so a device element with no Pendant tag gets default pendant settings.
            if ( getXMLNode( PendantOptionsNodeName, deviceInformation ) != null )
            {
                if ( !pendantOptions.parseXML( deviceInformation, PendantOptionsNodeName, false ) )
                {
                    resultStatus = INTENT_RESULT_STATUS.FAILED;
                }
            }
            else
            {
                pendantOptions.resetToDefaults();
            }

            JourneyBillingOptions journeyBillingOptions = new JourneyBillingOptions( this, false );
            if ( getXMLNode( JourneyBillingNodeName, deviceInformation ) != null )
            {
                if ( !journeyBillingOptions.parseXML( deviceInformation, JourneyBillingNodeName, false ) )
                {
                    resultStatus = INTENT_RESULT_STATUS.FAILED;
                }
            }
            else
            {
                journeyBillingOptions.resetToDefaults();
            }

            ThemeOptions themeOptions = new ThemeOptions( this, false );
            if ( getXMLNode( ThemeNodeName, deviceInformation ) != null )
            {
                if ( !themeOptions.parseXML( deviceInformation, ThemeNodeName, false ) )
                {
                    resultStatus = INTENT_RESULT_STATUS.FAILED;
                }
            }
            else
            {
                themeOptions.resetToDefaults();
            }

            ContactInformationOptions contactInformationOptions = new ContactInformationOptions( this, false );
            if ( getXMLNode( ContactInformationNodeName, deviceInformation ) != null )
            {
                if ( !contactInformationOptions.parseXML( deviceInformation, ContactInformationNodeName, false ) )
                {
                    resultStatus = INTENT_RESULT_STATUS.FAILED;
                }
            }
            else
            {
                contactInformationOptions.resetToDefaults();
            }

            // The seven option stores are committed only when every section parsed; credentials
            // and configuration data are written after them.
            if ( resultStatus == INTENT_RESULT_STATUS.SUCCESS )
            {
                communicationsOptions.commit();
                locationOptions.commit();
                rccOptions.commit();
                pendantOptions.commit();
                journeyBillingOptions.commit();
                themeOptions.commit();
                contactInformationOptions.commit();

                CredentialOptions credentialOptions = new CredentialOptions( this, false );
                // The expiry is stored as epoch milliseconds of the parsed date, alongside both
                // keys from the registration block.
                credentialOptions.putLong( CredentialOptions.Options.LicenseExpire, parsedDate.getTime() );
                credentialOptions.putString( CredentialOptions.Options.ServerKey, serverKey );
                credentialOptions.putString( CredentialOptions.Options.MyKey, myKey );
                credentialOptions.commit();

                // Storing the version and the raw android element, with ForceGet cleared, is what
                // lets checkIfExistingConfiguration report SUCCESS_PARTIAL after a later failed
                // fetch.
                ConfigurationDataOptions configOptions = new ConfigurationDataOptions( this, false );
                configOptions.putString( ConfigurationDataOptions.Options.RegistrationServer, "https://config-server.example:2006/Service/GetConfig.aspx" );
                configOptions.putString( ConfigurationDataOptions.Options.Version, configurationVersion );
                configOptions.putString( ConfigurationDataOptions.Options.DeviceData, deviceInformation );
                configOptions.putBoolean( ConfigurationDataOptions.Options.ForceGet, false );
                configOptions.commit();
            }
            else
            {
                // One bad section discards the whole response. No commit runs, and the fallback
                // check decides between FAILED and SUCCESS_PARTIAL.
                return checkIfExistingConfiguration( INTENT_RESULT_STATUS.FAILED );
            }
        }
        catch (Exception e)
        {
            // Any exception during parsing or committing lands here; commits that already ran
            // before the exception are not undone.
            return checkIfExistingConfiguration( INTENT_RESULT_STATUS.ERROR );
        }

        return resultStatus;
    }

    //======================================================================================
    private INTENT_RESULT_STATUS checkIfExistingConfiguration(INTENT_RESULT_STATUS originalStatus )
    {
        // Falls back to SUCCESS_PARTIAL only when the stored version and device data are both
        // non-empty and ForceGet is false. With ForceGet set, a failed fetch reports its real
        // status, such as NO_SERVER.
        ConfigurationDataOptions configOptions = new ConfigurationDataOptions( this );

        String version = configOptions.getString( ConfigurationDataOptions.Options.Version, "" );
        String deviceData = configOptions.getString( ConfigurationDataOptions.Options.DeviceData, "" );
        boolean forceGet = configOptions.getBoolean( ConfigurationDataOptions.Options.ForceGet, false );

        if ( !version.isEmpty() && !deviceData.isEmpty() && !forceGet )
        {
            return INTENT_RESULT_STATUS.SUCCESS_PARTIAL;
        }

        return originalStatus;
    }

    //======================================================================================
    private String assembleResponse(HttpResponse httpResponse)
    {
        // Any failure while reading, including a missing entity, is swallowed and leaves the
        // result empty, because response is assigned only after the whole body has been read.
        String response = "";
        StringBuilder sb = new StringBuilder( "" );
        BufferedReader reader = null;
        InputStream content = null;

        try
        {
            content = httpResponse.getEntity().getContent();

            if ( content != null )
            {
                // InputStreamReader without a charset decodes with the platform default. readLine
                // drops line breaks, so a body with lines "<a>" and "<b>" becomes "<a><b>".
                reader = new BufferedReader(  new InputStreamReader( content ) );
                String line;

                while ( ( line = reader.readLine() ) != null )
                {
                    sb.append( line );
                }

                response = sb.toString();
            }
        }
        catch (Exception e) {}

        // The stream and the reader are each closed in their own try, so one failed close neither
        // stops the other nor loses the result.
        if ( content != null )
        {
            try { content.close(); } catch (Exception e) {}
        }

        if ( reader != null )
        {
            try { reader.close(); } catch (Exception e) {}
        }

        return response.trim();
    }

    //======================================================================================
    private String getXMLNode(String nodeName, String responseString )
    {
        String result = null;

        if ( responseString != null && responseString.length() != 0 )
        {
            if ( nodeName != null && nodeName.length() != 0 )
            {
                // Takes the first opening tag through the first closing tag, tags included: for
                // "theme" and "<android><theme><c>1</c></theme></android>" the result is
                // "<theme><c>1</c></theme>". The result is null when either tag is missing or an
                // input is empty.
                String xStart = "<" + nodeName + ">";
                String xEnd = "</" + nodeName + ">";

                int startIndex = responseString.indexOf( xStart );
                if (startIndex < 0 )
                {
                    return null;
                }

                int endIndex = responseString.indexOf( xEnd );
                if ( endIndex < 0 )
                {
                    return null;
                }

                String temp = responseString.substring( startIndex, endIndex + xEnd.length() ).trim();
                if ( temp == null || temp.length() == 0 )
                {
                    return null;
                }

                result = temp.trim();
            }
        }

        return result;
    }

    //======================================================================================
    private Map<String, String> parseXMLSimpleNode(String regInfo ) throws XmlPullParserException, IOException
    {
        boolean documentStarted = false;
        String currentTag = null;
        String currentValue = null;
        Map<String, String> dataMap = new HashMap<String, String>();

        // Namespace-aware parsing makes getName return the local name, so a prefixed tag is keyed
        // without its prefix.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware( true );
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput( new StringReader( regInfo ) );

        int event = xmlPullParser.getEventType();

        while ( event != XmlPullParser.END_DOCUMENT )
        {
            if ( event == XmlPullParser.START_DOCUMENT )
            {
                documentStarted = true;
            }
            else if ( event == XmlPullParser.END_DOCUMENT )
            {
                break;
            }
            else if ( documentStarted )
            {
                // Each start tag resets the pending text, so only a leaf element stores a value.
                // For "<GeneratedElements><ConfigVer>3</ConfigVer></GeneratedElements>" the map
                // gets ConfigVer=3, and the outer end tag finds currentTag already cleared. A leaf
                // with no text stores null, and a repeated tag keeps its last value.
                if ( event == XmlPullParser.START_TAG )
                {
                    currentTag = xmlPullParser.getName();
                    currentValue = null;
                }
                else if ( event == XmlPullParser.END_TAG )
                {
                    String pullerName = xmlPullParser.getName();

                    if ( pullerName != null && pullerName.length() > 0 )
                    {
                        if ( pullerName == currentTag )
                        {
                            dataMap.put( currentTag, currentValue );
                        }
                    }

                    currentTag = null;
                    currentValue = null;
                }
                else if ( event == XmlPullParser.TEXT )
                {
                    currentValue = xmlPullParser.getText().trim();
                }
            }

            event = xmlPullParser.next();
        }

        return dataMap;
    }
}
