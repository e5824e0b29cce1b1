package tw.com.valrolin.cidtpayment;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * ZXing capture activity subclass used for barcode scanning.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
    /**
     * Default constructor that does nothing but pass along to the parent.
     */
    public CaptureActivityAnyOrientation() {
        // IntentIntegrator.setCaptureActivity in M10_I02_ID_Enter points at this class, so the
        // scan screen opens here.
        super();
    }
}
