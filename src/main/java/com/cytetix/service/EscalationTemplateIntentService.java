/*
 * Fetches escalation template data over HTTP on the service's background worker and reports a
 * status code and a Bundle to the ResultReceiver that came in the intent. onHandleIntent reads the
 * request type from the ACTION_TAG extra and dispatches through doGetTemplateData to
 * buildIssueGetExchange. That method leaves any reply text in responseNameValuePairs, which
 * onHandleIntent then copies into the result Bundle before sending. The field is cleared at the
 * start of each request, so a reply never carries data from an earlier one.
 */
package com.cytetix.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EscalationTemplateIntentService extends IntentService
{
    public static final String TAG = EscalationTemplateIntentService.class.getCanonicalName();
    public static final String EXTRA_DATA_TAG = "ResultData";
    public static final String ESCALATION_URL = "EscalationURL";
    public static final String ESCALATION_ID  = "EscalationID";
    public static final String TEMPLATE_VERSION = "TemplateVersion";

    /**
     * Written only by buildIssueGetExchange and read by onHandleIntent after dispatch; null or
     * empty means the result Bundle holds only the echoed action.
     */
    private List<NameValuePair> responseNameValuePairs;

    /**
     * Request kinds travel as a Serializable under ACTION_TAG; the int values are not used by this
     * class.
     */
    public enum ESCALATION_TEMPLATE_REQUEST_TYPE
    {
        GET_TEMPLATE_DATA (1),

        REQUEST_UNKNOWN (5);

        public int value;

        private ESCALATION_TEMPLATE_REQUEST_TYPE(int value) { this.value = value; }
    }

    public EscalationTemplateIntentService()
    {
        super("EscalationTemplateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        ESCALATION_TEMPLATE_REQUEST_TYPE rt;
        IntentResultReceiver.INTENT_RESULT_STATUS rc = IntentResultReceiver.INTENT_RESULT_STATUS.ERROR;
        // Reset per intent so pairs left by a previous request are not sent again.
        responseNameValuePairs = null;

        // The caller must supply the receiver under RECEIVER_TAG, because the final send runs on
        // every path and has no other way to report.
        ResultReceiver rec = intent.getParcelableExtra(IntentResultReceiver.RECEIVER_TAG);

        rt = (ESCALATION_TEMPLATE_REQUEST_TYPE)intent.getSerializableExtra(IntentResultReceiver.ACTION_TAG);
        // A missing action becomes REQUEST_UNKNOWN, which reaches send with the initial ERROR
        // status.
        rt = (rt != null) ? rt : ESCALATION_TEMPLATE_REQUEST_TYPE.REQUEST_UNKNOWN;
        Bundle res = new Bundle();
        // The action is echoed back so the caller can tell which request a result answers.
        res.putSerializable(IntentResultReceiver.ACTION_TAG, rt);
        switch(rt)
        {
            case GET_TEMPLATE_DATA:
                rc = doGetTemplateData(intent);
                break;

            case REQUEST_UNKNOWN:
            default:
                break;
        }
        if ((responseNameValuePairs != null) && (responseNameValuePairs.size() > 0))
        {
            for (NameValuePair v : responseNameValuePairs)
                res.putString(v.getName(), v.getValue());
        }

        // The enum is sent as its int code, for example SUCCESS goes out as 2.
        rec.send(IntentResultReceiver.INTENT_RESULT_STATUS.getValue(rc), res);
    }

    /**
     * Uses 20000 ms for both connect and read timeouts, a linger of 0 and TCP no-delay.
     */
    private HttpParams setConnectionParameters()
    {
        HttpParams params;

        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setLinger( params , 0 );
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setTcpNoDelay(params,true);
        return params;
    }

    private IntentResultReceiver.INTENT_RESULT_STATUS doGetTemplateData(Intent intent)
    {
        return buildIssueGetExchange(ESCALATION_TEMPLATE_REQUEST_TYPE.GET_TEMPLATE_DATA, intent);
    }

    /**
     * Joins the body's lines with their line breaks removed, then trims; for example the lines
     * "<a>" and " <b/>" give "<a> <b/>". Any read failure or a null stream yields an empty string.
     */
    private String assembleResponse(HttpResponse response)
    {
        InputStream inStream;
        BufferedReader reader;
        StringBuilder sb = new StringBuilder("");
        String s;
        String ret = "";

        inStream = null;
        reader = null;
        try
        {
            inStream = response.getEntity().getContent();
            if (inStream != null)
            {
                reader = new BufferedReader(new InputStreamReader(inStream));
                while ((s = reader.readLine()) != null)
                    sb.append(s);
                ret = sb.toString();
            }
        }
        catch (Exception ex) { }

        // Both the stream and the reader are closed, and close failures are ignored.
        if (inStream != null)
        {
            try { inStream.close(); }
            catch(Exception ex) { }
        }

        if (reader != null)
        {
            try { reader.close(); }
            catch(Exception ex) { }
        }
        return ret.trim();
    }

    /**
     * Returns ERROR if any extra is missing or empty, or on any unexpected exception. Returns
     * NO_SERVER when there is no client, when execute throws, or when the status is not 200. A
     * reply with "<noupdates" gives SUCCESS_PARTIAL, one with "<templateoptions>" gives SUCCESS,
     * and any other reply, empty included, gives FAILED.
     */
    private IntentResultReceiver.INTENT_RESULT_STATUS buildIssueGetExchange(ESCALATION_TEMPLATE_REQUEST_TYPE req, Intent intent)
    {
        String targetURL;
        String escalationID;
        String templateVersion;
        String contactURL;
        IntentResultReceiver.INTENT_RESULT_STATUS ret = IntentResultReceiver.INTENT_RESULT_STATUS.ERROR;

        targetURL = intent.getStringExtra(ESCALATION_URL);
        escalationID = intent.getStringExtra(ESCALATION_ID);
        templateVersion = intent.getStringExtra(TEMPLATE_VERSION);
        if ((targetURL == null) || (escalationID == null) || (templateVersion == null)
        || (targetURL.length() == 0) || (escalationID.length() == 0) || (templateVersion.length() == 0))
            return ret;

        try
        {
            List<NameValuePair> requestParams;
            HttpResponse response;
            HttpGet get;
            HttpClient client;

            requestParams = new ArrayList<NameValuePair>(1);
            requestParams.add(new BasicNameValuePair("version", templateVersion));

            contactURL = targetURL + "?" + URLEncodedUtils.format(requestParams, "utf-8");

            get = new HttpGet(contactURL);
            // The escalation ID is sent as a request header rather than in the query string.
            get.addHeader("escalationid", escalationID);

            // A null client is reported as NO_SERVER rather than ERROR.
            client = SafetyLinkHttpClient.GetClient(targetURL, setConnectionParameters());
            if (client == null)
                return IntentResultReceiver.INTENT_RESULT_STATUS.NO_SERVER;

            try
            {
                response = client.execute(get);
            }
            catch (Exception ex)
            {
                // Log.e throws if the message is null, so the message is passed through
                // String.valueOf to keep this path returning NO_SERVER.
                Log.e(TAG, String.valueOf(ex.getMessage()));
                return IntentResultReceiver.INTENT_RESULT_STATUS.NO_SERVER;
            }
            // Only a 200 status is accepted; any other code, including other 2xx codes, counts as
            // NO_SERVER.
            if (response.getStatusLine().getStatusCode() != 200)
                return IntentResultReceiver.INTENT_RESULT_STATUS.NO_SERVER;

            String rc2 = assembleResponse(response);
            if ((rc2 != null) && (rc2.length() != 0))
            {
                // The "<noupdates" check runs first, so a body that holds both markers counts as
                // SUCCESS_PARTIAL.
                if (rc2.indexOf("<noupdates") >= 0)
                {
                    responseNameValuePairs = new ArrayList<NameValuePair>();
                    // The caller gets the fixed text "<noupdates />" instead of the raw body.
                    responseNameValuePairs.add(new BasicNameValuePair(EXTRA_DATA_TAG, "<noupdates />"));
                    ret = IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS_PARTIAL;
                }
                else if (rc2.indexOf("<templateoptions>") >= 0)
                {
                    responseNameValuePairs = new ArrayList<NameValuePair>();
                    // The whole trimmed body is passed back under EXTRA_DATA_TAG.
                    responseNameValuePairs.add(new BasicNameValuePair(EXTRA_DATA_TAG, rc2));
                    ret = IntentResultReceiver.INTENT_RESULT_STATUS.SUCCESS;
                }
                else
                    ret = IntentResultReceiver.INTENT_RESULT_STATUS.FAILED;
            }
            else
                ret = IntentResultReceiver.INTENT_RESULT_STATUS.FAILED;
        }
        catch (Exception ex) { ret = IntentResultReceiver.INTENT_RESULT_STATUS.ERROR; }

         return ret;
    }
}
