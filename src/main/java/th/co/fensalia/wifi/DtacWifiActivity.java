/*
 * Splash screen: shows the splash layout, locks phones to portrait, waits about one second on a
 * background thread, then opens HomeScreen and finishes. While it is showing, the back and home
 * keys never reach the default handler.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

public class DtacWifiActivity extends Activity {
	
	/**
	 * Splash length in milliseconds.
	 */
	final private int delayTime = 1000;

	private boolean endDelay = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	    
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		
	    // lock portrait orientation on phones
	    
	    if (!tabletSize) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		setContentView(R.layout.splash);
		
		// Polls every 100 ms until at least delayTime has passed, so the wait is about 1000 to
		// 1100 ms. For example, the tenth sleep ends near 1000 ms and ends the loop.
		Thread splashThread = new Thread(){
			private long beginTime;               
			public void run(){
				beginTime=System.currentTimeMillis();               
				do{
					try {Thread.sleep(100);
						} catch (InterruptedException e) {e.printStackTrace();}

					endDelay=((System.currentTimeMillis()-beginTime)>=delayTime);
				}while (!endDelay);                

				// Started from the splash thread, not the UI thread.
				Intent intent = new Intent(DtacWifiActivity.this, HomeScreen.class);
				startActivity(intent);
				finish();
           }    
        };    
        splashThread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value;
		// Returning false without calling super keeps the default key handling from running for
		// these two keys.
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				return false;
			case KeyEvent.KEYCODE_BACK:
				return false;
			default:
				value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
	
	@Override

	public void onAttachedToWindow() {
	    Log.i("TESTE", "onAttachedToWindow");
	    // Android 4.0 and later refuse to change the window type once the window is added
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	    }
	    super.onAttachedToWindow();
	}
}
