/*
 * Shows a searchable list of banks for one hospital and returns the chosen bank's code and name to
 * the activity that started it. onCreate reads "hospitalID" from the starting intent, wires the
 * back button and the search box, then calls loadBanks. loadBanks shows a progress dialog and
 * fetches the list on a background thread, which then posts an empty message to handler. On the
 * main thread, handler either fills the list and installs the row click listener, or shows the API
 * error. A tapped row is mapped back into banks through bankNames, and the result carries "BankNo"
 * and "BankName".
 */
package tw.com.valrolin.cidtpayment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import tw.com.valrolin.cidtpayment.a.NameValue;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.ConfirmDialog;

public class M11_I05_Bank extends FragmentActivity implements View.OnClickListener{
    private String hospitalId;
    private NameValue[] banks;
    private Button backButton;

    private ListView bankList;
    EditText searchInput;
    ArrayAdapter<String> bankAdapter;
    private ProgressDialog progressDialog;
    private ConfirmDialog messageHelper;
    final BankPaymentApi paymentApi = new BankPaymentApi();

    /**
     * Built once when the list arrives in the order of banks; the item click finds the tapped row
     * here to index banks, as the search filter changes row positions.
     */
    ArrayList bankNames = new ArrayList();

    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views that the worker thread must not.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success needs both an empty errorCode and at least one bank, so an empty list is
            // shown as an error using whatever errorCode and errorMessage the API left.
            if(paymentApi.errorCode.equals("") && banks.length != 0){
                progressDialog.dismiss();
                for(int i=0;i<banks.length;i++){
                    // Each row label is the code followed directly by the name with no separator,
                    // so code "004" and name "X" give the row "004X".
                    bankNames.add(banks[i].code + banks[i].name);
                }
                // Each label is bound into the R.id.BankNo view inside the m11_i06_bank_item row
                // layout.
                bankAdapter = new ArrayAdapter<String>(M11_I05_Bank.this, R.layout.m11_i06_bank_item, R.id.BankNo, bankNames);
                bankList.setAdapter(bankAdapter);

                bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // When there is no network, the "Err01" message is shown and the page
                        // stays open without returning a bank.
                        if(!AppUtils.isNetworkAvailable(getApplicationContext())){
                            messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "Err01",""));
                        }else{
                        // indexOf returns the first match, so if two banks produce the same label,
                        // either row resolves to the earlier bank.
                        int p = bankNames.indexOf(parent.getItemAtPosition(position));
                        searchInput.setText(bankList.getItemAtPosition(position).toString());
                        Log.d("",super.getClass().toString());
                        // The intent only carries the result back through setResult, so its target
                        // class is never started.
                        Intent result = new Intent(M11_I05_Bank.this,super.getClass());
                        Bundle bdl = new Bundle();
                        bdl.putString("BankNo",banks[p].code);
                        bdl.putString("BankName",banks[p].name);

                        result.putExtras(bdl);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                        }
                    }

                });
            }else{
                progressDialog.dismiss();
                messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), paymentApi.errorCode,paymentApi.errorMessage));
            }
        }
    };

    private void loadBanks(){
        // The dialog stays up until handler dismisses it, which happens in both branches.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);

        new Thread() {
            public void run() {
                // banks is written on this worker thread and is only read by handler after the
                // message below is sent.
                banks = paymentApi.getBankList(hospitalId,"zh-TW","1");
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_m11i05_Back){
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m11_i05_bank);

        Bundle bundle = this.getIntent().getExtras();
        // Requires the starting intent to carry extras with "hospitalID".
        hospitalId = bundle.getString("hospitalID");
        messageHelper = new ConfirmDialog(this);


        backButton = (Button)findViewById(R.id.btn_m11i05_Back);
        backButton.setOnClickListener(this);
        getResources().getStringArray(R.array.PaymentBankID);

        bankList = (ListView) findViewById(R.id.list_view);
        searchInput = (EditText) findViewById(R.id.inputSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                if (M11_I05_Bank.this.bankAdapter != null) {
                    // Filtering runs on the adapter, so any text typed before the list arrives,
                    // while bankAdapter is still null, is not applied once the list is loaded.
                    M11_I05_Bank.this.bankAdapter.getFilter().filter(cs);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });


        // Loading starts last because handler uses bankList and messageHelper, which must already
        // be set up.
        loadBanks();
    }
}
