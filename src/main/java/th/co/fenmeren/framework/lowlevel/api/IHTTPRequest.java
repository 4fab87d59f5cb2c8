package th.co.fenmeren.framework.lowlevel.api;

import java.util.Hashtable;

/**
 * Results arrive on the HttpThread worker, not the caller's thread. At most one of the two methods
 * is called per queued request.
 */
public abstract interface IHTTPRequest {

	/**
	 * callback when return message
	 * 
	 * @param tag
	 *            tag from sendHTTPRequest
	 * @param message
	 *            response body
	 * @param mheader
	 *            response header
	 */
	public abstract void finishWithSuccess(String tag, String message, Hashtable mheader);

	/**
	 * callback when request fail
	 * 
	 * @param tag
	 *            tag from sendHTTPRequest
	 * @param errorCode
	 *            error code
	 * @param errorMessage
	 *            error message, if any
	 * @param mheader
	 *            response header
	 */
	public abstract void finishWithError(String tag, String errorCode, String errorMessage, Hashtable mheader);
}
