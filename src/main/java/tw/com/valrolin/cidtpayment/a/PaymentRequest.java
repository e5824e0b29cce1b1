package tw.com.valrolin.cidtpayment.a;

public class PaymentRequest {

    public String success;
    public String message;
    public String bankNo;
    public String bankName;
    public String bankFee;

    /**
     * A new request always starts with bankFee "0".
     */
    public PaymentRequest() {
        this.bankFee = "0";
    }
}
