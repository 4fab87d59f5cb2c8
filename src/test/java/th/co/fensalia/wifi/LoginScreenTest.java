/*
 * Checks LoginScreen: the field checks made before any network work, saving the account while
 * Wi-Fi is off, the back-key question about unsaved changes, a login tried away from the hotspot,
 * the button label that follows the joined network, and the auto-login box that needs a valid
 * account. fill is shared with PortalJobsTest, which drives this same screen against the portal.
 */
package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private static LoginScreen start() {
		return Robolectric.buildActivity(LoginScreen.class).setup().get();
	}

	/**
	 * Package-level and static so PortalJobsTest can fill the same fields.
	 */
	static void fill(LoginScreen screen, String username, String password) {
		((EditText) screen.findViewById(R.id.username_field)).setText(username);
		((EditText) screen.findViewById(R.id.password_field)).setText(password);
	}

	@Test
	public void loginChecksTheFieldsFirst() {
		AppHost.wifi().setWifiEnabled(true);
		AppHost.settings().edit().putBoolean("isNotfound", false).commit();
		LoginScreen screen = start();
		// Each row is a username, a password and the name of the expected toast string. An empty
		// user, an empty password and the three-digit password "123" are each refused, the last
		// with password_limit.
		String[][] cases = { { "", "1234", "user_empty" }, { "0812345678", "", "password_empty" }, { "0812345678", "123", "password_limit" } };
		for (String[] check : cases) {
			fill(screen, check[0], check[1]);
			screen.findViewById(R.id.login_btn).performClick();
			AppHost.idle();
			// The expected message is looked up by its resource name, so each row can name its
			// string as text.
			int message = screen.getResources().getIdentifier(check[2], "string", screen.getPackageName());
			assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void saveStoresTheAccountWhileWifiIsOff() {
		// With Wi-Fi off, the login button saves the account, sets isRemember, stores isAuto from
		// the checked box, then finishes with the account_saved toast.
		AppHost.wifi().setWifiEnabled(false);
		LoginScreen screen = start();
		fill(screen, "0812345678", "1234");
		((CheckBox) screen.findViewById(R.id.autologin_box)).setChecked(true);
		screen.findViewById(R.id.login_btn).performClick();
		AppHost.idle();
		assertEquals("0812345678", AppHost.settings().getString("username", null));
		assertEquals("1234", AppHost.settings().getString("password", null));
		assertTrue(AppHost.settings().getBoolean("isRemember", false));
		assertTrue(AppHost.settings().getBoolean("isAuto", false));
		assertTrue(screen.isFinishing());
		assertEquals(screen.getString(R.string.account_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksBeforeKeepingChanges() {
		AppHost.settings().edit().putString("username", "0811111111").putString("password", "1111").commit();
		// The negative answer keeps the stored username "0811111111". The positive answer stores
		// the typed "0812345678". The screen finishes in both cases.
		int[] answers = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };
		String[] kept = { "0811111111", "0812345678" };
		for (int i = 0; i < answers.length; i++) {
			LoginScreen screen = start();
			fill(screen, "0812345678", "1234");
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(screen.getString(R.string.setting_warnning), AppHost.dialogText());
			ShadowAlertDialog.getLatestAlertDialog().getButton(answers[i]).performClick();
			AppHost.idle();
			assertTrue(screen.isFinishing());
			assertEquals(kept[i], AppHost.settings().getString("username", null));
		}
	}

	@Test
	public void loginAwayFromTheHotspotJoinsItOnceOrSaysItIsNotHere() throws Exception {
		AppHost.startPortal();
		AppHost.wifi().setWifiEnabled(true);
		AppHost.settings().edit().putBoolean("isNotfound", false).commit();
		LoginScreen screen = start();
		fill(screen, "0812345678", "9999");
		// First click: the scan shows no hotspot, so the answer must be the not_found dialog with
		// no progress dialog left showing.
		AppHost.hotspotInRange(false);
		screen.findViewById(R.id.login_btn).performClick();
		AppHost.waitFor(() -> AppHost.dialogText() != null);
		assertEquals(screen.getString(R.string.not_found), AppHost.dialogText());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Second click: two access points share the hotspot's name under different BSSIDs. The
		// login must reach the portal and be refused for password "9999", and the name must be
		// configured only once.
		ScanResult hotspot = ShadowScanResult.newInstance(AppHost.hotspot(), "00:11:22:33:44:55", "", -50, 2412);
		ScanResult secondAccessPoint = ShadowScanResult.newInstance(AppHost.hotspot(), "00:11:22:33:44:66", "", -60, 2437);
		shadowOf(AppHost.wifi()).setScanResults(Arrays.asList(hotspot, secondAccessPoint));
		screen.findViewById(R.id.login_btn).performClick();
		String refused = screen.getString(R.string.login_failed) + "\n(" + screen.getString(R.string.password_wrong) + ")";
		AppHost.waitFor(() -> refused.equals(AppHost.dialogText()));
		assertEquals(1, AppHost.wifi().getConfiguredNetworks().size());
	}

	@Test
	public void buttonFollowsTheConnectionAsItIsNow() {
		AppHost.wifi().setWifiEnabled(true);
		LoginScreen screen = start();
		Button login = screen.findViewById(R.id.login_btn);
		// With Wi-Fi on but the hotspot not joined, the button reads save_btn. After joining and a
		// Wi-Fi state broadcast it reads login_btn.
		assertEquals(screen.getString(R.string.save_btn), login.getText().toString());
		AppHost.joined(AppHost.hotspot());
		AppHost.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		AppHost.idle();
		assertEquals(screen.getString(R.string.login_btn), login.getText().toString());
	}

	@Test
	public void autoLoginNeedsAFilledAccount() {
		LoginScreen screen = start();
		// The box stays disabled while the fields are empty. A ten-digit user with the four-digit
		// password "1234" enables it. Changing the password to "12" disables it again and clears
		// the tick.
		CheckBox auto = screen.findViewById(R.id.autologin_box);
		assertFalse(auto.isEnabled());
		fill(screen, "0812345678", "1234");
		assertTrue(auto.isEnabled());
		auto.setChecked(true);
		fill(screen, "0812345678", "12");
		assertFalse(auto.isEnabled());
		assertFalse(auto.isChecked());
	}
}
