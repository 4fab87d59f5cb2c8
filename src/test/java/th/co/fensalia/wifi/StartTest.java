/*
 * Checks the start-up hand-over: the launch intent names the launcher activity, which requests
 * HomeScreen and finishes. A HomeScreen built from that Intent shows the first-run message.
 */
package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherHandsOverToHomeScreenWhichGreetsAFirstRun() throws Exception {
		Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		assertEquals(new ComponentName(AppHost.app(), DtacWifiActivity.class), launch.getComponent());
		DtacWifiActivity splash = Robolectric.buildActivity(DtacWifiActivity.class, launch).setup().get();
		Intent next = AppHost.waitForStarted();
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		// Waits for the launcher to finish before HomeScreen is built, so both activities are not
		// alive at once.
		AppHost.waitFor(splash::isFinishing);

		Robolectric.buildActivity(HomeScreen.class, next).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(AppHost.app().getString(R.string.firsttime_msg), AppHost.dialogText());
	}
}
