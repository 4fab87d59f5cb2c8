/*
 * Runs the Wi-Fi home screen: one button turns the radio on or off, others open the login,
 * coverage and help screens, and a status row shows how far the connection has got. State is
 * shared with other components through the "LOGIN_SETTING" preferences file (isNotfound,
 * isConnected, isLogin, isPause and others), which setStatus reads to pick one of several stage
 * layouts. onCreate runs initValue, binding, setEvent and setValue in that order and registers a
 * receiver whose broadcasts all lead to setStatus. Turning on starts a worker thread that scans
 * for the SSID held in DTACSSID. Turning off goes through logout, which either sends a logout HTTP
 * GET whose callbacks then disable Wi-Fi, or disables Wi-Fi itself.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.List;

import th.co.fenmeren.framework.lowlevel.api.HttpThread;
import th.co.fenmeren.framework.lowlevel.api.IHTTPRequest;

public class HomeScreen extends Activity implements IHTTPRequest {
	private Button accountBtn, coverageBtn, helpBtn, wifiBtn, loadingImg;
	private TextView topText, bottomText;
	private TableRow statusRow;
	private TextView step1txt, step2txt, step3txt, step4txt;
	private boolean isNotfound, isLogin, isAuto;
	private String loginUser;
	protected boolean isRemember;
	private Boolean isFirstTime;
	/**
	 * Set to the running activity in onCreate and returned by getInstance.
	 */
	private static HomeScreen instance;
	private WifiManager wifiManager;
	private List<ScanResult> results;
	private String DTACSSID;
	protected HttpConnector httpCon;
	protected String ip, queryString;
	protected boolean isPause, isConnected;
	protected String LOGIN_SUCCESS_REGEX;
	private Handler handler;

	/**
	 * Once onCreate has run, this returns that activity; before that, it builds an object with the
	 * plain constructor.
	 */
	public static HomeScreen getInstance() {
		if (instance == null) {
			instance = new HomeScreen();
		}
		return instance;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Phones are locked to portrait; on tablets the requested orientation is left unchanged.
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		if (!tabletSize) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.home);

		// The order matters: setEvent attaches listeners to the views that binding looks up, and
		// setValue needs the wifiManager set in initValue.
		initValue();
		binding();
		setEvent();
		setValue();
	}

	private void initValue() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("update");
		// Besides real Wi-Fi state changes, any broadcast with the "update" action reaches the
		// receiver and makes it call setStatus. It stays registered until onDestroy.
		registerReceiver(WifiStateChangedReceiver, filter);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DTACSSID = getResources().getString(R.string.DTACSSID);
		// The match is exact and case-sensitive, so only the string "TRUE" switches the scan to
		// the test SSID.
		if (getResources().getString(R.string.testmode).equals("TRUE")) {
			DTACSSID = getResources().getString(R.string.DTACSSIDtest);
		}
	}

	private void binding() {
		accountBtn = (Button) findViewById(R.id.loginBtn);
		coverageBtn = (Button) findViewById(R.id.coverageBtn);
		helpBtn = (Button) findViewById(R.id.helpBtn);
		wifiBtn = (Button) findViewById(R.id.wifiBtn);
		topText = (TextView) findViewById(R.id.topText);
		bottomText = (TextView) findViewById(R.id.bottomText);
		loadingImg = (Button) findViewById(R.id.loadingImg);
		statusRow = (TableRow) findViewById(R.id.stepRow);
		step1txt = (TextView) findViewById(R.id.step1);
		step2txt = (TextView) findViewById(R.id.step2);
		step3txt = (TextView) findViewById(R.id.step3);
		step4txt = (TextView) findViewById(R.id.step4);
		
	}

	private void setEvent() {
// on wifi button
		wifiBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
//turn off wifi
				if (wifiManager.isWifiEnabled()) {
					turnOffWifi();
//turn on wifi
				} else {
					turnOnWifi();
				}
			}
		});
//on account/login button
		accountBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner animation is stopped before another screen opens.
				loadingImg.clearAnimation();
				Intent intent = new Intent(HomeScreen.this, LoginScreen.class);
				startActivity(intent);
			}
		});
//on coverage button
		coverageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingImg.clearAnimation();
				Intent intent = new Intent(HomeScreen.this, LocationScreen.class);
				startActivity(intent);
			}
		});
//on help button
		helpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingImg.clearAnimation();
				Intent intent = new Intent(HomeScreen.this, HelpScreen.class);
				startActivity(intent);
			}
		});
	}

// on turn off wifi
	protected void turnOffWifi() {

		// logout runs on its own thread because it commits preferences synchronously and may start
		// an HTTP request.
		Runnable logoutTask = new Runnable() {
			public void run() {
				logout();
			}
		};
//set UI 
		topText.setText(getResources().getString(R.string.turningoff));
		bottomText.setText("");
		loadingImg.setVisibility(View.VISIBLE);
		loadingImg.startAnimation(AnimationUtils.loadAnimation(this,R.anim.loading));
		loadingImg.setBackgroundResource(R.drawable.wifi_connecting_spinner);
		wifiBtn.setBackgroundResource(R.drawable.wifi_connecting);
		Thread t = new Thread(logoutTask);
		t.start();
	}

	protected void turnOnWifi() {
		// The WifiManager is fetched again because this method can be reached from a dialog button
		// as well as the click listener.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		// BackgroundService is started here only if the running-services check does not find it.
		if (!isServiceRunning()) {
			Intent myIntent = new Intent(this, BackgroundService.class);
			startService(myIntent);
		}

		Runnable findHotspotTask = new Runnable() {
			private boolean isLoginShow;

			public void run() {
				// This worker thread keeps checking, without pausing, until the radio reports
				// enabled, and only then scans.
				while (true) {
					if (wifiManager.isWifiEnabled()) {
						break;
					}
				}

				try {
					// After starting a scan it waits a fixed 10 seconds (1000*10 ms) before
					// reading results. If an exception is thrown, results keeps its earlier value,
					// which may be null, and then nothing below runs.
					wifiManager.startScan();
					Thread.sleep(1000*10);
					results = wifiManager.getScanResults();

				} catch (Exception e) {
					e.printStackTrace();
				}
				if (results != null) {
					// Starts as not found and is cleared by any exact SSID match. For example,
					// with three networks in range and one of them equal to DTACSSID, isNotfound
					// ends false.
					isNotfound = true;
					for (ScanResult result : results) {
						if (result.SSID.equals(DTACSSID)) {
							isNotfound = false;
						}
					}
					if(isNotfound){
						// toastText posts to the main looper, so it can be called from this worker
						// thread.
						toastText(getResources().getString(R.string.not_found));
					}else{
						
						SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
						// Once this flag is stored as true, this path does not open DialogScreen
						// again while it stays true.
						isLoginShow = settings.getBoolean("isLoginShow", false);
						// DialogScreen opens only when remember or auto-login is off, the user is
						// not logged in, the dialog has not been shown, and a portal IP is known.
						// For example, isRemember true and isAuto false still passes the first
						// test.
						if (!isRemember || !isAuto) {
							if (!isLogin && !isLoginShow) {
								if (!UserInfo.getInstance().getPortal_ip().equals("")) {
									SharedPreferences.Editor editor = settings.edit();
									editor.putBoolean("isLoginShow",  true);
									editor.commit();
									Intent intent = new Intent(HomeScreen.this,DialogScreen.class);
									startActivity(intent);
								}
							}
						}
					}
				}
			}
		};
//set UI 
		loadingImg.setVisibility(View.VISIBLE);
		loadingImg.startAnimation(AnimationUtils.loadAnimation(this,R.anim.loading));
		loadingImg.setBackgroundResource(R.drawable.wifi_connecting_spinner);
		wifiBtn.setBackgroundResource(R.drawable.wifi_connecting);
		// The connecting spinner is set up on the UI thread first, and the scan then runs off it.
		Thread t = new Thread(findHotspotTask);
		t.start();

	}

	private void setValue() {
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		// An absent key defaults to true, so only the first launch after install takes the dialog
		// branch.
		isFirstTime = settings.getBoolean("isFirstTime", true);
		SharedPreferences.Editor editor = settings.edit();
		// isPause is reset to false on every creation of this screen.
		editor.putBoolean("isPause", false);
		editor.commit();

//new install diaglog
		if (isFirstTime) {
			// The flag is cleared before the dialog shows, so choosing "later" still keeps it from
			// appearing again.
			editor = settings.edit();
			editor.putBoolean("isFirstTime",false);
			editor.commit();
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			TextView myMsg = new TextView(this);
			myMsg.setText(getResources().getString(R.string.firsttime_msg));
			myMsg.setTextSize(16);
			myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
			ad.setView(myMsg);
			ad.setPositiveButton(getResources().getString(R.string.next),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(HomeScreen.this, LoginScreen.class);
					startActivity(intent);
					dialog.cancel();
				}
			});
			ad.setNegativeButton(getResources().getString(R.string.later),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			ad.show();
//wifi off dialog
		} else {
			// The Wi-Fi-off prompt appears only on launches after the first, and only while the
			// radio is off.
			if (!wifiManager.isWifiEnabled()) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				TextView myMsg = new TextView(this);
				myMsg.setText(getResources().getString(R.string.wifi_off_warnning));
				myMsg.setTextSize(16);
				myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
				ad.setView(myMsg);
				ad.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						turnOnWifi();
						dialog.cancel();
					}
				});
				ad.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				ad.show();
			}
		}
		// A running BackgroundService is stopped and then started, and one that is not running is
		// only started. Either way each creation of this screen asks for a fresh start of the
		// service.
		if (isServiceRunning()) {
			Intent serviceIntent = new Intent(this, BackgroundService.class);
			stopService(serviceIntent);
			Log.d("stop", "STOP");
		}

		if (!isServiceRunning()) {
			Intent myIntent = new Intent(this, BackgroundService.class);
			startService(myIntent);
			Log.d("start", "START");
		}

	}

	/**
	 * The stored isLogin and the portal IP are cleared first, but the branch below reads the
	 * isLogin field, which still holds the value last loaded by onResume or setStatus.
	 */
	public void logout() {
		SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isLogin", false);
		editor.commit();
		UserInfo.getInstance().setPortal_ip("");
		if (isLogin) {
			HttpThread httpRequest = HttpThread.getInstance();
			String url = "http://wifilogout.portal.example/ssportal6/logout.do?confirm=yes";
			// The request is tagged "logout" and reports back through finishWithSuccess or
			// finishWithError, and both of them disable Wi-Fi.
			httpRequest.sendHTTPGet(url, null, "logout", this);
		} else {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Reloads the shared flags on the UI thread and maps them to four booleans: radio on, SSID
	 * found, connected and logged in. With the radio off only the first block runs. With it on,
	 * only the patterns off/off/off, on/off/off, on/on/off and on/on/on for found, connected and
	 * logged in change the screen; any other mix leaves it as it was.
	 */
	public void setStatus() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
					// isNotfound and isConnected default to true, so if neither has been stored,
					// s2 is false and s3 is true. That mix matches no block when the radio is on.
					isNotfound = settings.getBoolean("isNotfound",true);
					isLogin = settings.getBoolean("isLogin", false);
					isConnected = settings.getBoolean("isConnected", true);
					loginUser = settings.getString("loginUser", "None");
					isPause = settings.getBoolean("isPause", false);
					boolean s1 = wifiManager.isWifiEnabled();
					boolean s2 = !isNotfound;
					boolean s3 = isConnected;
					boolean s4 = isLogin;
// turning off
					if (!s1) {
						wifiBtn.setBackgroundResource(R.drawable.wifi_off);
						topText.setText(getResources().getString(R.string.welcome));
						statusRow.setBackgroundResource(R.drawable.step_1);
						step1txt.setTextColor(getResources().getColor(R.color.disable_color));
						step2txt.setTextColor(getResources().getColor(R.color.disable_color));
						step3txt.setTextColor(getResources().getColor(R.color.disable_color));
						step4txt.setTextColor(getResources().getColor(R.color.disable_color));
					}
// turn on
					if (s1 && !s2 && !s3 && !s4) {
						loadingImg.setVisibility(View.VISIBLE);
						loadingImg.startAnimation(AnimationUtils.loadAnimation(HomeScreen.this,R.anim.loading));
						loadingImg.setBackgroundResource(R.drawable.wifi_connecting_spinner);
						wifiBtn.setBackgroundResource(R.drawable.wifi_connecting);
						topText.setText(getResources().getString(R.string.welcome));
						statusRow.setBackgroundResource(R.drawable.step_2);
						step1txt.setTextColor(getResources().getColor(R.color.default_color));
						step2txt.setTextColor(getResources().getColor(R.color.disable_color));
						step3txt.setTextColor(getResources().getColor(R.color.disable_color));
						step4txt.setTextColor(getResources().getColor(R.color.disable_color));
					}

// detect showing login page
					if (s1 && s2 && !s3 && !s4) {
						// isLogin is already false inside this block, so isPause alone decides
						// between the spinner and the connected look. The same holds for the login
						// block below.
						if (!isLogin && !isPause) {
							loadingImg.setVisibility(View.VISIBLE);
							loadingImg.startAnimation(AnimationUtils.loadAnimation(HomeScreen.this,R.anim.loading));
							loadingImg.setBackgroundResource(R.drawable.wifi_connecting_spinner);
							wifiBtn.setBackgroundResource(R.drawable.wifi_connecting);
						} else {
							loadingImg.clearAnimation();
							loadingImg.setVisibility(View.INVISIBLE);
							wifiBtn.setBackgroundResource(R.drawable.wifi_connected);
						}
						topText.setText(getResources().getString(R.string.welcome));
						statusRow.setBackgroundResource(R.drawable.step_3);
						step1txt.setTextColor(getResources()
								.getColor(R.color.default_color));
						step2txt.setTextColor(getResources()
								.getColor(R.color.default_color));
						step3txt.setTextColor(getResources()
								.getColor(R.color.disable_color));
						step4txt.setTextColor(getResources()
								.getColor(R.color.disable_color));
					}
// login
					if (s1 && s2 && s3 && !s4) {
						if (!isLogin && !isPause) {
							loadingImg.setVisibility(View.VISIBLE);
							loadingImg.startAnimation(AnimationUtils.loadAnimation(HomeScreen.this,R.anim.loading));
							loadingImg.setBackgroundResource(R.drawable.wifi_connecting_spinner);
							wifiBtn.setBackgroundResource(R.drawable.wifi_connecting);
							topText.setText(getResources().getString(R.string.loggingin));
						} else {
							loadingImg.clearAnimation();
							loadingImg.setVisibility(View.INVISIBLE);
							wifiBtn.setBackgroundResource(R.drawable.wifi_connected);
							topText.setText(getResources().getString(R.string.connected));
						}
						bottomText.setText(getResources().getString(R.string.tap_to_disconect));
						statusRow.setBackgroundResource(R.drawable.step_4);
						step1txt.setTextColor(getResources().getColor(R.color.default_color));
						step2txt.setTextColor(getResources().getColor(R.color.default_color));
						step3txt.setTextColor(getResources().getColor(R.color.default_color));
						step4txt.setTextColor(getResources().getColor(R.color.disable_color));

					}
// login success
					if (s1 && s2 && s3 && s4) {
						loadingImg.clearAnimation();
						loadingImg.setVisibility(View.INVISIBLE);
						wifiBtn.setBackgroundResource(R.drawable.wifi_connected);
						// loginUser falls back to "None" when nothing is stored.
						topText.setText(getResources().getString(R.string.connected_welcome) + " "+ loginUser);
						bottomText.setText(getResources().getString(R.string.tap_to_logout));
						statusRow.setBackgroundResource(R.drawable.step_5);
						step1txt.setTextColor(getResources().getColor(R.color.default_color));
						step2txt.setTextColor(getResources().getColor(R.color.default_color));
						step3txt.setTextColor(getResources().getColor(R.color.default_color));
						step4txt.setTextColor(getResources().getColor(R.color.default_color));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Registered receivers run on the main thread, where runOnUiThread runs its task at once, so
	 * setStatus finishes first and the switch below then overrides the texts it set.
	 */
	private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setStatus();
			// "update" broadcasts carry no wifi-state extra, so they read as WIFI_STATE_UNKNOWN
			// and only setStatus takes effect.
			int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch (extraWifiState) {
			case WifiManager.WIFI_STATE_DISABLING:
				// All four buttons are disabled while the radio is changing state; the ENABLED and
				// DISABLED cases enable them again.
				wifiBtn.setEnabled(false);
				coverageBtn.setEnabled(false);
				accountBtn.setEnabled(false);
				helpBtn.setEnabled(false);
				topText.setText(getResources().getString(R.string.turningoff));
				bottomText.setText("");
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				wifiBtn.setEnabled(false);
				coverageBtn.setEnabled(false);
				accountBtn.setEnabled(false);
				helpBtn.setEnabled(false);
				topText.setText(getResources().getString(R.string.turningon));
				bottomText.setText("");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				loadingImg.clearAnimation();
				loadingImg.setVisibility(View.INVISIBLE);
				wifiBtn.setBackgroundResource(R.drawable.wifi_connected);
				topText.setText(getResources().getString(R.string.welcome));
				bottomText.setText(getResources().getString(R.string.tap_to_disconect));
				wifiBtn.setEnabled(true);
				coverageBtn.setEnabled(true);
				accountBtn.setEnabled(true);
				helpBtn.setEnabled(true);
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				statusRow.setBackgroundResource(R.drawable.step_1);

				step1txt.setTextColor(getResources().getColor(R.color.disable_color));
				step2txt.setTextColor(getResources().getColor(R.color.disable_color));
				step3txt.setTextColor(getResources().getColor(R.color.disable_color));
				step4txt.setTextColor(getResources().getColor(R.color.disable_color));
				// When the radio goes off, the stored flags are reset so that later setStatus
				// calls see a fresh not-found, not-connected and logged-out state. isPause is not
				// changed.
				SharedPreferences settings = getSharedPreferences ("LOGIN_SETTING", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isNotfound", true);  
				editor.putBoolean("isConnected", false);  
				editor.putBoolean("isLogin", false);
				editor.commit();
				loadingImg.clearAnimation();
				loadingImg.setVisibility(View.INVISIBLE);
				wifiBtn.setBackgroundResource(R.drawable.wifi_off);
				topText.setText(getResources().getString(R.string.welcome));
				bottomText.setText(getResources().getString(R.string.tap_to_conect));
				wifiBtn.setEnabled(true);
				coverageBtn.setEnabled(true);
				accountBtn.setEnabled(true);
				helpBtn.setEnabled(true);
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posts the toast to the main looper so it can be called from worker threads; each call
	 * replaces the handler field.
	 */
	private void toastText(final String string){
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
			}
		});  
	}
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// A service matches only by its fully qualified class name. Integer.MAX_VALUE puts no cap
		// on how many entries are returned.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("th.co.fensalia.wifi.BackgroundService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void onPause() {
		super.onPause();
		// Passing 0 for both animations removes the transition when this screen pauses.
		overridePendingTransition(0,0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// View references are looked up again, and remember, auto and login flags are reloaded
		// from preferences. isRemember defaults to true and isAuto to false.
		binding();
		SharedPreferences settings = getSharedPreferences ("LOGIN_SETTING", Context.MODE_PRIVATE);
		isNotfound = settings.getBoolean("isNotfound", true);
		isRemember = settings.getBoolean("isRemember", true);
		isAuto = settings.getBoolean("isAuto", false);
		isLogin = settings.getBoolean("isLogin", false);
		loginUser = settings.getString("loginUser", "None");
		if (isLogin) {
			// On the UI thread setStatus then runs at once and may replace this text; when logged
			// in and connected it becomes the connected greeting.
			topText.setText(getResources().getString(R.string.welcome)+ " "+ loginUser);
		}
		setStatus();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (WifiStateChangedReceiver != null) {
			unregisterReceiver(WifiStateChangedReceiver);
		}
	}

	public void onAttachedToWindow() {
		Log.i("TESTE", "onAttachedToWindow");
		// Android 4.0 and later refuse to change the window type once the window is added
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back both stop the spinner and finish the screen, and returning true consumes
		// the key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			loadingImg.clearAnimation();
			finish();
			return true;
		case KeyEvent.KEYCODE_BACK: 
			loadingImg.clearAnimation();
			finish();
			return true;
		case KeyEvent.KEYCODE_MENU:
			final CharSequence[] items = { getResources().getString(R.string.coverage_txt),
					getResources().getString(R.string.account_txt),
					getResources().getString(R.string.help_btn) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.menu_txt));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Item indexes follow the items array: 0 opens coverage (LocationScreen), 1
					// opens the account screen (LoginScreen) and 2 opens help.
					if(item==0){
						loadingImg.clearAnimation();
						Intent intent1 = new Intent(HomeScreen.this, LocationScreen.class);
						startActivity(intent1);
					}else if(item==1){
						loadingImg.clearAnimation();
						Intent intent2 = new Intent(HomeScreen.this, LoginScreen.class);
						startActivity(intent2);
					}else if(item==2){
						loadingImg.clearAnimation();
						Intent intent3 = new Intent(HomeScreen.this, HelpScreen.class);
						startActivity(intent3);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// After the menu dialog is shown, the key is still passed on to the default handling.
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void finishWithSuccess(String tag, String response, Hashtable headers) {
			// The tag and response are ignored; any completed request turns the radio off. The
			// toast depends on the isLogin field, which logout does not change but setStatus and
			// onResume reload from preferences.
			wifiManager.setWifiEnabled(false);
			if (isLogin) {
				toastText(getResources().getString(R.string.logout_successfully));
			}

	}
	@Override
	public void finishWithError(String tag, String errorCode,
			String errorMessage, Hashtable headers) {
			// A failed logout request still turns the radio off, so the device disconnects either
			// way.
			wifiManager.setWifiEnabled(false);
			if (isLogin) {
				toastText("Logout fail");
			}
	}
}
