/*
 * Validates login input from an InterfaceLogin, posts its name-value pairs to its login URL
 * through HttpThread, and reports results back through the same interface. authen must run first:
 * it stores the callback target that finishWithSuccess and finishWithError later use, and a failed
 * input check ends before any request is sent.
 */
package th.co.fensalia.wifi.api;

import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;

import th.co.fenmeren.framework.lowlevel.api.HttpThread;
import th.co.fenmeren.framework.lowlevel.api.IHTTPRequest;
import th.co.fenmeren.framework.lowlevel.utils.StringUtil;
import th.co.fensalia.wifi.callback.InterfaceLogin;

//Checks the phone number and password, posts the login request
//and maps the response page text to a status
public class Authenticate implements IHTTPRequest{

	/**
	 * Set by each authen call, so a later call replaces the target before an earlier response
	 * arrives.
	 */
	InterfaceLogin iLogin;
	
	/**
	 * The response page is tested against these texts in the order used in finishWithSuccess, not
	 * the order they are declared here.
	 */
	private String LOGIN_SUCCESS_REGEX = "Successfully";	
	private String WRONG_USERNAME_REGEX = "Sorry, you entered the wrong username.";
	private String WRONG_PASSWORD_REGEX = "Please try again or dial";
	private String LIMIT_REGEX = "15 minutes";
	
	private String EXP_REGEX = "Your package has been expired.";
	private String SUSPENDED_REGEX = "Sorry, you have been suspended.";
	private String QUOTA_REGEX = "Your hourly package has been used up.";
	private String INUSED_REGEX = "Sorry, your Username and Password are currently in used.";
	private String SYSTEM_REGEX = "Sorry, the system is currently unavailable.";
	private String REGIS_REGEX = "Registration";
	
	public void authen(InterfaceLogin login){
		iLogin = login;
		String phoneno = iLogin.getPhoneNumber();
		String password = iLogin.getPassword();
		String url = iLogin.getLoginURL();
		List<NameValuePair> nameValuePairs = iLogin.getNameValuePairs();
				
		// Checks stop at the first failure: an empty phone number flags only the phone field, and
		// the password is not looked at.
		if(phoneno.equals("")){
			//error
			iLogin.callbackError("Please input phone number", true, false);
		}else if(password.equals("")){
			// Empty and wrong-length passwords give the same message and flag only the password
			// field.
			iLogin.callbackError("4 Digit Password", false, true);
		}else if(password.length() != 4){
			// For example, "123" has length 3 and fails here.
			iLogin.callbackError("4 Digit Password", false, true);
		}else{
			//sending request
			HttpThread httpRequest = HttpThread.getInstance();
			// Passes this object as the listener with tag authen. The result arrives later through
			// finishWithSuccess or finishWithError, not from this call.
			httpRequest.sendHTTPPost(url, "", nameValuePairs, null, "authen", this);
		}
	}
	
	@Override
	public void finishWithError(String tag, String errorCode, String errorMessage, Hashtable headers) {
		// Transport failures pass the message on with both field flags false, so neither input is
		// marked.
		iLogin.callbackError(errorMessage, false, false);
	}

	@Override
	public void finishWithSuccess(String tag, String content,Hashtable headers) {
		// The first match wins, and the success text is tested last, so a page matching both
		// Successfully and the limit text gives isLimit rather than OK.
		if(StringUtil.IsMatch(content,WRONG_USERNAME_REGEX)){
			//account not exist
			iLogin.callbackShowMainMenu(false, "isUsernameWrong");
			
		}else if(StringUtil.IsMatch(content,WRONG_PASSWORD_REGEX)){
			//password invalid
			iLogin.callbackShowMainMenu(false, "isPasswordWrong");
			
		}else if(StringUtil.IsMatch(content,LIMIT_REGEX)){
			//password invalid over login
			iLogin.callbackShowMainMenu(false, "isLimit");
			
		}else if(StringUtil.IsMatch(content,EXP_REGEX)){
			//account expire
			iLogin.callbackShowMainMenu(false, "isExpire");
		
		}else if(StringUtil.IsMatch(content,QUOTA_REGEX)){
			//package out of quota
			iLogin.callbackShowMainMenu(false, "isQuota");
			
		}else if(StringUtil.IsMatch(content,SUSPENDED_REGEX)){
			//account suspend
			iLogin.callbackShowMainMenu(false, "isSuspended");
		
		}else if(StringUtil.IsMatch(content,INUSED_REGEX)){
			//account is in used
			iLogin.callbackShowMainMenu(false, "isInUsed");
		
		}else if(StringUtil.IsMatch(content,SYSTEM_REGEX)){
			//system error
			iLogin.callbackShowMainMenu(false, "isSystemError");
		
		}else if(StringUtil.IsMatch(content,REGIS_REGEX)){
			//registration required
			iLogin.callbackShowMainMenu(false, "isRegister");
			
		}else if(StringUtil.IsMatch(content,LOGIN_SUCCESS_REGEX)){
			//login success
			iLogin.callbackShowMainMenu(true, "OK");
			
		}else{
			// A page matching none of the texts is reported as a failed login with status unknown.
			iLogin.callbackShowMainMenu(false, "unknown");
		}
		
	}	
}
