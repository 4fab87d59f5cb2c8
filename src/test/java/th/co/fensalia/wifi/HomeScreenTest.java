/*
 * Checks HomeScreen against settings and Wi-Fi state set through AppHost. It covers the first-run
 * dialog, the four status steps with the top text, the reset on a Wi-Fi-disabled broadcast, the
 * Wi-Fi button away from and at a portal, and the buttons and menu that open the other screens.
 * Most tests first set isFirstTime to false so that start reaches the main view. The helpers read
 * the next started activity and the text of a view.
 */
package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private HomeScreen start() {
		return Robolectric.buildActivity(HomeScreen.class).setup().get();
	}

	/**
	 * Gives null when nothing was started, so a missing start fails the caller's assertEquals
	 * instead of throwing.
	 */
	private static String started() {
		Intent intent = AppHost.nextStarted();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static String text(HomeScreen home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return AppHost.app().getString(id);
	}

	@Test
	public void firstRunLeadsToTheAccountAndLaterStartsOfferWifi() throws Exception {
		// With isFirstTime unset, the first start shows the first-run dialog whose positive button
		// opens LoginScreen. The second start, with Wi-Fi still off and the hotspot in range,
		// shows the Wi-Fi-off warning instead, and its positive button turns Wi-Fi on.
		AppHost.wifi().setWifiEnabled(false);
		start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(LoginScreen.class.getName(), started());

		AppHost.hotspotInRange(true);
		start();
		assertEquals(string(R.string.wifi_off_warnning), AppHost.dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(AppHost.wifi().isWifiEnabled());
	}

	@Test
	public void statusShowsTheStepReached() {
		AppHost.settings().edit().putBoolean("isFirstTime", false).commit();
		HomeScreen home = start();
		// A step counts as lit when its text colour equals default_color.
		int on = AppHost.app().getColor(R.color.default_color);
		// Wi-Fi on, isNotfound, isConnected, isLogin; the steps lit; the top text
		Object[][] patterns = {
				{ false, true, false, false, 0, string(R.string.welcome) },
				{ true, true, false, false, 1, string(R.string.welcome) },
				{ true, false, false, false, 2, string(R.string.welcome) },
				{ true, false, true, false, 3, string(R.string.loggingin) },
				{ true, false, true, true, 4, string(R.string.connected_welcome) + " 0812345678" } };
		int[] steps = { R.id.step1, R.id.step2, R.id.step3, R.id.step4 };
		for (Object[] pattern : patterns) {
			AppHost.wifi().setWifiEnabled((Boolean) pattern[0]);
			AppHost.settings().edit().putBoolean("isNotfound", (Boolean) pattern[1]).putBoolean("isConnected", (Boolean) pattern[2])
					.putBoolean("isLogin", (Boolean) pattern[3]).putString("loginUser", "0812345678").commit();
			// Called directly, so each pattern is shown without waiting for a broadcast.
			home.setStatus();
			for (int i = 0; i < steps.length; i++) {
				// Step i is lit exactly when i is below the row's count. For example, the row
				// {true, false, true, false, 3} lights step1 to step3 and leaves step4 unlit.
				assertEquals(i < (Integer) pattern[4], ((TextView) home.findViewById(steps[i])).getCurrentTextColor() == on);
			}
			assertEquals(pattern[5], text(home, R.id.topText));
		}
	}

	@Test
	public void wifiDisabledResetsTheFlags() {
		AppHost.settings().edit().putBoolean("isFirstTime", false).putBoolean("isNotfound", false)
				.putBoolean("isConnected", true).putBoolean("isLogin", true).commit();
		HomeScreen home = start();
		// The broadcast reaches the screen's receiver only when the main looper runs, hence the
		// idle before the flags are read.
		AppHost.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		AppHost.idle();
		assertTrue(AppHost.settings().getBoolean("isNotfound", false));
		assertFalse(AppHost.settings().getBoolean("isConnected", true));
		assertFalse(AppHost.settings().getBoolean("isLogin", true));
		assertEquals(string(R.string.tap_to_conect), text(home, R.id.bottomText));
	}

	@Test
	public void wifiButtonSaysWhenTheHotspotIsNotFound() throws Exception {
		AppHost.settings().edit().putBoolean("isFirstTime", false).commit();
		AppHost.wifi().setWifiEnabled(false);
		AppHost.hotspotInRange(false);
		// The click turns Wi-Fi on at once, as asserted next. The not-found toast arrives later
		// from another thread, so the test polls for it.
		start().findViewById(R.id.wifiBtn).performClick();
		assertTrue(AppHost.wifi().isWifiEnabled());
		AppHost.waitFor(() -> string(R.string.not_found).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wifiButtonOffersTheLoginPopupOnceAtAPortal() throws Exception {
		// Finding the portal first lets the button's path see a portal address. It must then open
		// DialogScreen and set isLoginShow.
		AppHost.findPortal();
		AppHost.settings().edit().putBoolean("isFirstTime", false).commit();
		AppHost.wifi().setWifiEnabled(false);
		AppHost.hotspotInRange(true);
		HomeScreen home = start();
		home.findViewById(R.id.wifiBtn).performClick();
		assertEquals(DialogScreen.class.getName(), AppHost.waitForStarted().getComponent().getClassName());
		assertTrue(AppHost.settings().getBoolean("isLoginShow", false));
	}

	@Test
	public void buttonsAndMenuOpenTheScreens() {
		AppHost.settings().edit().putBoolean("isFirstTime", false).commit();
		AppHost.wifi().setWifiEnabled(true);
		HomeScreen home = start();
		// Index i pairs a button, the menu item at the same position and the expected screen. For
		// example, i = 1 is loginBtn and the second menu item, both opening LoginScreen.
		int[] buttons = { R.id.coverageBtn, R.id.loginBtn, R.id.helpBtn };
		String[] screens = { LocationScreen.class.getName(), LoginScreen.class.getName(), HelpScreen.class.getName() };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], started());
			home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			assertEquals(screens[i], started());
		}
	}
}
