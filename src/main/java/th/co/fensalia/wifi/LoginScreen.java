/*
 * Runs the login screen for one captive-portal Wi-Fi network, named by DTACSSID, and keeps its
 * state in the "LOGIN_SETTING" preferences file. onCreate binds the views, wires the listeners,
 * then loads the saved account. setButtonText labels the main button Save or Login from the Wi-Fi
 * state and the stored isLogin and isNotfound flags, and the click handler acts on that label.
 * login() starts BackgroundService and finds or adds the network, then on a worker thread it
 * probes for the portal address and passes this activity to Authenticate; outcomes come back
 * through callbackShowMainMenu or callbackError. logout() sends a GET through HttpThread, which
 * answers through finishWithSuccess or finishWithError.
 */
package th.co.fensalia.wifi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import th.co.fenmeren.framework.lowlevel.api.HttpThread;
import th.co.fenmeren.framework.lowlevel.api.IHTTPRequest;
import th.co.fenmeren.framework.lowlevel.utils.StringUtil;
import th.co.fenmeren.tron2.android.engine.Engine;
import th.co.fensalia.wifi.api.Authenticate;
import th.co.fensalia.wifi.callback.InterfaceLogin;

/**
 * Acts as the InterfaceLogin source of URL, form fields and result callbacks for Authenticate, and
 * as the IHTTPRequest listener for the logout request.
 */
public class LoginScreen extends Activity implements InterfaceLogin,IHTTPRequest{

    protected HttpConnector httpCon;
    private Button loginBtn,helpBtn,coverageBtn;
    private TextView forgotTxt;
    private EditText usernameField,passwordField;
    private CheckBox rememberBox,autoBox;
    protected WifiManager wifiManager;
    /**
     * Configured networks from the last login() call, searched for a quoted SSID equal to
     * DTACSSID.
     */
    private List<WifiConfiguration> list;
    private Handler handler;
    private WifiInfo wifiInfo;
    /**
     * Form fields for the login request, rebuilt on the login worker thread and handed out by
     * getNameValuePairs; null until login() has reached that thread once.
     */
    private List<NameValuePair> nameValuePairs;
    /**
     * Set to true once login() finds a configured network matching DTACSSID, so the worker thread
     * reuses netId instead of adding a new configuration.
     */
    private Boolean hasSSID = false;
    /**
     * oldUsername and oldPassword hold the field text loaded by setValue; onKeyDown compares them
     * with the current text to decide whether to ask about unsaved changes.
     */
    private String portal_ip,oldUsername,oldPassword,DTACSSID;
    /**
     * TIMEOUT is in milliseconds and is used as both connect and read timeout of the portal probe.
     */
    private int netId,TIMEOUT = 30000;
    protected String queryString,LOGIN_SUCCESS_REGEX;
    /**
     * isLogin and isNotFound mirror the "isLogin" and "isNotfound" preferences and are refreshed
     * in onResume and setButtonText; oldRemember and oldAuto are the checkbox snapshot for the
     * back key.
     */
    private boolean isLogin,isNotFound,oldRemember,oldAuto;
    protected AlarmManager alarmManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only devices whose isTablet resource is false are locked to portrait.
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
        if(!tabletSize){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.login);
        
        // Unregistered in onDestroy; each Wi-Fi state change relabels the button through
        // setButtonText.
        this.registerReceiver(WifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        httpCon = new HttpConnector();
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        
        DTACSSID = getResources().getString(R.string.DTACSSID);
        // A testmode resource equal to "TRUE" swaps in the test SSID; the same check later skips
        // the portal probe and picks the test login URL.
        if(getResources().getString(R.string.testmode).equals("TRUE")){
            DTACSSID = getResources().getString(R.string.DTACSSIDtest);
        }
        
        LOGIN_SUCCESS_REGEX = getResources().getString(R.string.LOGIN_SUCCESS_REGEX);
        // binding must run first because setEvent and setValue use the view fields; setEvent runs
        // before setValue so that the saved text and checkbox states loaded there pass through the
        // listeners and checkField.
        binding();
        setEvent();
        setValue();
    }

    private void binding(){
        loginBtn = (Button) findViewById(R.id.login_btn);
        helpBtn = (Button) findViewById(R.id.helpBtn);
        coverageBtn = (Button) findViewById(R.id.coverageBtn);
        forgotTxt = (TextView) findViewById(R.id.forgotTxt);
        // Makes any links in the forgot-password text clickable.
        forgotTxt.setMovementMethod(LinkMovementMethod.getInstance());
        usernameField = (EditText) findViewById(R.id.username_field);
        passwordField = (EditText) findViewById(R.id.password_field);
        rememberBox = (CheckBox) findViewById(R.id.remember_box);
        autoBox = (CheckBox) findViewById(R.id.autologin_box);
    }

    private void setEvent(){
        loginBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Validator validator = new Validator();
                // Concatenating with "" turns the Editable text into a String.
                ErrorMsg em = validator.validate(""+usernameField.getText(), ""+passwordField.getText());
                // Validation is bypassed when the button reads Save, so an account can be stored
                // with an empty username or a password that is not 4 characters; for Login or
                // Logout the label text decides the action, so it must match the resource strings
                // exactly.
                if(em.getErrorMsg().equals("OK")||(""+loginBtn.getText()).equals(getResources().getString(R.string.save_btn))){
                    if((""+loginBtn.getText()).equals(getResources().getString(R.string.login_btn))){
                        login();
                    }else if((""+loginBtn.getText()).equals(getResources().getString(R.string.logout_btn))){
                        logout();
                    }else if((""+loginBtn.getText()).equals(getResources().getString(R.string.save_btn))){
                        // Saving stores the credentials unconditionally and forces isRemember to
                        // true, then closes the screen without contacting the portal.
                        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("username",""+usernameField.getText());
                        editor.putString("password",""+passwordField.getText());
                        editor.putBoolean("isRemember", true);
                        editor.putBoolean("isAuto", autoBox.isChecked());
                        editor.putBoolean("isFirstTime", false);
                        editor.commit();
                        finish();
                        // toastText posts to the main looper with the application context, so the
                        // toast still appears after finish().
                        toastText(getResources().getString(R.string.account_saved));
                        // Saved accounts are remembered; the hidden remember box must not undo that below.
                        return;
                    }
                }else{
                    // Validator returns the literal "OK" on success, so any other text is a
                    // user-facing error message.
                    toastText(em.getErrorMsg());
                }
                // Reached after a login or logout attempt is started and after a validation error,
                // so the checkbox choices are persisted whatever the outcome of the request.
                SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isRemember", rememberBox.isChecked());
                editor.putBoolean("isAuto", autoBox.isChecked());
                editor.putBoolean("isFirstTime", false);
                editor.commit();
            }
        });

        // Each navigation button finishes this screen after starting the next one, so it does not
        // stay on the back stack.
        coverageBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginScreen.this, LocationScreen.class);
                startActivity(intent);
                finish();
            }
        });

        helpBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginScreen.this, HelpScreen.class);
                startActivity(intent);
                finish();
            }
        });

        // Warns only when the user clears the remember box; checking it shows nothing.
        rememberBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!rememberBox.isChecked()) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(LoginScreen.this);
                    TextView myMsg = new TextView(LoginScreen.this);
                    myMsg.setText(getResources().getString(R.string.notremember_warnning));
                    myMsg.setTextSize(16);
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    ad.setView(myMsg);
                    ad.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    ad.show();
                }
            }
        });

        // Auto-login is allowed only with remember on, a non-empty username and a password of
        // exactly 4 characters; clearing remember also unchecks auto-login. Unlike the click
        // listener, this one also fires for setChecked calls made in code, such as in setValue.
        rememberBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked||usernameField.length() ==0||passwordField.length()!=4){
					autoBox.setEnabled(false);
					autoBox.setChecked(false);
				}else{
					autoBox.setEnabled(true);
				}
			}
        });

        // Shows the auto-login warning only when the box is turned on.
        autoBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (autoBox.isChecked()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginScreen.this);
                    TextView myMsg = new TextView(LoginScreen.this);
                    myMsg.setText(getResources().getString(R.string.warning));
                    myMsg.setTextSize(16);
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    alertDialogBuilder.setView(myMsg).setCancelable(true)
                    .setNegativeButton(getResources().getString(R.string.continue_btn),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        // checkField runs in all three callbacks; beforeTextChanged sees the old text, and the
        // later calls settle the state on the new text.
        usernameField.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkField();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                checkField();
            }
            @Override
            public void afterTextChanged(Editable s) {
                checkField();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher(){
        	@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkField();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                checkField();
            }
            @Override
            public void afterTextChanged(Editable s) {
                checkField();
            }
        });
    }

    /**
     * Acts only while remember is checked, since onCheckedChanged already disables auto-login
     * otherwise. Example: a password "123" clears and disables auto-login; typing a fourth digit
     * re-enables the box but leaves it unchecked.
     */
    private void checkField(){
        if (rememberBox.isChecked()) {
            if (usernameField.length() == 0||passwordField.length()!=4) {
                autoBox.setChecked(false);
                autoBox.setEnabled(false);
            } else {
                autoBox.setEnabled(true);
            }
        }
    }

    /**
     * With nothing saved the defaults are empty fields, remember on and auto-login off.
     */
    private void setValue(){
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        usernameField.setText(settings.getString("username",""));
        passwordField.setText(settings.getString("password",""));
        rememberBox.setChecked(settings.getBoolean("isRemember",true));
        autoBox.setChecked(settings.getBoolean("isAuto",false));
        // Snapshot taken after the fields are filled, so onKeyDown can tell user edits from loaded
        // values.
        oldUsername = ""+usernameField.getText();
        oldPassword = ""+passwordField.getText();
        oldRemember = settings.getBoolean("isRemember",true);
        oldAuto = settings.getBoolean("isAuto",false);
        // Re-derives the auto-login enabled state directly, independent of the listener calls
        // triggered above.
        if (rememberBox.isChecked()&&usernameField.length() != 0&&passwordField.length()==4) {
            autoBox.setEnabled(true);
        } else {
            autoBox.setEnabled(false);
        }
    }
    
    // Probes for a captive portal redirect and extracts its portal_ip parameter
    public Thread findPortalIp() {
        Thread probe = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection ucon = null;
                try {
                    URL firstURL = new URL("http://www.google.com");
                    ucon = (HttpURLConnection) firstURL.openConnection();
                    ucon.setReadTimeout(TIMEOUT);
                    ucon.setConnectTimeout(TIMEOUT);

                    // Redirects are not followed so that a 302 answer and its Location header can
                    // be read.
                    ucon.setInstanceFollowRedirects(false);
                    // The editor is committed once after the branches, so only the branch taken
                    // changes "isLogin".
                    SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // A 302 whose Location IsMatch reports as containing "hotspotportal" or
                    // "portal_ip" is treated as the captive portal: the text between "portal_ip="
                    // and the next "&" becomes the portal address, e.g. "...?portal_ip=abc&x=1"
                    // gives "abc". A Location with the first marker but no "portal_ip=" makes the
                    // split index fail and lands in the catch block.
                    if (ucon.getResponseCode() == 302) {
                        URL secondURL = new URL(ucon.getHeaderField("Location"));
                        if(StringUtil.IsMatch(secondURL.toString(), "hotspotportal")||StringUtil.IsMatch(secondURL.toString(), "portal_ip")){
                            portal_ip = ((((secondURL.toString().split("portal_ip="))[1]).split("&"))[0]);
                            UserInfo.getInstance().setPortal_ip(portal_ip);
                        }else{
                            // A redirect elsewhere is recorded as already logged in.
                            editor.putBoolean("isLogin", true);
                            Log.d("Connected","");
                        }
                        // Sent for every 302, whether or not a portal address was found.
                        getApplicationContext().sendBroadcast(new Intent("update"));
                    } else {
                        // Any status other than 302 is also recorded as logged in.
                        editor.putBoolean("isLogin", true);
                    }
                    editor.commit();
                } catch (Exception e) {
                    SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isLogin", false);
                    editor.commit();
                    Log.d("TIMEOUT:","");
                } finally {
                    if (ucon != null) {
                        ucon.disconnect();
                    }
                }
            }
        });
        // The thread is returned already started so the caller can join() on it and wait for
        // portal_ip.
        probe.start();
        return probe;
    }
    
    /**
     * The stored login flag and portal address are cleared first; the logout request and loading
     * dialog happen only while BackgroundService is running, otherwise nothing else is done.
     */
    public void logout(){
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isLogin", false);
        editor.commit();
        UserInfo.getInstance().setPortal_ip("");
        if(isServiceRunning()){
            Intent serviceIntent = new Intent(this, BackgroundService.class);
            stopService(serviceIntent);
            Engine.getInstance().showLoadingDialog(this);
            HttpThread httpRequest = HttpThread.getInstance();
            // The "logout" tag comes back to finishWithSuccess or finishWithError, which ignore
            // it.
            httpRequest.sendHTTPGet("http://wifilogout.hotspotportal.example/ssportal6/logout.do?confirm=yes", null, "logout", this);
        }
    }
    
    private void login() {
        // The service is started before anything else, even when Wi-Fi turns out to be disabled.
        if(!isServiceRunning()){
            Intent myIntent = new Intent(this, BackgroundService.class);
            startService(myIntent);
        }
        // Credentials go into the UserInfo singleton before the Wi-Fi check, so they are stored
        // even if no login is attempted.
        UserInfo.getInstance().setUsername(""+usernameField.getText());
        UserInfo.getInstance().setPassword(""+passwordField.getText());
        // With Wi-Fi disabled login() does nothing further and shows no message.
        if (wifiManager.isWifiEnabled()) {

            Engine.getInstance().showLoadingDialog(this);
            list = wifiManager.getConfiguredNetworks();
            Iterator<WifiConfiguration> i = list.iterator();
            while (i.hasNext()) {
                WifiConfiguration wc = i.next();
                if (wc.SSID != null) {
                    // WifiConfiguration keeps SSIDs wrapped in double quotes, hence the added
                    // quotes here and in the connected-SSID check below.
                    if (wc.SSID.equals("\"" + DTACSSID + "\"")) {
                        netId = wc.networkId;
                        hasSSID = true;
                        break;
                    }
                }
            }
            // The request carries the portal address that the probe finds, so the rest waits for
            // the probe, off the main thread.
            new Thread(new Runnable() {
                public void run() {
                    // Test mode skips the probe, so the portal address stays whatever UserInfo
                    // already holds.
                    if(!getResources().getString(R.string.testmode).equals("TRUE")){
                        try {
                            findPortalIp().join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Fresh connection info is read after the probe rather than reusing the field
                    // set at startup.
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("userName",""+usernameField.getText()));
                    nameValuePairs.add(new BasicNameValuePair("password",""+passwordField.getText()));
                    // Only the non-test query string carries portal_ip and bssid; both include the
                    // device MAC as client_id.
                    if(getResources().getString(R.string.testmode).equals("TRUE")){
                        nameValuePairs.add(new BasicNameValuePair("queryString","client_id="+(wifiInfo.getMacAddress())+"&wbaredirect=http://www.google.com/"));
                    }else{
                        nameValuePairs.add(new BasicNameValuePair("queryString","portal_ip="+(UserInfo.getInstance().getPortal_ip())+"&client_id="+(wifiInfo.getMacAddress())+"&wbaredirect=http://www.google.com/&ssid=@%20dtac%20wifi&bssid="+(wifiInfo.getBSSID())+""));
                    }
                    // Already on the target network: authentication starts only if the last loaded
                    // isLogin flag is false and a portal address is known (or in test mode);
                    // otherwise the failure dialog is shown.
                    if (wifiInfo.getSSID() != null && wifiInfo.getSSID().equals("\"" + DTACSSID + "\"")) {
                        if(!isLogin&&( !UserInfo.getInstance().getPortal_ip().equals("")||getResources().getString(R.string.testmode).equals("TRUE"))){
                            Authenticate authenticate = new Authenticate();
                            authenticate.authen(LoginScreen.this);
                        }else{
                            Engine.getInstance().dismissLoadingDialog();
                            toastError(getResources().getString(R.string.login_failed));
                        }
                    }else{
                        // Not connected to the target network: scan results list SSIDs without
                        // quotes, so they are compared with DTACSSID directly.
                        List<ScanResult> results = wifiManager.getScanResults();
                        Log.d("Scan Result",""+results);
                        ScanResult result;
                        boolean found = false;
                        Iterator<ScanResult> iter = results.iterator();
                        while (iter.hasNext()) {
                            result = iter.next();
                            Log.d("wifiInfo",""+wifiInfo);
                            if (result.SSID.equals(DTACSSID)) {
                                found = true;
                                // An open network with no key management is added when no
                                // configuration was found; addNetwork returns the new id, or -1
                                // when it fails.
                                if (!hasSSID) {
                                    WifiConfiguration wc = new WifiConfiguration();
                                    wc.SSID = "\"".concat(DTACSSID).concat("\"");
                                    wc.status = WifiConfiguration.Status.ENABLED;
                                    wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                    wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                    netId = wifiManager.addNetwork(wc);
                                    Log.d("Add",""+netId);
                                }
                                // enableNetwork with true also disables the other configured
                                // networks, and authentication starts right after, without waiting
                                // for the connection.
                                wifiManager.enableNetwork(netId, true);
                                wifiManager.setWifiEnabled(true);
                                if(!isLogin){
                                    Authenticate authenticate = new Authenticate();
                                    authenticate.authen(LoginScreen.this);
                                }else{
                                    Engine.getInstance().dismissLoadingDialog();
                                    toastError(getResources().getString(R.string.login_failed));
                                }
                                break;
                            }
                        }
                        // Only reached with no scan result matching, which also covers an empty
                        // scan list.
                        if (!found) {
                            Engine.getInstance().dismissLoadingDialog();
                            toastError(getResources().getString(R.string.not_found));
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Every return to the screen reloads the flags and relabels the button, since the probe and
     * BackgroundService may have changed the preferences meanwhile.
     */
    protected void onResume() {
        super.onResume();
        
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        isLogin = settings.getBoolean("isLogin", false);
        isNotFound = settings.getBoolean("isNotfound", true);
        setButtonText();

        SharedPreferences.Editor editor = settings.edit();
        // "isLoginShow" is true while this screen is alive; onDestroy sets it back to false.
        editor.putBoolean("isLoginShow", true);
        editor.commit();
        if (rememberBox.isChecked() && usernameField.length() != 0&&passwordField.length()==4) {
            autoBox.setEnabled(true);
        }else{
            autoBox.setEnabled(false);
        }
    }

    private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            setButtonText();
        }
    };
    
    /**
     * Label rules: Wi-Fi off gives Save; connected to DTACSSID gives Save if isLogin else Login;
     * connected elsewhere or not connected gives Save if isNotFound else Login. With Save the
     * remember box is hidden and auto-login is enabled when the fields are valid.
     */
    private void setButtonText(){
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        isLogin = settings.getBoolean("isLogin", false);
        isNotFound = settings.getBoolean("isNotfound", true);
        wifiInfo = wifiManager.getConnectionInfo();
        
        if(wifiManager.isWifiEnabled()){
            // UNKNOWN_SSID is what getConnectionInfo reports when Wi-Fi is on but not associated.
            if (wifiInfo.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
                if (isNotFound) {
                    loginBtn.setText(R.string.save_btn);
                    rememberBox.setVisibility(View.INVISIBLE);
                    if (usernameField.length() != 0&&passwordField.length()==4) {
                        autoBox.setEnabled(true);
                    }
                } else {
                    loginBtn.setText(R.string.login_btn);
                    rememberBox.setVisibility(View.VISIBLE);
                }
            } else {
                if (wifiInfo.getSSID().equals("\"" + DTACSSID + "\"")) {
                    if (isLogin) {
                        loginBtn.setText(R.string.save_btn);
                        rememberBox.setVisibility(View.INVISIBLE);
                        if (usernameField.length() != 0&&passwordField.length()==4) {
                            autoBox.setEnabled(true);
                        }
                    } else {
                        loginBtn.setText(R.string.login_btn);
                        rememberBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isNotFound) {
                        loginBtn.setText(R.string.save_btn);
                        rememberBox.setVisibility(View.INVISIBLE);
                        if (usernameField.length() != 0&&passwordField.length()==4) {
                            autoBox.setEnabled(true);
                        }
                    } else {
                        loginBtn.setText(R.string.login_btn);
                        rememberBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        }else{
            loginBtn.setText(R.string.save_btn);
            rememberBox.setVisibility(View.INVISIBLE);
            if(usernameField.length()!=0&&passwordField.length()==4){
                autoBox.setEnabled(true);
            }
        }
    }

    public void onPause(){
        super.onPause();
        // Passing 0 for both animations removes the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    /**
     * Undoes the receiver registration made in onCreate and clears the "isLoginShow" flag.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(WifiStateChangedReceiver!=null){
            unregisterReceiver(WifiStateChangedReceiver);
        }
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isLoginShow", false);
        editor.commit();
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Matches running services against a fully qualified class name string, so a rename or move of
     * BackgroundService must be reflected here.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if ("th.co.fensalia.wifi.BackgroundService".equals(service.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    public String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    private void toastText(final String string){
        // Posting to the main looper lets the worker threads in login() and findPortalIp show
        // toasts.
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(),string, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Also marks "isLoginShow" true, then posts an activity-based dialog to the main thread so
     * callers on worker threads can use it.
     */
    private void toastError(final String string){
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isLoginShow", true);
        editor.commit();
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder ad = new AlertDialog.Builder(LoginScreen.this);
                TextView myMsg = new TextView(LoginScreen.this);
                myMsg.setText(string);
                myMsg.setTextSize(16);
                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                ad.setView(myMsg);
                ad.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                ad.show();
            }
        });
    }

    public void onAttachedToWindow() {
        Log.i("TESTE", "onAttachedToWindow");
        // Android 4.0 and later refuse to change the window type once the window is added
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On those earlier versions the keyguard window type lets onKeyDown receive
            // KEYCODE_HOME.
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        }
        super.onAttachedToWindow();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = true;

        // Back finishes at once when the fields and boxes match the snapshot from setValue;
        // otherwise it asks whether to save. Yes stores the box states and stores the credentials
        // only when remember is checked, blanking them otherwise; No discards the edits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(oldUsername.equals(""+usernameField.getText())&&oldPassword.equals(""+passwordField.getText())&&oldRemember==rememberBox.isChecked()&&oldAuto==autoBox.isChecked()){
                finish();
            }else{
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                TextView myMsg = new TextView(this);
                myMsg.setText(getResources().getString(R.string.setting_warnning));
                myMsg.setTextSize(16);
                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                ad.setView(myMsg);
                ad.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("isRemember", rememberBox.isChecked());
                        editor.putBoolean("isAuto", autoBox.isChecked());
                        editor.putBoolean("isFirstTime", false);
                        if(rememberBox.isChecked()){
                            editor.putString("username", ""+usernameField.getText());
                            editor.putString("password", ""+passwordField.getText());
                        }else{
                            editor.putString("username", "");
                            editor.putString("password", "");
                        }
                        editor.commit();
                        finish();
                        dialog.cancel();
                    }
                });
                ad.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.cancel();
                    }
                });
                ad.show();
            }
        }else if(keyCode == KeyEvent.KEYCODE_HOME){
            HomeScreen.getInstance().finish();
            finish();
            keyHandled = false;
        }else{
            keyHandled = super.onKeyDown(keyCode, event);
        }
        return keyHandled;
    }

    /**
     * Checks in a fixed order and stops at the first failure: empty username, empty password, then
     * a password length other than 4. Example: "" and "12" gives user_empty; "abc" and "12" gives
     * password_limit; "abc" and "1234" gives "OK".
     */
    private class Validator {

        public ErrorMsg validate(String username,String password){

            ErrorMsg errorMsg = new ErrorMsg();
            if(username.equals("")){
                errorMsg.setErrorMsg(getResources().getString(R.string.user_empty));
                errorMsg.setPhoneWrong(true);
                errorMsg.setPassWrong(false);
                return errorMsg;
            }else if(password.equals("")){
                errorMsg.setErrorMsg(getResources().getString(R.string.password_empty));
                errorMsg.setPhoneWrong(false);
                errorMsg.setPassWrong(true);
                return errorMsg;
            }else if(password.length()!=4){
                errorMsg.setErrorMsg(getResources().getString(R.string.password_limit));
                errorMsg.setPhoneWrong(false);
                errorMsg.setPassWrong(true);
                return errorMsg;
            }else{
                errorMsg.setErrorMsg("OK");
                errorMsg.setPhoneWrong(false);
                errorMsg.setPassWrong(false);
                return errorMsg;
            }
        }
    }

    /**
     * Returns the username field text; it serves as the phone number for InterfaceLogin.
     */
    public String getPhoneNumber() {

        return  ""+usernameField.getText();
    }
    public String getPassword() {

        return  ""+passwordField.getText();
    }

    /**
     * The wrong-field flags are ignored; the user always sees the generic failure text and the
     * detail goes only to the log.
     */
    public void callbackError(String errorMessage,boolean isPhoneWrong,boolean isPassWrong) {
        Engine.getInstance().dismissLoadingDialog();
        toastError(getResources().getString(R.string.login_failed));
        Log.d("ERROR:",errorMessage);
    }

    /**
     * Stores "isLogin" as the outcome. On success the credentials are kept or blanked according to
     * the remember box and the screen closes. On failure each known code adds its own reason to
     * the failure dialog, any other code gets the generic one, and "isRegister" stores credentials
     * like success and opens RegisterScreen with them as extras.
     */
    public void callbackShowMainMenu(boolean isSuccess,String msg) {
        Engine.getInstance().dismissLoadingDialog();

        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isLogin", isSuccess);
        if(isSuccess){
            toastText(getResources().getString(R.string.login_successfully));
            if(rememberBox.isChecked()){
                editor.putString("loginUser",""+usernameField.getText());
                editor.putString("username", ""+usernameField.getText());
                editor.putString("password", ""+passwordField.getText());
            }else{
                editor.putString("username", "");
                editor.putString("password", "");
            }
            editor.putBoolean("isRemember", rememberBox.isChecked());
            editor.putBoolean("isAuto", autoBox.isChecked());
            editor.commit();
            finish();
        }else{
            if(msg.equals("isUsernameWrong")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.user_wrong)+")");
            }else if(msg.equals("isPasswordWrong")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.password_wrong)+")");
            }else if(msg.equals("isLimit")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.limit15min)+")");
            }else if(msg.equals("isExpire")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_exp)+")");
            }else if(msg.equals("isQuota")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_quota)+")");
            }else if(msg.equals("isSuspended")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_suspend)+")");
            }else if(msg.equals("isInUsed")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.currently_in_used)+")");
            }else if(msg.equals("isSystemError")){
                toastError(getResources().getString(R.string.login_failed)+"\n("+getResources().getString(R.string.error_unavailable)+")");
            }else if(msg.equals("isRegister")){
                if(rememberBox.isChecked()){
                    editor.putString("loginUser",""+usernameField.getText());
                    editor.putString("username", ""+usernameField.getText());
                    editor.putString("password", ""+passwordField.getText());
                }else{
                    editor.putString("username", "");
                    editor.putString("password", "");
                }
                Intent intent = new Intent(this, RegisterScreen.class);
                Bundle bundle = new Bundle();
                bundle.putString("username", ""+usernameField.getText());
                bundle.putString("password", ""+passwordField.getText());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }else{
                toastError(getResources().getString(R.string.login_failed));
            }
        }
        // Runs on both paths, so the success branch commits twice; the checkbox states are saved
        // whatever the outcome.
        editor.putBoolean("isRemember", rememberBox.isChecked());
        editor.putBoolean("isAuto", autoBox.isChecked());
        editor.commit();
    }
    
    /**
     * Called for the logout GET; the tag, content and headers are not checked before closing the
     * screen.
     */
    public void finishWithSuccess(String tag, String content, Hashtable headers) {
        Engine.getInstance().dismissLoadingDialog();
        toastText(getResources().getString(R.string.logout_successfully));
        finish();
    }

    /**
     * Shows the request's own error message rather than a resource string.
     */
    public void finishWithError(String tag, String errorCode, String errorMessage, Hashtable headers) {
        Engine.getInstance().dismissLoadingDialog();
        toastError(errorMessage);
    }

	@Override
	public String getLoginURL() {
		String url;
		url = "https://wifilogin.hotspotportal.example/ssportal6/login.do";
		// Test mode sends the login to a separate test endpoint.
		if(getResources().getString(R.string.testmode).equals("TRUE")){
			url = "http://203.0.113.10:8080/ssportal5/login.do";
		}
		
		return url;
	}

	/**
	 * Returns the list built by the latest login worker thread, so it is null if requested before
	 * login() has reached that point.
	 */
	@Override
	public List<NameValuePair> getNameValuePairs() {
		
		return nameValuePairs;
	}
}
