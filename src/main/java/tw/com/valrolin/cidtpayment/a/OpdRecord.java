/*
 * Plain data holder for one receipt of a visit. Every field is public and set and read directly by
 * callers, with the account lines kept as a SimpleRecord array in accounts. Nothing here fills,
 * checks or formats the values.
 */
package tw.com.valrolin.cidtpayment.a;

/**
 * One receipt of a visit, with its account lines.
 */
public class OpdRecord {

    public String opdDate;
    public String opdTimeName;
    public String deptName;
    public String doctorName;
    public SimpleRecord[] accounts;
    public String payAmt;
    public String idNum;
    public String idNumHidden;
    public String chartNo;
    public String patientName;
    public String insuranceInfo;
    public String patientClass;
    public String clinicNo;
    public String receiptNo;
    public String birthday;
    public String sex;
    public String transNo;
    public String transTime;
    public String voucherNo;
}
