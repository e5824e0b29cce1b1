/*
 * Collects an ID number, ID type and birthday, or a scanned CODE_39 barcode, and opens
 * M10_I03_Fee_List with them for the location named in the launching intent. onCreate wires the
 * views, fills the ID field's dropdown from a serialized family map plus members from
 * MemberRepository, and restores the remembered ID, birthday and type from the "SaveUserData"
 * preferences. Birthday state is kept in birthdayDisplay and birthdayCompat, which parseBirthday,
 * the date picker listener and dropdown picks update; submitQuery validates the form and sends
 * birthdayDisplay. The static barCodeType becomes "2" when the scanner opens and goes back to "1"
 * in onCreate and onActivityResult, which either shows the fee list's returned message or turns a
 * scan into a new fee query.
 */
package tw.com.valrolin.cidtpayment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import tw.com.valrolin.cidtpayment.a.PaymentResult;
import tw.com.valrolin.cidtpayment.a.a.MemberRecord;
import tw.com.valrolin.cidtpayment.a.a.MemberRepository;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.ConfirmDialog;
import tw.com.valrolin.cidtpayment.model.InstantAutoComplete;
import tw.com.valrolin.cidtpayment.model.ObjectCodec;
import tw.com.valrolin.cidtpayment.b.a.MemberListAdapter;

/**
 * Listens for its own buttons and checkbox through onClick; every other listener is an anonymous
 * or inner class attached in onCreate and loadFamilyList.
 */
public class M10_I02_ID_Enter extends Activity implements View.OnClickListener{
    private Button btnBack;
    private Button btnBirthday;
    private Button btnQuery;
    private Button btnPayment_Query;
    private Button btnEnterID;
    private Button btnScanCode;
    private ConfirmDialog dlgMessage;
    private CheckBox cbRemind;
    private LinearLayout linRemind;
    private LinearLayout linEnterType;
    private TableRow tableRow2;
    /**
     * Birthday as digits only: yyyyMMdd from the date picker, or the AppUtils.toAdDate result in
     * parseBirthday.
     */
    private String birthdayCompat;
    private String birthdayFormat;
    private InstantAutoComplete atvID;
    private Spinner cmbIDType;

    /**
     * Whether the last query is remembered; persisted as "RemindCheck" and read back with a
     * default of true.
     */
    private Boolean bRemind;
    private boolean bInited=false;

    /**
     * Location ID and name from the launching intent, forwarded in every bundle this screen sends.
     */
    private String UserCurrentLocationID;
    private String UserCurrentLocationName;

    // query type passed on to the fee list: "1" by default, "2" while the scanner is open
    public static String barCodeType;

    /**
     * Starts at 2; the spinner listener overwrites it with the idTypes_id entry at the selected
     * position. Type 4 requires at least 8 characters in submitQuery.
     */
    private int pidType=2;
    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission answer.
     */
    private final int permissionRequestCode = 567;

    /**
     * familyMap is deserialized from "myFamilyFile"; familyAry is the dropdown's source, holding
     * the map's values followed by the database members.
     */
    private LinkedHashMap familyMap;
    private List<PaymentResult> familyAry;

    private Boolean bTrue = true;
    private Boolean bFalse = false;
    GestureDetector gestureDetector = null;

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; views not listed here do nothing.
        int idName = v.getId();
        if (idName == R.id.btn_m10i02_Birthday){
            showDatePicker();
        }
        else if(idName == R.id.btn_m10i02_Back){
            // Empties the "myScanFile" preferences before the screen closes.
            clearScanCache();
            finish();
        }
        else if(idName == R.id.btn_m10i02_query){
            submitQuery();
        }
        else if(idName==R.id.btnScanCode){
            requestCameraPermission();
        }
        else if(idName==R.id.cb_m10i02_Remind){
            // Unchecking only stops the stored ID, birthday and type from being restored and
            // updated; the stored values themselves stay.
            if (((CheckBox) v).isChecked()){
                bRemind=true;
            } else {
                bRemind=false;
            }
            //remind
            SharedPreferences user = getSharedPreferences("SaveUserData", MODE_PRIVATE);
            SharedPreferences.Editor editor = user.edit();
            // commit writes synchronously, so the choice is saved before any later read in
            // onCreate.
            editor.putBoolean("RemindCheck", bRemind);
            editor.commit();
        }else if(idName==R.id.btn_m10i02_payment_query){
            goToPaymentQuery();
        }
    }
    // 欠費查詢
    private void goToPaymentQuery() {
        Bundle bundle = new Bundle();
        // The family list receives the location ID under "hospital", not the "hospitalID" key used
        // for the fee list.
        bundle.putString("hospital", UserCurrentLocationID);
        bundle.putString("hospitalName", UserCurrentLocationName);
        bundle.putString("fun", "query");
        Intent i = new Intent();
        i.putExtras(bundle);
        // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the family list already in the task is
        // brought forward and the activities above it are closed.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClass(M10_I02_ID_Enter.this, M11_I02_My_Family_List.class);
        M10_I02_ID_Enter.this.startActivity(i);
    }
    private String birthdayDisplay;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m10_i02_id_enter);
        Intent mIntent = this.getIntent();
        Bundle bundle = mIntent.getExtras();
        // Both birthday fields start empty and are filled only from stored data, the picker or a
        // dropdown pick.
        this.birthdayDisplay="";
        this.birthdayCompat="";
        // Every new instance starts as a manual ID query, whatever a previous instance left in the
        // static field.
        barCodeType ="1";


        // Requires the launching intent to carry extras; the location ID and name come only from
        // them.
        this.UserCurrentLocationID = bundle.getString("hospitalID");
        this.UserCurrentLocationName = bundle.getString("hospitalName");

        btnBack=(Button)findViewById(R.id.btn_m10i02_Back);
        btnBirthday=(Button)findViewById(R.id.btn_m10i02_Birthday);
        btnQuery=(Button)findViewById(R.id.btn_m10i02_query);

        // 欠費查詢
        btnPayment_Query = (Button) findViewById(R.id.btn_m10i02_payment_query);
        btnPayment_Query.setOnClickListener(this);

        btnEnterID =(Button)findViewById(R.id.btnEnterID);
        btnScanCode=(Button)findViewById(R.id.btnScanCode);
        btnBack.setOnClickListener(this);
        btnBirthday.setOnClickListener(this);
        btnQuery.setOnClickListener(this);
        btnScanCode.setOnClickListener(this);
        cmbIDType=(Spinner)findViewById(R.id.cmb_m10i02_idtype);
        atvID=(InstantAutoComplete)findViewById(R.id.at_m10i02_id_num);
        // At most 10 characters, converted to upper case as they are typed.
        atvID.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10),new InputFilter.AllCaps()});
        dlgMessage=new ConfirmDialog(M10_I02_ID_Enter.this);

        //load familyList
        loadFamilyList();


        linRemind=(LinearLayout)findViewById(R.id.lin_m10i02_Remind);
        tableRow2=(TableRow)findViewById(R.id.tableRow2);
        linEnterType=(LinearLayout)findViewById(R.id.lin_m10i02_EnterType);
        cbRemind=(CheckBox)findViewById(R.id.cb_m10i02_Remind);
        cbRemind.setOnClickListener(this);
        // The spinner gets its entries before the listener is attached and before the setSelection
        // calls below, which then fire the listener and set pidType.
        AppUtils.setupIdTypeSpinner(cmbIDType, this);

        cmbIDType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                String[] pIDType = getResources().getStringArray(R.array.idTypes_id);
                // The selected position indexes the parallel idTypes_id array, e.g. position 0
                // gives Integer.valueOf(pIDType[0]).
                pidType=Integer.valueOf(pIDType[cmbIDType.getSelectedItemPosition()]);
                Log.v("pIDType =",String.valueOf(pidType));
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SharedPreferences user = getSharedPreferences("SaveUserData", MODE_PRIVATE);
        // Defaults to true, so a first launch remembers the query unless the user unchecks the
        // box.
        bRemind=user.getBoolean("RemindCheck", true);
        String pFamilyIDNumber=user.getString("RemindIDNumber","");
        String pFamilyBirthday=user.getString("RemindBirthday","");
        String pFamilyIDType = user.getString("RemindIDType", "2");

        // Set to the stored text even when remembering is off. A stored value such as "1991/05/03"
        // has no 民國, 年, 月 or 日, splits into one part and passes through parseBirthday unchanged.
        this.birthdayDisplay=pFamilyBirthday;
        if (bRemind==true){
            cbRemind.setChecked(bRemind);
            atvID.setText(pFamilyIDNumber);
            if (pFamilyBirthday.length()>0){
                parseBirthday(pFamilyBirthday);
                btnBirthday.setText(pFamilyBirthday);
            }
            // Stored type values map to zero-based positions, e.g. "2" selects position 1; a
            // non-numeric value throws NumberFormatException.
            cmbIDType.setSelection(Integer.valueOf(pFamilyIDType) - 1);
        }else{
            // Without remembering, the second entry is selected, which matches the stored-type
            // default of "2".
            cmbIDType.setSelection(1);
        }
    }

    /**
     * Converts a stored birthday such as "民國80年5月3日" into "80,5,3" and then to "0800503" for
     * AppUtils.toAdDate. birthdayCompat and birthdayDisplay (the yyyy/MM/dd form submitQuery
     * sends) change only when exactly three parts result. A non-numeric part throws
     * NumberFormatException.
     */
    private void parseBirthday(String pBirthday){
        String p1bBirthday = pBirthday.replace("民國", "");
        String pNewBirthday = p1bBirthday.replace("年", ",");
        p1bBirthday = pNewBirthday.replace("月", ",");
        pNewBirthday = p1bBirthday.replace("日", "");
        String[] aBirthday=pNewBirthday.split(",");
        if (aBirthday.length==3){
            // DecimalFormat pads the year to three digits and month and day to two, e.g. "80",
            // "5", "3" become "080", "05", "03".
            String pADYear=new DecimalFormat("000").format(Double.parseDouble(aBirthday[0])).toString();
            String pADMonth=new DecimalFormat("00").format(Double.parseDouble(aBirthday[1])).toString();
            String pADDay=new DecimalFormat("00").format(Double.parseDouble(aBirthday[2])).toString();
            this.birthdayCompat=AppUtils.toAdDate(pADYear+pADMonth+pADDay);
            this.birthdayDisplay=AppUtils.formatWeekdayDate(getApplicationContext(),birthdayCompat,"yyyy/MM/dd",99);
        }
    }

    /**
     * monthOfYear is zero-based, so 1 is added: year 1991, month 4, day 3 gives display
     * "1991/05/03" and compat "19910503".
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            String pRYear=new DecimalFormat("0000").format(year);
            birthdayDisplay=pRYear+"/"+new DecimalFormat("00").format(monthOfYear + 1)+"/"+new DecimalFormat("00").format(dayOfMonth);
            birthdayCompat=pRYear +new DecimalFormat("00").format(monthOfYear + 1)+new DecimalFormat("00").format(dayOfMonth);
            btnBirthday.setText(birthdayDisplay);
        }
    };
    private void showDatePicker(){
        // Activity creates a managed dialog through onCreateDialog only the first time this id is
        // shown and reuses it afterwards, so the starting date is computed once.
        showDialog(99);
    }

    @Override
    protected Dialog onCreateDialog(int iId) {
        Date dDate = null;
        Calendar c = Calendar.getInstance();
        int pDateYear= c.get(Calendar.YEAR) - 40;
        int pDateMonth=6;
        int pDateDay = 15;
        // Button text is used only when it parses as yyyy/MM/dd after dashes become slashes;
        // otherwise dDate stays null and the defaults stay.
        if (this.btnBirthday.getText()!= null && this.btnBirthday.getText()!="") {
            String dateStr = btnBirthday.getText().toString().trim().replace("-","/");
            SimpleDateFormat myDateFormat  = new SimpleDateFormat();
            myDateFormat.applyPattern("yyyy/MM/dd");
            try {
                dDate = myDateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (dDate!=null) {
                String[] aDates = dateStr.split("/");
                pDateYear=Integer.valueOf(aDates[0]);
                // Converts to zero-based for DatePickerDialog, e.g. "1991/05/03" gives 1991, 4, 3.
                pDateMonth=Integer.valueOf(aDates[1])-1;
                pDateDay=Integer.valueOf(aDates[2]);
            }
        }
        DatePickerDialog datePicker = new DatePickerDialog(this, dateSetListener,  pDateYear,  pDateMonth, pDateDay);
        SimpleDateFormat myDateFormat2  = new SimpleDateFormat();
        myDateFormat2.applyPattern("yyyy/MM/dd");
        Date dDate2 = null;
        try {
            dDate2 = myDateFormat2.parse("1900/01/01");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Earliest selectable date is 1900/01/01, parsed in the device's default time zone.
        datePicker.getDatePicker().setMinDate(dDate2.getTime());
        return datePicker;
    }
    /**
     * Checks run in order and stop at the first failure: empty ID, type 4 ID shorter than 8
     * characters, empty birthday button text. Only then is the fee list opened.
     */
    private void submitQuery(){
        String pIDNumber = this.atvID.getText().toString().trim();
        if(pIDNumber.length()==0 ) {
            dlgMessage.showMessage(AppUtils.getErrorMessage(getApplicationContext(),"ErrUser", getString(R.string.PaymentPleaseInputIDNumbers)));
        }
        else if (this.pidType == 4 && pIDNumber.length() < 8) {
            dlgMessage.showMessage(AppUtils.getErrorMessage(getApplicationContext(),"ErrUser", getString(R.string.PaymentPleaseCorrectID)));
        }
        else if(this.btnBirthday.getText().toString().trim().length()==0){
            dlgMessage.showMessage(AppUtils.getErrorMessage(getApplicationContext(),"ErrUser",getString(R.string.PaymentPleaseInputBirthday)));
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("hospitalID", this.UserCurrentLocationID);
            bundle.putString("hospitalName", this.UserCurrentLocationName);
            // Sends the untrimmed text in upper case, while the remembered ID below is the trimmed
            // pIDNumber.
            bundle.putString("IDNumber",this.atvID.getText().toString().toUpperCase());
            bundle.putString("idType", String.valueOf(pidType));
            // The slashes are stripped, e.g. "1991/05/03" becomes "19910503", while formatBirthday
            // keeps the slashed form.
            bundle.putString("Birthday",this.birthdayDisplay.replace("/", ""));
            bundle.putString("formatBirthday", this.birthdayDisplay);
            // barCodeType must hold a number here, or parseInt throws.
            int queryType = Integer.parseInt(M10_I02_ID_Enter.barCodeType);
            bundle.putInt("queryType", queryType);
            // Saved before the fee list opens, so the values persist even if that screen fails.
            if (bRemind) {
                getSharedPreferences("SaveUserData", MODE_PRIVATE).edit()
                        .putString("RemindIDNumber", pIDNumber)
                        .putString("RemindBirthday", this.birthdayDisplay)
                        .putString("RemindIDType", String.valueOf(pidType)).commit();
            }
            Intent queryIntent=new Intent(M10_I02_ID_Enter.this,M10_I03_Fee_List.class);
            queryIntent.putExtras(bundle);

            // 0x83 makes the fee list's RESULT_OK reply come back to the 0x83 case of
            // onActivityResult.
            startActivityForResult(queryIntent, 0x83);
        }
    }

    //掃描器
    private void requestCameraPermission() {
        // Without camera permission a request is made and onRequestPermissionsResult starts the
        // scan if it is granted; with it, scanning starts at once.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
        } else {
            startBarcodeScan();
        }
    }

    private void startBarcodeScan() {
        clearScanCache();
        // Scanning needs a network; without one the "Err01" message is shown and barCodeType stays
        // unchanged.
        if(!AppUtils.isNetworkAvailable(getApplicationContext())){
            dlgMessage.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "Err01", ""));
        }else{
            // Set only once the scanner opens; onActivityResult resets it to "1" when it returns.
            barCodeType="2"; //條碼
            IntentIntegrator integrator = new IntentIntegrator(this);
            // Accepts only Code 39 barcodes, uses camera 0, and opens
            // CaptureActivityAnyOrientation as the scanner screen.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.CODE_39);
            integrator.setCameraId(0);
            integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();
        }
    }
    private void clearScanCache(){
        SharedPreferences scanFile = this.getSharedPreferences("myScanFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = scanFile.edit();
        try {
            // Clears every key in "myScanFile", not a single entry; runs on Back and before each
            // scan.
            editor.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    private void loadFamilyList(){
        SharedPreferences scanFile = this.getSharedPreferences("myFamilyFile", MODE_PRIVATE);
        try {
            // The default is a serialized empty map, so a missing key yields an empty map; any
            // decoding failure also falls back to an empty map.
            familyMap=(LinkedHashMap) ObjectCodec.deserialize(scanFile.getString("myFamily",ObjectCodec.serialize(new LinkedHashMap())));
        } catch (Exception ex) {
            ex.printStackTrace();
            familyMap=new LinkedHashMap();
        }
        final List<String>FamilyArray=new ArrayList<String>();
        // Follows the LinkedHashMap insertion order, then the saved members.
        familyAry =new ArrayList<PaymentResult>(familyMap.values());
        // Members saved in the database are offered as well.
        MemberRepository members = new MemberRepository(this);
        // Each MemberRecord is copied into a new PaymentResult with the same name, ID number, ID
        // type and birthday.
        for (MemberRecord member : members.listMembers()) {
            PaymentResult row = new PaymentResult();
            row.name = member.getName();
            row.idNumber = member.getIdNumber();
            row.idType = member.getIdType();
            row.birthday = member.getBirthday();
            familyAry.add(row);
        }
        // Released only after listMembers has been fully iterated.
        members.release();
        for (int i = 0; i < familyAry.size(); i++){
            FamilyArray.add(familyAry.get(i).name);
        }
        final MemberListAdapter adapter = new MemberListAdapter(familyAry, this.getApplicationContext());
        atvID.setAdapter(adapter);

        //自動完成提示幾個字開始動作
        atvID.setThreshold(0);
        // Enter and Back clear focus and hide the keyboard; see EnterKeyListener.
        atvID.setOnKeyListener(new EnterKeyListener());
        atvID.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

            }
        });
        atvID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.v("","");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // after == 0 means characters are being removed, which shows the whole list.
                // Inserting text filters it.
                if(after == 0) {
                    adapter.setShowAll(true);
                } else {
                    adapter.setShowAll(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        atvID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                AutoCompleteTextView textView = (AutoCompleteTextView) v;

                if (hasFocus) {
                    // Gaining focus shows the full unfiltered list at once.
                    adapter.setShowAll(true);
                    textView.showDropDown();
                }
            }
        });
        atvID.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row is taken from the filtered dropdown, not from the full list.
                PaymentResult picked = (PaymentResult) parent.getItemAtPosition(position);
                // The picked row's ID type becomes a zero-based spinner position, e.g. "1" selects
                // position 0; a non-numeric value throws NumberFormatException.
                cmbIDType.setSelection(Integer.valueOf(picked.idType)-1) ;
                // This setText also fires beforeTextChanged above, which sets the adapter's
                // show-all flag from the edit.
                atvID.setText(picked.idNumber);
                btnBirthday.setText(AppUtils.formatWeekdayDate(getApplicationContext(),picked.birthday,"yyyy/MM/dd",99));
                // Only birthdayDisplay follows the pick; birthdayCompat keeps its previous value.
                birthdayDisplay = AppUtils.formatWeekdayDate(getApplicationContext(),picked.birthday,"yyyy/MM/dd",99);
                // Clearing focus and hiding the keyboard closes the input after a pick.
                atvID.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(atvID.getWindowToken(), 0);
            }
        });
    }
    /**
     * Handles Enter only on key down, but Back on any action; returning true consumes the event so
     * the view does not handle it further.
     */
    private class EnterKeyListener implements View.OnKeyListener{

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean tf = false;
            InputMethodManager imm;
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                atvID.clearFocus();
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(atvID.getWindowToken(), 0);
                tf = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                atvID.clearFocus();
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(atvID.getWindowToken(), 0);
                tf = true;
            }
            return tf;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset on every result, including cancelled ones, so a later manual submit sends query
        // type 1.
        barCodeType="1";
        if(resultCode == Activity.RESULT_OK){
            // IntentIntegrator returns null for request codes other than its own, so the default
            // branch below sees a scan result only for the scanner.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Sent as "type" with every scan-based query.
            String typeS="S";
            if (data!=null){
                String action = data.getAction();
                if (action!=null && action.indexOf("SCAN")>-1){}
            }
            switch(requestCode) {
                case 0x83:
                    // A RESULT_OK reply from the fee list must carry extras; an empty "errMsg"
                    // shows the "Err07" message, any other text is shown as it is.
                    Bundle bData = data.getExtras();
                    String pErr = bData.getString("errMsg");
                    if ("".equals(pErr)) {
                        new ConfirmDialog(this).showMessage(AppUtils.getErrorMessage(this, "Err07", ""));
                    } else {
                        new ConfirmDialog(this).showMessage(pErr);
                    }
                    break;
                default:
                    if (scanResult != null) {
                        // handle scan result
                        if (scanResult.getContents()!=null){
                            String clinicNo = scanResult.getContents();
                            // Contents shorter than 8 characters become "0", e.g. "1234567" gives
                            // "0" while "12345678" is kept.
                            if (clinicNo == null || clinicNo.length() < 8) {
                                clinicNo = "0";
                            }
                            // The same scanned value is sent as both chartNo and clinicNo, with ID
                            // type "1".
                            String chartNo =clinicNo;
                            Bundle bundle = new Bundle();
                            bundle.putString("hospitalID", this.UserCurrentLocationID);
                            bundle.putString("hospitalName", this.UserCurrentLocationName);
                            bundle.putString("chartNo", chartNo);
                            bundle.putString("clinicNo", clinicNo);
                            bundle.putString("idType", "1");
                            bundle.putString("type", typeS);

                            Intent queryIntent = new Intent(M10_I02_ID_Enter.this, M10_I03_Fee_List.class);
                            queryIntent.putExtras(bundle);
                            // The fee list opened from a scan replies to the same 0x83 case as a
                            // manual query.
                            startActivityForResult(queryIntent, 0x83);
                        }
                        break;
                    }
                    // Any other request code with no scan result is passed to the superclass.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // An interrupted request comes back with no results.
                if (grantResults.length == 0) break;
                if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The message appears only when no rationale is due, which is the case once
                    // the user has chosen not to be asked again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        dlgMessage.showMessage(getString(R.string.Permissions_msg));
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once the permission is granted, the scan starts without another tap.
                    startBarcodeScan();
                }
                break;
            default:
        }
        // Every permission result, including other request codes, is also passed to the
        // superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
