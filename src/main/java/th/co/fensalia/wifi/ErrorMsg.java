/*
 * Holds one validation result: a message, which Validator sets to "OK" on success, and flags
 * telling whether the phone number or the password was at fault.
 */
package th.co.fensalia.wifi;

public class ErrorMsg {
	private String errorMsg;
	private boolean isPhoneWrong;
	private boolean isPassWrong;
	
    public String getErrorMsg() {
			return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
	}
	public boolean isPhoneWrong() {
			return isPhoneWrong;
	}
	public void setPhoneWrong(boolean isPhoneWrong) {
			this.isPhoneWrong = isPhoneWrong;
	}
	public boolean isPassWrong() {
			return isPassWrong;
	}
	public void setPassWrong(boolean isPassWrong) {
			this.isPassWrong = isPassWrong;
	}
}
