/*
 * Shows bundled HTML help in a WebView with JavaScript on and scroll bars hidden, choosing the
 * help_th or help_en asset by the device display language. A static instance lets other code reach
 * the activity, and the home key finishes both HomeScreen and this screen.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;

public class HelpScreen extends Activity {
	private WebView myWebView;
	
	/**
	 * Set to the live activity in onCreate.
	 */
	public static HelpScreen instance;


	 /**
	  * Returns the stored instance, or a newly constructed one when none has been stored yet.
	  */
	 public static HelpScreen getInstance(){
	      if(instance == null) {
	    	  instance = new HelpScreen();
	      }
	      return instance;
	    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        instance = this;
        
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		
	    // lock portrait orientation on phones
	    
	    if (!tabletSize) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }

        setContentView(R.layout.help);

        myWebView = (WebView)findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);

        //DISABLE SCROLL BAR
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);

        // getDisplayLanguage names the language in the default locale's own language; only an
        // exact match with this fixed name loads help_th.html, and anything else loads the English
        // page.
        if(Locale.getDefault().getDisplayLanguage().equals("\u0e44\u0e17\u0e22")){
            myWebView.loadUrl("file:///android_asset/help_th.html");
        }else{
            myWebView.loadUrl("file:///android_asset/help_en.html");
        }
        
        //for debug
        Log.d("LANG:", Locale.getDefault().getDisplayLanguage());
    }
	

	/**
	 * Screen width as a percentage of 320 pixels, truncated. Example: a width of 480 gives 480/320
	 * = 1.5, times 100, so 150.
	 */
	private int getScale(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width)/new Double(320);
        val = val * 100d;
        return val.intValue();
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			// Finishes HomeScreen through its static instance, then this screen, and returns true
			// to mark the key handled.
			HomeScreen.getInstance().finish();
			finish();
			return true;
		default:
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
}
