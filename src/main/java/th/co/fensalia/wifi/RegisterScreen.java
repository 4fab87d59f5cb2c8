/*
 * Collects a registration form (name, email, phone, optional ID), validates it, and asks the user
 * to confirm in a dialog before starting a Register request. The activity passes itself to that
 * request as the InterfaceRegister callback: its getter methods build the request parameters from
 * the form and the current Wi-Fi connection, and pick the endpoint from the testmode string
 * resource. Its callback methods dismiss the Engine loading dialog opened on submit and show the
 * outcome. The LOGIN_SETTING preferences are shared state: isLoginShow is cleared on destroy,
 * isPause is set on Back or Home, and isLogin records the result. The username and password come
 * from the launching intent and are sent along with the form.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import th.co.fenmeren.tron2.android.engine.Engine;
import th.co.fensalia.wifi.api.Register;
import th.co.fensalia.wifi.callback.InterfaceRegister;

/**
 * 
 * Register Screen with Fields and pop up alert for Confirm or Cancel the Register process
 *
 */
public class RegisterScreen extends Activity implements InterfaceRegister{
	private EditText mNameField;
	private EditText mEmailField;
	private EditText mPhoneField;
	private EditText mIdField;
	private Handler mHandler;
	private Button mSubmitBtn;
	/**
	 * Filled only by setValue from intent extras, so both stay null when the activity is started
	 * without extras.
	 */
	private String mUsername;
	private String mPassword;
	
	/**
	 * Views of the confirmation dialog, inflated again on every showPopup call so each dialog
	 * shows the current field values.
	 */
	private View mTextEntryView;
	private TextView mNameTV;
	private TextView mEmailTV;
	private TextView mTelTV;
	private TextView mIdTV;
	private LayoutInflater mFactory;
	private AlertDialog mDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * Check device size
		 * if the device is not a tablet, the screen is locked to portrait mode.
		 */
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		if (!tabletSize) {
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.regis);
		
		// binding must run first because setEvent attaches the listener to mSubmitBtn, which is
		// null until binding assigns it.
		binding();
		setEvent();
		setValue();
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		/**
		 * Set isLoginShow to false
		 */
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
	    // commit writes synchronously, so the flag is stored before the activity is gone.
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("isLoginShow", false);
	    editor.commit(); 
	}

	
	// Bind all the elements
	private void binding(){
		mNameField=(EditText)findViewById(R.id.name_field);
		mEmailField=(EditText)findViewById(R.id.email_field);
		mPhoneField=(EditText)findViewById(R.id.number_field);
		mIdField=(EditText)findViewById(R.id.id_field);
		mSubmitBtn=(Button)findViewById(R.id.submit_btn);
		
	}
	
	//Set events
	private void setEvent(){
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 // validateForm reports its own error dialog, so the confirmation only appears
            	 // when every check passes.
            	 if(validateForm()){
            		 showPopup();
            	 }
            }
        });
	}
	
	
	/**
	 * Load values from previous screen such as username and password in case of login.
	 */
	private void setValue(){
		Bundle extras = getIntent().getExtras();
		// Without extras the credentials remain null and are later sent as null values in
		// getNameValuePairs.
		if(extras !=null){
			
			mUsername= extras.getString("username");
			mPassword=extras.getString("password");	
		}
	}
	
	
	/**
	 * Validation for Register Form (except Id card)
	 * @return
	 * boolean for check the validity
	 */
	protected Boolean validateForm(){
		// Checks run in a fixed order (name, email, phone) and only the first failure is reported;
		// for example, an empty name with a bad email shows only the missing-name error.
		Boolean isvalid=true;
		 if(mNameField.getText().length()==0){
			toastError(getResources().getString(R.string.error_no_name));
			isvalid=false;
		 } else
				if (mNameField.getText().length() <4) {
					toastError(getResources().getString(R.string.error_wrong_name));
					isvalid=false;
					
				} else if(mEmailField.getText().length()==0){
			toastError(getResources().getString(R.string.error_no_email));
			isvalid=false;
			
		} else
				 { 
				String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
				 
			+ "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			Pattern p = Pattern.compile(EMAIL_PATTERN);
			Matcher m = p.matcher(mEmailField.getText());
			if (!m.find()) {
				toastError(getResources().getString(R.string.error_wrong_email));
				isvalid=false;
				
			}else if(mPhoneField.getText().length()==0){
			toastError(getResources().getString(R.string.error_no_phone));
			isvalid=false;
			
		}   else
			{
			 
				// Starts at index 1, so a '+' is allowed only as the first character; "08+1234567"
				// is rejected here.
				for(int i =1;i<mPhoneField.getText().length();i++){
				   if(mPhoneField.getText().charAt(i)=='+'){
					   toastError(getResources().getString(R.string.error_wrong_phone));
					   return  false;
				   }
					   
				}
				// A number starting with 0 must be exactly 10 characters ("0812345678" passes),
				// one starting with '+' needs at least 8, and any other first character is
				// rejected; the empty case was already handled above, so charAt(0) is safe.
				if(mPhoneField.getText().charAt(0)=='0'){
					if (mPhoneField.length() != 10) {
						toastError(getResources().getString(R.string.error_wrong_phone));
						return false;
					}
				}else{
					if (mPhoneField.getText().charAt(0)=='+') {
						if (mPhoneField.length() < 8) {
							toastError(getResources().getString(R.string.error_wrong_phone));
							return false;
						}
				  } else{
					  toastError(getResources().getString(R.string.error_wrong_phone));
					  return false;
				  }
				}
				
		}
	} 
		 // Phone failures return false directly, so isvalid only carries the result of the name
		 // and email checks.
		 return isvalid;
	}
	
	/**
	 *  After form validation is done, a pop up will be shown to confirm 
	 *  the information before submitting to server.
	 */
	private void showPopup(){	
		mFactory = LayoutInflater.from(this);
		mTextEntryView = mFactory.inflate(R.layout.register_confirm_dialog, null);
		mNameTV=(TextView)mTextEntryView.findViewById(R.id.nameTV);
		mEmailTV=(TextView)mTextEntryView.findViewById(R.id.emailTV);
		mTelTV=(TextView)mTextEntryView.findViewById(R.id.mobilePhoneTV);
		mIdTV=(TextView)mTextEntryView.findViewById(R.id.idCardTV);
		
		mNameTV.setText(mNameField.getText());
		mEmailTV.setText(mEmailField.getText());
		mTelTV.setText(mPhoneField.getText());
		// Appending "" turns the Editable into a String; an empty ID is shown as "-" in the
		// confirmation.
		String mIdstring=mIdField.getText()+"";
		if(mIdstring.length()==0){
			mIdstring="-";
		}
		mIdTV.setText(mIdstring+"\n");
		
		mDialog=new AlertDialog.Builder(this)
        .setView(mTextEntryView)
        .setMessage(getResources().getString(R.string.regis_confirm))
        .setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	})
        	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			}})
        			.create();
		// Blurs the screen behind the dialog while it is shown.
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		      @Override
		      public void onCancel(DialogInterface dialog)
		      {
		        return;
		      }
		    });
		// The button listeners are replaced in onShow because getButton only returns the buttons
		// once the dialog is shown; listeners set this way also skip the automatic dismiss that
		// the builder's listeners would trigger.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		      @Override
		      public void onShow(DialogInterface dia)
		      {
		    	  Button submitBtn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		    	  submitBtn.setOnClickListener(new View.OnClickListener() {
		              @Override
		              public void onClick(View view)
		              {
		            	  // The loading dialog opened here is closed by callbackError or
		            	  // callbackShowMainMenu.
		            	  Engine.getInstance().showLoadingDialog(RegisterScreen.this);
		            	  Register regis = new Register();
		            	  // Passes this activity as the InterfaceRegister, which supplies
		            	  // getNameValuePairs and getRegisURL and receives the callbacks.
		            	  regis.regis(RegisterScreen.this);
		        		  mDialog.dismiss();
		              }
		          });
		    	  Button cancelBtn = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		    	  cancelBtn.setOnClickListener(new View.OnClickListener() {
		  	        @Override
		  	        public void onClick(View view)
		  	        {
		  	        	mDialog.dismiss();
		  	        }
		    	  });
		      }
		    });
		mDialog.show();
	}
	

	
	/**
	 * Window type set to keyguard so that key events such as Home reach this screen. Android 4.0
	 * and later refuse to change it once the window is added, so there it stays as it is.
	 */
	@Override
	public void onAttachedToWindow() {
		Log.i("TESTE", "onAttachedToWindow");
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	    }
	    
	    super.onAttachedToWindow();
	}
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    boolean result = false;

	    // Back and Home both store isPause and send the "update" broadcast before closing; result
	    // stays false for both.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
			/**
			 * Set isPause to true
			 */
			SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean("isPause", true);
		    editor.commit();
		    getApplicationContext().sendBroadcast((new Intent("update")));
			finish();
    	} else if (keyCode == KeyEvent.KEYCODE_HOME){
    		/**
    		 * Set isPause to true
    		 */
			SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean("isPause", true);
		    editor.commit();
		    getApplicationContext().sendBroadcast((new Intent("update")));
    		// Home also finishes the HomeScreen instance, so the user leaves both screens rather
    		// than returning to the home screen.
    		HomeScreen.getInstance().finish();
			finish();
    	}else {
	    	result= super.onKeyDown(keyCode, event);
	    }
	    return result;
	    
	}
	
	/**
	 * Pop up like message text display
	 * @param string message text
	 */
	private void toastText(final String string){
		// Posting to the main looper lets this be called from any thread, since a Toast must be
		// shown on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(),
						string, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
			}
		});
	}
	
	/**
	 * Pop up like alert dialog
	 * @param string alert message
	 */
	private void toastError(final String string){
		// Also runs on the main looper; the message sits in a centered 16sp TextView, and OK
		// simply cancels the dialog.
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder ad = new AlertDialog.Builder(RegisterScreen.this);
				TextView myMsg = new TextView(RegisterScreen.this);
				myMsg.setText(string);
				myMsg.setTextSize(16);
				myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
				ad.setView(myMsg);
				ad.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				ad.show();
			}
		});	
	}
	
	@Override
	public List<NameValuePair> getNameValuePairs(){
		// The connection info supplies the MAC address used as client_id and, outside test mode,
		// the BSSID.
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		// Each Editable is turned into a String by appending ""; the ID is sent even when empty.
		params.add(new BasicNameValuePair("fullName",mNameField.getText()+""));
		params.add(new BasicNameValuePair("emailAddress",mEmailField.getText()+""));
		params.add(new BasicNameValuePair("mobileNumber",mPhoneField.getText()+""));
		params.add(new BasicNameValuePair("pin",mIdField.getText()+""));
		params.add(new BasicNameValuePair("rememberMe","false"));
		params.add(new BasicNameValuePair("userName",mUsername));
		params.add(new BasicNameValuePair("password",mPassword));
		// The testmode resource must equal "TRUE" exactly (case-sensitive); test mode sends only
		// client_id and the redirect in queryString.
		if (getResources().getString(R.string.testmode).equals("TRUE")){
			params.add(new BasicNameValuePair("queryString","client_id="+info.getMacAddress()+"&wbaredirect=http://www.google.com/"));
		}else{
			// portal_ip comes from the UserInfo singleton; the ssid value is already URL-encoded
			// (%20 for spaces), because queryString is passed as one literal string.
			params.add(new BasicNameValuePair("queryString","portal_ip="+UserInfo.getInstance().getPortal_ip()+"&client_id="+info.getMacAddress()+"&wbaredirect=http://www.google.com/&ssid=@%20dtac%20wifi&bssid="+info.getBSSID()));
		}
		
		return params;
	}
	
	@Override
	public String getRegisURL(){
		// The production endpoint is used unless testmode is "TRUE", which switches to a plain
		// HTTP test server.
		String url="https://wifilogin.example/ssportal6/registration.do";
		if (getResources().getString(R.string.testmode).equals("TRUE")){
			url ="http://203.0.113.83:8080/ssportal5/registration.do";
		}
		return url;
	}
	
	@Override
	public void callbackError(String errorMessage){
		// Closes the loading dialog opened on submit before the error dialog is shown.
		Engine.getInstance().dismissLoadingDialog();	
		toastError("ERROR");
		
	}

	@Override
	public void callbackShowMainMenu(boolean isSuccess ,String msg){
		Engine.getInstance().dismissLoadingDialog();
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // isLogin is stored for both outcomes, so a failed attempt writes false.
	    editor.putBoolean("isLogin", isSuccess);
	    editor.commit(); 
		if(isSuccess){
			toastText(getResources().getString(R.string.login_successfully));
			// The toast uses the application context, so it stays visible after this activity
			// finishes.
			finish();
		}else{
			// Known failure codes add a specific reason in parentheses on a second line after the
			// generic failure text, for example "isQuota" appends the quota message; any other
			// code shows only the generic failure text.
			if(msg.equals("isUsernameWrong")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.user_wrong)+")");
			}else if(msg.equals("isPasswordWrong")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.password_wrong)+")");
			}else if (msg.equals("isLimit")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.limit15min)+")");
			}else if(msg.equals("isExpire")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_exp)+")");
			}else if(msg.equals("isQuota")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_quota)+")");
			}else if(msg.equals("isSuspended")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_suspend)+")");
			}else if(msg.equals("isInUsed")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.currently_in_used)+")");
			}else if(msg.equals("isSystemError")){
				toastError(getResources().getString(R.string.login_failed)+"\n("+ getResources().getString(R.string.error_unavailable)+")");
			}else{
				toastError(getResources().getString(R.string.login_failed));
			}
		}
		
	}
}
