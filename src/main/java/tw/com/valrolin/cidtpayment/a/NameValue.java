package tw.com.valrolin.cidtpayment.a;

/**
 * A single code and name pair, with both fields public and mutable.
 */
public class NameValue {

    public String name;
    public String code;
}
