package th.co.fenmeren.tron2.android.engine;

import android.app.Activity;
import android.app.ProgressDialog;

public class Engine {

	private ProgressDialog progressDialog;
	
	private static Engine instance;

	/**
	 * Lazily creates the one shared instance on first call.
	 */
	public static Engine getInstance(){
		if(instance == null){
			instance = new Engine();
		}
		
		return instance;
	}
	
	public void showLoadingDialog(Activity ac){
		// The dialog is indeterminate and cancelable. One shown before is dismissed first, as
		// only the latest is kept.
		dismissLoadingDialog();
		progressDialog = ProgressDialog.show(ac, "","Loading...", true, true);
	}
	
	public void dismissLoadingDialog(){
		// Does nothing if no dialog has been shown yet.
		if (progressDialog != null){
			progressDialog.dismiss();
		}
	}
}
