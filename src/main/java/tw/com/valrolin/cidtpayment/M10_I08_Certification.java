/*
 * Shows one payment's details and a QR code built from the receipt's voucher number. onCreate
 * fills the text views from the intent extras and calls fetchItems, which fetches the receipt list
 * by clinic number on a worker thread and signals the field handler. On success the handler takes
 * the first receipt's voucher number and calls showQrCode. showQrCode encodes the bitmap on a
 * second worker thread and sets it through its own local Handler. Each of the two steps shows a
 * new modal progress dialog in progressDialog and dismisses it when its handler runs.
 */
package tw.com.valrolin.cidtpayment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

import tw.com.valrolin.cidtpayment.a.OpdRecord;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.ConfirmDialog;

public class M10_I08_Certification extends FragmentActivity implements OnClickListener{
	
	/**
	 * Receipts from getReceiptList; only the first one is used.
	 */
	private OpdRecord[] items;
	private TextView    hospitalTitleView, dateView, divView, doctorView, medicineNoView, sumView;
	private Button backButton;
	
	private String hospitalId;
	private String hospitalName;
 
	private String opdDate;
	private String deptName;
	private String doctorName;
	private String medicineNo;
  	private String payAmount;
  	private String clinicNo;
  	
  	private ProgressDialog progressDialog;
    private ConfirmDialog dialogHelper;
  	final BankPaymentApi api = new BankPaymentApi();
  	private ImageView qrImageView;
	private Bitmap qrBitmap;
    /**
     * Text encoded into the QR code; the handler sets it before calling showQrCode.
     */
    private String qrContent;
    
    private Handler handler = new Handler()
    {		
    	
		@Override
		public void handleMessage(Message msg) {   
			// An error code or an empty result shows an error dialog and skips the QR step.
			if( !api.errorCode.equals("")  || items.length==0){
				progressDialog.dismiss();
				
		     	dialogHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), api.errorCode, api.errorMessage));
		     	return;
			}
			qrContent       = items[0].voucherNo;
			progressDialog.dismiss();
			showQrCode();
		}
    };
    
    
    /**
     * Encodes str with ZXing and paints the resulting bit matrix into an ARGB bitmap, one pixel
     * per matrix cell; the bitmap uses the matrix's own width and height.
     */
    private Bitmap encodeQrCode(String str, BarcodeFormat type, int width, int height) throws WriterException {
    	String charset = charsetFor(str); //"UTF-8" when needed, else null
    	// Hints stay null for text with no character above 0xFF, so the writer then uses its
    	// default character set.
    	Map<EncodeHintType, Object> hints = null;
    	if (charset != null) {
    		hints = new HashMap<EncodeHintType, Object>(2);
    		hints.put(EncodeHintType.CHARACTER_SET, charset);
    	}
    	MultiFormatWriter writer = new MultiFormatWriter();
    	BitMatrix matrix = writer.encode(str, type, width, height, hints);

    	int    qrWidth = matrix.getWidth();
    	int qrHeight = matrix.getHeight();
    	int[] pixels = new int[qrWidth * qrHeight];
    	for (int y = 0; y < qrHeight; y++) {
    		// Pixels are stored row by row, so cell (x, y) sits at y * qrWidth + x; for example,
    		// in a 200-wide matrix, (5, 2) is index 405.
    		int offset = y * qrWidth;
    		for (int x = 0; x < qrWidth; x++) {
    			//Showing QR code to be in blackColor(-16777216) and whiteColor(-1)
    			pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
    		}
    	}
    	Bitmap image = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
    	image.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
    	return image;
    }
    
    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, otherwise null; an empty string
     * gives null.
     */
    private String charsetFor(CharSequence str) {
    	for (int i = 0; i < str.length(); i++)
    		if (str.charAt(i) > 0xFF)
    			return "UTF-8";

    		return null;
    	}
    
	
	private void fetchItems() 
	{
		progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);		
		
		new Thread()
		{
	 		public void run()
	 		{
	 			items = api.getReceiptList(hospitalId, clinicNo, "Y", "zh-TW", "1");    			

	 			handler.sendEmptyMessage(0);
	 		}
		}.start();
	}
	
	private void showQrCode() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);

		Handler handler = new Handler(){
			public void handleMessage(Message msg){  
				progressDialog.dismiss();
				if(qrBitmap != null)
				{
					qrImageView.setImageBitmap(qrBitmap);
				}				
			}
		};
		
		new Thread()
		{
	 		public void run()
	 		{
	 			DisplayMetrics dm = new DisplayMetrics();
	 			getWindowManager().getDefaultDisplay().getMetrics(dm);

	 			// The code is a square 80% of the screen width: a screen 1080 pixels wide gives
	 			// 864 by 864. The multiplication happens before the integer division.
	 			int width  = dm.widthPixels*80/100;
	 			int height = dm.widthPixels*80/100;

	 			String contents = qrContent;
	 			// Cleared first so that a failed encode leaves null and the handler leaves the
	 			// image view unchanged.
	 			qrBitmap = null;
	 			try {
	 				qrBitmap = encodeQrCode(contents, BarcodeFormat.QR_CODE, width, height); 	 					 				
	 				
	 			}catch (Exception e) {
	 				e.printStackTrace();
	 			}
				// Signals even after an exception, so the progress dialog is still dismissed.
				handler.sendEmptyMessage(0);
	 		}
		}.start();
	}

	
	public void onClick(View v) {
		if(v.getId() == R.id.btn_m10i08_back ) finish();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i08_certification);
		
        Bundle bundle = this.getIntent().getExtras();		
		dialogHelper = new ConfirmDialog(this);
        hospitalId = bundle.getString("hospitalID");
        hospitalName = bundle.getString("hospitalName");
        opdDate = bundle.getString("opdDate");
        deptName = bundle.getString("deptName");
        doctorName = bundle.getString("doctorName");
        medicineNo = bundle.getString("receiveMedicineNo");
        payAmount = bundle.getString("payAmt");
        clinicNo = bundle.getString("clinicNo");
        
		hospitalTitleView = (TextView)   findViewById(R.id.txt_m10i08_item_hospitalTitle);
		hospitalTitleView.setText(hospitalName);
        
		dateView = (TextView)   findViewById(R.id.txt_m10i08_item_date);
		dateView.setText(opdDate);
        
		divView = (TextView)   findViewById(R.id.txt_m10i08item_div);
		divView.setText(deptName);
		doctorView = (TextView)   findViewById(R.id.txt_m10i08_item_doctor);
		doctorView.setText(doctorName);
		medicineNoView = (TextView)   findViewById(R.id.txt_m10i08_item_medicineNo);
		medicineNoView.setText(medicineNo);
		sumView = (TextView)   findViewById(R.id.txt_m10i08_sum);
		sumView.setText(payAmount);

		backButton = (Button) findViewById(R.id.btn_m10i08_back);   
    	backButton.setOnClickListener(this);            

    	qrImageView = (ImageView) findViewById(R.id.imageBarCode);
    	// The QR flow starts only after all views are found, since its handlers use qrImageView.
    	fetchItems();
	}
 
		
}
