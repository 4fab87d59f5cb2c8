/*
 * Runs HTTP GET and form POST requests one at a time on a single background worker thread and
 * reports each result to the caller's IHTTPRequest. sendHTTPGet and sendHTTPPost attach the stored
 * cookies, append the request as one task across seven parallel Vectors, then wake the worker. run
 * always takes index 0, so tasks run in the order queued. After each request the worker stores
 * returned Set-Cookie values in CookieManager, then calls finishWithSuccess or finishWithError
 * with the caller's tag. While the queue is empty the worker waits on this object.
 */
package th.co.fenmeren.framework.lowlevel.api;

import android.util.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;

import th.co.fenmeren.framework.lowlevel.specific.api.HttpConstant;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtil;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtilData;

public class HttpThread extends Thread{
	/**
	 * Index i of each of the seven Vectors belongs to the same task, so every add and remove must
	 * touch all seven together.
	 */
	Vector bodies = new Vector();
	Vector<List<NameValuePair>> nvps = new Vector<List<NameValuePair>>();
	Vector urls = new Vector();
	Vector modes = new Vector();
	Vector callbacks = new Vector();
	Vector tags = new Vector();
	Vector headers = new Vector();
	/**
	 * This flag is checked only at the top of the loop. After close() the worker finishes its
	 * current task, and an idle worker exits only after its next wake-up.
	 */
	boolean mRunning = true;

	public static final int MODE_GET = 0;
	public static final int MODE_POST = 1;

	private static HttpThread instance;

	public void close(){
		mRunning = false;
	}
	public static HttpThread getInstance() {
		if (instance == null) {
			instance = new HttpThread();
			instance.start();
		}
		return instance;
	}

	private void setTask(String url,String body, List<NameValuePair> nameValuePairs, int mode,
			IHTTPRequest callback, String tag, Hashtable mheader) {
		// One sender at a time, so two senders can't interleave their entries across the Vectors.
		synchronized (urls) {
			urls.addElement(url);
			bodies.addElement(body);
			nvps.addElement(nameValuePairs);
			modes.addElement(new Integer(mode));
			callbacks.addElement(callback);
			tags.addElement(tag);
			headers.addElement(mheader);
		}
	}

	public void sendHTTPGet(String url,Hashtable header, String tag, IHTTPRequest listener) {
		// addCookieToHeader returns a new table when header is null, so the queued task always
		// carries a non-null table for HttpUtil to iterate.
		setTask(url,"", null,MODE_GET, listener, tag,CookieManager.getInstance().addCookieToHeader(header));
		goThread();
	}

	public void sendHTTPPost(String url, String body, List<NameValuePair> nameValuePairs, Hashtable header,
			String tag, IHTTPRequest listener) {
		setTask(url, body,nameValuePairs,MODE_POST, listener, tag,CookieManager.getInstance().addCookieToHeader(header));
		goThread();
	}

	/**
	 * Tasks are removed before they run, so this is false while the last queued request is still
	 * in flight.
	 */
	public boolean hasTask() {
		return urls.size() != 0;
	}


	public synchronized void run() {
		while(mRunning) {
			if(urls.size()>0) {
				try {
					boolean excep = false;
					HttpUtilData data;


					// The head task is copied out of every Vector before it is removed from each,
					// which keeps all seven aligned.
					String url = (String)urls.elementAt(0);
					String body = (String)bodies.elementAt(0);
					List<NameValuePair> nameValuePairs = nvps.elementAt(0);
					int mode = ((Integer)modes.elementAt(0)).intValue();
					IHTTPRequest callback = (IHTTPRequest)callbacks.elementAt(0);
					String tag = (String)tags.elementAt(0);
					Hashtable header = (Hashtable)headers.elementAt(0);
					urls.removeElementAt(0);
					bodies.removeElementAt(0);
					nvps.removeElementAt(0);
					modes.removeElementAt(0);
					callbacks.removeElementAt(0);
					tags.removeElementAt(0);
					headers.removeElementAt(0);
					try {
						System.out.println("--url--");
						System.out.println(url+"?"+body);

						System.gc();
						if(mode == MODE_GET){

							data = getContent(url,body,header); 

							Log.d("EarnZ","res-get: "+data.getRes());
							Log.d("EarnZ","header-get: "+data.getReturnHeader());
						}
						else{

							data = postContent(url,body, nameValuePairs,header);

							Log.d("EarnZ","res-post: "+data.getRes());
							Log.d("EarnZ","header-post: "+data.getReturnHeader());
						} 
						// HttpUtil reports a failed request as an error code instead of throwing.
						excep = !data.getErrorCode().equals("");
						// Re-decode as UTF-8 unless the response already holds a character beyond
						// ISO-8859-1, Thai for one: then HttpUtil read it in its declared charset
						boolean isUnicode = false;
						for(int i=0;i<data.getRes().length();i++){
							char ch = data.getRes().charAt(i);
							if(ch>255){
								isUnicode = true;
								break;
							}
						}
						if(!isUnicode){
							// E.g. the UTF-8 bytes of "é", read as ISO-8859-1, arrive as the two
							// chars "Ã©". Getting those bytes back and decoding them as UTF-8
							// restores "é".
							data.setRes(new String(data.getRes().getBytes("iso-8859-1"), "utf-8"));

						}	
						
						System.gc();
					}catch(Exception e) {

						System.out.println("error getContent "+e);
						e.printStackTrace();
						excep = true;
						data = new HttpUtilData();

						// An exception whose message is a status code as text, e.g. "408", is
						// reported with that code. Any message not matched falls to
						// statusCode_Other.
						if((HttpConstant.statusCode_Timeout+"").equals(e.getMessage())){
							data.setErrorCode(HttpConstant.statusCode_Timeout+"");
						}else if((HttpConstant.statusCode_NoInternet+"").equals(e.getMessage())){
							data.setErrorCode(HttpConstant.statusCode_NoInternet+"");
						}else if((HttpConstant.statusCode_NoInternet+"").equals(e.getMessage())){
							data.setErrorCode(HttpConstant.statusCode_NoInternet+"");
						}
						else if("nobbpermission".equals(e.getMessage())){
							data.setErrorCode("456");
						}
						else{
							data.setErrorCode(HttpConstant.statusCode_Other+"");
						}
					}

					// Save cookie
					CookieManager.getInstance().keepCookieFromHeader(data.getReturnHeader());				
					if(!excep){
						callback.finishWithSuccess(tag, data.getRes(), data.getReturnHeader());
					}else{
						callback.finishWithError(tag, data.getErrorCode(), "", data.getReturnHeader());
					}
					System.gc();
				}catch(Exception e) {
					System.out.println("error while " +e);
					e.printStackTrace();
					continue;
				}
			}
			else {
				try {
					// run holds this object's monitor for its whole loop and releases it only
					// here, until go() calls notify.
					wait();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * notify runs on a new thread because go() needs the monitor that run holds until it waits.
	 * Calling it on the sender's thread would block that sender until the worker went idle.
	 */
	private void goThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				go();
			}
		}).start();
	}

	private synchronized void go() {
		try {
			notify();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rethrows after printing so that run's catch can turn the exception into an error code.
	 */
	private  HttpUtilData postContent(String url,String body, List<NameValuePair> nameValuePairs,Hashtable header)
			throws Exception {
			try {
				return new HttpUtil().doPost(url,body,nameValuePairs,header);
			}
			catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
	}

	private  HttpUtilData getContent(String url,String body,Hashtable header) throws Exception{
		try {
			return new HttpUtil().doGet(url,body,header);
		}catch (Exception e){
			e.printStackTrace();
			throw e;
		}
	}
}
