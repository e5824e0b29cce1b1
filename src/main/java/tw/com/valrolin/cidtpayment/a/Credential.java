package tw.com.valrolin.cidtpayment.a;

/**
 * Holds a username and password pair in plain public fields.
 */
public class Credential {

    public String username;
    public String password;
}
