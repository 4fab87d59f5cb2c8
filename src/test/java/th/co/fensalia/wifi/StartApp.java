/*
 * Builds the launcher activity named by the package's launch intent, then builds HomeScreen from
 * the Intent returned by AppHost.waitForStarted(), so the home screen starts from what the
 * launcher requested. Runs on a 360x640 dp mdpi screen. Reads the home screen's texts, buttons and
 * the latest dialog, then draws the decor view into a bitmap.
 */
package th.co.fensalia.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a user does, inside Robolectric: the launcher activity, then the home screen
 * it hands over to. Prints what the home screen shows and saves a picture of it. The host's part:
 * Wi-Fi is on only with -Dwifi=on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Set before any activity is built so the launcher sees it; a missing property gives null,
		// which never equals "on", so Wi-Fi stays off.
		AppHost.wifi().setWifiEnabled("on".equals(System.getProperty("wifi")));
		Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		// The class is loaded by name from the launch intent, so this follows whatever the
		// manifest declares; the cast is the unchecked one.
		Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		Activity home = Robolectric.buildActivity(HomeScreen.class, AppHost.waitForStarted()).setup().get();

		System.out.println("Screen: " + home.getClass().getSimpleName());
		// getResourceEntryName prints each id by its XML name, e.g. R.id.topText as topText.
		for (int id : new int[] { R.id.topText, R.id.bottomText, R.id.step1, R.id.step2, R.id.step3, R.id.step4 }) {
			System.out.println("  " + home.getResources().getResourceEntryName(id) + ": " + ((TextView) home.findViewById(id)).getText());
		}
		for (int id : new int[] { R.id.wifiBtn, R.id.loginBtn, R.id.coverageBtn, R.id.helpBtn }) {
			Button button = home.findViewById(id);
			System.out.println("  " + home.getResources().getResourceEntryName(id) + ": [" + button.getText() + "] "
					+ (button.isEnabled() ? "enabled" : "disabled"));
		}
		// This is null when no dialog was built, and a dismissed dialog is still returned, hence
		// both checks.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + AppHost.dialogText() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					+ "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}

		// NATIVE graphics mode makes draw() paint real pixels; at mdpi one dp is one pixel.
		View screen = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target/
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/home.png");
	}
}
