/*
 * Performs one HTTP request per call with the Apache HttpClient and packs the outcome into an
 * HttpUtilData. doRequest builds a GET or a form-encoded POST, copies the caller's headers onto it
 * and executes it with 30-second timeouts. It then stores the response headers in the result,
 * gathering all Set-Cookie values into one String[], and reads the body as text in the declared
 * charset. doRequestByte does a plain GET and returns the raw body bytes, or null on failure. Each
 * call builds a fresh client from getNewHttpClient and shuts its connection manager down when
 * done, so nothing is kept between calls.
 */
package th.co.fenmeren.framework.lowlevel.specific.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

import th.co.fenmeren.framework.lowlevel.specific.api.HttpConstant;

public class HttpUtil extends HttpUtilAbstract{

	public static final int MODE_GET  = 0;
	public static final int MODE_POST = 1;    
	private static final String TEXT_SPLIT_HEADER = "; ";
	private HttpResponse response;

	/**
	 * Registers http on port 80 and https on 443 with the default SSL socket factory, over a
	 * thread-safe connection manager, with HTTP/1.1 and UTF-8 as the default content charset. If
	 * any of that setup throws, a plain DefaultHttpClient is returned instead, so a client is
	 * always returned.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient ret = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			ret = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			ret = new DefaultHttpClient();
		}
			return ret;
		}

		public byte[] doRequestByte(String url) throws IOException,Exception{
			HttpClient httpclient = getNewHttpClient();
			HttpParams params = httpclient.getParams();
			// Both values are in milliseconds: 30 s to connect and 30 s waiting for data while
			// reading before the request fails.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			boolean pass;
			int statusCode;
			byte[] data = null;
			try {
				HttpContext localContext = new BasicHttpContext();
				HttpGet httpGet = null;

				Log.d("Tle", "URL: "+url);
				httpGet= new HttpGet(url);
				HttpResponse response = httpclient.execute(httpGet, localContext);

				HttpEntity entity = response.getEntity();

				Log.d("Tle", "----------------------------------------");
				statusCode = response.getStatusLine().getStatusCode();
				Log.d("Tle", "Response returned status code " + statusCode);
				if (entity != null){
					Log.d("Tle", "Response content length: " + entity.getContentLength());  
				}
				Log.d("Tle", "----------------------------------------");
				// A response without an entity makes _getResponseBodyByte throw, and the generic
				// catch turns that into a null result.
				data = _getResponseBodyByte(entity);
				Log.d("Tle","res: "+ data);
				pass = true;
			}catch(HttpHostConnectException e){
				Log.e("Tle", "No internet: " + e, e);
				statusCode = HttpConstant.statusCode_NoInternet;
				pass = false;
			}
			catch(ConnectTimeoutException e){
				Log.e("Tle", "Timeout: " + e, e);
				statusCode = HttpConstant.statusCode_Timeout;
				pass = false;	
			}
			catch(Exception e){
				Log.e("Tle", "Error: " + e, e);
				statusCode = HttpConstant.statusCode_Other;
				pass = false;	
			}
			finally{
				httpclient.getConnectionManager().shutdown();
			}
			// Any status code, 404 or 500 included, still returns the body. Only an exception
			// gives null, and the status code is logged but never returned.
			if(!pass){
				data = null;
			}
			return data;	

		}

		@Override
		public HttpUtilData doRequest(String url, byte[] query,
				List<NameValuePair> nameValuePairs, int requestMethod,
				Hashtable headersTable) throws IOException,Exception {

			HttpClient httpclient = getNewHttpClient();
			String res = "";
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			boolean pass;
			int statusCode;
			HttpUtilData data = new HttpUtilData();
			try {
				HttpContext localContext = new BasicHttpContext();
				HttpGet httpGet = null;
				HttpPost httpPost = null;

				Log.d("Tle", "URL: "+url);
				if(requestMethod == MODE_GET){  

					httpGet= new HttpGet(url);
					// Needs a non-null table whose values are Strings, except for a String[] under
					// the exact key "Set-Cookie", which is sent as one Cookie header built from
					// its first two elements. A null table or any other value type throws inside
					// the try and ends as statusCode_Other.
					Iterator it = headersTable.entrySet().iterator();
					while (it.hasNext()){
						Map.Entry pairs = (Map.Entry) it.next();
						if(pairs.getValue() instanceof String[] && pairs.getKey().equals("Set-Cookie")){
							String[] tmp = (String[]) pairs.getValue();
							Log.d("Tle","put Header: "+pairs.getKey()+" "+tmp[0]+TEXT_SPLIT_HEADER+tmp[1]);
							httpGet.addHeader("Cookie",tmp[0]+TEXT_SPLIT_HEADER+tmp[1]);
						}else{
							Log.d("Tle","put Header: "+pairs.getKey()+" "+pairs.getValue());
							httpGet.addHeader((String) pairs.getKey(), (String) pairs.getValue());
						}
					}
					response = httpclient.execute(httpGet, localContext);
				}
				else{    			

					httpPost= new HttpPost(url);

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					Iterator it = headersTable.entrySet().iterator();
					while (it.hasNext()){
						Map.Entry pairs = (Map.Entry) it.next();
						if(pairs.getValue() instanceof String[] && pairs.getKey().equals("Set-Cookie")){
							String[] tmp = (String[]) pairs.getValue();
							Log.d("Tle","put Header: "+pairs.getKey()+" "+tmp[0]+TEXT_SPLIT_HEADER+tmp[1]);
							httpPost.addHeader("Cookie",tmp[0]+TEXT_SPLIT_HEADER+tmp[1]);
						}else{
							Log.d("Tle","put Header: "+pairs.getKey()+" "+pairs.getValue());
							httpPost.addHeader((String) pairs.getKey(), (String) pairs.getValue());
						}
					}


					response = httpclient.execute(httpPost, localContext);
				} 
				HttpEntity entity = response.getEntity();

				int i;
				Header h[] = response.getAllHeaders();
				int index = 0;
				// One slot for each Set-Cookie value, whatever the name's case, e.g. {"a=1", "b=2"}.
				String[] cookie = new String[response.getHeaders("Set-Cookie").length];
				Log.d("Tle", "----------------------------------------");
				for(i = 0;i<h.length;i++){
					Log.d("Tle","header["+i+"] "+h[i].getName()+" : "+h[i].getValue());
					if(h[i].getName().equalsIgnoreCase("Set-Cookie")){
						cookie[index] = h[i].getValue();
						index++;
					}else{
						// A repeated non-cookie header keeps only its last value, e.g. two Vary
						// headers leave the second.
						data.getReturnHeader().put(h[i].getName(), h[i].getValue());						
					}
					// The cookie array is stored once, at the last header. A response with no
					// Set-Cookie header gets no Set-Cookie entry.
					if(i==h.length-1&&index>0){
						data.getReturnHeader().put("Set-Cookie", cookie);
					}
				}

				Log.d("Tle", "----------------------------------------");

				// The status is only logged, so a 404 or 500 with a readable body is returned as
				// success with no error code.
				statusCode = response.getStatusLine().getStatusCode();
				Log.d("Tle", "Response returned status code " + statusCode);
				if (entity != null){
					Log.d("Tle", "Response content length: " + entity.getContentLength());  
				}
				Log.d("Tle", "----------------------------------------");
				res = _getResponseBody(entity);
				Log.d("Tle","res: "+ res);
				pass = true;
			}catch(HttpHostConnectException e){
				Log.e("Tle", "No internet: " + e);
				statusCode = HttpConstant.statusCode_NoInternet;
				pass = false;
			}
			catch(ConnectTimeoutException e){
				Log.e("Tle", "Timeout: " + e);
				statusCode = HttpConstant.statusCode_Timeout;
				pass = false;	
			}
			catch(Exception e){
				Log.e("Tle", "Error: " + e);
				statusCode = HttpConstant.statusCode_Other;
				pass = false;	
			}
			finally{
				// Runs on every path, so each call's connections are closed and the client is not
				// reused.
				httpclient.getConnectionManager().shutdown();
			}
			// On failure res stays unset, and any headers copied before the exception remain in
			// data.
			if(pass){
				data.setRes(res);
			}else{
				data.setErrorCode(statusCode+"");
			}
			return data;
		}
	
	/**
	 * A null entity throws, while a missing content stream gives "". The stream is decoded in the
	 * charset named by Content-Type, else HTTP.DEFAULT_CONTENT_CHARSET, which is ISO-8859-1;
	 * HttpThread re-decodes such text as UTF-8 when no character exceeds 255. A Content-Length of
	 * -1, meaning unknown, passes the size check.
	 */
	public  String _getResponseBody(final HttpEntity entity) throws IOException, ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}

		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = HTTP.DEFAULT_CONTENT_CHARSET;
		}

		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();		

		try {
			char[] tmp = new char[1024];
			int l;
			// Reads 1024 chars at a time until read returns -1. Closing the reader in finally also
			// closes the entity stream.
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}

		return buffer.toString();
	}

	/**
	 * Makes the same checks as _getResponseBody but returns the raw bytes, or null when the entity
	 * has no content stream. The buffer starts empty and grows as chunks are appended.
	 */
	public  byte[] _getResponseBodyByte(final HttpEntity entity) throws IOException, ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return null;
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}

		ByteArrayBuffer byteArrayOutput = new ByteArrayBuffer(0);
		try {
			byte[] tmp = new byte[1024];
			int l;
			while ((l = instream.read(tmp)) != -1) {
				byteArrayOutput.append(tmp, 0, l);
			}
		} finally {
			instream.close();
		}

		return byteArrayOutput.toByteArray();
	}

	/**
	 * Takes the charset parameter of the first Content-Type element, e.g. "text/html;
	 * charset=UTF-8" gives "UTF-8". No Content-Type, no element or no charset gives null.
	 */
	public  String getContentCharSet(final HttpEntity entity) throws ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}
}
