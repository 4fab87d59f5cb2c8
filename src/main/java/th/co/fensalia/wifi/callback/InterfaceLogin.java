/*
 * Connects a login screen to Authenticate: authen reads the getters, and the callbacks return a
 * field error or a status string.
 */
package th.co.fensalia.wifi.callback;

import java.util.List;

import org.apache.http.NameValuePair;

public interface InterfaceLogin {
	public String getPhoneNumber();
	public String getPassword();
	public String getLoginURL();
	public List<NameValuePair> getNameValuePairs();
	public void callbackError(String errorMessage,boolean phoneerror,boolean passerror); 
	public void callbackShowMainMenu(boolean isLoginSuccess,String status);
}
