/*
 * Builds an Apache HttpClient matched to a URL's scheme. GetClient returns a plain client for
 * http, and for https one whose https scheme uses a TLS socket factory with strict hostname
 * checks. Null is returned for a null or empty URL, null params, any other scheme, or any failure
 * while setting up TLS, and callers treat that null as no server.
 */
package com.cytetix.service;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class SafetyLinkHttpClient 
{
	public static HttpClient GetClient(String url, HttpParams params)
	{
		HttpClient httpClient = null;
		
		if (url == null || url.isEmpty() || params == null)
			return null;

		if (url.toLowerCase().indexOf("http:") == 0)
		{
			httpClient = new DefaultHttpClient(params);
		} 
		else if(url.toLowerCase().indexOf("https:") == 0)
        { 
			httpClient = sslClient(new DefaultHttpClient(params));
		}
		
		return httpClient;

	}

	/**
	 * Registers the TLS factory on port 443 in the given client's scheme registry, then returns a
	 * new client sharing that connection manager and params.
	 */
	private static HttpClient sslClient(HttpClient client) 
	{
		if (client == null)
			return null;
        try 
        {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) 
        {
            return null;
        }
	}
}
