/*
 * Shows the location layout. On devices whose isTablet resource is false, it first fixes the
 * screen to portrait and then sets the content view.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class LocationScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

		// lock portrait orientation on phones
		if (!tabletSize) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.location);
	}
}
