package tw.com.valrolin.cidtpayment.a;

/**
 * A single name and value pair, with both fields public and mutable.
 */
public class NameValue {

    public String name;
    public String value;
}
