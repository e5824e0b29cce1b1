package tw.com.valrolin.cidtpayment.a;

public class Status2 {

    public String status;

    /**
     * A new instance starts with status "0".
     */
    public Status2() {
        this.status = "0";
    }
}
