/*
 * Serializable holder of category, nhPay and patientPay strings in public fields.
 */
package tw.com.valrolin.cidtpayment.a;

import java.io.Serializable;

public class SimpleRecord implements Serializable{

    public String category;
    public String nhPay;
    public String patientPay;
}
