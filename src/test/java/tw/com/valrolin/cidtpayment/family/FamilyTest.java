/*
 * Robolectric tests for the payment module's family members, certification and paid-record
 * screens. Each test opens a screen from the payment home fragment and walks from screen to screen
 * with helper calls such as follow, returnTo, waitFor and shownMessage. A BankPaymentServer is
 * started before each test and stopped after it. setUp and tearDown also clear the family store
 * and CertifyPrefs' static instance, so no test inherits another's members or certified state. The
 * member helpers at the bottom add members through the real add screen, so every member passes the
 * same input checks a user would.
 */
package tw.com.valrolin.cidtpayment.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.BankPaymentServer;
import tw.com.valrolin.cidtpayment.BankPaymentApi;
import tw.com.valrolin.cidtpayment.M10_I02_ID_Enter;
import tw.com.valrolin.cidtpayment.M10_I05_Pay_Detail;
import tw.com.valrolin.cidtpayment.M10_I06_Query;
import tw.com.valrolin.cidtpayment.M10_I08_Certification;
import tw.com.valrolin.cidtpayment.M11_I01_My_Setting;
import tw.com.valrolin.cidtpayment.M11_I02_My_Family_List;
import tw.com.valrolin.cidtpayment.M11_I03_Family_Add;
import tw.com.valrolin.cidtpayment.M11_I07_Certify;
import tw.com.valrolin.cidtpayment.M11_I08_Certify_Confirm;
import tw.com.valrolin.cidtpayment.R;
import tw.com.valrolin.cidtpayment.a.FeeRecord;
import tw.com.valrolin.cidtpayment.model.CertifyPrefs;

/** Paid records, family members and certification, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    /**
     * A fresh server for each test; the certify tests ask it for the code it issued, taking the
     * place of the user who receives that code.
     */
    private BankPaymentServer bank;

    @Before
    public void setUp() throws Exception {
        // Cleared before as well as after, so a test's starting state does not depend on what ran
        // earlier in the same process.
        forgetMembersAndCertification();
        bank = startBankServer();
    }

    @After
    public void tearDown() throws Exception {
        stopBankServer(bank);
        forgetMembersAndCertification();
    }

    /** The family database and the certified flag live as long as the process: empty them. */
    private static void forgetMembersAndCertification() throws Exception {
        forgetMembers();
        // Setting the private static field "instance" to null by reflection drops the cached
        // object that holds the certified flag. This breaks if the field is renamed.
        Field prefs = CertifyPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    // family members
    @Test
    public void addTwoMembersEditOneDeleteTheOther() {
        // Reached through the payment home's settings button, the same path PaymentQueryFragment
        // takes, so the settings screen gets the extras it reads.
        M11_I01_My_Setting setting = openFromPaymentHome(R.id.btn_payment_setting, M11_I01_My_Setting.class);
        setting.findViewById(R.id.btn_MySetting_edit).performClick();
        M11_I02_My_Family_List list = follow(setting, M11_I02_My_Family_List.class);
        ListView rows = list.findViewById(R.id.lst_m10i10_familylist);
        // The list is empty only because setUp cleared the family store.
        assertEquals(0, rows.getAdapter().getCount());

        // first member: photo from the camera, bank picked from the bank list, account
        list.findViewById(R.id.btn_m10i10_add).performClick();
        M11_I03_Family_Add add = follow(list, M11_I03_Family_Add.class);
        // The camera permission is granted before the photo area is tapped. Item 0 of the choice
        // dialog must then start ACTION_IMAGE_CAPTURE, and the result handed back is a 240x320
        // bitmap in the "data" extra.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.relativeLayout2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)));
        add.findViewById(R.id.ll_SetBank).performClick();
        // Picks the second entry of the bank list; the assertion checks the label the bank row
        // then shows.
        chooseBank(add, 1);
        assertEquals("中華郵政", text(add, R.id.txt_m11i03_Bank));
        // Spinner position 1 is the entry after the chart-number type at position 0. A123456789
        // has the letter, 1 and eight digits that IdUtil marks as type "2".
        fillMember(add, "王小明", 1, "A123456789", 1981, 3, 15);
        ((EditText) add.findViewById(R.id.edt_m11i03_account)).setText("12345678901");
        saveAndReturn(list, add);
        assertEquals(add.getString(R.string.PaymentFamilyAddSuccess), ShadowToast.getTextOfLatestToast());

        // second member: photo from the gallery, no bank
        list.findViewById(R.id.btn_m10i10_add).performClick();
        M11_I03_Family_Add add2 = follow(list, M11_I03_Family_Add.class);
        add2.findViewById(R.id.relativeLayout2).performClick();
        // Item 1 of the choice dialog must start ACTION_GET_CONTENT. The picture comes back as a
        // content URI rather than a bitmap extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(add2).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registered before the result is delivered, so the URI already has 360x360 PNG bytes
        // behind it when the screen opens it.
        shadowOf(add2.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(add2).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        fillMember(add2, "林美華", 1, "B223456780", 2000, 11, 20);
        saveAndReturn(list, add2);
        // Both members show in one adapter, in the order they were added.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("王小明", rowText(rows, 0));
        assertEquals("林美華", rowText(rows, 1));
        // both rows show their photo as saved: width 120
        assertEquals(120, rowPhotoWidth(rows, 0));
        assertEquals(120, rowPhotoWidth(rows, 1));

        // edit the first member: fields prefilled, ID masked, saved under the new name
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        M11_I03_Family_Add edit = follow(list, M11_I03_Family_Add.class);
        EditText name = edit.findViewById(R.id.edt_m11i03_name);
        assertEquals("王小明", name.getText().toString());
        // The ID is shown masked: A123456789 keeps "A12" and "789" and hides the four characters
        // between them.
        assertEquals("A12****789", text(edit, R.id.edt_m11i03_id_num));
        assertEquals("1981/03/15", text(edit, R.id.btn_m11i03_Birthday));
        assertEquals("中華郵政", text(edit, R.id.txt_m11i03_Bank));
        assertEquals("12345678901", text(edit, R.id.edt_m11i03_account));
        name.setText("王大明");
        // back to the default photo
        edit.findViewById(R.id.relativeLayout2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        saveAndReturn(list, edit);
        assertEquals(edit.getString(R.string.PaymentFamilyEditSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("王大明", rowText(rows, 0));
        assertTrue(rowPhotoWidth(rows, 0) != 120);
        // a row reused before its photo is decoded shows its new member's photo, however late the old decode ends
        List<Runnable> decodes = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        View reused = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
        decodes.get(1).run();
        decodes.get(0).run();
        // Restores the normal executor, then idles the main looper so results posted by the
        // decodes reach the view before the assertion.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView reusedPhoto = reused.findViewById(R.id.imageFamily);
        assertEquals(rowPhotoWidth(rows, 0), ((BitmapDrawable) reusedPhoto.getDrawable()).getBitmap().getWidth());

        // delete the second member after confirming
        list.findViewById(R.id.btn_m10i10_edit).performClick();
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_m11i10_delete).getVisibility());
        row.findViewById(R.id.btn_m11i10_delete).performClick();
        assertEquals(list.getString(R.string.PaymentRealyWantDelete), dialogMessage(ShadowDialog.getLatestDialog()));
        tapButton(DialogInterface.BUTTON_POSITIVE);
        // The remaining row is the edited first member, so the delete removed the right one.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("王大明", rowText(rows, 0));
    }

    // checks before a save
    @Test
    public void memberChecksRefuseBadInput() {
        M11_I01_My_Setting setting = openFromPaymentHome(R.id.btn_payment_setting, M11_I01_My_Setting.class);
        setting.findViewById(R.id.btn_MySetting_edit).performClick();
        M11_I02_My_Family_List list = follow(setting, M11_I02_My_Family_List.class);
        // A member with this ID is saved first, so the last check below can hit the duplicate
        // rule.
        addMember(list, "王小明", "A123456789", 1981, 3, 15);

        list.findViewById(R.id.btn_m10i10_add).performClick();
        M11_I03_Family_Add add = follow(list, M11_I03_Family_Add.class);
        EditText name = add.findViewById(R.id.edt_m11i03_name);
        EditText id = add.findViewById(R.id.edt_m11i03_id_num);
        EditText account = add.findViewById(R.id.edt_m11i03_account);
        // Each saveRefused call expects the next message in turn: name, ID, ID shape, birthday,
        // account, then duplicate. This only works while the screen checks in that order and stops
        // at the first failure.
        assertEquals(add.getString(R.string.PaymentPleaseInputName), saveRefused(add));
        name.setText("王小明");
        assertEquals(add.getString(R.string.PaymentPleaseInputIDNumbers), saveRefused(add));
        // Nine characters cannot match the ten-character national ID shape.
        id.setText("A12345678");
        assertEquals(add.getString(R.string.PaymentPleaseCorrectID), saveRefused(add));
        // type 1 (chart number) takes 8 characters
        selectIdType(add, 0);
        id.setText("A123456789");
        assertEquals(add.getString(R.string.PaymentPleaseCorrectID), saveRefused(add));
        selectIdType(add, 1);
        assertEquals(add.getString(R.string.PaymentPleaseInputBirthday), saveRefused(add));
        pickBirthday(add.findViewById(R.id.btn_m11i03_Birthday), 1981, 3, 15);
        // A nine-digit account is refused; clearing the field is accepted, as for a member without
        // a bank.
        account.setText("123456789");
        assertEquals(add.getString(R.string.PaymentBankAccountError), saveRefused(add));
        account.setText("");
        // Everything else is now valid, so the refusal comes from the member saved at the start
        // having the same ID, and the list still holds one row.
        assertEquals(add.getString(R.string.FamilyExist), saveRefused(add));
        assertEquals(1, ((ListView) list.findViewById(R.id.lst_m10i10_familylist)).getAdapter().getCount());
    }

    // certification
    @Test
    public void certifyWithTheRightCodeAfterAWrongOne() {
        M11_I01_My_Setting setting = openFromPaymentHome(R.id.btn_payment_setting, M11_I01_My_Setting.class);
        TextView state = setting.findViewById(R.id.btn_mySetting_cer);
        // Shows the uncertified state only because setUp nulled the CertifyPrefs instance.
        assertEquals(setting.getString(R.string.PaymentNoCertify), state.getText().toString());
        setting.findViewById(R.id.ll_mySetting_certify).performClick();
        M11_I07_Certify certify = follow(setting, M11_I07_Certify.class);
        grantPhoneState(certify);
        ((EditText) certify.findViewById(R.id.edt_m11i07_cell_phone)).setText("0912345678");
        certify.findViewById(R.id.btn_m11i07_certify).performClick();
        // The request does not finish within the click, so waitFor polls until the confirm screen
        // has been started.
        waitFor(() -> shadowOf(certify).peekNextStartedActivity() != null);
        M11_I08_Certify_Confirm confirm = follow(certify, M11_I08_Certify_Confirm.class);
        Intent confirmIntent = confirm.getIntent();
        // the code reaches the user out of band
        String code = bank.certifyCode(confirmIntent.getStringExtra("memberID"), confirmIntent.getStringExtra("eqptNo"));
        assertNotNull(code);
        EditText codeInput = confirm.findViewById(R.id.edt_m11i08_auth_code);
        // Builds a wrong code from the right one by raising the first digit by one modulo 10. For
        // example "4821" becomes "5821" and "9821" becomes "0821", so the result always differs
        // from the issued code.
        codeInput.setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        confirm.findViewById(R.id.btn_m11i08_sure).performClick();
        // Polls for the message the wrong code brings from the service. Dismissing it must leave
        // the confirm screen open for another try.
        waitFor(() -> "驗證碼錯誤，請重新輸入".equals(shownMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(confirm.isFinishing());

        codeInput.setText(code);
        confirm.findViewById(R.id.btn_m11i08_sure).performClick();
        waitFor(() -> confirm.getString(R.string.PaymentAuthSuccess).equals(shownMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Success finishes the confirm screen, then the certify screen, and the settings screen
        // shows the certified text once the results are returned to it.
        assertTrue(confirm.isFinishing());
        returnTo(certify, confirm);
        assertTrue(certify.isFinishing());
        returnTo(setting, certify);
        assertEquals(setting.getString(R.string.PaymentCertified), state.getText().toString());
        // certified stays certified: the row no longer opens the certify screen
        setting.findViewById(R.id.ll_mySetting_certify).performClick();
        // Once certified, tapping the row starts no activity at all.
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    // certification input checks: empty phone and code are refused on the phone, a bad number by the service
    @Test
    public void certifyRefusesBadInput() {
        M11_I01_My_Setting setting = openFromPaymentHome(R.id.btn_payment_setting, M11_I01_My_Setting.class);
        setting.findViewById(R.id.ll_mySetting_certify).performClick();
        M11_I07_Certify certify = follow(setting, M11_I07_Certify.class);
        grantPhoneState(certify);
        EditText phone = certify.findViewById(R.id.edt_m11i07_cell_phone);
        certify.findViewById(R.id.btn_m11i07_certify).performClick();
        // An empty phone is refused on the phone itself: the server has issued no code.
        assertEquals(certify.getString(R.string.PaymentPleaseInputTel), shownMessage());
        assertNull(bank.lastCertifyCode());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // A five-digit number passes the local check and reaches the service. The service's format
        // message appears under the PaymentAuthFail title, and no screen is started.
        phone.setText("12345");
        certify.findViewById(R.id.btn_m11i07_certify).performClick();
        waitFor(() -> "手機號碼格式錯誤，請重新輸入".equals(shownMessage()));
        assertEquals(certify.getString(R.string.PaymentAuthFail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertNull(shadowOf(certify).getNextStartedActivity());

        phone.setText("0912345678");
        certify.findViewById(R.id.btn_m11i07_certify).performClick();
        waitFor(() -> shadowOf(certify).peekNextStartedActivity() != null);
        M11_I08_Certify_Confirm confirm = follow(certify, M11_I08_Certify_Confirm.class);
        // An empty code is refused before any request, and the confirm screen stays open.
        confirm.findViewById(R.id.btn_m11i08_sure).performClick();
        assertEquals(confirm.getString(R.string.PaymentPleaseInputAuthCode), shownMessage());
        assertFalse(confirm.isFinishing());
    }

    // paid records
    @Test
    public void paidRecordsDetailAndQrCertificate() throws Exception {
        // The query path opens the same family list with its edit button hidden, which
        // openQueryList asserts.
        M11_I02_My_Family_List list = openQueryList();
        addMember(list, "王小明", "A123456789", 1981, 3, 15);
        ListView rows = list.findViewById(R.id.lst_m10i10_familylist);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        M10_I06_Query query = follow(list, M10_I06_Query.class);
        ListView records = query.findViewById(R.id.lst_m10i06_feelist);
        // The fee list is filled after a request completes, so the test waits until the adapter is
        // set.
        waitFor(() -> records.getAdapter() != null);
        assertEquals(1, records.getAdapter().getCount());
        View record = records.getAdapter().getView(0, null, records);
        assertEquals(query.getString(tw.com.valrolin.ttch.R.string.main_title), text(record, R.id.txt_m10i06_item_hospitalTitle));
        // Only the start and end of the date text are checked: the visit date first, then the
        // session text.
        assertTrue(text(record, R.id.txt_m10i06_item_date).startsWith("2023/12/01"));
        assertTrue(text(record, R.id.txt_m10i06_item_date).endsWith("上午"));
        assertEquals("家庭醫學科", text(record, R.id.txt_m10i06_item_div));
        assertEquals("陳志明", text(record, R.id.txt_m10i06_item_doctor));
        assertEquals("200", text(record, R.id.txt_m10i06_sum));

        // medicine number
        record.findViewById(R.id.btn_payment_medicineNo).performClick();
        assertEquals("105", shownMessage());
        assertEquals(query.getString(R.string.PaymentPicUpNumber),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // receipt detail
        record.findViewById(R.id.btn_m10i06_detail).performClick();
        waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
        M10_I05_Pay_Detail detail = follow(query, M10_I05_Pay_Detail.class);
        assertEquals("R20231202093015001", text(detail, R.id.txt_m10i05_receiptNo1));
        assertEquals("T20231202093015001", text(detail, R.id.txt_m10i05_trans_no1));

        // certificate: the receipt's voucher number as a QR code
        record.findViewById(R.id.btn_payment_cert).performClick();
        M10_I08_Certification cert = follow(query, M10_I08_Certification.class);
        assertEquals(text(record, R.id.txt_m10i06_item_date), text(cert, R.id.txt_m10i08_item_date));
        assertEquals("家庭醫學科", text(cert, R.id.txt_m10i08item_div));
        assertEquals("105", text(cert, R.id.txt_m10i08_item_medicineNo));
        assertEquals("200", text(cert, R.id.txt_m10i08_sum));
        ImageView qr = cert.findViewById(R.id.imageBarCode);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals("V20231202093015001", decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        // Back closes the query chain through the finish broadcast
        query.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(query.isFinishing());
        assertTrue(list.isFinishing());
    }

    // paid records: with two paid records the tapped row is opened; a patient with none gets a message
    @Test
    public void queryOpensTheTappedRowAndSaysWhenNothingWasPaid() {
        // A123456789 pays one more fee, so two paid records are listed
        BankPaymentApi api = new BankPaymentApi();
        // Uses the API directly before any screen opens: it takes the first fee with lockYn "N"
        // and specialFlag "N" and pays it, so the patient has two paid records.
        FeeRecord unpaid = null;
        for (FeeRecord fee : api.getPayInfo("", "A123456789", "2", "19810315", "", "", "N", "zh-TW", "1")) {
            if (unpaid == null && "N".equals(fee.lockYn) && "N".equals(fee.specialFlag)) {
                unpaid = fee;
            }
        }
        // The item string is clinicNo:payAmt, and the total is payAmt plus the fourth argument,
        // 10. For example, payAmt "200" gives "210". The first result's payStat must be "Y".
        assertEquals("Y", api.submitPayment("", "A", unpaid.clinicNo + ":" + unpaid.payAmt, "10",
                String.valueOf(Integer.parseInt(unpaid.payAmt) + 10), "1", "", "A123456789", "19810315", "700",
                "12345678901", "zh-TW", "1")[0].payStat);
        // Passing "Y" in place of "N" lists the paid records; exactly two are expected from here
        // on.
        FeeRecord[] paid = api.getPayInfo("", "A123456789", "2", "19810315", "", "", "Y", "zh-TW", "1");
        assertEquals(2, paid.length);

        M11_I02_My_Family_List list = openQueryList();
        // Added first, so row 0 is the member with no paid records.
        addMember(list, "林美華", "B223456780", 2000, 11, 20);
        addMember(list, "王小明", "A123456789", 1981, 3, 15);
        ListView rows = list.findViewById(R.id.lst_m10i10_familylist);

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        M10_I06_Query none = follow(list, M10_I06_Query.class);
        // With no paid records, the query screen shows PaymentNoDataFound instead of a list.
        waitFor(() -> none.getString(R.string.PaymentNoDataFound).equals(shownMessage()));

        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        M10_I06_Query query = follow(list, M10_I06_Query.class);
        ListView records = query.findViewById(R.id.lst_m10i06_feelist);
        waitFor(() -> records.getAdapter() != null);
        assertEquals(2, records.getAdapter().getCount());
        // the second row: its detail and certificate are that row's
        View record = records.getAdapter().getView(1, null, records);
        assertEquals(paid[1].deptName, text(record, R.id.txt_m10i06_item_div));
        record.findViewById(R.id.btn_m10i06_detail).performClick();
        waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
        M10_I05_Pay_Detail detail = follow(query, M10_I05_Pay_Detail.class);
        assertEquals(paid[1].transNo, text(detail, R.id.txt_m10i05_trans_no1));
        assertEquals(paid[1].receiveMedicineNo, detail.getIntent().getStringExtra("receiveMedicineNo"));
        record.findViewById(R.id.btn_payment_cert).performClick();
        M10_I08_Certification cert = follow(query, M10_I08_Certification.class);
        assertEquals(paid[1].receiveMedicineNo, text(cert, R.id.txt_m10i08_item_medicineNo));
        assertEquals(paid[1].payAmt, text(cert, R.id.txt_m10i08_sum));
    }

    // ---- helpers ----

    private M11_I02_My_Family_List openQueryList() {
        M10_I02_ID_Enter entry = openFromPaymentHome(R.id.btn_payment_query, M10_I02_ID_Enter.class);
        entry.findViewById(R.id.btn_m10i02_payment_query).performClick();
        M11_I02_My_Family_List list = follow(entry, M11_I02_My_Family_List.class);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.btn_m10i10_edit).getVisibility());
        return list;
    }

    /**
     * Always uses ID type position 1, so callers must pass IDs with the national ID shape.
     */
    private static void addMember(M11_I02_My_Family_List list, String name, String id, int year, int month, int day) {
        list.findViewById(R.id.btn_m10i10_add).performClick();
        M11_I03_Family_Add add = follow(list, M11_I03_Family_Add.class);
        fillMember(add, name, 1, id, year, month, day);
        saveAndReturn(list, add);
    }

    private static void fillMember(M11_I03_Family_Add add, String name, int idTypePosition, String id, int year, int month, int day) {
        ((EditText) add.findViewById(R.id.edt_m11i03_name)).setText(name);
        selectIdType(add, idTypePosition);
        ((EditText) add.findViewById(R.id.edt_m11i03_id_num)).setText(id);
        pickBirthday(add.findViewById(R.id.btn_m11i03_Birthday), year, month, day);
    }

    /**
     * Idling after the selection lets the spinner's listener run before the next field is set,
     * since that listener may change how the ID is checked.
     */
    private static void selectIdType(Activity add, int position) {
        ((Spinner) add.findViewById(R.id.cmb_m11i03_idtype)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A save must finish the add screen; if it does not, the message shown goes into the assertion
     * text. returnTo then hands control back to the list.
     */
    private static void saveAndReturn(Activity list, Activity edit) {
        edit.findViewById(R.id.btn_m11i03_Save).performClick();
        assertTrue("not saved: " + shownMessage(), edit.isFinishing());
        returnTo(list, edit);
    }

    /** Presses save, expects it refused, returns the message and closes its dialog. */
    private static String saveRefused(Activity add) {
        // Idles first so a dialog posted by the check is showing before isFinishing and
        // closeMessage look at it.
        add.findViewById(R.id.btn_m11i03_Save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        return closeMessage();
    }

    private static void grantPhoneState(Activity activity) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Grants READ_PHONE_STATE and sets a fixed device id, so the certify screen has one to
        // read when it builds its request.
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    /** The width of the photo a family row shows, once decoded. */
    private static int rowPhotoWidth(ListView list, int position) {
        // getView with a null view builds a fresh row, which decodes the photo again, so the test
        // waits until the image is visible before reading its width.
        ImageView photo = list.getAdapter().getView(position, null, list).findViewById(R.id.imageFamily);
        waitFor(() -> photo.getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }

    private static String rowText(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.textView1);
    }

    /**
     * Copies every ARGB pixel into ZXing's luminance source and decodes with QRCodeReader. decode
     * throws when no QR code is found, which fails the test.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
