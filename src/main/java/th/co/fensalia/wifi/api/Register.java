/*
 * Sends a registration request and maps the returned page text to a status for an
 * InterfaceRegister. regis stores the callback target and posts that target's name-value pairs to
 * its registration URL without checking any input. HttpThread later calls finishWithSuccess or
 * finishWithError on this object, and both report through the stored target.
 */
package th.co.fensalia.wifi.api;

import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;

import th.co.fenmeren.framework.lowlevel.api.HttpThread;
import th.co.fenmeren.framework.lowlevel.api.IHTTPRequest;
import th.co.fenmeren.framework.lowlevel.utils.StringUtil;
import th.co.fensalia.wifi.callback.InterfaceRegister;

public class Register implements IHTTPRequest{

	/**
	 * Replaced on each regis call, and the finish methods rely on it having been set.
	 */
	InterfaceRegister iRegis;
	
	/**
	 * Unlike Authenticate, this class has no registration text, and it tests the success text
	 * first.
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
	
	public void regis(InterfaceRegister regis){
		iRegis = regis;
		String url = iRegis.getRegisURL();
		List<NameValuePair> nameValuePairs = iRegis.getNameValuePairs();
		
		//sending request
		HttpThread httpRequest = HttpThread.getInstance();
		// Tag regis marks the request, and the outcome comes back asynchronously through the
		// finish methods.
		httpRequest.sendHTTPPost(url, "", nameValuePairs, null, "regis", this);
	}
	
	@Override
	public void finishWithError(String tag, String errorCode, String errorMessage, Hashtable headers) {
		// Only the message is passed on, because InterfaceRegister's error callback takes no field
		// flags.
		iRegis.callbackError(errorMessage);
	}

	@Override
	public void finishWithSuccess(String tag, String content,Hashtable headers) {
		// Success is tested first, so a page matching Successfully gives OK even if it also
		// matches a failure text.
		if(StringUtil.IsMatch(content,LOGIN_SUCCESS_REGEX)){
			iRegis.callbackShowMainMenu(true, "OK");
			
		}else if(StringUtil.IsMatch(content,WRONG_USERNAME_REGEX)){
			iRegis.callbackShowMainMenu(false, "isUsernameWrong");
		}else if(StringUtil.IsMatch(content,WRONG_PASSWORD_REGEX)){
		  iRegis.callbackShowMainMenu(false, "isPasswordWrong");	
		}else if(StringUtil.IsMatch(content,LIMIT_REGEX)){
		  iRegis.callbackShowMainMenu(false, "isLimit");
		}else if(StringUtil.IsMatch(content,EXP_REGEX)){
		  iRegis.callbackShowMainMenu(false, "isExpire");	
		}else if(StringUtil.IsMatch(content,QUOTA_REGEX)){
	      iRegis.callbackShowMainMenu(false, "isQuota");	
		}else if(StringUtil.IsMatch(content,SUSPENDED_REGEX)){
		  iRegis.callbackShowMainMenu(false, "isSuspended");
		}else if(StringUtil.IsMatch(content,INUSED_REGEX)){
		  iRegis.callbackShowMainMenu(false, "isInUsed");	
		}else if(StringUtil.IsMatch(content,SYSTEM_REGEX)){
		  iRegis.callbackShowMainMenu(false, "isSystemError");	
		}else{
		  // A page matching none of the texts reports failure with status unknown.
		  iRegis.callbackShowMainMenu(false, "unknown");
		}
	}
}
