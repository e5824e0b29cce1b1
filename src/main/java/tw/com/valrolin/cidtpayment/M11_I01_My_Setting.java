/*
 * Shows a per-hospital settings screen whose certify row tells whether payment certification is
 * done, and sends taps to a family list or a certification screen. onCreate reads the hospital id
 * and name from the launching intent, wires the back button, edit button and certify row to
 * onClick, and loads the status from the "payment" preference store. Both outgoing screens open
 * only when AppUtils reports a network; otherwise an error dialog keyed "Err01" is shown. A
 * certification result with request code 312 and RESULT_OK re-reads the status.
 */
package tw.com.valrolin.cidtpayment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.CertifyPrefs;

public class M11_I01_My_Setting extends FragmentActivity implements View.OnClickListener {

	/**
	 * Set only in updateCertifyStatus, which onCreate runs before clicks are delivered; onClick
	 * reads it to decide whether the certify row does anything.
	 */
	private Boolean certified;
	private String hospitalId;
	private String hospitalName;
	private Button backButton;
	private Button editButton;
	private LinearLayout certifyLayout;
	private CertifyPrefs paymentSettings;
	/**
	 * Passes "edit" as the "fun" extra, which is the mode where the family list opens a tapped
	 * member for editing.
	 */
	private void openFamilyEdit() {
		if(!AppUtils.isNetworkAvailable(getApplicationContext())){
		      AlertDialog.Builder builder=new AlertDialog.Builder(this);
		      AppUtils.showErrorDialog(getApplicationContext(), "Err01","", builder);
		  }else{
			  Bundle args = new Bundle();   
			  args.putString("hospital",hospitalId);
			  args.putString("hospitalName", hospitalName);
			  args.putString("fun", "edit");
			  Intent i=new Intent(this,M11_I02_My_Family_List.class);
			  i.putExtras(args);
			  startActivity(i);
		  }
	}

	private void openCertify() {
		//檢查有無網路
		if(!AppUtils.isNetworkAvailable(getApplicationContext())){
	  		AlertDialog.Builder builder=new AlertDialog.Builder(this);
				AppUtils.showErrorDialog(getApplicationContext(), "Err01","", builder);
		}else{
			Bundle args = new Bundle();   
		    args.putString("hospital",hospitalId);
		    Intent i=new Intent(this,M11_I07_Certify.class);
		    i.putExtras(args);
		    // onActivityResult checks for this same request code; a cancelled certification leaves
		    // the label unchanged.
		    startActivityForResult(i,312);
		}
	}
	/**
	 * Re-reads the flag from the preference store on each call, so it reflects what the
	 * certification screen saved. Certified shows one text in textColor1; otherwise a
	 * not-certified text in colorRed.
	 */
	public void updateCertifyStatus() {
		TextView certifyTextView=(TextView)findViewById(R.id.btn_mySetting_cer);
		certified = paymentSettings.isCertified();
		if(certified){
			  certifyTextView.setText(getString(R.string.PaymentCertified));
			  certifyTextView.setTextColor(getResources().getColor(R.color.textColor1));
		}
		else{
			  certifyTextView.setText(getString(R.string.PaymentNoCertify));
			  certifyTextView.setTextColor(getResources().getColor(R.color.colorRed));
		}
	}
@Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 super.onActivityResult(requestCode, resultCode, data);
	  if(requestCode==312 && resultCode==RESULT_OK)
	  {
		  updateCertifyStatus();
	  } 
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.btnHospitalBack){
			finish();
		}else if(id==R.id.btn_MySetting_edit){
			openFamilyEdit();
		}else if(id==R.id.ll_mySetting_certify){
			// Once certified, tapping the row does nothing.
			if(!certified){
	    	openCertify();
			}
	    }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i01_my_setting);
   	
		Bundle extras = getIntent().getExtras();
		hospitalId = extras.getString("hospital");
		hospitalName = extras.getString("hospitalName");

	    backButton = (Button)findViewById(R.id.btnHospitalBack);//返回btn
	    backButton.setOnClickListener(this);
		editButton = (Button)findViewById(R.id.btn_MySetting_edit);
		editButton.setOnClickListener(this);
		certifyLayout=(LinearLayout)findViewById(R.id.ll_mySetting_certify);
	  	certifyLayout.setOnClickListener(this);
	  	
		// Must run before updateCertifyStatus, which reads from this store.
		paymentSettings=CertifyPrefs.getInstance(this, "payment");
		updateCertifyStatus();
	}

}
