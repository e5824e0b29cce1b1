package tw.com.valrolin.cidtpayment.a;

/**
 * Holds the success flag and message of an authentication step in plain public fields.
 */
public class Credential {

    public String success;
    public String message;
}
