/*
 * Plain data holder for one payment request's result. Every field is a String, success and payStat
 * included, with no parsing here.
 */
package tw.com.valrolin.cidtpayment.a;

/**
 * The result of one payment request.
 */
public class PayResult {

    public String success;
    public String message;
    public String bankRc;
    public String bankMsg;
    public String transNo;
    public String payStat;
    public String receiveMedicineNo;
    public String transDate;
    public String transTime;
    public String transFee;
}
