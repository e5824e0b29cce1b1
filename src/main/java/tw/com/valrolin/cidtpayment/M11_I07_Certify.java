/*
 * Collects a mobile number and asks the payment API to start authentication for a patient, then
 * relays the confirm page's outcome to its own caller. onCreate reads the Name, IDNumber, Birthday
 * and hospital extras. The certify button runs sendCertifyRequest, which rejects an empty number,
 * or else shows progress, calls authenticate on a worker thread and handles the reply on the main
 * thread. A reply marked "Y" opens M11_I08_Certify_Confirm with request code 330, passing eqptNo
 * and memberID. When that page returns OK, onActivityResult sends AuthCode, AuthResult and
 * IDNumber back and finishes.
 */
package tw.com.valrolin.cidtpayment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.com.valrolin.cidtpayment.a.OrderInfo;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.ConfirmDialog;

public class M11_I07_Certify extends FragmentActivity implements View.OnClickListener {
    private Button backButton;
    private Button certifyButton;
    private ProgressDialog progressDialog;
    private EditText phoneInput;
    private OrderInfo certifyResult;
    private String patientName;
    private String idNumber;
    private String birthday;
    private String hospital;
    private ConfirmDialog messageHelper;
    private TelephonyManager telephonyManager;


    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_m11i07_Back) {
            finish();
        }
        else if(id == R.id.btn_m11i07_certify) {
            sendCertifyRequest();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m11_i07_certify);
        messageHelper = new ConfirmDialog(this);
        Bundle bundle = this.getIntent().getExtras();
        patientName = bundle.getString("Name");
        idNumber = bundle.getString("IDNumber");
        birthday = bundle.getString("Birthday");
        hospital = bundle.getString("hospital");

        backButton = (Button) findViewById(R.id.btn_m11i07_Back);
        certifyButton = (Button) findViewById(R.id.btn_m11i07_certify);
        backButton.setOnClickListener(this);
        certifyButton.setOnClickListener(this);

        phoneInput = (EditText)findViewById(R.id.edt_m11i07_cell_phone);
        telephonyManager = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE);
    }

    private void sendCertifyRequest() {
        final BankPaymentApi paymentApi = new BankPaymentApi();
        // This placeholder is replaced by the API result on the worker thread before handler reads
        // it.
        this.certifyResult = new OrderInfo();

        // The input is trimmed, so a number made only of spaces counts as empty.
        if(phoneInput.getText().toString().trim().length() == 0){
            messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser" ,getString(R.string.PaymentPleaseInputTel)));
        }else{
            progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
            // Created inside the click path on the main thread, so handleMessage can safely
            // dismiss the dialog and start activities.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    progressDialog.dismiss();
                    /* Turn to the next page if transaction success. Or show the error message if transaction fail.*/
                    if(M11_I07_Certify.this.certifyResult.success.equals("Y")){
                        Bundle bundle = new Bundle();
                        bundle.putString("hospital", hospital);
                        bundle.putString("Name", patientName);
                        bundle.putString("Birthday", birthday);
                        bundle.putString("eqptNo", certifyResult.eqptNo);
                        bundle.putString("memberID",  certifyResult.memberId);

                        Intent toConfirmPage = new Intent(M11_I07_Certify.this, M11_I08_Certify_Confirm.class);
                        toConfirmPage.putExtras(bundle);
                        // Request code 330 is the one that onActivityResult checks for before
                        // passing the result on.
                        startActivityForResult(toConfirmPage,330);

                    }else{
                        messageHelper.showTitledMessage(getString(R.string.PaymentAuthFail), AppUtils.getErrorMessage(getApplicationContext(), "ErrUser" ,certifyResult.message),null);
                    }
                }
            };

            new Thread() {
                public void run() {
                    Log.d("",Build.PRODUCT);
                    // The device model comes from Build.PRODUCT and the device id from the
                    // TelephonyManager obtained in onCreate.
                    certifyResult = paymentApi.authenticate(hospital,"886",phoneInput.getText().toString().trim(),"","",
                            "A",Build.PRODUCT,telephonyManager.getDeviceId(),"zh-TW","");
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The confirm page's back button finishes without setting a result, so it comes back as
        // RESULT_CANCELED and this page stays open for another try.
        if (requestCode == 330 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Intent result = new Intent(M11_I07_Certify.this, super.getClass());
            Bundle bundle = new Bundle();
            // AuthCode and AuthResult come from the confirm page, while IDNumber comes from this
            // page's own extras, because the confirm page never received it.
            bundle.putString("AuthCode",extras.getString("AuthCode"));
            bundle.putString("AuthResult",extras.getString("AuthResult"));
            bundle.putString("IDNumber", idNumber);
            result.putExtras(bundle);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
