/*
 * Lets the user add a family member, or edit a stored one when an ID number is passed in. It
 * collects name, ID type and number, birthday, photo and optional bank details, and writes them
 * through MemberRepository. onCreate reads the launch extras; in edit mode it loads the record via
 * loadFamilyMember, fills the form, masks the ID number and waits for the first layout before
 * decoding the photo. Photo, bank and birthday changes arrive later through the permission
 * callback, onActivityResult and a date picker listener, and each updates fields or views that
 * saveFamily reads. saveFamily runs validateInput, builds a new MemberRecord, rejects duplicates,
 * then inserts or updates and finishes with RESULT_OK.
 */
package tw.com.valrolin.cidtpayment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import simonvt.net.holopicker.DateUtils;
import simonvt.net.holopicker.PickerListener;
import tw.com.valrolin.cidtpayment.a.a.MemberDao;
import tw.com.valrolin.cidtpayment.a.a.MemberRecord;
import tw.com.valrolin.cidtpayment.a.a.MemberRepository;
import tw.com.valrolin.cidtpayment.model.AlertHelper;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.ScaledBitmapLoader;
import tw.com.valrolin.cidtpayment.model.SingleLineTextView;

public class M11_I03_Family_Add extends FragmentActivity implements View.OnClickListener, View.OnFocusChangeListener{

private Spinner idTypeSpinner;
private ImageView familyPhoto;
private EditText nameEdit;
private EditText idNumberEdit;
private TextView floorInfoTitle;
private Button birthdayButton;
private Button backButton;
private Button saveButton;
/**
 * idNumber and initialBirthday come from the launch extras and, with idType, form the lookup key
 * for the stored record. idNumber also stands in for the ID field while that field still shows the
 * masked form.
 */
private String idNumber;
private String initialBirthday;
/**
 * Numeric ID type code. It starts at 2, is replaced by the idType extra in edit mode, and is set
 * from R.array.idTypes_id whenever a spinner selection fires.
 */
private int idType = 2;
private String funMode;
private AlertHelper messageHelper;
/**
 * Stored record being edited. It stays null for a new member or when the lookup throws, which
 * makes saveFamily insert instead of update.
 */
private MemberRecord member;
/**
 * birthdayValue holds the last picked date as yyyyMMdd and seeds the date picker; hospitalId is
 * forwarded to the bank picker.
 */
private String birthdayValue, hospitalId;

private LinearLayout bankLayout, certLayout;
private PercentRelativeLayout photoLayout;
/**
 * Bank and certificate values kept until saving. certStatus starts as N, and only Y (any case)
 * together with a non-empty certNo is treated as certified.
 */
private String bankNo,bankName,accountNumber,certNo,certStatus="N";
private EditText accountEdit;
private TextView bankText;
private SingleLineTextView certText;

private final int requestUnused = 111;
/**
 * Request codes that route results back to onActivityResult and onRequestPermissionsResult.
 */
private final int requestCamera = 8;
private final int requestGallery = 9;
private final int requestPermission = 5;
private final int requestBank = 100;

    /**
     * Scales the bitmap uniformly so its width becomes resize, then returns lossless PNG bytes as
     * unwrapped Base64; a resize of 101 keeps the original size. For example, a 480-pixel-wide
     * bitmap with resize 120 gets scale 0.25, and both sides shrink by that factor. A null bitmap
     * yields an empty string.
     */
    private String bitmapToBase64(Bitmap bitmap,int resize)
    {
        String result="";
        if(bitmap != null && !bitmap.equals("") )
        {
            float scale;
            if(resize!=101) {
                scale = (float) resize / (float) bitmap.getWidth();
            }else{
                scale=1;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            // createBitmap applies the scale matrix to the whole source area; false turns off
            // filtering while scaling.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            result = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        }

        return result;
    }

    /**
     * Looks up the stored member by ID type, ID number and the launch birthday. An exception is
     * only printed and leaves member null, so the form stays empty and a later save inserts a new
     * record.
     */
    private void loadFamilyMember() {
        MemberDao memberDao = new MemberRepository(this);
        try {
            member = memberDao.findMember(String.valueOf(idType),idNumber, initialBirthday);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers take photo, choose from gallery, delete photo and cancel. Positions 0 to 2 map to the
     * cases below; cancel (3) has no case and just closes the dialog.
     */
    private void showPhotoMenu() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.PaymentEditMethod);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

        arrayAdapter.add(getString(R.string.PaymentTakePic));
        arrayAdapter.add(getString(R.string.PaymentPhoto));
        arrayAdapter.add(getString(R.string.PaymentDeletePhoto));
        arrayAdapter.add(getString(R.string.cancel));

        builder1.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // photo
                            case 0:
                                checkCameraPermission();
                                break;
                            case 1:
                                pickFromGallery();
                                break;
                            case 2:
                                // Deleting restores the placeholder image, which saveFamily then
                                // encodes like any other photo.
                                familyPhoto.setImageResource(R.drawable.payment_img_p9_pic);
                                break;

                        }
                    }
                });

        builder1.show();
    }

    /**
     * Without a network it shows error Err01 instead of opening the bank list. The chosen bank
     * comes back through onActivityResult under requestBank.
     */
    private void openBankPicker() {
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
           messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "Err01", ""));
        } else {
            Bundle param = new Bundle();
            param.putString("hospitalID", hospitalId);
            Intent intent = new Intent(this, M11_I05_Bank.class);
            intent.putExtras(param);

            startActivityForResult(intent, requestBank);
        }
    }

    /**
     * Takes a photo at once when camera permission is held. Otherwise it requests the permission,
     * and onRequestPermissionsResult calls takePhoto once it is granted.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, requestPermission);
        } else {
            takePhoto();
        }
    }

    /**
     * Opens the date picker seeded with birthdayValue. The picked date arrives as yyyy/MM/dd and
     * is stored as yyyyMMdd. The button text changes only when that conversion gives a non-empty
     * value.
     */
    private void pickBirthday() {

        AppUtils.DatePickerHelper.showDatePicker(this, birthdayValue, new PickerListener() {
            @Override
            public void onResult(int year, int monthOfYear, String date) {
                if (date != null && !date.equals("")) {
                    birthdayValue = DateUtils.reformatDate(date, "yyyy/MM/dd", "yyyyMMdd");
                    if (birthdayValue != null && !birthdayValue.equals("")) {
                        birthdayButton.setText(date);
                    }
                }
            }
        });
    }

    /**
     * Builds a new MemberRecord from the form rather than changing the loaded one. member only
     * decides between insert and update and supplies the key for an update.
     */
    private void saveFamily(){

        if(validateInput()){
            MemberDao memberDao;
            // A null member means no stored record was loaded, so the record is inserted under a
            // fresh key.
            boolean isnew = member == null;

            memberDao = new MemberRepository(this);

            MemberRecord newMember = new MemberRecord();

            String idNU = "", _birthday = "", idTYPE="";

            newMember.setName(nameEdit.getText().toString().trim());

            // a masked number was not edited, so the stored one is used
            if (idNumberEdit.getText().toString().contains("*")) {
                newMember.setIdNumber(idNumber);
            } else {
                newMember.setIdNumber(idNumberEdit.getText().toString().trim());
            }
            idTYPE = String.valueOf(idType);
            // idNU and _birthday are the values used in the duplicate check. The ID is chosen the
            // same way as for the record: the stored number while the field is still masked,
            // otherwise the typed one.
            idNU = (idNumberEdit.getText().toString().contains("*")) ? idNumber : idNumberEdit.getText().toString().trim();
            _birthday = AppUtils.convertDateFormat(this, birthdayButton.getText().toString(), "yyyy/MM/dd", "yyyyMMdd");
            Log.v("_birthday",_birthday);

            int max;
            try {
                // Highest existing member key; a new record takes max + 1, so 7 gives 8. If the
                // read fails, the save stops with the failure message and nothing is written.
                max=memberDao.maxMemberKey();
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.v("error ", e1.toString());
                messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.FamilySaveFail)));
                return;
            }

            // The stored birthday is the button's yyyy/MM/dd text with its slashes removed, giving
            // yyyyMMdd.
            newMember.setBirthday(birthdayButton.getText().toString().replace("/", "").trim());

            newMember.setIdType(String.valueOf(idType));
            // Setting the placeholder when the view has no drawable leaves the cast below a
            // drawable to read and encode.
            if (familyPhoto.getDrawable() == null) {
                familyPhoto.setImageResource(R.drawable.payment_img_p9_pic);
            }
            // Encodes at full size (101), because camera and gallery photos were already scaled to
            // width 120 when they were shown.
            String imgBase64 = bitmapToBase64(((BitmapDrawable) familyPhoto.getDrawable()).getBitmap(), 101);


            String createdDate = AppUtils.currentDateTime();

            newMember.setPhoto(imgBase64);

            if (isnew) {
                newMember.setMemberKey(max + 1);

                newMember.setCreateDate(createdDate);
            } else {

                newMember.setMemberKey(member.getMemberKey());
                // An update sends an empty create date, while both paths set the modify date to
                // the current time.
                newMember.setCreateDate("");
            }

            newMember.setModifyDate(createdDate);

            // Bank number and name are set only when a bank was picked or loaded. The account,
            // certificate number and certificate status are always copied.
            if (bankNo != null && bankNo.length() > 0) {
                newMember.setBankNo(bankNo);
                newMember.setBankName(bankName);
            }
            String accNo = accountEdit.getText().toString();
            newMember.setBankAccount(accNo);
            newMember.setCertNo(certNo);
            newMember.setCertStatus(certStatus);

            newMember.setIdType(String.valueOf(idType));
            try {
                // Check if the member already exists
                // When editing, the record's own serial number is passed so it is not counted as a
                // duplicate of itself. For a new record -1 is passed.
                boolean check = memberDao.isDuplicate(idTYPE, idNU, _birthday, isnew ? -1 : member.getMemberKey());

                if (check) {
                    messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.FamilyExist)));
                    return;
                }
                if (isnew) {
                    memberDao.saveMember(newMember);
                } else {
                    memberDao.updateMember(newMember);
                }


            } catch (Exception e) {
                // If the duplicate check or the write fails, the DAO is asked to cancel its
                // transaction. The failure message is then shown and the screen stays open.
                try {
                    memberDao.cancelTransaction();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                e.printStackTrace();
                messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.FamilySaveFail)));
                return;
            }

            // RESULT_OK tells the caller the member was saved; this is the only path in saveFamily
            // that closes the activity.
            Intent returnIntent = new Intent(this, this.getClass());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Lets the user pick any image content; its Uri comes back to onActivityResult under
     * requestGallery.
     */
    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, requestGallery);
    }

    /**
     * Without an output Uri, the camera app returns only a small bitmap in the data extra, which
     * onActivityResult reads.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, requestCamera);
    }

    /**
     * Checks the fields in order and shows the first failing message: name, ID number, ID length
     * for the current idType, birthday, then bank account. The account is optional, but if filled
     * in it needs at least 10 characters, so 9 fails and 0 passes.
     */
    public boolean validateInput(){

        if (nameEdit.getText().toString().trim().length() == 0) {
            messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputName)));
        } else if (idNumberEdit.getText().toString().trim().length() == 0) {
            messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputIDNumbers)));

        } else {
            String idNumberIN = idNumberEdit.getText().toString().trim();

            if (!AppUtils.validateLength(idType, idNumberIN)) {
                messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseCorrectID)));

            } else if (birthdayButton.getText().toString().trim().length() == 0) {
                messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputBirthday)));

            } else if(accountEdit.getText().toString().trim().length() > 0 && accountEdit.getText().toString().trim().length() < 10) {
                messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentBankAccountError)));

            }else{
                return true;
            }

        }

        return false;
    }



    /**
     * Handles camera, gallery and bank picker results; results that are not RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Camera
                case requestCamera:
                    if (data != null) {
                        Bundle bundleResultCam = data.getExtras();
                        Bitmap bitmapResultCam = (Bitmap) bundleResultCam.get("data");
                        // Going through Base64 means the shown bitmap is the decoded 120-wide PNG
                        // copy, which saveFamily later encodes again.
                        String base64=bitmapToBase64(bitmapResultCam,120);//resize to width 120
                        byte[] imageAsBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
                        Bitmap bitmap2 = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                        familyPhoto.setImageBitmap(bitmap2);
                    }

                    break;

                // Gallery
                case requestGallery:

                    if (data != null) {
                        Uri selectedImage = data.getData();
                        Bitmap bitmapResult;
                        ContentResolver cr = getContentResolver();
                        InputStream inputStream;
                        // Any error while reading or decoding the chosen image is caught with no
                        // action, so the previous photo stays.
                        try {
                            inputStream = cr.openInputStream(selectedImage);
                            bitmapResult = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            String base64=bitmapToBase64(bitmapResult, 120);//resize to width 120

                            byte[] imageAsBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
                            Bitmap bitmap2 = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                            familyPhoto.setImageBitmap(bitmap2);
                        } catch (Exception e) {
                        }
                    }
                    break;
                // A picked bank replaces the current one only when its number is non-empty. Its
                // name is then shown in the green text color.
                case requestBank:
                    String BankNo= data.getExtras().getString("BankNo");
                    String BankName= data.getExtras().getString("BankName");
                    if(BankNo.length()>0) {
                        bankText.setTextColor(ContextCompat.getColor(this, R.color.green_text2));
                        bankNo = BankNo;
                        bankName = BankName;
                        bankText.setText(BankName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes clicks from the birthday, back and save buttons, the photo area, the bank row and the
     * certificate row.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_m11i03_Birthday){
            pickBirthday();
        } else if (id == R.id.btn_m11i03_Back) {
            finish();
        } else if (id == R.id.relativeLayout2) {
            showPhotoMenu();
        } else if (id == R.id.btn_m11i03_Save) {
            saveFamily();
        } else if (id == R.id.ll_SetBank) {
            openBankPicker();
        } else if (id == R.id.ll_cert) {
            // The certificate row responds only when the status is Y (any case) and a certificate
            // number is present, and then shows the completed message.
            if (certStatus != null && certNo != null) {
                //show message
                if(certStatus.equalsIgnoreCase("Y") && certNo.length() > 0){
                    messageHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentAuthCompleted)));
                }

            }

        }
    }

    /**
     * The activity must be started with extras, because getExtras() is used directly. The extras
     * read are hospital, IDNumber, birthday, fun and, in edit mode, idType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m11_i03_family_add);

        messageHelper = new AlertHelper(this);
        Bundle extras = getIntent().getExtras();

        birthdayValue = "";

        hospitalId = extras.getString("hospital");
        idNumber = extras.getString("IDNumber");
        initialBirthday = extras.getString("birthday");
        // funMode defaults to edit unless a fun extra is supplied.
        funMode = "edit";
        if (extras.getString("fun") != null) {
            funMode = extras.getString("fun");
        }


                backButton = (Button) findViewById(R.id.btn_m11i03_Back);

        birthdayButton = (Button) findViewById(R.id.btn_m11i03_Birthday);

        saveButton = (Button) findViewById(R.id.btn_m11i03_Save);

        backButton.setOnClickListener(this);

        birthdayButton.setOnClickListener(this);

        saveButton.setOnClickListener(this);

        idTypeSpinner = (Spinner) findViewById(R.id.cmb_m11i03_idtype);
        AppUtils.setupIdTypeSpinner(idTypeSpinner, this);

        // Maps the selected position to its numeric code in R.array.idTypes_id, so that array must
        // line up with the spinner's entries.
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                String[] idTypes = getResources().getStringArray(R.array.idTypes_id);
                idType = Integer.valueOf(idTypes[idTypeSpinner.getSelectedItemPosition()]);
                Log.v("pIDType =", String.valueOf(idType));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }

        });


        nameEdit = (EditText) findViewById(R.id.edt_m11i03_name);

        idNumberEdit = (EditText) findViewById(R.id.edt_m11i03_id_num);
        int max = 10;

        // Limits the ID to 10 characters and converts letters to upper case as they are typed.
        idNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max), new InputFilter.AllCaps()});
        idNumberEdit.setOnFocusChangeListener(this);

        accountEdit = (EditText) findViewById(R.id.edt_m11i03_account);

        bankText = (TextView) findViewById(R.id.txt_m11i03_Bank);

        certText = (SingleLineTextView) findViewById(R.id.txt_m11i03_cert);


        floorInfoTitle = (TextView) findViewById(R.id.txtFloorInfoTitle);

        familyPhoto = (ImageView) findViewById(R.id.imageFamily);
        bankLayout= (LinearLayout) findViewById(R.id.ll_SetBank);
        bankLayout.setOnClickListener(this);

        certLayout= (LinearLayout) findViewById(R.id.ll_cert);
        certLayout.setOnClickListener(this);

        photoLayout= (PercentRelativeLayout) findViewById(R.id.relativeLayout2);
        photoLayout.setOnClickListener(this);

        // An IDNumber extra switches the screen to edit mode: idType comes from the idType extra
        // and the stored record fills the form.
        if (idNumber != null) {
            idType = extras.getInt("idType");

            floorInfoTitle.setText(R.string.PaymentFamilyEdit);
            loadFamilyMember();

            if (member != null) {

                nameEdit.setText(member.getName());

                // IDs longer than 7 characters are shown with characters 3 to 6 replaced, so
                // ABCDEFGHIJ becomes ABC****HIJ. The star is how saveFamily tells that the field
                // was not retyped.
                if(member.getIdNumber().length()>7)
                {
                    idNumberEdit.setText(member.getIdNumber().substring(0,3) + "****" + member.getIdNumber().substring(7,member.getIdNumber().length()));
                }
                else
                {
                    idNumberEdit.setText(member.getIdNumber());
                }

                // Birthdays stored without a slash are converted to yyyy/MM/dd for display; ones
                // that already contain a slash are shown as they are.
                if(member.getBirthday().indexOf("/") == -1) {
                    Log.v("getBirthday",member.getBirthday());
                    String formatBirthday = AppUtils.convertDateFormat(this, member.getBirthday(), "yyyyMMdd", "yyyy/MM/dd");
                    Log.v("formatBirthday",formatBirthday);
                    birthdayButton.setText(formatBirthday);
                }
                else{
                    birthdayButton.setText(member.getBirthday());
                }

                String[] allTypeStringArray = getResources().getStringArray(R.array.idTypes_id);

                // Finds the spinner position whose code equals idType, and falls back to position
                // 0 when none matches.
                int position = 0;
                for (int i = 0; i < allTypeStringArray.length; i++) {
                    int optionValue = Integer.valueOf(allTypeStringArray[i]);
                    if (idType == optionValue) {
                        position = i;
                        break;
                    }
                }
                idTypeSpinner.setSelection(position);

                // Decoding waits for the first global layout, so the view is laid out before
                // ScaledBitmapLoader receives it. The listener removes itself, using the newer
                // method from API 16 on, so it runs once.
                final byte[] photoBytes = Base64.decode(member.getPhoto().getBytes(), Base64.DEFAULT);
                familyPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Bitmap bitmap = new ScaledBitmapLoader(familyPhoto).decodeScaled(photoBytes);
                        familyPhoto.setImageBitmap(bitmap);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            familyPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            familyPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
                accountNumber=member.getBankAccount();
                certNo=member.getCertNo();
                certStatus =member.getCertStatus();
                
                // Empty bank values in the record leave the fields unset, so saveFamily writes no
                // bank number or name unless a bank is picked.
                if(!"".equals(member.getBankNo())) {
                    bankNo = member.getBankNo();
                }
                if(!"".equals(member.getBankName())) {
                    bankName = member.getBankName();
                }
                if(accountNumber != null && accountNumber.length() > 0) {
                    accountEdit.setText(accountNumber);
                }
                if(bankNo != null && bankName != null && bankNo.length() > 0 && bankName.length() > 0) {
                    bankText.setTextColor(ContextCompat.getColor(this, R.color.green_text2));
                    bankText.setText(bankName);
                }
                // Only status Y with a non-empty certificate number shows the success text in the
                // phone text color.
                if(certStatus != null  && certNo != null ) {
                    //show message
                    if(certStatus.equalsIgnoreCase("Y") && certNo.length() > 0){
                        certText.setTextColor(getResources().getColor(R.color.telTextColor));
                        certText.setText(getString(R.string.PaymentAuthSuccess));
                    }

                }

            }
        }
    }

    /**
     * When the ID field gains focus it is cleared, which removes the masked text; the user must
     * then type the full number, or validation fails on the empty field.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if (view.getId() == R.id.edt_m11i03_id_num ) {
            if (b) {
                idNumberEdit.setText("");
            }
        }
    }

    /**
     * Handles the camera permission result. Granted starts the camera. Denied while the system no
     * longer offers a rationale shows the permissions message. An empty result, as when the
     * request is interrupted, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case requestPermission: {
                if (grantResults.length == 0) break;
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        messageHelper.showMessage(getString(R.string.Permissions_msg));
                    }
                }else if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    takePhoto();
                }

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



}
