/*
 * Runs as a self-rescheduling alarm loop that watches Wi-Fi for one open network, joins it, checks
 * whether its captive portal still intercepts traffic, and logs in with stored credentials. Each
 * alarm tick lands in onStart, which reads the LOGIN_SETTING preferences, scans, adds or enables
 * the network, and then either starts findPortalIp or sends a login request on a worker thread.
 * The app's screens share this state through those preferences and through an "update" broadcast
 * sent after changes. Counters measured in ticks throttle scans, portal probes and retries after a
 * failed login. toastText and toastError show results, and getCurrentActivity lets the flow adapt
 * to the screen in front.
 */
package th.co.fensalia.wifi;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import th.co.fenmeren.framework.lowlevel.utils.StringUtil;

public class BackgroundService extends Service {
    /**
     * Notification id; it equals R.layout.splash, the id every cancel call in this class uses, so
     * notify and cancel address the same notification.
     */
    private static int NOTIFICATIONS = R.layout.splash;
    private String LOGIN_SUCCESS_REGEX;
    private String WRONG_USERNAME_REGEX;
    private String WRONG_PASSWORD_REGEX;
    private String LIMIT_REGEX;
    private String EXP_REGEX;
    private String SUSPENDED_REGEX;
    private String QUOTA_REGEX;
    private String INUSED_REGEX;
    private String SYSTEM_REGEX;
    private String REGIS_REGEX;
    private String DTACSSID;
    private NotificationManager mNotificationManager;
    private WifiManager wifiManager;
    private List<WifiConfiguration> list;
    /**
     * Connect and read timeout for the portal probe, in milliseconds, so each may take up to 30
     * seconds.
     */
    private int TIMEOUT = 30000;
    private boolean hasSSID = false;
    /**
     * Network id of the target configuration, taken from the configured list or from addNetwork,
     * and later passed to enableNetwork.
     */
    private int netId;
    /**
     * Portal address taken from the probe's redirect. Empty means unknown, which blocks both
     * auto-login and the login dialog outside test mode. The probe thread writes it and onStart
     * clears it.
     */
    private String portal_ip = "";
    private AlarmManager alarmScheduleManager;
    private Intent intent;
    private PendingIntent pendingIntent;
    private Intent myIntent;
    private Handler handler;
    /**
     * Makes the Wi-Fi-off reset run once per off period; it is cleared as soon as a tick sees
     * Wi-Fi enabled.
     */
    private boolean didResetSetting = false;
    /**
     * Limits the "found" toast to one per period in which the network is visible; it is rearmed
     * when a tick stores the network as not found.
     */
    private boolean showFoundPopup = true;
    private boolean isLogin;
    private String username;
    private String password;
    private boolean isRemember;
    private boolean isPause;
    private boolean isFirstTime;
    private boolean isLoginShow;
    private boolean isNotfound;
    private boolean isAuto;
    private Notification notification;
    private boolean isNotificationShow = false;
    // True while an auto-login request is out, so a later tick does not send another
    private volatile boolean isLoggingIn = false;
    protected Dialog dialog;

    // Counters below are measured in alarm ticks of onStart
    private int pauseCount = 0;
    /**
     * Multiplied by 12 ticks. At the 5 second screen-on interval, 12 ticks are about a minute, so
     * 5 gives roughly five minutes of waiting after a failed login.
     */
    private int PAUSE_DELAY = 5;
    /**
     * Both start at 12, so the first screen-on tick scans and, once connected, probes at once.
     */
    private int googleCount = 12;
    private int scanCount = 12;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Builds the ongoing notification once; it is posted only after a login is seen, and
        // tapping it opens HomeScreen.
        notification = new Notification(R.drawable.noti_icon,getResources().getString(R.string.connected_notification), 0);
        Intent notificationIntent = new Intent(getApplicationContext(), HomeScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.connected_notification), "", contentIntent);

        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        DTACSSID = getResources().getString(R.string.DTACSSID);
        // Each pattern is later matched against the portal's login response to pick the outcome
        // message.
        LOGIN_SUCCESS_REGEX = getResources().getString(R.string.LOGIN_SUCCESS_REGEX);
        WRONG_USERNAME_REGEX = getResources().getString(R.string.WRONG_USERNAME_REGEX);
        WRONG_PASSWORD_REGEX = getResources().getString(R.string.WRONG_PASSWORD_REGEX);
        LIMIT_REGEX = getResources().getString(R.string.LIMIT_REGEX);
        EXP_REGEX = getResources().getString(R.string.EXP_REGEX);
        SUSPENDED_REGEX = getResources().getString(R.string.SUSPENDED_REGEX);
        QUOTA_REGEX= getResources().getString(R.string.QUOTA_REGEX);
        INUSED_REGEX = getResources().getString(R.string.INUSED_REGEX);
        SYSTEM_REGEX = getResources().getString(R.string.SYSTEM_REGEX);
        REGIS_REGEX = getResources().getString(R.string.REGIS_REGEX);

        // Test mode swaps the target SSID; elsewhere it also skips the probe and uses the test
        // login endpoint.
        if(getResources().getString(R.string.testmode).equals("TRUE")){
            toastText("Test Mode");
            DTACSSID = getResources().getString(R.string.DTACSSIDtest);
        }

        myIntent = new Intent(this, BackgroundService.class);
        // Every alarm reuses this one PendingIntent, so each AlarmManager.set replaces the pending
        // alarm rather than adding another, and every firing delivers onStart.
        pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
        alarmScheduleManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // First tick five seconds after creation.
        alarmScheduleManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 5), pendingIntent);
        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clears the flag that suppresses the login dialog, so a freshly created service may offer
        // it again.
        editor.putBoolean("isLoginShow", false);

        editor.commit();
    }

    /**
     * Checks on a new thread whether the portal intercepts traffic, by sending one request with
     * redirects off and reading the status. The result goes only to the isLogin preference, so
     * onStart acts on it on a later tick, not the one that started the probe.
     */
    public void findPortalIp() {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection ucon = null;
                try {
                    URL firstURL = new URL("http://www.google.com");

                    ucon = (HttpURLConnection) firstURL.openConnection();
                    ucon.setReadTimeout(TIMEOUT);
                    ucon.setConnectTimeout(TIMEOUT);
                    // Redirects must not be followed; otherwise the 302 and its Location header,
                    // which reveal the portal, would be consumed.
                    ucon.setInstanceFollowRedirects(false);

                    SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // A 302 only means something redirected the request; the Location then decides
                    // whether it was the portal.
                    if(ucon.getResponseCode()==302){
                        URL secondURL = new URL(ucon.getHeaderField("Location"));
                        // Either marker substring in the redirect target counts as the portal's
                        // login page.
                        if (StringUtil.IsMatch(secondURL.toString(), "dtacbroadband") || StringUtil.IsMatch(secondURL.toString(), "portal_ip")) {
                            editor.putBoolean("isLogin", false);
                            // Example: a Location ending "?portal_ip=P&x=1" gives "P&x=1" after
                            // the first split and "P" after the second. A marker match without
                            // "portal_ip=" throws here and lands in the catch, which stores not
                            // logged in.
                            portal_ip = secondURL.toString().split("portal_ip=")[1];
                            portal_ip = portal_ip.split("&")[0];
                            // Also stored in the UserInfo singleton, because the login request
                            // reads the address from there.
                            UserInfo.getInstance().setPortal_ip(portal_ip);


                        }
                        else{
                            // A redirect to anywhere else is taken as open internet access.
                            editor.putBoolean("isLogin", true);
                            Log.d("Connected", "");
                        }

                        getApplicationContext().sendBroadcast(new Intent("update"));
                    }
                    else{
                        // Any answer other than 302, including 200, counts as logged in.
                        editor.putBoolean("isLogin", true);
                    }

                    editor.commit();
                } catch (Exception e) {
                        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("isLogin", false);
                        editor.commit();
                } finally {
                    if (ucon != null) {
                        ucon.disconnect();
                    }
                }

            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // enableNetwork(netId, true) disables every other configured network. Re-enabling each one
        // with disableOthers false undoes that when the service stops.
        if(list!=null){
            for( WifiConfiguration i : list ) {
                int id = i.networkId;
                wifiManager.enableNetwork(id, false);
            }
        }

        SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isLogin", false);
        editor.commit();
        Log.d("Status", "Destroy");
        mNotificationManager.cancel(R.layout.splash);
        isNotificationShow = false;


    }

    /**
     * Handles one alarm tick. Each branch schedules the next alarm itself: 15 seconds while Wi-Fi
     * or the screen is off, 5 seconds while the screen is on. The loop continues only through this
     * rescheduling.
     */
    @Override
    public void onStart(Intent _intent, int startid) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (wifiManager.isWifiEnabled()) {
            didResetSetting = false;
        } else {
            alarmScheduleManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 15), pendingIntent);
            // On the first tick after Wi-Fi goes off, clears the portal address and notification
            // and stores not found, not connected and not logged in.
            if(!didResetSetting){
                didResetSetting = true;
                portal_ip = "";
                mNotificationManager.cancel(R.layout.splash);
                isNotificationShow = false;

                SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isNotfound", true);
                editor.putBoolean("isConnected", false);
                editor.putBoolean("isLogin", false);
                editor.commit();

                // Lets open screens reread the preferences just committed.
                getApplicationContext().sendBroadcast(new Intent("update"));

            }

            return;
        }

        if (isScreenOn) {
            alarmScheduleManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 5), pendingIntent);
            // Preferences are reloaded every tick, so credential, auto-login and pause changes
            // made by screens apply on the next tick.
            SharedPreferences settings = getSharedPreferences("LOGIN_SETTING", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            isAuto = settings.getBoolean("isAuto", false);
            isRemember = settings.getBoolean("isRemember", true);
            username = settings.getString("username", "");
            password = settings.getString("password", "");
            isLogin = settings.getBoolean("isLogin", false);
            isPause = settings.getBoolean("isPause", false);
            isLoginShow =  settings.getBoolean("isLoginShow", false);
            isFirstTime =  settings.getBoolean("isFirstTime", true);
            isNotfound = settings.getBoolean("isNotfound", true);



            list = wifiManager.getConfiguredNetworks();
            hasSSID = false;
            if(!list.isEmpty()){
                for (WifiConfiguration i : list) {
                    // Configured SSIDs are stored with quotes while scan results are not. That is
                    // why quotes are added here and for the connection info, but not in the scan
                    // match below.
                    if(i.SSID != null && i.SSID.equals("\"" + DTACSSID + "\"")) {

                        netId = i.networkId;
                        hasSSID = true;
                        break;
                    }
                }
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();


            // Scans once 12 ticks have passed and the device is either unassociated or on the
            // target network, or on every tick while HomeScreen is in front and not logged in.
            // startScan is asynchronous, so getScanResults below returns the last completed scan.
            if((scanCount >= 12
                && (wifiInfo.getSSID().equals(WifiManager.UNKNOWN_SSID) || wifiInfo.getSSID().equals("\"" + DTACSSID + "\""))) || (getCurrentActivity().equals("th.co.fensalia.wifi.HomeScreen") && !isLogin)
            ){
                scanCount = 0;
                wifiManager.startScan();
            }
            else{
                scanCount++;
            }
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {


                // isNotfound is written true for each result, then false on the match, followed by
                // break. It ends true only if no result matches; with no results it keeps its
                // stored value.
                for (ScanResult result : results) {

                    editor.putBoolean("isNotfound", true);

                    if (result.SSID.equals(DTACSSID)) {
                        editor.putBoolean("isNotfound", false);


                        // If the target is not configured, adds it as an open network with no key
                        // management and saves the configuration.
                        if(!hasSSID){
                            WifiConfiguration wc = new WifiConfiguration();
                            wc.SSID = "\"" + DTACSSID + "\"";
                            wc.status = WifiConfiguration.Status.ENABLED;
                            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            netId = wifiManager.addNetwork(wc);
                            wifiManager.saveConfiguration();
                            Log.d("Add", ""+netId);
                        }

                        // UNKNOWN_SSID means the device is not associated. It is switched to the
                        // target with disableOthers true and then reassociates, after the screens
                        // are told it is not yet connected.
                        if(wifiInfo.getSSID().equals(WifiManager.UNKNOWN_SSID)){
                            portal_ip = "";
                            if(showFoundPopup){
                                toastText(getResources().getString(R.string.dtac_wifi_found));
                                showFoundPopup = false;

                            }

                            mNotificationManager.cancel(R.layout.splash);
                            isNotificationShow = false;
                            editor.putBoolean("isConnected", false);
                            editor.commit();
                            getApplicationContext().sendBroadcast(new Intent("update"));

                            wifiManager.enableNetwork(netId, true);
                            wifiManager.saveConfiguration();
                            wifiManager.reassociate();
                        }
                        else{
                            // On some other network, the target is enabled only while LoginScreen
                            // or HomeScreen is in front. The portal address and notification are
                            // cleared in either case.
                            if(!wifiInfo.getSSID().equals("\"" + DTACSSID + "\"")){

                                if(getCurrentActivity().equals("th.co.fensalia.wifi.LoginScreen") || getCurrentActivity().equals("th.co.fensalia.wifi.HomeScreen")){

                                    wifiManager.enableNetwork(netId, true);
                                    wifiManager.setWifiEnabled(true);
                                }
                                portal_ip = "";
                                if(showFoundPopup){
                                    toastText(getResources().getString(R.string.dtac_wifi_found));
                                    showFoundPopup = false;

                                }

                                mNotificationManager.cancel(R.layout.splash);
                                isNotificationShow = false;
                            }
                            if(wifiInfo.getSSID().equals("\"" + DTACSSID + "\"")) {
                                editor.putBoolean("isConnected", true);
                                editor.commit();
                                getApplicationContext().sendBroadcast(new Intent("update"));


                                if(!getResources().getString(R.string.testmode).equals("TRUE")){
                                    // Probes every 12 ticks once logged in, but on every tick
                                    // while not logged in or while HomeScreen is in front.
                                    if(googleCount >= 12 || !isLogin || getCurrentActivity().equals("th.co.fensalia.wifi.HomeScreen")){
                                        googleCount = 0;
                                        findPortalIp();
                                    }
                                    else{
                                        googleCount++;
                                    }

                                }
                                else{
                                    // In test mode nothing probes, so the stored flag is set to
                                    // not logged in; the isLogin field keeps the value read at the
                                    // start of this tick.
                                    editor.putBoolean("isLogin", false);
                                }


                                if(!isLogin){
                                    // Retry gate: a failed login sets isPause, and the next
                                    // attempt waits PAUSE_DELAY*12 ticks, which is 60 ticks with a
                                    // delay of 5. If not paused, it goes ahead at once, and either
                                    // way the pause is cleared.
                                    if(pauseCount >= PAUSE_DELAY*12 || !isPause){
                                        pauseCount = 0;
                                        isPause = false;
                                        editor.putBoolean("isPause", isPause);
                                        editor.commit();

                                        getApplicationContext().sendBroadcast(new Intent("update"));
                                        mNotificationManager.cancel(R.layout.splash);
                                        isNotificationShow = false;
                                        // Auto-login needs the auto flag, no request already out,
                                        // a known portal (or test mode), non-empty credentials,
                                        // and RegisterScreen not in front.
                                        if(isAuto && !isLoggingIn && (!portal_ip.equals("") || getResources().getString(R.string.testmode).equals("TRUE")) && !username.equals("") && !password.equals("") && !getCurrentActivity().equals("th.co.fensalia.wifi.RegisterScreen")){
                                            String url = "https://wifilogin.portal.example/ssportal6/login.do";
                                            if(getResources().getString(R.string.testmode).equals("TRUE")){

                                                url = "http://203.0.113.10:8080/ssportal5/login.do";
                                            }
                                            // The form body carries userName, password and a
                                            // queryString with the device MAC. Outside test mode
                                            // it also has the portal address from UserInfo and the
                                            // BSSID.
                                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                            nameValuePairs.add(new BasicNameValuePair("userName", username));
                                            nameValuePairs.add(new BasicNameValuePair("password", password));


                                            if(getResources().getString(R.string.testmode).equals("TRUE")){
                                                nameValuePairs.add(new BasicNameValuePair("queryString", "client_id=" + wifiInfo.getMacAddress() + "&wbaredirect=http://www.google.com/" ));

                                            }
                                            else{
                                                nameValuePairs.add(new BasicNameValuePair("queryString", "portal_ip=" +UserInfo.getInstance().getPortal_ip()+ "&client_id=" + wifiInfo.getMacAddress() + "&wbaredirect=http://www.google.com/&ssid=@%20dtac%20wifi" + "&bssid=" + wifiInfo.getBSSID()) );
                                            }

                                            // The portal can take up to the request timeout to answer, so the
                                            // request and its outcome run off the main thread.
                                            final String loginUrl = url;
                                            isLoggingIn = true;
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    String response = HttpConnector.getInstance().httpPost(loginUrl, nameValuePairs);

                                                    // Patterns are tried in order and the first match
                                                    // picks the message, so the order decides the
                                                    // outcome for a response that matches more than one.
                                                    if (StringUtil.IsMatch(response, LOGIN_SUCCESS_REGEX)) {
                                                        editor.putBoolean("isLogin", true);
                                                        isLogin = true;
                                                        editor.putString("loginUser", username);
                                                        toastText(getResources().getString(R.string.login_successfully));
                                                    } else {

                                                        // Every failure sets isPause, starting the wait
                                                        // counted by pauseCount on later ticks.
                                                        editor.putBoolean("isPause", true);
                                                        editor.putBoolean("isLogin", false);
                                                        // Only the two credential errors pass true, which
                                                        // lets the error dialog offer settings when
                                                        // HomeScreen is in front.
                                                        if (StringUtil.IsMatch(response, WRONG_USERNAME_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.user_wrong) + ")", true);
                                                        } else if (StringUtil.IsMatch(response, WRONG_PASSWORD_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.password_wrong) + ")", true);
                                                        } else if (StringUtil.IsMatch(response, LIMIT_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.limit15min) + ")", false);
                                                        } else if (StringUtil.IsMatch(response, EXP_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.error_exp) + ")", false);
                                                        } else if (StringUtil.IsMatch(response, QUOTA_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.error_quota) + ")", false);
                                                        } else if (StringUtil.IsMatch(response, SUSPENDED_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.error_suspend) + ")", false);
                                                        }
                                                        else if (StringUtil.IsMatch(response, INUSED_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.currently_in_used) + ")", false);
                                                        }
                                                        else if (StringUtil.IsMatch(response, SYSTEM_REGEX)) {
                                                            toastError(getResources().getString(R.string.login_failed) + "\n(" + getResources().getString(R.string.error_unavailable) + ")", false);
                                                        }
                                                        else if (StringUtil.IsMatch(response, REGIS_REGEX)) {
                                                            // A registration response stores the credentials and
                                                            // isLoginShow, then opens RegisterScreen with the
                                                            // credentials in extras. While that screen is in
                                                            // front, auto-login is skipped.
                                                            editor.putBoolean("isLoginShow",true);
                                                            editor.putString("loginUser", username);
                                                            editor.putString("username", username);
                                                            editor.putString("password", password);
                                                            editor.commit();
                                                            Intent intent = new Intent(BackgroundService.this, RegisterScreen.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("username", username);
                                                            bundle.putString("password", password);
                                                            intent.putExtras(bundle);
                                                            startActivity(intent);
                                                        }
                                                        else {
                                                            toastError(getResources().getString(R.string.login_failed), false);
                                                        }
                                                    }

                                                    editor.commit();
                                                    getApplicationContext().sendBroadcast(new Intent("update"));
                                                    // Cleared only after the commit and broadcast, so
                                                    // the next attempt starts from the stored outcome.
                                                    isLoggingIn = false;
                                                }
                                            }).start();


                                        }
                                        else{

                                            // Re-read so that values committed earlier in this
                                            // tick, or by the probe thread, are seen.
                                            isLogin = settings.getBoolean("isLogin", false);

                                            // The manual login dialog is shown when auto-login
                                            // cannot run (remember or auto is off), it is not the
                                            // first run, and the portal is known. It also needs no
                                            // login, register or Wi-Fi screen in front, the dialog
                                            // not already flagged as shown, and not being logged
                                            // in.
                                            if((!isRemember || !isAuto) && !isFirstTime && (!portal_ip.equals("") || getResources().getString(R.string.testmode).equals("TRUE")) && !getCurrentActivity().equals("th.co.fensalia.wifi.LoginScreen") && !getCurrentActivity().equals("th.co.fensalia.wifi.RegisterScreen") && !getCurrentActivity().equals("th.co.fensalia.wifi.DtacWifiActivity") && !isLoginShow && !isLogin){
                                                // Set so the dialog opens once; in this class the
                                                // flag is cleared only in onCreate.
                                                editor.putBoolean("isLoginShow", true);
                                                Intent intent = new Intent(this, DialogScreen.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                    else{
                                        pauseCount++;
                                    }
                                }
                                else{
                                    // Posted once per logged-in period and only when credentials
                                    // are stored; isNotificationShow is reset wherever the
                                    // notification is cancelled.
                                    if(!isNotificationShow){
                                        if(!username.equals("") && !password.equals("")){
                                            isNotificationShow = true;
                                            mNotificationManager.notify(NOTIFICATIONS, notification);
                                        }
                                    }


                                }
                            }
                        }

                        // Only the first matching scan result is handled.
                        break;
                    }
                }
            }
            // Committed before the read below, so that read sees this tick's isNotfound value.
            editor.commit();
            // The default is false, so an unset key skips this. When the network was not found,
            // all configured networks are re-enabled, the found toast is rearmed, and the
            // connection and login flags are reset.
            if(settings.getBoolean("isNotfound", false)){
                if(list!=null){
                    for( WifiConfiguration i : list ) {
                        int id = i.networkId;
                        wifiManager.enableNetwork(id, false);
                    }
                }
                mNotificationManager.cancel(R.layout.splash);
                isNotificationShow = false;
                showFoundPopup = true;
                editor.putBoolean("isNotfound", true);
                editor.putBoolean("isConnected", false);
                editor.putBoolean("isLogin", false);
                editor.commit();
            }
            getApplicationContext().sendBroadcast(new Intent("update"));
        }
        else{
            // With the screen off no work is done; the next check comes in 15 seconds.
            alarmScheduleManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 15), pendingIntent);
        }

    }

    /**
     * Can be called from the login thread, because the toast is created and shown through a
     * Handler on the main looper.
     */
    private void toastText(final String string) {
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


    /**
     * Shows errors by starting ErrorDialogScreen. FLAG_ACTIVITY_NEW_TASK is needed because a
     * service context, not an activity, starts it.
     */
    private void toastError(final String string, final Boolean isShowSetting) {

        Intent intent = new Intent(this, ErrorDialogScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle mBundle = new Bundle();
        mBundle.putString("msg", string);
        // The settings option is offered only when the caller asks for it and HomeScreen is in
        // front.
        if(isShowSetting && getCurrentActivity().equals("th.co.fensalia.wifi.HomeScreen")){
            mBundle.putBoolean("isShowSetting", true);
        }
        else{
            mBundle.putBoolean("isShowSetting", false);
        }
        intent.putExtras(mBundle);
        startActivity(intent);

    }

    /**
     * Returns the class name of the top activity of the most recent task, which callers compare
     * against fully qualified screen class names.
     */
    public String getCurrentActivity()  {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String activity = "";

        // Asks for a single task, so index 0 is the most recent one.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        activity = componentInfo.getClassName();
        return activity;
    }

}
