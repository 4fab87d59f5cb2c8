package th.co.fensalia.wifi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import th.co.fenmeren.framework.lowlevel.api.CookieManager;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtil;

/**
 * The host's part in the tests: device state set through Robolectric's shadows, the portal
 * stand-in, and waiting for the app's own threads.
 */
final class AppHost {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences settings() {
		return app().getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	static String hotspot() {
		return app().getString(R.string.DTACSSID);
	}

	/** The hotspot is in the scan results, or (false) another network only. */
	static void hotspotInRange(boolean inRange) {
		shadowOf(wifi()).setScanResults(Arrays.asList(ShadowScanResult.newInstance(
				inRange ? hotspot() : "home", "00:11:22:33:44:55", "", -50, 2412)));
	}

	/** The network the device is joined to; the host reports its name in quotes. */
	static void joined(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi()).setConnectionInfo(info);
	}

	static void topActivity(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), activity);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static void startPortal() throws Exception {
		portal.PortalStandIn.start();
	}

	/** Lets the app's own probe find the portal, as the service does once the hotspot is joined. */
	static void findPortal() throws Exception {
		startPortal();
		UserInfo.getInstance().setPortal_ip("");
		Robolectric.buildService(BackgroundService.class).create().get().findPortalIp();
		waitFor(() -> !UserInfo.getInstance().getPortal_ip().equals(""));
	}

	/** True while the portal lets this client through. */
	static boolean signedIn() throws Exception {
		HttpURLConnection probe = (HttpURLConnection) new URL("http://www.google.com").openConnection();
		probe.setInstanceFollowRedirects(false);
		return probe.getResponseCode() == 200;
	}

	/** Signs this client out at the portal with the app's own cookies, as a logout would. */
	static void signOut() throws Exception {
		new HttpUtil().doGet("http://wifilogout.portal.example/ssportal6/logout.do", "confirm=yes",
				CookieManager.getInstance().addCookieToHeader(null));
	}

	/** Runs the main looper until the app's threads have brought the condition about. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits for the next activity that the app's own threads start. */
	static Intent waitForStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** The text of the latest dialog that shows a text view of its own. */
	static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = dialog == null ? null : shadowOf(dialog).getView();
		return view instanceof TextView ? "" + ((TextView) view).getText() : null;
	}
}
