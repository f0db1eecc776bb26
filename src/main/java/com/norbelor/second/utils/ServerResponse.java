/*
 * Sends HTTP GET or form-encoded POST requests, creating a new DefaultHttpClient per call, and
 * returns the response body as a string. For POST, the URL is a base plus a path: the base is
 * passed in or taken from the session's selected store, with a fixed default when it is empty. Any
 * failure is printed and yields null, and the connection manager is shut down after every call.
 * Calls block until the response arrives, which is why ItemUPCResponse makes them from
 * doInBackground.
 */
package com.norbelor.second.utils;

import com.norbelor.second.NorbeLorApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerResponse {

	public String callGetResponse(String url)
	{
		String str=null;
		HttpClient client=new DefaultHttpClient();
		// BasicResponseHandler throws for status codes of 300 or higher, so such replies end in
		// the catch and return null.
		ResponseHandler<String> resp=new BasicResponseHandler();
		
		try {
			
			UtilityFunctions.showLog("WEB SERVICE CALL | GET | URL >> " + url);

		HttpGet httpget=new HttpGet(url);
		str=client.execute(httpget, resp);
		
		} catch ( Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return str;
	}

	public String callPostResponse(String baseURL, String param, List<NameValuePair> nameValuePairs) {
		// baseURL must be non-null, since isEmpty is called on it directly.
		if(baseURL.isEmpty())
			baseURL = "https://api.example";
		String url = baseURL+param;
		
		return callPostApiCall(url, nameValuePairs);
		
		
	}
	
	public String callPostResponse(String param, List<NameValuePair> nameValuePairs) {
		String url = createUrl(param);
		
			return callPostApiCall(url, nameValuePairs);
		
		
	}

	public String createUrl(String param) {
		// The store URL is read from the session on every call, so changing the selected store
		// redirects all later requests.
		String baseURL = DataSingleton.getSessionData(NorbeLorApplication.getAppContext()).getSelectedStoreAppUrl();
		if(baseURL.isEmpty())
			baseURL = "https://api.example";
		String url = baseURL+param;
		return url;
	}

	private String callPostApiCall(String url,
			List<NameValuePair> nameValuePairs) {
		String str=null;
		DefaultHttpClient client=new DefaultHttpClient();
	try
		{	
			// parameters carry the session token, so only the URL is logged
			UtilityFunctions.showLog("WEB SERVICE CALL | POST | URL >> " +  url );
			
			
			HttpPost httpPost=new HttpPost(url);
			try {
					// If encoding fails, the request is still sent, with no body.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
	
			// The POST path does not check the status, so an error page's body is returned like
			// any other reply.
			HttpResponse r=client.execute(httpPost);	
			HttpEntity e1=r.getEntity();
			str=EntityUtils.toString(e1);
			
			
			UtilityFunctions.showLog("WEB SERVICE RESPONSE | POST | URL >> " + url + " Response >> " + str);
		
			}catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
		return str;
	}
}
