/*
 * Error codes HttpUtil reports for no connection, timeout and other failures.
 */
package th.co.fenmeren.framework.lowlevel.specific.api;

public class HttpConstant {
	public static int statusCode_NoInternet = -1;
	public static int statusCode_Timeout = 408;
	public static int statusCode_Other = -99;
}
