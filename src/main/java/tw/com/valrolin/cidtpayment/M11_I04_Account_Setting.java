/*
 * Shows a bank account form prefilled from the launch extras: a masked ID number, the chosen bank
 * and the account number. The bank row opens the bank list for a new choice, and its result only
 * changes the displayed bank text, which saveAccount reads back. saveAccount checks that no field
 * is empty and returns the values to the caller with RESULT_OK.
 */
package tw.com.valrolin.cidtpayment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import tw.com.valrolin.cidtpayment.model.AppUtils;

public class M11_I04_Account_Setting extends FragmentActivity implements View.OnClickListener
{
    private Button backButton;
    private Button arrowButton;
    private Button saveButton;
    private EditText accountEdit;
    private TextView idNumberText;
    private TextView bankText;

    private String idNumber;
    private String bankName,bankNo,bankAccount;
    private TableRow bankRow,idRow;


    /**
     * Checks the ID text, bank text and account in that order and shows a dialog for the first
     * empty one; the OK listeners do nothing, so the button only dismisses it. The returned BankNo
     * extra is the bank text as displayed, which after a pick is the number followed by the name.
     */
    private void saveAccount() {
        if (idNumberText.getText().toString().trim().length() == 0) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.PaymentPleaseInputIDNumbers);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            alertBuilder.create();
            alertBuilder.show();

        } else if (bankText.getText().toString().trim().length() == 0) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.PaymentPleaseInputAccount);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            alertBuilder.create();
            alertBuilder.show();

        } else if (accountEdit.getText().toString().trim().length() == 0) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.PaymentPleaseInputBankAccount);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            alertBuilder.create();
            alertBuilder.show();

        } else {
            Intent intent = new Intent(this, this.getClass());
            Bundle extras = new Bundle();
            extras.putString("IDNumber", idNumber);
            extras.putString("BankNo",bankText.getText().toString().trim());
            extras.putString("BankAccount", accountEdit.getText().toString().trim());
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Without a network it shows error Err01; otherwise it opens the bank list under request code
     * 200 with an empty hospital ID.
     */
    private void openBankList() {

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            AppUtils.showErrorDialog(getApplicationContext(), "Err01", "", alertBuilder);

        } else {
            Intent intent = new Intent(this, M11_I05_Bank.class);
            intent.putExtra("hospitalID", "");
            startActivityForResult(intent, 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked bank is shown as its number directly followed by its name.
        if(requestCode == 200 && resultCode == RESULT_OK)
        {
            Bundle extras = data.getExtras();
            bankText.setText(extras.getString("BankNo") + extras.getString("BankName"));
        }
    }

    public void onClick(View v)
    {
        if(v.getId() == R.id.btn_m11i04_Back) {
            finish();
        }else if(v.getId() == R.id.tableRow2) {
            openBankList();
        }else if(v.getId() == R.id.btn_m11i04_save){
            saveAccount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m11_i04_account_setting);

        Bundle extras = getIntent().getExtras();
        bankNo = extras.getString("BankNo");
        bankName = extras.getString("BankName");
        bankAccount = extras.getString("BankAccount");
        // A missing IDNumber becomes NA, which hides the ID row. The hidden text view still holds
        // NA, so the ID check in saveAccount passes, and NA is what gets returned.
        idNumber = extras.getString("IDNumber") == null ? "NA" : extras.getString("IDNumber");

        idRow = (TableRow) findViewById(R.id.tableRow1);
        if (idNumber.equalsIgnoreCase("NA")) {//if idNumber is none then disapear
            idRow.setVisibility(View.GONE);
        }

        backButton = (Button) findViewById(R.id.btn_m11i04_Back);
        arrowButton = (Button) findViewById(R.id.btn_m11i04_Arrow1);
        saveButton = (Button) findViewById(R.id.btn_m11i04_save);

        backButton.setOnClickListener(this);
        arrowButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        accountEdit = (EditText) findViewById(R.id.edt_m11i04_account_id);


        accountEdit.setText(bankAccount);

        idNumberText = (TextView) findViewById(R.id.txt_m11i04_id_num);

        // IDs longer than 7 characters keep the first 4 characters and everything from index 7, so
        // ABCDEFGHIJ shows as ABCD***HIJ.
        if(!idNumber.equalsIgnoreCase("NA") && idNumber.length()>7)
        {
            idNumberText.setText(idNumber.substring(0,4) + "***" + idNumber.substring(7,idNumber.length()));
        }
        else
        {
            idNumberText.setText(idNumber);
        }

        bankText = (TextView) findViewById(R.id.txt_m11i04_bank);

        // Shows number and name together, or the number alone when no name was passed. With no
        // number the field stays empty until a bank is picked, and saveAccount rejects it.
        if(bankNo != null && bankName != null)
        {
            bankText.setText(bankNo + bankName);
        }
        else if(bankNo != null)
        {
            bankText.setText(bankNo);
        }

        bankRow = (TableRow) findViewById(R.id.tableRow2);

        bankRow.setOnClickListener(this);

    }

}
