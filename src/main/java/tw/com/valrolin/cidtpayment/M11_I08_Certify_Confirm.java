/*
 * Takes the code the user received and completes the authentication that the previous page
 * started, then records it and returns the result. onCreate reads the hospital, Name, Birthday,
 * eqptNo and memberID extras. The sure button runs confirmAuthCode, which rejects empty input, or
 * else shows progress, calls completeAuthenticate on a worker thread and handles the reply on the
 * main thread. On success a message is shown, and its cancel callback calls finishWithAuthResult.
 * That method marks the "payment" preferences as certified and returns hospital, AuthCode and
 * AuthResult to the caller.
 */
package tw.com.valrolin.cidtpayment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.com.valrolin.cidtpayment.a.Credential;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.CertifyPrefs;
import tw.com.valrolin.cidtpayment.model.ConfirmDialog;

public class M11_I08_Certify_Confirm extends FragmentActivity implements  View.OnClickListener {
    private String patientName;
    private String birthday;
    private String hospital;
    private String memberId;
    private String equipmentNo;
    private Button backButton;
    private Button sureButton;
    private EditText authCodeInput;
    private ProgressDialog progressDialog;
    private Credential authResult;
    private ConfirmDialog messageHelper;


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_m11i08_Back) {
            finish();
        }
        else if(id == R.id.btn_m11i08_sure) {
            confirmAuthCode();
        }
    }

    private void confirmAuthCode() {
        final BankPaymentApi paymentApi = new BankPaymentApi();
        this.authResult = new Credential();
        // Read on the main thread and captured as final, so the worker thread uses the value and
        // never touches the view.
        final String authCode = authCodeInput.getText().toString().trim();
        //如果不輸入
        if(authCode.length() == 0){
            messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(),"ErrUser",getString(R.string.PaymentPleaseInputAuthCode)));
        }else{
            progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);

            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    progressDialog.dismiss();
                    /* Finish with the result once the success message is dismissed. Or show the error message if authentication fails.*/
                    if(M11_I08_Certify_Confirm.this.authResult.success.equals("Y")){
                        // Finishing is deferred until the dialog's cancel callback runs, so the
                        // user sees the success message before the page closes.
                        messageHelper.showTitledMessage("", AppUtils.getErrorMessage(getApplicationContext(), "ErrUser" ,getString(R.string.PaymentAuthSuccess)), new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finishWithAuthResult();
                            }
                        });

                    }else{
                        // No listener is passed on failure, so the page stays open and the code
                        // can be entered again.
                        messageHelper.showTitledMessage("", AppUtils.getErrorMessage(getApplicationContext(), "ErrUser" ,authResult.message),null);
                    }
                }
            };

            new Thread() {
                public void run() {
                    // memberId and equipmentNo are the values that the authenticate reply gave to
                    // the previous page.
                    authResult = paymentApi.completeAuthenticate(hospital,memberId,equipmentNo,authCode,"zh-TW","");
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    public void finishWithAuthResult() {
        final String authCode = authCodeInput.getText().toString().trim();
        // The certified flag is saved before the result is returned, so it is in place even if the
        // caller does nothing with the result.
        CertifyPrefs preferenceHelper = CertifyPrefs.getInstance(this,"payment");
        preferenceHelper.setCertified();
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospital);
        bundle.putString("AuthCode",authCode);
        // This method is reached from the success dialog, so AuthResult is fixed at "Y".
        bundle.putString("AuthResult","Y");

        Intent result = new Intent(M11_I08_Certify_Confirm.this, super.getClass());
        result.putExtras(bundle);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m11_i08_certify_confirm);
        messageHelper = new ConfirmDialog(this);
        Bundle bundle = this.getIntent().getExtras();
        hospital = bundle.getString("hospital");
        patientName = bundle.getString("Name");
        birthday = bundle.getString("Birthday");
        equipmentNo = bundle.getString("eqptNo");
        memberId = bundle.getString("memberID");


        backButton = (Button)findViewById(R.id.btn_m11i08_Back);
        sureButton = (Button)findViewById(R.id.btn_m11i08_sure);
        backButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        authCodeInput = (EditText)findViewById(R.id.edt_m11i08_auth_code);
    }
}
