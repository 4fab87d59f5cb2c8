/*
 * Shows whether the last login succeeded, using the isLogin flag from the "LOGIN_SETTING"
 * preferences, and closes when the Done button is pressed.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LoginResultScreen extends Activity {
	private Button homeBtn;
	private TextView result;
	private boolean isLogin;
	
	protected WifiManager wifiManager;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

        setContentView(R.layout.login_result);
        
      	SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
  		// When nothing has been saved the default is false, so the failure text is shown.
  		isLogin = settings.getBoolean("isLogin", false);

  		result = (TextView)findViewById(R.id.loginResult);
  		
        if(isLogin){
        	
        	result.setText(getResources().getString(R.string.login_successfully));
        	
        }else{
        	
        	result.setText(getResources().getString(R.string.login_failed));
        }
        
        
        homeBtn = (Button)findViewById(R.id.doneBtn);
        // The button only finishes this screen; it starts no other activity.
        homeBtn.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});
      
    }
}
