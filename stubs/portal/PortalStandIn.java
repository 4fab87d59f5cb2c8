/*
 * Stand-in for the hotspot operator's captive portal, a sign-in service that can't be had here.
 * Written from the app's callers only: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, reached
 * through the hosts file beside it. The accounts come from accounts.txt beside it; who is signed in
 * is kept per client address, as a captive portal does.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn implements HttpHandler {
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** Starts the stand-in once per JVM, with the settings that the build passes as properties. */
	public static synchronized void start() throws Exception {
		if (System.getProperty("portal.running") != null) {
			return;
		}
		PortalStandIn portal = new PortalStandIn();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("portal.accounts")))) {
			String[] field = line.trim().split("\\s+");
			if (field.length == 3 && !line.startsWith("#")) {
				portal.accounts.put(field[0], new String[] { field[1], field[2] });
			}
		}
		char[] password = System.getProperty("portal.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", portal);
			server.start();
		}
		System.setProperty("portal.running", "true");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String client = exchange.getRemoteAddress().getAddress().getHostAddress();
		Map<String, String> form = parse(exchange.getRequestURI().getRawQuery(), "&");
		form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&"));
		String page;
		if (path.equals("/")) {
			// the probe: a client that is not signed in is sent to the login page
			if (!sessions.containsKey(client)) {
				String portalIp = exchange.getLocalAddress().getAddress().getHostAddress();
				exchange.getResponseHeaders().set("Location", "https://wifilogin.hotspotportal.example/ssportal6/login.jsp?portal_ip="
						+ portalIp + "&client_ip=" + client);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			page = "You are online.";
		} else if (path.equals("/ssportal6/login.do") || path.equals("/ssportal6/registration.do")) {
			page = signIn(exchange, client, form, path.endsWith("registration.do"));
		} else if (path.equals("/ssportal6/logout.do") && "yes".equals(form.get("confirm"))) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			Map<String, String> cookies = parse(cookie, "; ");
			if (sessions.containsKey(client) && sessions.get(client).equals(cookies.get("JSESSIONID"))) {
				sessions.remove(client);
				page = "You have logged out.";
			} else {
				page = "You are not logged in.";
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = ("<html><body><p>" + page + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The page sentences are the ones the app's api/Authenticate matches. */
	private String signIn(HttpExchange exchange, String client, Map<String, String> form, boolean register) {
		String[] account = accounts.get(form.get("userName"));
		Map<String, String> query = parse(form.get("queryString"), "&");
		if (!exchange.getLocalAddress().getAddress().getHostAddress().equals(query.get("portal_ip"))) {
			return "Sorry, the system is currently unavailable.";
		}
		if (account == null) {
			return "Sorry, you entered the wrong username.";
		}
		if (!account[0].equals(form.get("password"))) {
			return "The password is wrong. Please try again or dial the call centre.";
		}
		if (register) {
			account[1] = "yes";
		} else if (!account[1].equals("yes")) {
			return "Registration: please tell us your name, e-mail and mobile number before your first login.";
		}
		String session = Long.toHexString(random.nextLong());
		sessions.put(client, session);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session);
		return "You have logged in Successfully.";
	}

	private static Map<String, String> parse(String text, String separator) {
		Map<String, String> values = new HashMap<>();
		if (text != null) {
			for (String pair : text.split(separator)) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}
}
