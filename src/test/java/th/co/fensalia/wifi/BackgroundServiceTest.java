/*
 * Drives the background service the way the home screen starts it, then checks the settings,
 * broadcasts and notification it leaves behind. Setup starts the portal, clears the portal address
 * and opens HomeScreen past its first run. It then captures the service start intent that
 * HomeScreen issues and builds one service from it. Each test sets the Wi-Fi state through AppHost
 * and calls tick, which fires the service's next alarm and delivers the resulting start to that
 * same service. Teardown signs out at the portal, so a signed-in client does not carry into the
 * next test.
 */
package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.widget.TextView;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service as HomeScreen starts it, driven by its own alarm, with the host's Wi-Fi state. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	/**
	 * Kept so the auto-login test can read the home screen's status texts after the service has
	 * changed the settings.
	 */
	private HomeScreen home;
	/**
	 * Created once in setup; every tick delivers its start command to this instance, so state the
	 * service holds carries from one tick to the next.
	 */
	private ServiceController<BackgroundService> service;

	@Before
	public void startFromHomeScreen() throws Exception {
		AppHost.startPortal();
		// Cleared so that the wait for a non-empty portal address in atHotspotWithAutoLogin passes
		// only once the service itself has found the portal.
		UserInfo.getInstance().setPortal_ip("");
		AppHost.topActivity(HomeScreen.class);
		// Marks the first run as done; on a first run HomeScreen shows a dialog that leads to
		// LoginScreen, as HomeScreenTest checks.
		AppHost.settings().edit().putBoolean("isFirstTime", false).commit();
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Intent start = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(BackgroundService.class, start).create();
	}

	@After
	public void signOut() throws Exception {
		AppHost.signOut();
	}

	/** Fires the service's alarm and delivers the start it makes. */
	private void tick() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
		// Firing the scheduled alarm makes a service start, which Robolectric records rather than
		// delivers; the next line hands that intent to the same service with start id 1.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		service.withIntent(shadowOf(AppHost.app()).getNextStartedService()).startCommand(0, 1);
	}

	private void atHotspotWithAutoLogin(String username, String password) throws Exception {
		// Stores the account under the same keys that LoginScreen writes when the account is saved
		// with auto-login checked.
		AppHost.settings().edit().putBoolean("isAuto", true).putString("username", username).putString("password", password).commit();
		AppHost.wifi().setWifiEnabled(true);
		AppHost.hotspotInRange(true);
		AppHost.joined(AppHost.hotspot());
		// This first tick, with the hotspot joined, must already mark isConnected; the portal
		// address is looked up on the service's own thread, hence the wait below.
		tick();
		assertTrue(AppHost.settings().getBoolean("isConnected", false));
		AppHost.waitFor(() -> !UserInfo.getInstance().getPortal_ip().equals(""));
		// A slow client holds the portal, which serves one request at a time: the tick has to
		// return without waiting for the portal's answer to the login.
		try (Socket slowClient = new Socket("www.google.com", 80)) {
			// The request announces Expect: 100-continue and a one-byte body that is not yet sent.
			// The read blocks until the portal starts answering, so the portal is known to be busy
			// with this connection before the tick runs.
			slowClient.getOutputStream().write(("POST /hold HTTP/1.1\r\nHost: www.google.com\r\nExpect: 100-continue\r\n"
					+ "Connection: close\r\nContent-Length: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			slowClient.getInputStream().read();
			tick();
			// Sending the owed byte lets the portal finish this request. Reading to the end waits
			// for it to close the connection, so the login sent by the tick is served only after
			// the tick has returned.
			slowClient.getOutputStream().write('x');
			slowClient.getInputStream().readAllBytes();
		}
	}

	@Test
	public void wifiOffResetsTheFlags() {
		// Starts from a connected, signed-in state, so the reset of all three flags is visible.
		AppHost.settings().edit().putBoolean("isNotfound", false).putBoolean("isConnected", true).putBoolean("isLogin", true).commit();
		AppHost.wifi().setWifiEnabled(false);
		// Cleared so that get(0) below is the first broadcast made by this tick, which must be
		// "update".
		shadowOf(AppHost.app()).clearBroadcastIntents();
		tick();
		assertTrue(AppHost.settings().getBoolean("isNotfound", false));
		assertFalse(AppHost.settings().getBoolean("isConnected", true));
		assertFalse(AppHost.settings().getBoolean("isLogin", true));
		assertEquals("update", shadowOf(AppHost.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void hotspotInRangeIsAddedAndJoined() {
		AppHost.wifi().setWifiEnabled(true);
		AppHost.hotspotInRange(true);
		tick();
		List<WifiConfiguration> networks = AppHost.wifi().getConfiguredNetworks();
		// The configured SSID carries quotes, for example a hotspot name X is stored as "X" in
		// quotes. The network enabled last must be that configuration's id.
		assertEquals("\"" + AppHost.hotspot() + "\"", networks.get(0).SSID);
		assertEquals(networks.get(0).networkId, (int) shadowOf(AppHost.wifi()).getLastEnabledNetwork().first);
		assertFalse(AppHost.settings().getBoolean("isNotfound", true));
	}

	@Test
	public void autoLoginSignsInAndHomeScreenShowsIt() throws Exception {
		atHotspotWithAutoLogin("0812345678", "1234");
		// isLogin is set from the service's thread after the portal accepts, so the test polls the
		// looper until it appears.
		AppHost.waitFor(() -> AppHost.settings().getBoolean("isLogin", false));
		assertEquals("0812345678", AppHost.settings().getString("loginUser", null));
		assertTrue(AppHost.signedIn());
		// A further tick after sign-in must post a notification with id R.layout.splash.
		tick();
		assertNotNull(shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.layout.splash));
		// Runs pending main-looper work so the home screen's top and bottom texts reflect the
		// signed-in settings before they are read.
		AppHost.idle();
		assertEquals(AppHost.app().getString(R.string.connected_welcome) + " 0812345678", ((TextView) home.findViewById(R.id.topText)).getText().toString());
		assertEquals(AppHost.app().getString(R.string.tap_to_logout), ((TextView) home.findViewById(R.id.bottomText)).getText().toString());
	}

	@Test
	public void autoLoginWithAWrongPasswordPausesAndSaysWhy() throws Exception {
		atHotspotWithAutoLogin("0812345678", "9999");
		// A refused password sets isPause. The error screen then receives login_failed, a newline,
		// and password_wrong in parentheses, with isShowSetting true, which in OtherScreensTest
		// makes its button open LoginScreen.
		AppHost.waitFor(() -> AppHost.settings().getBoolean("isPause", false));
		Intent error = AppHost.nextStarted();
		assertEquals(ErrorDialogScreen.class.getName(), error.getComponent().getClassName());
		assertEquals(AppHost.app().getString(R.string.login_failed) + "\n(" + AppHost.app().getString(R.string.password_wrong) + ")",
				error.getStringExtra("msg"));
		assertTrue(error.getBooleanExtra("isShowSetting", false));
	}

	@Test
	public void autoLoginOfAnUnregisteredUserOpensRegistration() throws Exception {
		atHotspotWithAutoLogin("0898765432", "4321");
		// The registration screen is started from the app's own thread, so the test waits for the
		// start instead of reading it at once.
		Intent register = AppHost.waitForStarted();
		assertEquals(RegisterScreen.class.getName(), register.getComponent().getClassName());
		assertEquals("0898765432", register.getStringExtra("username"));
		assertEquals("4321", register.getStringExtra("password"));
	}

	@Test
	public void hotspotGoneFromTheScanMeansNotFound() {
		AppHost.wifi().setWifiEnabled(true);
		AppHost.hotspotInRange(true);
		tick();
		// The second scan lists only the network named "home", so the hotspot seen on the first
		// tick is now missing and all three flags fall back.
		AppHost.hotspotInRange(false);
		tick();
		assertTrue(AppHost.settings().getBoolean("isNotfound", false));
		assertFalse(AppHost.settings().getBoolean("isConnected", true));
		assertFalse(AppHost.settings().getBoolean("isLogin", true));
	}
}
