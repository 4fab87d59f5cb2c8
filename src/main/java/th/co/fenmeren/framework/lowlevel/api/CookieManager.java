/*
 * Keeps one shared cookie jar, a Hashtable from cookie name to value, fed by response headers and
 * read back into request headers. keepCookieFromHeader takes Set-Cookie values, a String or a
 * String[], joins them with "; ", splits them into pieces and stores each piece as a name and a
 * value. addCookieToHeader turns the whole jar into one Cookie header. HttpThread calls
 * addCookieToHeader as each request is queued and keepCookieFromHeader after each response, so
 * cookies a response sets go out on requests queued after it is handled.
 */
package th.co.fenmeren.framework.lowlevel.api;

import java.util.Enumeration;
import java.util.Hashtable;

import th.co.fenmeren.framework.lowlevel.utils.StringUtil;

public class CookieManager {
	private static final String TEXT_SPLIT_KEY_VALUE = "=";
	private static final String HEADER_COOKIE = "Cookie";
	private static final String HEADER_SETCOOKIE = "Set-Cookie";
	private static final String TEXT_SPLIT_COOKIE = "; ";
		
	private static CookieManager instance = null;
	/**
	 * Cookie name to value, both Strings. A name stored again replaces its old value, and
	 * enumeration order is the Hashtable's, not the order added.
	 */
	private Hashtable cookies = new Hashtable();
	
	private CookieManager(){
		
	}
	
	public static CookieManager getInstance(){
		if(instance==null)
			instance = new CookieManager();
		
		return instance;
	}

	/**
	 * Every header key is compared case-insensitively, so "set-cookie" and "Set-Cookie" both
	 * count. A null or empty table only logs the current jar.
	 */
	public void keepCookieFromHeader(Hashtable headersTable){
		printHashtable(cookies);	
		if (headersTable == null||headersTable.isEmpty()){
			return ;
		}
		Enumeration keys = headersTable.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if( key.toLowerCase().equals(HEADER_SETCOOKIE.toLowerCase())){				
				addCookie(headersTable.get(key));
			}
		}
	}
	
	
	/**
	 * A "Cookie" header the caller already set (exact case only) is merged into the jar first and
	 * then overwritten with the whole jar, so the caller's pairs are kept but may be reordered. A
	 * null table is replaced by a new one, and an empty jar adds no Cookie header. The passed
	 * table is changed in place and returned.
	 */
	public Hashtable addCookieToHeader(Hashtable headersTable){
		if (headersTable != null&&!headersTable.isEmpty()){
			if(headersTable.containsKey(HEADER_COOKIE)){
				
				addCookie(headersTable.get(HEADER_COOKIE));
			}
		}		
		
		if(headersTable==null){
			headersTable = new Hashtable();					
		}
		String cookieHeader = getHeaderCookieString();			
		if(cookieHeader!=null){
			headersTable.put(HEADER_COOKIE, cookieHeader);
		}
		
		return headersTable;
	}
	
	//######################################
	// Clear Cookie
	//######################################
	public void clearCookie(){
		cookies.clear();
	}
	//######################################
	// Convert Cookie Object to String
	//######################################		
	private static String convertCookieObjectToString(Object object){
		String cookies = "";
		if(object instanceof String ){
			cookies = (String)object; 
		}else if(object instanceof String[ ]){
			String[] cookiesArray = (String[])object;
			for(int i=0;i<cookiesArray.length;i++){
				String string = cookiesArray[i];
				if(i!=0){
					cookies += TEXT_SPLIT_COOKIE;
				}				
				cookies += string;
			}
		}else{
			System.out.println("error getCookiesText not instanceof String, String[] "+object);
		}			
		return cookies;
	}	
	
	
	
	//######################################
	// Add Cookie to Hashtable
	//######################################		
	private void addCookie(Object cookies){
		System.out.println("addCookie Object");
		String cookiesText = convertCookieObjectToString(cookies);
		addCookie(cookiesText);
	}	
	private void addCookie(String cookiesText){
		System.out.println("addCookie "+cookiesText);
		String [] newCookies = StringUtil.split(cookiesText, TEXT_SPLIT_COOKIE);
		addCookie(newCookies);
	}
	private void addCookie(String[] newCookies){
		System.out.println("addCookie "+newCookies.length);
		for(int i=0;i<newCookies.length;i++){
			System.out.println("addCookie i"+i+" "+newCookies[i]);
			// The name is the first piece and the value all that follows the first "=". A piece with
			// no "=" is stored with an empty value. Every "; " piece becomes its own entry, attributes
			// included.
			String [] newCookie = StringUtil.split(newCookies[i], TEXT_SPLIT_KEY_VALUE);
			String keyCookie = newCookie[0];
			String valueCookie = "";
			if(newCookie.length>1){
				valueCookie = newCookies[i].substring(keyCookie.length()+1);
			}			
			System.out.println("addCookie keyCookie"+keyCookie+" valueCookie "+valueCookie);
			// A name seen again overwrites its earlier value, so attribute pieces such as "Path=/"
			// from several cookies collapse to one entry.
			cookies.put(keyCookie, valueCookie);
		}
	}
	//######################################
	// Convert Cookies Hashtable to Header String
	//######################################		
	public String getHeaderCookieString(){
		if(cookies==null)
			return null;
		String cookieHeader = "";
		if(cookies!=null&&!cookies.isEmpty()){
			Enumeration keys = cookies.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();	
				String value = (String)cookies.get(key);
				if (!cookieHeader.equals("")) {
					cookieHeader += TEXT_SPLIT_COOKIE;
				}
				cookieHeader += key+TEXT_SPLIT_KEY_VALUE+value;
			}	
		}else{
			cookieHeader = null;
		}
		return cookieHeader ;
	}
	
	//######################################
	// Print Hashtable
	//######################################
	public static void printHashtable(Hashtable headersTable){
		
		if(headersTable==null||headersTable.size()==0)
			return;
		Enumeration keys = headersTable.keys();
		while (keys.hasMoreElements()) {
			try{
				String key = (String) keys.nextElement();
				Object value = headersTable.get(key);
				System.out.println("key "+key+" value "+value);
				if(value instanceof String){
				}else if(value instanceof String[] ){
					String[] valueArray = (String[]) value;
					for(int i = 0;i<valueArray.length;i++){
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
