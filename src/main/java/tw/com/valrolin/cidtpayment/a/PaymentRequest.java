package tw.com.valrolin.cidtpayment.a;

public class PaymentRequest {

    public String first;
    public String second;
    public String third;
    public String fourth;
    public String type;

    /**
     * A new request always starts with type "0".
     */
    public PaymentRequest() {
        this.type = "0";
    }
}
