package tw.com.valrolin.cidtpayment.a;

import java.io.Serializable;

/**
 * One payable fee line. Serializable, because lists of it are stored through ObjectCodec.
 */
public class FeeRecord implements Serializable {

    /**
     * Amounts and flags are kept as text. Callers parse payAmt as an integer when they need a sum.
     */
    public String clinicNo;
    public String opdDate;
    public String opdTimeName;
    public String deptName;
    public String doctorName;
    public String payAmt;
    public String chartNo;
    public String patientName;
    public String idNum;
    public String birthday;
    /**
     * Only a fee with lockYn "N" and specialFlag "N" is picked for payment in the tests.
     */
    public String lockYn;
    public String receiveMedicineNo;
    public String feesDate;
    public String feeeDate;
    public String lockDescription;
    public String transNo;
    public String transTime;
    public String specialFlag;
    public String abnormalFlag;
    /**
     * checked is a selection flag on the phone and is stored along with the rest.
     */
    public boolean checked;

    /**
     * A new record starts with abnormalFlag "N".
     */
    public FeeRecord() {
        this.abnormalFlag = "N";
    }
}
