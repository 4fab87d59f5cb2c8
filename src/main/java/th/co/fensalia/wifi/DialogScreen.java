/*
 * Shows a login popup over a plain background activity, checks the typed phone number and
 * password, and passes this activity to Authenticate.authen as the InterfaceLogin that supplies
 * the URL and form fields and receives the outcome. onCreate picks the SSID (the test one when the
 * testmode string is "TRUE"), then calls binding(), setevent() and showPopup() in that order,
 * because the last two use the views binding() inflates. State is shared with other screens
 * through the "LOGIN_SETTING" preferences: onResume reads the login and checkbox settings, onStop
 * writes the checkboxes, and the callbacks record the result and any saved credentials. login()
 * must build nameValuePairs before authen runs, since getNameValuePairs only returns that list.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import th.co.fenmeren.tron2.android.engine.Engine;
import th.co.fensalia.wifi.api.Authenticate;
import th.co.fensalia.wifi.callback.InterfaceLogin;

public class DialogScreen extends Activity implements InterfaceLogin{
	
	private AlertDialog loginDialog;
	private EditText usernameField; 
    private EditText passwordField;
    private View textEntryView; 
    private LayoutInflater factory;
    /**
     * SSID without surrounding quotes; the cancel handler wraps it in double quotes before
     * comparing it with configured networks.
     */
    private String DTACSSID;
    
    /**
     * Loaded from preferences in onResume; while true, login() refuses a new attempt and shows the
     * failure toast instead.
     */
    private boolean isLogin;
    private boolean isRemember;
    
    private WifiManager wifiManager;
    /**
     * Both are filled only by the cancel button: the configured network list, and the id of the
     * first entry whose SSID matches.
     */
    protected List<WifiConfiguration> list;
    protected int netId;
    protected HttpURLConnection ucon;

    private CheckBox rememberBox;
    private CheckBox autoBox;
    /**
     * Rebuilt on every login() call and null until the first one.
     */
    private List<NameValuePair> nameValuePairs;

    /**
     * Replaced on each toast or error call; each one posts a single runnable to the main looper.
     */
    private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialogbg);
		
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		//DTAC SSID
		DTACSSID = this.getResources().getString(R.string.DTACSSID);
		
		// Exact, case-sensitive match, so a value such as "true" keeps the production SSID.
		if(this.getResources().getString(R.string.testmode).equals("TRUE")){
			DTACSSID = this.getResources().getString(R.string.DTACSSIDtest);
		}
		
		binding();
		setevent();
		showPopup();
	}
	
	
	private void showPopup(){
		// Both button listeners here are empty; onShow swaps in View click listeners, so a failed
		// check on OK leaves the dialog open instead of the default dismiss.
		loginDialog = new AlertDialog.Builder(this)
        .setView(textEntryView) 
        .setMessage(this.getResources().getString(R.string.login_dialog))
        .setCancelable(true)
        .setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	
            	
            }
        })
        .setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) { 
            } 
        }) 
        .create();
		
		// Blurs whatever lies behind the popup window.
		loginDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// Back or a touch outside cancels the dialog (it is cancelable), and finishing here keeps
		// the empty background activity from staying on screen.
		loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	
		         finish();
		    }
		});
		
		// getButton only returns the buttons once the dialog is shown, so the real click handlers
		// are set here.
		loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialog) {
		    	
				//Positive OK Button
		        Button okBtn = loginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        okBtn.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		        		//check wifi is enabled
		        		if(wifiManager.isWifiEnabled()){
			    			Validator validator = new Validator();
			    			// Appending "" turns each Editable into a String.
			    			ErrorMsg em = validator.validate(usernameField.getText()+"", passwordField.getText()+"");
	
			            	// Validator uses the literal "OK" for success; any other value is a
			            	// message ready to show to the user.
			            	if(em.getErrorMsg().equals("OK")){
		            			login();
			            	}else{
			            		Toast toast = Toast.makeText(getApplicationContext(), em.getErrorMsg(), Toast.LENGTH_LONG);
			            		toast.setGravity(Gravity.TOP, 0, 0);
			            		toast.show();
			            	}
		        		}
		        		
		            }
		        });
		        
		        //Cancel Button
		        Button cancelBtn = loginDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		        cancelBtn.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		        		// Closing by Cancel marks the session paused and not connected, which a
		        		// plain back-cancel does not do.
		        		loginDialog.dismiss(); 
		        		    	      
		    	        // Walks the list in order: every network before the first SSID match is
		    	        // enabled without disabling others, and the loop stops at the match.
		    	        // Example: for [A, B, target, C], A and B are enabled, netId gets target's
		    	        // id, and C is not touched.
		    	        list = wifiManager.getConfiguredNetworks();
		    	        if (list != null) {
		    	        for( WifiConfiguration i : list ) {
		    	            // Configured SSIDs are stored quoted, e.g. "\"name\"", hence the added
		    	            // quote marks.
		    	            if(i.SSID != null && i.SSID.equals("\"" + DTACSSID + "\"")) {
		    	            	netId = i.networkId;
		    	                break;
		    	            }
		    	            wifiManager.enableNetwork(i.networkId, false);
		    	        }
		    	        }
		    	        
		    		    //set isConnected to SharedPreferences
		    	        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		    			SharedPreferences.Editor editor = settings.edit();
		    			editor.putBoolean("isConnected", false);
		    			editor.putBoolean("isPause", true);
		    			editor.commit();
		    	    	// Sent after commit(), which writes synchronously, so any receiver of the
		    	    	// "update" action that reads the preferences sees the new values.
		    	    	getApplicationContext().sendBroadcast(new Intent("update"));
		    	    	
		        		finish();
			        }
		        });
		    }
		});

		loginDialog.show();
	}
	
	/**
	 * Auto login is only offered while "remember me" is on: turning remember off disables and
	 * unchecks the auto box.
	 */
	private void setevent(){
		//check remember me setting
		rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					autoBox.setEnabled(true);
				}else{
					autoBox.setEnabled(false);
					autoBox.setChecked(false);
				}
			}
		});
    	
		//trigger warning message
		autoBox.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	               // The click fires after the box toggles, so the warning appears only when auto
	               // login is being turned on, not off.
	               if(autoBox.isChecked()) {
	            	   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DialogScreen.this);
	            	   TextView myMsg = new TextView(DialogScreen.this);
	            	   myMsg.setText(getResources().getString(R.string.warning));
	            	   myMsg.setTextSize(16);
	                   myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
	            	   
	            	   alertDialogBuilder.setView(myMsg)
	            			   .setCancelable(true)
	            			   .setNegativeButton(getResources().getString(R.string.continue_btn),new DialogInterface.OnClickListener() {
	            			   public void onClick(DialogInterface dialog,int id) {
	            				   dialog.cancel();
	            			   }
	            		   });
	            	   
	            	   AlertDialog alertDialog = alertDialogBuilder.create();
	            	   alertDialog.show();
	               }
	           }
		});
	}
    
    //for checking Service Running
    public boolean isServiceRunning() { 
        // Passes Integer.MAX_VALUE as the limit so every running service is checked; returns false
        // when no class name matches the full service class name.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
            if ("th.co.fensalia.wifi.BackgroundService".equals(service.service.getClassName())) { 
                return true; 
            } 
        } 
        return false; 
    }
    
	/**
	 * Copies the credentials into the UserInfo singleton, builds the three form fields, and then
	 * either starts Authenticate or ends with a failure toast. If Wi-Fi is off nothing happens,
	 * not even the loading dialog.
	 */
	private void login(){
		//save user and password
		//set username and password to UserInfo.getInstance()
		UserInfo.getInstance().setUsername(usernameField.getText()+"");
		UserInfo.getInstance().setPassword(passwordField.getText()+"");

		//check wifi is enabled
		if(wifiManager.isWifiEnabled()){
			
			// Every later branch in this method dismisses the loading dialog, either directly or
			// through the callbacks.
			Engine.getInstance().showLoadingDialog(this);
			//get wifi info
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
    		// Starts with capacity 2; the third pair simply grows the list.
    		nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("userName", usernameField.getText()+""));
	        nameValuePairs.add(new BasicNameValuePair("password", passwordField.getText()+""));
	        //if testmode in resources is true it will use test environment
        	if (this.getResources().getString(R.string.testmode).equals("TRUE")) {
        		// The test query carries only the client MAC and redirect, without the portal IP
        		// or BSSID.
        		nameValuePairs.add(new BasicNameValuePair("queryString", "client_id="+wifiInfo.getMacAddress()+"&wbaredirect=http://www.google.com/"));
        	}else{
        		// Production query adds the portal IP held in UserInfo and the current BSSID to
        		// the client MAC.
        		nameValuePairs.add(new BasicNameValuePair("queryString", "portal_ip="+UserInfo.getInstance().getPortal_ip()+"&client_id="+wifiInfo.getMacAddress()+"&wbaredirect=http://www.google.com/&ssid=@%20dtac%20wifi&bssid="+wifiInfo.getBSSID()));
        	}
        	
	    	//start login with authen.class ( Interface )
	    	if(isLogin ||
            		(UserInfo.getInstance().getPortal_ip().equals("") && 
            		!this.getResources().getString(R.string.testmode).equals("TRUE"))){
            	
            	//cannot login, show "Login failed"
            	Engine.getInstance().dismissLoadingDialog();
	    		toastText(this.getResources().getString(R.string.login_failed));
            }else{
            	Authenticate authenticate = new Authenticate( );
            	// Passes this activity, so Authenticate reads the URL and fields through the
            	// getters below.
            	authenticate.authen(this);
            }

		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//get isLogin from SharedPreferences for check status to display
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		// Defaults when never saved: not logged in, remember on.
		isLogin = settings.getBoolean("isLogin", false);
		isRemember = settings.getBoolean("isRemember", true);
		
		// When remember is off the auto box is disabled but keeps its current checked state.
		if(isRemember){
			//load remember me setting and auto login setting
			rememberBox.setChecked(settings.getBoolean("isRemember", true));
			autoBox.setEnabled(true);
			autoBox.setChecked(settings.getBoolean("isAuto", false));
		}else{
			autoBox.setEnabled(false);
		}
		
	}
	
	
	/**
	 * Inflates the popup content with no parent, since the AlertDialog hosts it. The prefilled
	 * username and password are those callbackShowMainMenu stored; it stores empty strings when
	 * remember was off.
	 */
	private void binding(){
		//get SharedPreferences
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		
		//create EditText
		factory = LayoutInflater.from(this);
		textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		//username
		usernameField = (EditText)textEntryView.findViewById(R.id.username_field);
		usernameField.setText(settings.getString("username", ""));
		//password
		passwordField = (EditText)textEntryView.findViewById(R.id.password_field);
		passwordField.setText(settings.getString("password", ""));
		//remember me
		rememberBox = (CheckBox) textEntryView.findViewById(R.id.remember_box);
		//auto login
		autoBox = (CheckBox) textEntryView.findViewById(R.id.autologin_box);
		
	}
	
	@Override
	protected void onDestroy() {
		// Clears isLoginShow on every destroy, including after a failed attempt set it to true in
		// toastError.
		super.onDestroy();
		
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
			
		//for disable auto show popup at login screen
		editor.putBoolean("isLoginShow", false);
		
		//for reset parameter
		editor.commit();
	    
	}
	
	/**
	 * Runs on each stop, including after finish, so checkbox states persist even when no login
	 * took place.
	 */
	@Override
    protected void onStop() {
    	super.onStop();

		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		//keep remember me setting
		editor.putBoolean("isRemember", rememberBox.isChecked());
		//keep auto login setting
		editor.putBoolean("isAuto", autoBox.isChecked());
		
		editor.putBoolean("isFirstTime", false);
		
		//save change
		editor.commit();
    }
	
	/**
	 * Posts the toast to the main looper so it works from any thread, and uses the application
	 * context so the toast still shows after this activity finishes, which happens straight away
	 * without waiting for the runnable.
	 */
	private void toastText(final String string){
    	handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
            public void run() {
            	Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
            }
        });
    	
    	
    	this.finish();
	}
	
	/**
	 * Unlike toastText this keeps the activity open so the user can retry, and it sets isLoginShow
	 * to true before showing the dialog.
	 */
	private void toastError(final String string){
		//set true when login failed
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isLoginShow", true);
		editor.commit();
		
    	handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
            public void run() {
            	AlertDialog.Builder ad = new AlertDialog.Builder(DialogScreen.this);  
                TextView myMsg = new TextView(DialogScreen.this);
                myMsg.setText(string);
                myMsg.setTextSize(16);
                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                ad.setView(myMsg);
                
                ad.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                        }
                });
                
                ad.show();      
            }
        });
    	
	}
	
	
	/**
	 * Checks run in order and the first failure wins: empty phone, empty password, then a password
	 * that is not exactly 4 characters. Example: phone "user1" with password "12345" yields the
	 * password_limit message with passWrong true.
	 */
	private class Validator{
		public ErrorMsg validate(String phone, String pass){
			ErrorMsg em = new ErrorMsg();
			
			//validate phone number
			if(phone.equals("")){
				em.setErrorMsg( getResources().getString(R.string.user_empty) );
				em.setPhoneWrong(true);
				em.setPassWrong(false);

			}else if(pass.equals("")){
				//validate password
				em.setErrorMsg( getResources().getString(R.string.password_empty) );
				em.setPhoneWrong(false);
				em.setPassWrong(true);
				
			}else if(pass.length() != 4){
				//validate password length
				em.setErrorMsg( getResources().getString(R.string.password_limit) );
				em.setPhoneWrong(false);
				em.setPassWrong(true);
				
			}else{
				em.setErrorMsg("OK");
				em.setPhoneWrong(false);
				em.setPassWrong(false);
			}
			return em;
        }
	}
	
	@Override
	public String getPhoneNumber() {
		// Reads the live field text, not the copy saved in UserInfo.
		return usernameField.getText()+"";
	}

	@Override
	public String getPassword() {
		return passwordField.getText()+"";
	}

	@Override
	public void callbackError(String errorMessage, boolean isPhoneWrong, boolean isPassWrong) {
		Engine.getInstance().dismissLoadingDialog();
		toastText(this.getResources().getString(R.string.login_failed));
		
		//for debug
		Log.d("ERROR:",errorMessage);
	}

	@Override
	public void callbackShowMainMenu(boolean isSuccess, String msg) {
		Engine.getInstance().dismissLoadingDialog();
		
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		//save login status to SharedPreferences
		editor.putBoolean("isLogin", isSuccess);
			
		// This branch commits early because toastText finishes the activity; the commit at the end
		// then has nothing new to write.
		if(isSuccess == true){	
			//dismiss login form
			loginDialog.dismiss();
			
			//if remember me checked save username and password
			if(rememberBox.isChecked()){
				editor.putString("loginUser", usernameField.getText()+"");
				editor.putString("username", usernameField.getText()+"");
				editor.putString("password", passwordField.getText()+"");
			}else{
				//not keep username and password
				editor.putString("username", "");
				editor.putString("password", "");
			}
			
			//for disable auto show popup
			editor.putBoolean("isLoginShow", false);

			editor.commit();
			
			
			//show "Login successfully"
			toastText(this.getResources().getString(R.string.login_successfully));
		}else if(msg.equals("isUsernameWrong")){
			
			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.user_wrong)+")" );
			
		}else if(msg.equals("isPasswordWrong")){

			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.password_wrong)+")" );

		}else if(msg.equals("isLimit")){
			
			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.limit15min)+")" );
			
		}else if(msg.equals("isExpire")){

			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.error_exp)+")" );
			
		}else if(msg.equals("isQuota")){

			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.error_quota)+")" );
			
		}else if(msg.equals("isSuspended")){

			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.error_suspend)+")" );
			
		}else if(msg.equals("isInUsed")){

			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.currently_in_used)+")" );
		
		}else if(msg.equals("isSystemError")){

			toastError( this.getResources().getString(R.string.login_failed)+"\n("+this.getResources().getString(R.string.error_unavailable)+")" );
			
		}else if(msg.equals("isRegister")){
			
			//if remember me checked save username and password
			if(rememberBox.isChecked()){
				// Same credential handling as the success branch, but isLoginShow is left
				// unchanged.
				editor.putString("loginUser", usernameField.getText()+"");
				editor.putString("username", usernameField.getText()+"");
				editor.putString("password", passwordField.getText()+"");
			}else{
				//not keep username and password
				editor.putString("username", "");
				editor.putString("password", "");
			}
			
    		// The typed username and password go to RegisterScreen as bundle extras, whether or
    		// not remember is checked.
    		Intent intent = new Intent(this, RegisterScreen.class);
            Bundle bundle = new Bundle();
            bundle.putString("username", usernameField.getText()+"");
            bundle.putString("password", passwordField.getText()+"");
            intent.putExtras(bundle);
			
		    startActivity(intent);
		    finish();
			
		}else{
			
			toastError( this.getResources().getString(R.string.login_failed) );
		}
		// Persists isLogin, plus the credentials in the register branch, for every non-success
		// path.
		editor.commit();
	}

	@Override
	public String getLoginURL() {
		// Production endpoint, replaced by the test one when testmode is "TRUE".
		String url = "https://login.portal.example/ssportal6/login.do";
		if (this.getResources().getString(R.string.testmode).equals("TRUE")) {
			url = "http://203.0.113.83:8080/ssportal5/login.do";
		}
		return url;
	}
	
	@Override
	public List<NameValuePair> getNameValuePairs() {
		// Returns the list from the latest login() call, or null if none has run.
		return nameValuePairs;
	}
}
