package th.co.fensalia.wifi;

/**
 * The user and the captive portal of the current session, shared by the screens and the service.
 */
public class UserInfo {
	private static UserInfo instance;
	private String portal_ip = "";
	private String username;
	private String password;

	public static UserInfo getInstance() {
		if (instance == null) {
			instance = new UserInfo();
		}
		return instance;
	}

	public String getPortal_ip() {
		return portal_ip;
	}

	public void setPortal_ip(String portal_ip) {
		this.portal_ip = portal_ip;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
