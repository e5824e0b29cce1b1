package tw.com.valrolin.cidtpayment.a;

/**
 * Plain holder for four order fields, filled and read directly by callers.
 */
public class OrderInfo {

    public String first;
    public String second;
    public String third;
    public String fourth;
}
