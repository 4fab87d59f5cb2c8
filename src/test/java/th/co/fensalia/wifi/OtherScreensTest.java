/*
 * Covers the smaller screens: the login popup on cancel and on a short password, the registration
 * form's checks, the error dialog with and without the account link, and the help page per
 * language. It also checks the window type of the main screens and the location and login-result
 * screens. Each test builds its activity with Robolectric, acts through a button or the latest
 * alert dialog, and reads flags from the shared login settings.
 */
package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void loginPopupCancelPausesAndGivesBackTheOtherNetworks() {
		// A second network is added and then disabled. Cancelling the popup must enable it again
		// with disableOthers false, which getLastEnabledNetwork reports as the pair (id, false).
		// The popup must also clear isConnected, set isPause and finish.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"home\"";
		int id = AppHost.wifi().addNetwork(home);
		// joining the hotspot with enableNetwork(hotspot, true) disabled the others
		AppHost.wifi().disableNetwork(id);
		DialogScreen screen = Robolectric.buildActivity(DialogScreen.class).setup().get();
		AppHost.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(shadowOf(AppHost.wifi()).isNetworkEnabled(id));
		assertEquals(Pair.create(id, false), shadowOf(AppHost.wifi()).getLastEnabledNetwork());
		assertFalse(AppHost.settings().getBoolean("isConnected", true));
		assertTrue(AppHost.settings().getBoolean("isPause", false));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loginPopupChecksThePassword() {
		AppHost.wifi().setWifiEnabled(true);
		// The stored three-digit password "123" must be refused with password_limit when OK is
		// pressed.
		AppHost.settings().edit().putString("username", "0812345678").putString("password", "123").commit();
		Robolectric.buildActivity(DialogScreen.class).setup();
		AppHost.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(AppHost.app().getString(R.string.password_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrationChecksTheForm() {
		RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
		// name, e-mail, mobile number, the message (null: the confirm popup opens)
		String[][] cases = {
				{ "", "a@example.com", "0812345678", "error_no_name" },
				{ "Bob", "a@example.com", "0812345678", "error_wrong_name" },
				{ "Somchai", "", "0812345678", "error_no_email" },
				{ "Somchai", "somchai@", "0812345678", "error_wrong_email" },
				{ "Somchai", "a@example.com", "", "error_no_phone" },
				{ "Somchai", "a@example.com", "08123+5678", "error_wrong_phone" },
				{ "Somchai", "a@example.com", "081234567", "error_wrong_phone" },
				{ "Somchai", "a@example.com", "+668123", "error_wrong_phone" },
				{ "Somchai", "a@example.com", "812345678", "error_wrong_phone" },
				{ "Somchai", "a@example.com", "+6681234", null } };
		for (String[] check : cases) {
			((EditText) screen.findViewById(R.id.name_field)).setText(check[0]);
			((EditText) screen.findViewById(R.id.email_field)).setText(check[1]);
			((EditText) screen.findViewById(R.id.number_field)).setText(check[2]);
			screen.findViewById(R.id.submit_btn).performClick();
			AppHost.idle();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// The confirm popup carries regis_confirm as its message. An error shows its text in a
			// text view of its own, and the row's string name is the assertion message, so a
			// failure names the case.
			if (check[3] == null) {
				assertEquals(screen.getString(R.string.regis_confirm), shadowOf(shown).getMessage());
			} else {
				assertEquals(check[3], screen.getString(screen.getResources().getIdentifier(check[3], "string", screen.getPackageName())), AppHost.dialogText());
			}
			// Dismissed so the next row starts without this dialog still showing.
			shown.dismiss();
		}
	}

	@Test
	public void errorDialogOffersTheAccountOnlyWhenAsked() {
		// The dialog shows the given message either way. Its positive button opens LoginScreen
		// only when isShowSetting is true, and the screen finishes in both cases.
		for (boolean showSetting : new boolean[] { false, true }) {
			Intent intent = new Intent(AppHost.app(), ErrorDialogScreen.class).putExtra("msg", "Login failed").putExtra("isShowSetting", showSetting);
			ErrorDialogScreen screen = Robolectric.buildActivity(ErrorDialogScreen.class, intent).setup().get();
			AppHost.idle();
			assertEquals("Login failed", AppHost.dialogText());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			Intent next = AppHost.nextStarted();
			if (showSetting) {
				assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
			} else {
				assertNull(next);
			}
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void helpFollowsTheLanguage() {
		// The default locale is process-wide, so it is restored in finally to keep later tests in
		// the original language even when an assertion fails.
		Locale before = Locale.getDefault();
		try {
			String[][] cases = { { "th", "help_th.html" }, { "en", "help_en.html" } };
			for (String[] check : cases) {
				Locale.setDefault(new Locale(check[0]));
				HelpScreen screen = Robolectric.buildActivity(HelpScreen.class).setup().get();
				assertEquals("file:///android_asset/" + check[1], shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void screensLeaveTheirWindowTypeAsAddedOnNewerAndroid() {
		// The username and password extras feed screens that read an account from their intent,
		// such as RegisterScreen.
		Intent account = new Intent().putExtra("username", "0823456789").putExtra("password", "5678");
		for (Class<? extends Activity> screen : Arrays.asList(DtacWifiActivity.class, HomeScreen.class, LoginScreen.class, RegisterScreen.class, HelpScreen.class)) {
			Activity shown = Robolectric.buildActivity(screen, account).setup().get();
			// The screen's simple name is the failure message, so a screen whose window type is
			// still TYPE_KEYGUARD is named.
			assertNotEquals(screen.getSimpleName(), WindowManager.LayoutParams.TYPE_KEYGUARD, shown.getWindow().getAttributes().type);
		}
	}

	@Test
	public void locationAndResultScreens() {
		LocationScreen location = Robolectric.buildActivity(LocationScreen.class).setup().get();
		ViewGroup content = location.findViewById(android.R.id.content);
		// The location screen's content must have the locations title as the text of its first
		// child view.
		assertEquals(location.getString(R.string.dtac_wifi_locations), ((TextView) content.getChildAt(0)).getText().toString());

		// With isLogin true, the result screen must show login_successfully, and its done button
		// must finish it.
		AppHost.settings().edit().putBoolean("isLogin", true).commit();
		LoginResultScreen result = Robolectric.buildActivity(LoginResultScreen.class).setup().get();
		assertEquals(result.getString(R.string.login_successfully), ((TextView) result.findViewById(R.id.loginResult)).getText().toString());
		result.findViewById(R.id.doneBtn).performClick();
		assertTrue(result.isFinishing());
	}
}
