/*
 * Shows the message from the "msg" extra in a dialog, after setting isPause to true in the shared
 * preferences. On OK it opens LoginScreen in a new task when the "isShowSetting" extra is true,
 * then finishes. Cancelling the dialog only finishes. The starting intent must carry an extras
 * bundle; a missing "isShowSetting" reads as false.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class ErrorDialogScreen extends Activity{
	
	/**
	 * Boxed Boolean, unboxed in the OK handler.
	 */
	private Boolean isShowSetting;
    private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialogbg);
		
		String errorMsg = getIntent().getExtras().getString("msg");
		isShowSetting = getIntent().getExtras().getBoolean("isShowSetting");
		
		toastError(errorMsg);
	}
	
	private void toastError(final String string){
		//mark as paused
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPause", true);
		editor.commit();
		
    	// onCreate already runs on the main thread, so the dialog appears after onCreate returns.
    	handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
            public void run() {
            	AlertDialog.Builder ad = new AlertDialog.Builder(ErrorDialogScreen.this);  
                TextView myMsg = new TextView(ErrorDialogScreen.this);
                myMsg.setText(string);
                myMsg.setTextSize(16);
                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                ad.setView(myMsg);
                
                ad.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if(isShowSetting){
                                	Intent intent = new Intent(ErrorDialogScreen.this, LoginScreen.class);
                                	// NEW_TASK starts LoginScreen in a new task, and this activity
                                	// then finishes.
                                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                	startActivity(intent);
                                }
                                finish();
                        }
                });
                
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		    public void onCancel(DialogInterface dialog) {
        		    	
        		         finish();
        		    }
        		});
                
                ad.show();  
            }
        });
    	
	}
}
