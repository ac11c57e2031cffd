/*
 * Collects the validation messages for one batch-file line and renders them as one segment of the
 * error report.
 */
package cn.alrovan.sdk.mer.common;

/**
 * 
 *  @类名  ：ErrorMsgContent<br>
 *	@功能描述 [错误的文件信息格式类]<br>
 *  <p>
 */
class ErrorMsgContent {
	/**
	 * Line number supplied by the caller, counted from 1.
	 */
	private long lineNum;// 行号
	/**
	 * Line-level message, such as an empty line or a wrong field count, printed first without a
	 * field label.
	 */
	private String lineErrMsg;// 行错误信息
	private String noErrMsg;// 流水号错误信息
	private String cardErrMsg;// 银行卡号错误信息
	private String nameErrMsg;// 姓名错误信息
	private String idErrMsg;// 身份证错误信息
	private String phoneErrMsg;// 手机号错误信息
	private String amtErrMsg;// 金额错误信息
	private String bankNameErrMsg;// 开户行错误信息

	public ErrorMsgContent(long lineNum) {
		this.lineNum = lineNum;
	}

	/**
	 * Each setter keeps the first message given and ignores later ones, so the order in which
	 * checks run decides which message a field shows.
	 */
	public void setLineErrMsg(String lineErrMsg) {
		if (this.lineErrMsg == null) {
			this.lineErrMsg = lineErrMsg;
		}
	}

	public void setNoErrMsg(String noErrMsg) {
		if (this.noErrMsg == null) {
			this.noErrMsg = noErrMsg;
		}
	}

	public void setCardErrMsg(String cardErrMsg) {
		if (this.cardErrMsg == null) {
			this.cardErrMsg = cardErrMsg;
		}
	}

	public void setNameErrMsg(String nameErrMsg) {
		if (this.nameErrMsg == null) {
			this.nameErrMsg = nameErrMsg;
		}
	}

	public void setIdErrMsg(String idErrMsg) {
		if (this.idErrMsg == null) {
			this.idErrMsg = idErrMsg;
		}
	}

	public void setPhoneErrMsg(String phoneErrMsg) {
		if (this.phoneErrMsg == null) {
			this.phoneErrMsg = phoneErrMsg;
		}
	}

	public void setAmtErrMsg(String amtErrMsg) {
		if (this.amtErrMsg == null) {
			this.amtErrMsg = amtErrMsg;
		}
	}

	public void setBankNameErrMsg(String bankNameErrMsg) {
		if (this.bankNameErrMsg == null) {
			this.bankNameErrMsg = bankNameErrMsg;
		}
	}

	public String toString() {
		StringBuilder errMsg = new StringBuilder();
		if (lineErrMsg != null) {
			errMsg.append("[").append(lineErrMsg).append("]");
		}
		if (noErrMsg != null) {
			errMsg.append("[流水号-").append(noErrMsg).append("]");
		}
		if (cardErrMsg != null) {
			errMsg.append("[银行卡-").append(cardErrMsg).append("]");
		}
		if (nameErrMsg != null) {
			errMsg.append("[姓名-").append(nameErrMsg).append("]");
		}
		if (idErrMsg != null) {
			errMsg.append("[身份证号-").append(idErrMsg).append("]");
		}
		if (phoneErrMsg != null) {
			errMsg.append("[手机号码-").append(phoneErrMsg).append("]");
		}
		if (amtErrMsg != null) {
			errMsg.append("[金额-").append(amtErrMsg).append("]");
		}
		if (bankNameErrMsg != null) {
			errMsg.append("[开户行-").append(bankNameErrMsg).append("]");
		}
		if (errMsg.length() > 0) {
			errMsg.insert(0, "错误行号[" + lineNum + "],错误信息:");
			errMsg.append(";");
		}
		return errMsg.toString();

	}
}
