package tw.com.valrolin.cidtpayment.a;

public class Status2 {

    public String serviceFee;

    /**
     * A new instance starts with serviceFee "0".
     */
    public Status2() {
        this.serviceFee = "0";
    }
}
