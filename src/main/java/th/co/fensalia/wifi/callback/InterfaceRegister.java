/*
 * Supplies the URL and form pairs that Register posts, and receives its error message or status
 * string.
 */
package th.co.fensalia.wifi.callback;

import java.util.List;

import org.apache.http.NameValuePair;

public interface InterfaceRegister {
	public String getRegisURL();
	public List<NameValuePair> getNameValuePairs();
	public void callbackError(String errorMessage);
	public void callbackShowMainMenu(boolean isLoginSuccess,String status);
}
