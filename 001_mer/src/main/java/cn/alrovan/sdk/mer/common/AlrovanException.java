/*
 * Checked exception for SDK failures that carries an SDK error code, a location and a message,
 * plus the error code and message returned by the remote interface. The message-only constructors
 * take the location from the stack trace recorded when the exception is created, while the
 * code-based constructors take it from the caller. Each field can still be changed through its
 * setter after construction.
 */
package cn.alrovan.sdk.mer.common;

/**
 * 
 *  @类名  ：AlrovanException<br>
 *	@功能描述 [系统异常]<br>
 *  <p>
 */
public class AlrovanException extends Exception {

	static final long serialVersionUID = -4615774541982257915L;
	
	private String errCode = null;
	private String errLocation = null;
	private String errMsg = null;
	//接口方返回的错误信息和错误码
	private String originalErrCode;
	private String originalErrMsg;
	
	public String getOriginalErrMsg() {
		return originalErrMsg;
	}

	public void setOriginalErrMsg(String originalErrMsg) {
		this.originalErrMsg = originalErrMsg;
	}

	public String getOriginalErrCode() {
		return originalErrCode;
	}

	public void setOriginalErrCode(String originalErrCode) {
		this.originalErrCode = originalErrCode;
	}

	public AlrovanException() {
		this("AlrovanException");
	}

	public AlrovanException(String message) {
		super(message);
		StackTraceElement[] stackTraceElements = super.getStackTrace();
		errMsg = message;
		if (stackTraceElements != null){
			// The location is the topmost frame of the stack trace recorded when this exception
			// was built, in that frame's text form.
			errLocation = stackTraceElements[0].toString();
		}
	}

	public AlrovanException(String message, Throwable cause) {
		super(message, cause);
		errMsg = message;
		StackTraceElement[] stackTraceElements = super.getStackTrace();
		if (stackTraceElements != null){			
			errLocation = stackTraceElements[0].toString();
		}
	}

	/**
	 * Used when the caller knows the error code; the location is whatever string is passed, and no
	 * stack frame is read.
	 */
	public AlrovanException(String errCode, String errLocation, String errMsg) {
		super(errMsg);
		this.errLocation = errLocation;
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
	
	public AlrovanException(String errCode, String errLocation, String errMsg, String originalErrCode, String originalErrMsg) {
		this(errCode, errLocation, errMsg);
		this.originalErrCode = originalErrCode;
		this.originalErrMsg = originalErrMsg;
	}

	/**
	 * Unlike getErrCode, these three getters turn a null field into an empty string, so callers
	 * can concatenate without null checks.
	 */
	public String getErrorCode()
	{
		if(errCode==null)
			return "";
		return errCode;
	}

	public String getErrorLocation(){
		if(errLocation==null)
			return "";
		return errLocation;
	}

	public String getErrorMessage(){
		if(errMsg==null)
			return "";
		return errMsg;
	}

	/**
	 * Only the message is shown; the code and location are left out.
	 */
	public String toString(){
		return " Error Message:" + getErrorMessage();
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getErrLocation() {
		return errLocation;
	}

	public void setErrLocation(String errLocation) {
		this.errLocation = errLocation;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}	
}
