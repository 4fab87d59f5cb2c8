package th.co.fensalia.wifi;

import java.util.List;

import org.apache.http.NameValuePair;

import th.co.fenmeren.framework.lowlevel.api.CookieManager;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtil;
import th.co.fenmeren.framework.lowlevel.specific.network.HttpUtilData;

/**
 * Synchronous form POST for callers that wait for the page, such as the service's auto-login.
 */
public class HttpConnector {
	private static HttpConnector instance;

	public static HttpConnector getInstance() {
		if (instance == null) {
			instance = new HttpConnector();
		}
		return instance;
	}

	/**
	 * Returns the response body, or "" when the request fails.
	 */
	public String httpPost(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpUtilData data = new HttpUtil().doPost(url, "", nameValuePairs, CookieManager.getInstance().addCookieToHeader(null));
			CookieManager.getInstance().keepCookieFromHeader(data.getReturnHeader());
			return data.getRes();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
