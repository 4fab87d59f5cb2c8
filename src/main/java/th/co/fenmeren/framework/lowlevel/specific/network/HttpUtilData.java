/*
 * Holds one HTTP result: body text, response headers and an error code. Each starts empty rather
 * than null, so a reader needs no null check unless a setter stores null.
 */
package th.co.fenmeren.framework.lowlevel.specific.network;

import java.util.Hashtable;

public class HttpUtilData {
	private String res = "";
	private Hashtable returnHeader = new Hashtable();
	private String errorCode = "";

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public Hashtable getReturnHeader() {
		return returnHeader;
	}

	public void setReturnHeader(Hashtable returnHeader) {
		this.returnHeader = returnHeader;
	}
}
