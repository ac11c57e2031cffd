/*
 * Gathers the validation errors found on one numbered line of refund input, one message per field
 * plus one for the whole line, and formats them into a single report string. Each setter stores
 * only the first message it is given, and toString joins whatever is set.
 */
package cn.alrovan.sdk.mer.common;

public class RefundErrorMsgContent {

    //当前条数
    private long lineNum;
    //整行错误信息
    private String lineErrMsg;
    //流水号错误信息
    private String noErrMsg;
    //原商户支付订单号
    private String oMerOrderNoErrMsg;
    //原系统支付订单号
    private String oOrderNoErrMsg;
    //退款金额
    private String refundAmtErrMsg;
    //退款描述信息
    private String refundDescErrMsg;

    public RefundErrorMsgContent(long lineNum) {
        this.lineNum = lineNum;
    }

    /**
     * Keeps only the first message: once the field is non-null, later calls are ignored. Passing
     * null leaves the field unset, so a later message can still fill it. The other setters below
     * follow the same rule.
     */
    public void setLineErrMsg(String lineErrMsg) {
        if(this.lineErrMsg == null) {
            this.lineErrMsg = lineErrMsg;
        }
    }

    public void setNoErrMsg(String noErrMsg) {
        if(this.noErrMsg == null) {
            this.noErrMsg = noErrMsg;
        }
    }

    public void setoMerOrderNoErrMsg(String oMerOrderNoErrMsg) {
        if(this.oMerOrderNoErrMsg == null) {
            this.oMerOrderNoErrMsg = oMerOrderNoErrMsg;
        }
    }

    public void setoOrderNoErrMsg(String oOrderNoErrMsg) {
        if(this.oOrderNoErrMsg == null) {
            this.oOrderNoErrMsg = oOrderNoErrMsg;
        }
    }

    public void setRefundAmtErrMsg(String refundAmtErrMsg) {
        if(this.refundAmtErrMsg == null) {
            this.refundAmtErrMsg = refundAmtErrMsg;
        }
    }

    public void setRefundDescErrMsg(String refundDescErrMsg) {
        if(this.refundDescErrMsg == null) {
            this.refundDescErrMsg = refundDescErrMsg;
        }
    }

    @Override
    public String toString() {
        // Fields are appended in a fixed order (line, serial number, merchant order, order,
        // amount, description), whatever order the setters were called in.
        StringBuilder errMsg = new StringBuilder();
        if(lineErrMsg != null) {
            errMsg.append("[").append(lineErrMsg).append("]");
        }
        if(noErrMsg != null) {
            errMsg.append("[流水号-").append(noErrMsg).append("]");
        }
        if(oMerOrderNoErrMsg != null) {
            errMsg.append("[原商户订单号-").append(oMerOrderNoErrMsg).append("]");
        }
        if(oOrderNoErrMsg != null) {
            errMsg.append("[原订单号-").append(oOrderNoErrMsg).append("]");
        }
        if(refundAmtErrMsg != null) {
            errMsg.append("[退款金额-").append(refundAmtErrMsg).append("]");
        }
        if(refundDescErrMsg != null) {
            errMsg.append("[退款描述-").append(refundDescErrMsg).append("]");
        }
        // The line-number prefix and trailing ";" are added only when some message exists, so a
        // row with no errors yields "". Example: lineNum 3 with only an amount message "X" gives
        // "错误行号[3],错误信息:[退款金额-X];".
        if(errMsg.length()>0) {
            errMsg.insert(0, "错误行号[" + lineNum + "],错误信息:");
            errMsg.append(";");
        }
        return errMsg.toString();
    }

}
