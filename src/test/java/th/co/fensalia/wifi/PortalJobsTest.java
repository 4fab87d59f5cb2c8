/*
 * Runs the sign-in, registration and sign-out jobs against the portal that AppHost starts, and the
 * HTTP layer (HttpThread, HttpUtil, CookieManager, Authenticate) against small servers on the
 * loopback address. Setup turns Wi-Fi on, joins the hotspot and lets the service's own probe find
 * the portal address, which form then puts into queryString; teardown signs out. Screen tests poll
 * with AppHost.waitFor because the jobs answer on the app's threads. HTTP tests collect answers
 * through the Pages queue, and serveOnce gives a one-shot server whose headers and body each test
 * chooses.
 */
package th.co.fensalia.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import th.co.fenmeren.framework.lowlevel.api.CookieManager;
import th.co.fenmeren.framework.lowlevel.api.HttpThread;
import th.co.fenmeren.framework.lowlevel.api.IHTTPRequest;
import th.co.fenmeren.framework.lowlevel.specific.api.HttpConstant;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtil;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtilData;
import th.co.fensalia.wifi.api.Authenticate;
import th.co.fensalia.wifi.callback.InterfaceLogin;

/** The jobs that sign in, register and sign out at the captive portal (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {

	@Before
	public void atTheHotspot() throws Exception {
		AppHost.wifi().setWifiEnabled(true);
		AppHost.joined(AppHost.hotspot());
		AppHost.findPortal();
	}

	@After
	public void signOut() throws Exception {
		AppHost.signOut();
	}

	private LoginScreen loginWith(String username, String password) {
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
		LoginScreenTest.fill(screen, username, password);
		screen.findViewById(R.id.login_btn).performClick();
		return screen;
	}

	@Test
	public void loginScreenSignsInAtTheFirstTryAfterJoining() throws Exception {
		// Clearing the address that setup found means the login starts with no known portal. The
		// test still expects sign-in from this single click.
		UserInfo.getInstance().setPortal_ip("");
		LoginScreen screen = loginWith("0812345678", "1234");
		// Both conditions are polled together, since the flag and the finish come from the job's
		// thread.
		AppHost.waitFor(() -> AppHost.settings().getBoolean("isLogin", false) && screen.isFinishing());
		assertEquals("0812345678", AppHost.settings().getString("loginUser", null));
		assertEquals(AppHost.app().getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.signedIn());
	}

	@Test
	public void loginScreenShowsWhyThePortalRefused() throws Exception {
		loginWith("0812345678", "9999");
		// The refusal text is login_failed, a newline, then password_wrong in parentheses, and the
		// portal must still hold this client back.
		String expected = AppHost.app().getString(R.string.login_failed) + "\n(" + AppHost.app().getString(R.string.password_wrong) + ")";
		AppHost.waitFor(() -> expected.equals(AppHost.dialogText()));
		assertFalse(AppHost.settings().getBoolean("isLogin", true));
		assertFalse(AppHost.signedIn());
	}

	@Test
	public void unregisteredUserIsSentToRegistration() throws Exception {
		LoginScreen screen = loginWith("0898765432", "4321");
		// The unregistered user's credentials must reach RegisterScreen as extras, and the login
		// screen must finish.
		Intent next = AppHost.waitForStarted();
		assertEquals(RegisterScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("0898765432", next.getStringExtra("username"));
		assertEquals("4321", next.getStringExtra("password"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loginPopupSignsInWithItsOkButton() throws Exception {
		// The popup signs in with the account stored in the settings, so it is written before the
		// popup opens.
		AppHost.settings().edit().putString("username", "0812345678").putString("password", "1234").commit();
		DialogScreen screen = Robolectric.buildActivity(DialogScreen.class).setup().get();
		AppHost.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> AppHost.settings().getBoolean("isLogin", false) && screen.isFinishing());
		assertEquals("0812345678", AppHost.settings().getString("loginUser", null));
		assertTrue(AppHost.signedIn());
	}

	@Test
	public void registrationSignsTheNewUserIn() throws Exception {
		Intent intent = new Intent(AppHost.app(), RegisterScreen.class).putExtra("username", "0823456789").putExtra("password", "5678");
		RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.name_field)).setText("Somchai Jaidee");
		((EditText) screen.findViewById(R.id.email_field)).setText("somchai@example.com");
		((EditText) screen.findViewById(R.id.number_field)).setText("0823456789");
		screen.findViewById(R.id.submit_btn).performClick();
		AppHost.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppHost.app().getString(R.string.regis_confirm), shadowOf(confirm).getMessage());
		// The confirm popup's id card line must read "-" and a newline.
		assertEquals("-\n", "" + ((TextView) confirm.findViewById(R.id.idCardTV)).getText());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> AppHost.settings().getBoolean("isLogin", false) && screen.isFinishing());
		assertTrue(AppHost.signedIn());
	}

	@Test
	public void wifiOffSignsOutAtThePortalFirst() throws Exception {
		// Signs in directly through HttpConnector, which keeps the portal's cookies. The Wi-Fi
		// button on a signed-in home screen must then sign this client out at the portal, turn
		// Wi-Fi off and show logout_successfully.
		HttpConnector.getInstance().httpPost("https://wifilogin.portal.example/ssportal6/login.do", form("0812345678", "1234"));
		assertTrue(AppHost.signedIn());
		AppHost.settings().edit().putBoolean("isFirstTime", false).putBoolean("isLogin", true).commit();
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.wifiBtn).performClick();
		AppHost.waitFor(() -> !AppHost.wifi().isWifiEnabled());
		assertFalse(AppHost.signedIn());
		AppHost.waitFor(() -> AppHost.app().getString(R.string.logout_successfully).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The queryString value is "portal_ip=" followed by the address that setup's probe found, so
	 * it must be built after setup.
	 */
	private static List<NameValuePair> form(String username, String password) {
		return Arrays.asList(new BasicNameValuePair("userName", username), new BasicNameValuePair("password", password),
				new BasicNameValuePair("queryString", "portal_ip=" + UserInfo.getInstance().getPortal_ip()));
	}

	/**
	 * Collects HttpThread's callbacks as text. The queue holds four answers, and add on a full
	 * queue throws instead of waiting.
	 */
	private static class Pages implements IHTTPRequest {
		final BlockingQueue<String> pages = new ArrayBlockingQueue<>(4);

		public void finishWithSuccess(String tag, String message, Hashtable header) {
			pages.add(message);
		}

		public void finishWithError(String tag, String errorCode, String errorMessage, Hashtable header) {
			// Errors are turned into "error " plus the code, so a test expecting a page fails on
			// the text rather than waiting.
			pages.add("error " + errorCode);
		}

		String next() throws InterruptedException {
			// Waits up to 30 seconds; a timeout gives null, which fails the assertion.
			String page = pages.poll(30, TimeUnit.SECONDS);
			assertNotNull(page);
			return page;
		}
	}

	@Test
	public void sessionCookieFromThePortalGoesWithTheNextRequest() throws Exception {
		Pages pages = new Pages();
		// The logout is confirmed only if the session cookie from the login goes with it; signedIn
		// false then shows the portal really ended this client's session.
		HttpThread.getInstance().sendHTTPPost("https://wifilogin.hotspotportal.example/ssportal6/login.do", "", form("0812345678", "1234"), null, "authen", pages);
		assertTrue(pages.next().contains("Successfully"));
		HttpThread.getInstance().sendHTTPGet("http://wifilogout.hotspotportal.example/ssportal6/logout.do?confirm=yes", null, "logout", pages);
		assertTrue(pages.next().contains("You have logged out."));
		assertFalse(AppHost.signedIn());
	}

	@Test
	public void hostThatDoesNotAnswerEndsInAFailedLogin() throws Exception {
		// A loopback URL on port 1, where the test expects no answer.
		String nobody = "http://127.0.0.1:1/ssportal6/login.do";
		HttpUtilData data = new HttpUtil().doGet(nobody, "", new Hashtable());
		// A refused connection must come back as statusCode_NoInternet with an empty body, not as
		// an exception.
		assertEquals(HttpConstant.statusCode_NoInternet + "", data.getErrorCode());
		assertEquals("", data.getRes());

		BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
		// The same unreachable URL fed to Authenticate must end in callbackError. A
		// callbackShowMainMenu call puts another text in the queue, and a timeout gives null; both
		// fail the equality.
		new Authenticate().authen(new InterfaceLogin() {
			public String getPhoneNumber() { return "0812345678"; }
			public String getPassword() { return "1234"; }
			public String getLoginURL() { return nobody; }
			public List<NameValuePair> getNameValuePairs() { return new ArrayList<NameValuePair>(); }
			public void callbackError(String message, boolean phone, boolean pass) { result.add("error"); }
			public void callbackShowMainMenu(boolean success, String status) { result.add(success + " " + status); }
		});
		assertEquals("error", result.poll(30, TimeUnit.SECONDS));
	}

	/** Answers one request with the given status and header lines and body, then closes. */
	private static String serveOnce(String head, byte[] body) throws Exception {
		// Port 0 lets the system pick a free port, with a backlog of one on the loopback address.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Both sockets close after the single reply, so the server answers exactly one
			// request.
			try (ServerSocket listening = server; Socket client = listening.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				// Reads the request's header lines up to the blank line that ends them; the body
				// is not read.
				while (!request.readLine().isEmpty()) {
				}
				// Content-Length is the body's byte count, for example 2 for "ok". ISO-8859-1
				// turns each header character into one byte.
				client.getOutputStream().write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				client.getOutputStream().write(body);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The URL uses the bound address and chosen port, so the caller can request it while the
		// thread waits in accept.
		return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
	}

	@Test
	public void everyCookieThePortalSetsGoesBackWhole() throws Exception {
		// Cleared first so that only the three cookies set by this response can be in the header
		// string.
		CookieManager.getInstance().clearCookie();
		Pages pages = new Pages();
		String portal = serveOnce("HTTP/1.1 200 OK\r\nSet-Cookie: JSESSIONID=1A2B\r\nSet-Cookie: lb=node2\r\nSet-Cookie: token=YWJjZA==\r\n", "ok".getBytes(StandardCharsets.US_ASCII));
		HttpThread.getInstance().sendHTTPGet(portal, null, "page", pages);
		assertEquals("ok", pages.next());
		String cookies = CookieManager.getInstance().getHeaderCookieString();
		// The header string is split on "; " and compared as a set, so order does not matter. Each
		// value must arrive whole, including the trailing "==".
		assertEquals(new HashSet<>(Arrays.asList("JSESSIONID=1A2B", "lb=node2", "token=YWJjZA==")), new HashSet<>(Arrays.asList(cookies.split("; "))));
	}

	@Test
	public void pageTextArrivesAsSentWithOrWithoutADeclaredCharset() throws Exception {
		// The text is Cyrillic and Chinese, sent as UTF-8 bytes once with charset=UTF-8 declared
		// and once with no charset. It must come back unchanged both times, and head is the
		// assertion message that names the case.
		String text = "Добро пожаловать, 欢迎";
		String[] heads = { "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n", "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n" };
		for (String head : heads) {
			Pages pages = new Pages();
			HttpThread.getInstance().sendHTTPGet(serveOnce(head, text.getBytes(StandardCharsets.UTF_8)), null, "page", pages);
			assertEquals(head, text, pages.next());
		}
	}
}
