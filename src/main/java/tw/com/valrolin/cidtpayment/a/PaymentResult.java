package tw.com.valrolin.cidtpayment.a;

import java.io.Serializable;

public class PaymentResult implements Serializable {

    public String status;
    public String amount;
    public String actId;
    public String actName;
    public String remark;
    public String code;

    /**
     * Defaults: empty remark, status "N" and code "2" until a response overwrites them.
     */
    public PaymentResult() {
        this.remark = "";
        this.status = "N";
        this.code = "2";
    }
}
