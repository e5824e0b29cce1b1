package tw.com.valrolin.cidtpayment.a;

/**
 * Plain holder for the authentication result fields, filled and read directly by callers.
 */
public class OrderInfo {

    public String success;
    public String message;
    public String eqptNo;
    public String memberId;
}
