package tw.com.valrolin.cidtpayment.a;

import java.io.Serializable;

public class PaymentResult implements Serializable {

    public String name;
    public String idNumber;
    public String idType;
    public String birthday;

    /**
     * Defaults: idType "2" until a caller overwrites it.
     */
    public PaymentResult() {
        this.idType = "2";
    }
}
