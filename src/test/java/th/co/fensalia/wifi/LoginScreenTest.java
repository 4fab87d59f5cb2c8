package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private static LoginScreen start() {
		return Robolectric.buildActivity(LoginScreen.class).setup().get();
	}

	static void fill(LoginScreen screen, String username, String password) {
		((EditText) screen.findViewById(R.id.username_field)).setText(username);
		((EditText) screen.findViewById(R.id.password_field)).setText(password);
	}

	@Test
	public void loginChecksTheFieldsFirst() {
		AppHost.wifi().setWifiEnabled(true);
		AppHost.settings().edit().putBoolean("isNotfound", false).commit();
		LoginScreen screen = start();
		String[][] cases = { { "", "1234", "user_empty" }, { "0812345678", "", "password_empty" }, { "0812345678", "123", "password_limit" } };
		for (String[] check : cases) {
			fill(screen, check[0], check[1]);
			screen.findViewById(R.id.login_btn).performClick();
			AppHost.idle();
			int message = screen.getResources().getIdentifier(check[2], "string", screen.getPackageName());
			assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void saveStoresTheAccountWhileWifiIsOff() {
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
	public void autoLoginNeedsAFilledAccount() {
		LoginScreen screen = start();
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
