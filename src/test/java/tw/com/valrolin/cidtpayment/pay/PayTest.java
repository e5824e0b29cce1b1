/*
 * Robolectric tests that drive the hospital fee payment screens end to end against a bank server.
 * The screens covered are ID entry, the fee list, bank choice, the payment notice, account
 * setting, the mailing address, the paid-records query and the receipt detail. Each test opens the
 * entry screen, fills it with enterPatient, and waits in query until the fee list adapter holds
 * the expected row count. Statically imported driver helpers then follow started activities, hand
 * results back with returnTo and read dialogs. State carried between screens lives in the bank
 * server field, the member database cleared in setUp and the SaveUserData shared preferences.
 */
package tw.com.valrolin.cidtpayment.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import standin.BankPaymentServer;
import tw.com.valrolin.cidtpayment.BankPaymentApi;
import tw.com.valrolin.cidtpayment.CaptureActivityAnyOrientation;
import tw.com.valrolin.cidtpayment.M10_I02_ID_Enter;
import tw.com.valrolin.cidtpayment.M10_I03_Fee_List;
import tw.com.valrolin.cidtpayment.M10_I04_Address;
import tw.com.valrolin.cidtpayment.M10_I05_Pay_Detail;
import tw.com.valrolin.cidtpayment.M10_I06_Query;
import tw.com.valrolin.cidtpayment.M10_I07_PayNotice;
import tw.com.valrolin.cidtpayment.M11_I02_My_Family_List;
import tw.com.valrolin.cidtpayment.M11_I04_Account_Setting;
import tw.com.valrolin.cidtpayment.M11_I05_Bank;
import tw.com.valrolin.cidtpayment.R;
import tw.com.valrolin.cidtpayment.a.PayResult;
import tw.com.valrolin.cidtpayment.b.a.MemberListAdapter;

/** Paying fees, barcode scan, receipt detail, account setting, mailing address. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Server the screens pay against; tests ask it through isPaid which clinic numbers a payment
     * marked as paid.
     */
    private BankPaymentServer bank;

    /**
     * Starts the server before every test, so each test runs against a server of its own and its
     * paid state.
     */
    @Before
    public void setUp() {
        // Starting the server here, per test, pairs with the stop in tearDown.
        bank = startBankServer();
        // The member database is process-wide; start each test without members.
        forgetMembers();
    }

    /**
     * Stops the server that setUp started, so no server outlives its test.
     */
    @After
    public void tearDown() {
        stopBankServer(bank);
    }

    // paying fees: two of C123456780's three fees paid with a chosen bank and account
    @Test
    public void paysTwoOfThreeFeesWithAChosenBank() {
        M10_I02_ID_Enter entry = openEntry();
        enterPatient(entry, 1, "C123456780", 1966, 1, 1);
        // Waits until three fee rows are listed; the counts and totals asserted below come from
        // those rows.
        M10_I03_Fee_List fees = query(entry, 3);
        assertEquals("李大同共有3筆待繳費用 :", text(fees, R.id.textView1));
        // Builds the second row's view from the adapter; the rows hold 590, 300 and 150, which is
        // why the total below is 590 + 300 + 150 = 1040.
        View row = row(fees, 1);
        assertEquals(fees.getString(tw.com.valrolin.ttch.R.string.main_title), text(row, R.id.txt_m10i03_item_hospitalName));
        assertEquals("2024/01/17下午", text(row, R.id.txt_m10i03_item_date));
        assertEquals("骨科 林志偉", text(row, R.id.txt_m10i03_item_dept_and_doctor));
        assertEquals("300", text(row, R.id.txt_m10i03_sum));
        // All three rows start selected. Note the spacing of this initial count text, which
        // differs from the text written after a change.
        assertEquals("已選擇 3 筆 應繳金額合計", text(fees, R.id.txt_total));
        assertEquals("1040", text(fees, R.id.txt_m10i03_total_fee));

        // the 150 fee is left out; count and total follow
        assertEquals("150", text(row(fees, 2), R.id.txt_m10i03_sum));
        // Tapping the check icon of the 150 row deselects it.
        row(fees, 2).findViewById(R.id.img_m10i03_imageCheck).performClick();
        // After a change the count text has no spaces around the number, so both forms are pinned.
        assertEquals("已選擇2筆 應繳金額合計", text(fees, R.id.txt_total));
        // 1040 - 150 = 890.
        assertEquals("890", text(fees, R.id.txt_m10i03_total_fee));

        // bank from the bank list, filtered by typing; its fee is added to the total
        pickBank(fees, "7", "中華郵政");
        // The bank fee arrives asynchronously; 890 + 10 gives the 900 asserted next.
        waitFor(() -> "10".equals(text(fees, R.id.txt_m10i03_bank_fee)));
        assertEquals("900", text(fees, R.id.txt_m10i03_total_fee));

        // the notice opens and closes; agree, account, pay, confirm
        fees.findViewById(R.id.txt_m10i03_precautions).performClick();
        // Tapping the precautions text opens the notice screen, and its back button finishes it.
        M10_I07_PayNotice notice = follow(fees, M10_I07_PayNotice.class);
        notice.findViewById(R.id.btn_m10i07_Back).performClick();
        assertTrue(notice.isFinishing());
        ((CheckBox) fees.findViewById(R.id.ck_m10i03_precautions)).setChecked(true);
        ((EditText) fees.findViewById(R.id.edt_m10i03_account_id)).setText("12345678901");
        // Notice agreed and an eleven-digit account entered, so the pay button passes its checks
        // and asks for confirmation.
        fees.findViewById(R.id.btn_pay).performClick();
        // The confirmation restates the medical sum, the bank fee and their total before anything
        // is sent.
        assertEquals("醫療費用：890\n手續費：10\n總金額：900元", shownMessage());
        tapButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming submits the payment, and the fee list finishes once the server answers.
        waitFor(fees::isFinishing);
        // The result goes back to the entry screen, which shows the success message with the
        // transaction number.
        returnTo(entry, fees);
        assertTrue(shownMessage(), shownMessage().startsWith("繳費成功，交易序號 T"));
        // Only the two selected clinic numbers are paid; the deselected 150 fee stays due.
        assertTrue(bank.isPaid("20034567801") && bank.isPaid("20034567802") && !bank.isPaid("20034567803"));

        // the paid fees no longer list
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The same query now lists one row, the unpaid 150 fee.
        M10_I03_Fee_List again = query(entry, 1);
        assertEquals("150", text(row(again, 0), R.id.txt_m10i03_sum));
        assertEquals("2024/01/24上午", text(row(again, 0), R.id.txt_m10i03_item_date));

        // their receipts: paid records of the member the fee list saved, then the receipt detail
        again.findViewById(R.id.btn_m10i03_back).performClick();
        // The payment query lists saved members; loading the fee list saved exactly one here.
        entry.findViewById(R.id.btn_m10i02_payment_query).performClick();
        M11_I02_My_Family_List members = follow(entry, M11_I02_My_Family_List.class);
        ListView memberRows = members.findViewById(R.id.lst_m10i10_familylist);
        assertEquals(1, memberRows.getAdapter().getCount());
        memberRows.performItemClick(memberRows.getAdapter().getView(0, null, memberRows), 0, 0);
        // Choosing the member opens its paid records, which load asynchronously.
        M10_I06_Query paid = follow(members, M10_I06_Query.class);
        ListView records = paid.findViewById(R.id.lst_m10i06_feelist);
        waitFor(() -> records.getAdapter() != null);
        // Two records, one per paid fee.
        assertEquals(2, records.getAdapter().getCount());
        java.util.Set<String> receipts = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            View record = records.getAdapter().getView(i, null, records);
            record.findViewById(R.id.btn_m10i06_detail).performClick();
            // The receipt detail starts only after its data loads, so the loop waits for the
            // started activity.
            waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
            M10_I05_Pay_Detail receipt = follow(paid, M10_I05_Pay_Detail.class);
            // The receipt's last total cell must equal the sum on the record row it came from.
            assertEquals(text(record, R.id.txt_m10i06_sum), lastCell(receipt));
            receipts.add(lastCell(receipt));
        }
        // Compared as a set because the record order is not asserted.
        assertEquals(new java.util.HashSet<>(Arrays.asList("590", "300")), receipts);
    }

    // entry rules: empty ID, short passport, no birthday; the server's message when nothing is
    // due; the remembered entry (and none once unchecked); family suggestions from saved members
    @Test
    public void entryChecksRememberedEntryAndFamilySuggestions() {
        M10_I02_ID_Enter entry = openEntry();
        // A query with no ID shows the input-ID message first.
        entry.findViewById(R.id.btn_m10i02_query).performClick();
        assertEquals(entry.getString(R.string.PaymentPleaseInputIDNumbers), closeMessage());
        ((Spinner) entry.findViewById(R.id.cmb_m10i02_idtype)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) entry.findViewById(R.id.at_m10i02_id_num)).setText("1234567");
        entry.findViewById(R.id.btn_m10i02_query).performClick();
        // Seven characters fail the ID check.
        assertEquals(entry.getString(R.string.PaymentPleaseCorrectID), closeMessage());
        ((EditText) entry.findViewById(R.id.at_m10i02_id_num)).setText("12345678");
        // Eight pass, and the next check, for a missing birthday, is what stops the query.
        entry.findViewById(R.id.btn_m10i02_query).performClick();
        assertEquals(entry.getString(R.string.PaymentPleaseInputBirthday), closeMessage());

        // Uses the ID type at position 2 and a birthday for which the server has nothing due.
        enterPatient(entry, 2, "AC01234567", 1989, 7, 30);
        entry.findViewById(R.id.btn_m10i02_query).performClick();
        M10_I03_Fee_List none = follow(entry, M10_I03_Fee_List.class);
        // The fee list finishes by itself when nothing is due, and its message is shown back on
        // the entry screen.
        waitFor(none::isFinishing);
        returnTo(entry, none);
        assertEquals("目前沒有待繳費用", closeMessage());

        // A new entry screen is filled from the remembered ID, birthday and ID type.
        M10_I02_ID_Enter next = openEntry();
        assertEquals("AC01234567", text(next, R.id.at_m10i02_id_num));
        assertEquals("1989/07/30", text(next, R.id.btn_m10i02_Birthday));
        assertEquals(2, ((Spinner) next.findViewById(R.id.cmb_m10i02_idtype)).getSelectedItemPosition());
        // Unchecking "remind" stops further entries from being remembered, which the third screen
        // checks.
        next.findViewById(R.id.cb_m10i02_Remind).performClick();
        // two patients' lists load, which saves both as members
        enterPatient(next, 1, "A123456789", 1981, 3, 15);
        // Each loaded fee list saves its patient as a member, so after these two queries two
        // members exist.
        query(next, 2).findViewById(R.id.btn_m10i03_back).performClick();
        enterPatient(next, 1, "C123456780", 1966, 1, 1);
        query(next, 3).findViewById(R.id.btn_m10i03_back).performClick();

        // With remind unchecked, the third screen starts empty.
        M10_I02_ID_Enter third = openEntry();
        EditText id = third.findViewById(R.id.at_m10i02_id_num);
        assertEquals("", id.getText().toString());
        assertEquals("", text(third, R.id.btn_m10i02_Birthday));
        // Focusing the empty ID field shows every saved member as a suggestion.
        id.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, suggestions(third).getAdapter().getCount());
        // Typing "c1" narrows the suggestions to the one ID starting with it, matched without
        // regard to case.
        id.setText("c1");
        waitFor(() -> suggestions(third) != null && suggestions(third).getAdapter().getCount() == 1);
        ListView dropDown = suggestions(third);
        // Picking the suggestion fills ID, birthday and ID type from the saved member.
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C123456780", id.getText().toString());
        assertEquals("1966/01/01", text(third, R.id.btn_m10i02_Birthday));
        assertEquals(1, ((Spinner) third.findViewById(R.id.cmb_m10i02_idtype)).getSelectedItemPosition());
        // The filled fields are enough for a query that lists all three fees.
        query(third, 3);
    }

    // a remembered birthday in ROC text is sent as a date; after a refused or cancelled scan
    // the ID query is still a manual one (queryType 1)
    @Test
    public void rocBirthdayAndAnUnfinishedScanLeaveAPlainIdQuery() {
        // Remembers a birthday written in ROC-era text; year 55 + 1911 = 1966, which is what the
        // query must send.
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveUserData", Context.MODE_PRIVATE).edit()
                .putString("RemindIDNumber", "C123456780").putString("RemindBirthday", "民國55年1月1日").commit();
        M10_I02_ID_Enter entry = openEntry();
        // Scanning first requests camera permission; denying it shows the permission message.
        entry.findViewById(R.id.btnScanCode).performClick();
        entry.onRequestPermissionsResult(shadowOf(entry).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(entry.getString(R.string.Permissions_msg), closeMessage());
        M10_I03_Fee_List fees = query(entry, 3);
        // The ROC text reaches the fee list as the Gregorian date 19660101.
        assertEquals("19660101", fees.getIntent().getStringExtra("Birthday"));
        // A denied scan leaves the query typed by hand, queryType 1.
        assertEquals(1, fees.getIntent().getIntExtra("queryType", 0));

        fees.findViewById(R.id.btn_m10i03_back).performClick();
        // With permission already granted, the next scan starts the capture screen straight away.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        entry.findViewById(R.id.btnScanCode).performClick();
        Intent scan = shadowOf(entry).getNextStartedActivityForResult().intent;
        // A cancelled scan carries no result, so the next query is again queryType 1.
        shadowOf(entry).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(1, query(entry, 3).getIntent().getIntExtra("queryType", 0));
    }

    // fees found with a birthday other than the one entered are not listed; a message says so
    @Test
    public void feesOfAnotherBirthdayAreNotListed() {
        M10_I02_ID_Enter entry = openEntry();
        // Same ID as the three-fee patient, but with another birth year.
        enterPatient(entry, 2, "C123456780", 1971, 1, 1);
        entry.findViewById(R.id.btn_m10i02_query).performClick();
        M10_I03_Fee_List fees = follow(entry, M10_I03_Fee_List.class);
        // The birthday-error message appears once the server answers.
        waitFor(() -> fees.getString(R.string.PaymentBirthErr).equals(shownMessage()));
        // No adapter is set, so none of the patient's fees are shown.
        assertNull(((ListView) fees.findViewById(R.id.lst_m10i03_feelist)).getAdapter());
    }

    // pay rules: notice, selection, bank and account each stop the payment with their message;
    // a payment the server refuses shows its message and the list stays
    @Test
    public void payIsStoppedUntilEverythingIsThereAndShowsTheServersRefusal() {
        M10_I02_ID_Enter entry = openEntry();
        enterPatient(entry, 1, "C123456780", 1966, 1, 1);
        M10_I03_Fee_List fees = query(entry, 3);
        // The first check is agreement to the notice.
        fees.findViewById(R.id.btn_pay).performClick();
        assertEquals(fees.getString(R.string.PaymentNotAgreePrecautions), closeMessage());
        ((CheckBox) fees.findViewById(R.id.ck_m10i03_precautions)).setChecked(true);
        // Deselecting all three rows brings the total to 0.
        for (int i = 0; i < 3; i++) {
            row(fees, i).findViewById(R.id.img_m10i03_imageCheck).performClick();
        }
        assertEquals("0", text(fees, R.id.txt_m10i03_total_fee));
        fees.findViewById(R.id.btn_pay).performClick();
        // With the notice agreed but nothing selected, the selection message stops the payment.
        assertEquals(fees.getString(R.string.PaymentPleaseSelectData), closeMessage());
        // Reselecting row 0 gives 590.
        row(fees, 0).findViewById(R.id.img_m10i03_imageCheck).performClick();
        assertEquals("590", text(fees, R.id.txt_m10i03_total_fee));
        fees.findViewById(R.id.btn_pay).performClick();
        // With no bank chosen, the account message is what stops it.
        assertEquals(fees.getString(R.string.PaymentPleaseInputAccount), closeMessage());
        // Typing "8" leaves a bank whose fee is 15; 590 + 15 = 605.
        pickBank(fees, "8", "台新國際商業銀行");
        waitFor(() -> "605".equals(text(fees, R.id.txt_m10i03_total_fee)));
        ((EditText) fees.findViewById(R.id.edt_m10i03_account_id)).setText("1234567");
        fees.findViewById(R.id.btn_pay).performClick();
        assertEquals(fees.getString(R.string.PaymentBankAccountError), closeMessage());

        // meanwhile the fee is paid elsewhere
        assertEquals("Y", new BankPaymentApi().submitPayment("", "APP", "20034567801:590", "0", "590", "1", "",
                "C123456780", "19660101", "004", "00400012345", "zh-TW", "1")[0].success);
        ((EditText) fees.findViewById(R.id.edt_m10i03_account_id)).setText("81200012345");
        fees.findViewById(R.id.btn_pay).performClick();
        // The confirmation still shows 590, 15 and 605, because the fee list does not know about
        // the payment made elsewhere.
        assertEquals("醫療費用：590\n手續費：15\n總金額：605元", shownMessage());
        tapButton(DialogInterface.BUTTON_POSITIVE);
        // The server's refusal names the clinic number already paid.
        waitFor(() -> "門診編號 20034567801 已完成繳費".equals(shownMessage()));
        // After a refusal the fee list stays open.
        assertFalse(fees.isFinishing());
    }

    // locked and abnormal rows are left out of the total and only show a message when tapped
    @Test
    public void lockedAndAbnormalRowsOnlyShowAMessage() {
        M10_I02_ID_Enter entry = openEntry();
        // This patient has one payable row plus a locked row and an abnormal row.
        enterPatient(entry, 1, "B223456780", 2000, 11, 20);
        M10_I03_Fee_List fees = query(entry, 3);
        // Loading shows a message counting the two rows that cannot be paid.
        assertEquals("您有2筆資料" + fees.getString(R.string.PaymentPresent), closeMessage());
        // Only the payable row is selected, so the total is just its 200.
        assertEquals("已選擇 1 筆 應繳金額合計", text(fees, R.id.txt_total));
        assertEquals("200", text(fees, R.id.txt_m10i03_total_fee));
        // Icon drawable ids for rows 1 and 2, in that order; the check icon's tag holds the
        // drawable id.
        int[] icons = {R.drawable.payment_icon_lock, R.drawable.payment_abnormal};
        for (int i = 1; i <= 2; i++) {
            View icon = row(fees, i).findViewById(R.id.img_m10i03_imageCheck);
            assertEquals(icons[i - 1], icon.getTag());
            assertEquals(View.VISIBLE, icon.getVisibility());
            // Tapping a locked or abnormal icon shows a message and changes neither selection nor
            // total.
            icon.performClick();
            assertEquals(fees.getString(R.string.PaymentThePayPresent), closeMessage());
            assertEquals("200", text(fees, R.id.txt_m10i03_total_fee));
        }
        // The count text takes its unspaced form after the taps, though its value stays 1.
        assertEquals("已選擇1筆 應繳金額合計", text(fees, R.id.txt_total));
    }

    // detail of a fee row shows the patient, the visit and the account table with its total
    @Test
    public void detailOfAFeeShowsItsAccounts() {
        M10_I02_ID_Enter entry = openEntry();
        enterPatient(entry, 1, "A123456789", 1981, 3, 15);
        // This patient has two fees.
        M10_I03_Fee_List fees = query(entry, 2);
        // Row order is not fixed, so the eye clinic row is found by its department text.
        int eye = text(row(fees, 0), R.id.txt_m10i03_item_dept_and_doctor).startsWith("眼科") ? 0 : 1;
        row(fees, eye).findViewById(R.id.btn_m10i03_detail).performClick();
        // The detail screen starts only after its data loads.
        waitFor(() -> shadowOf(fees).peekNextStartedActivity() != null);
        M10_I05_Pay_Detail detail = follow(fees, M10_I05_Pay_Detail.class);
        assertEquals("王小明", text(detail, R.id.txt_m10i05_name));
        // The ID is masked except for its first three and last three characters.
        assertEquals("A12****789", text(detail, R.id.txt_m10i05_id1));
        assertEquals("00123456", text(detail, R.id.txt_m10i05_chartNo1));
        assertEquals("1981/03/15", text(detail, R.id.txt_m10i05_birthday1));
        assertTrue(text(detail, R.id.txt_m10i05_consting_date1).startsWith("2024/01/12"));
        assertEquals("眼科", text(detail, R.id.txt_m10i05_div1));
        assertEquals("張文雄", text(detail, R.id.txt_m10i05_consult_doctor1));
        TableLayout table = detail.findViewById(R.id.TableLayout1);
        // heading row, four account lines, total row
        assertEquals(6, table.getChildCount());
        // The account rows hold a label and two amounts, and the total row leaves the middle cell
        // empty.
        assertEquals(Arrays.asList("部分負擔\n(門診)", "0", "50"), cells((TableRow) table.getChildAt(3)));
        assertEquals(Arrays.asList("檢查費", "600", "80"), cells((TableRow) table.getChildAt(4)));
        assertEquals(Arrays.asList("合計", "", "280"), cells((TableRow) table.getChildAt(5)));
    }

    // a scanned clinic number lists that visit's fee, from the entry screen and from the fee list
    @Test
    public void scanOfAClinicNumberListsThatVisit() {
        M10_I02_ID_Enter entry = openEntry();
        // The first scan only requests the camera permission.
        entry.findViewById(R.id.btnScanCode).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(entry).getLastRequestedPermission().requestedPermissions[0]);
        // Grants the permission and then reports the grant, so the activity's result handler
        // starts the capture screen.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        entry.onRequestPermissionsResult(shadowOf(entry).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        // The capture screen is asked for Code 39 barcodes only.
        assertEquals("CODE_39", scan.getStringExtra("SCAN_FORMATS"));
        // A scanned clinic number makes the entry screen list the fee for that one visit.
        shadowOf(entry).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "20034567802"));
        M10_I03_Fee_List fees = follow(entry, M10_I03_Fee_List.class);
        waitForRows(fees, 1);
        assertEquals("骨科 林志偉", text(row(fees, 0), R.id.txt_m10i03_item_dept_and_doctor));
        assertEquals("300", text(fees, R.id.txt_m10i03_total_fee));

        // the fee list's own scan reopens the list for the scanned visit
        fees.findViewById(R.id.btn_m10i03_next).performClick();
        Intent qr = shadowOf(fees).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityAnyOrientation.class.getName(), qr.getComponent().getClassName());
        shadowOf(fees).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "20012345601"));
        // A scan result finishes this list and starts a new one for the scanned visit.
        assertTrue(fees.isFinishing());
        M10_I03_Fee_List scanned = follow(fees, M10_I03_Fee_List.class);
        waitForRows(scanned, 1);
        assertEquals("家庭醫學科 陳志明", text(row(scanned, 0), R.id.txt_m10i03_item_dept_and_doctor));
        // The hospital name comes from the shared main_title string.
        assertEquals(fees.getString(tw.com.valrolin.ttch.R.string.main_title), text(row(scanned, 0), R.id.txt_m10i03_item_hospitalName));
        assertEquals("200", text(scanned, R.id.txt_m10i03_total_fee));
    }

    // bank and account set in the account setting come back to the fee list (request 103)
    @Test
    public void accountSettingReturnsBankAndAccount() {
        M10_I02_ID_Enter entry = openEntry();
        enterPatient(entry, 1, "C123456780", 1966, 1, 1);
        M10_I03_Fee_List fees = query(entry, 3);
        // The arrow beside the bank row opens the account setting for the listed patient.
        fees.findViewById(R.id.btn_m10i03_Arrow2).performClick();
        M11_I04_Account_Setting setting = follow(fees, M11_I04_Account_Setting.class);
        // The ID shows only its first four and last three characters.
        assertEquals("C123***780", text(setting, R.id.txt_m11i04_id_num));
        // Saving with no bank gives the account message; with a bank but no account it gives the
        // bank-account message.
        setting.findViewById(R.id.btn_m11i04_save).performClick();
        assertEquals(setting.getString(R.string.PaymentPleaseInputAccount), closeMessage());
        setting.findViewById(R.id.tableRow2).performClick();
        // Opens the bank chooser from the bank row and picks the third bank.
        chooseBank(setting, 2);
        // The chosen bank is shown as its code followed by its name.
        assertEquals("812台新國際商業銀行", text(setting, R.id.txt_m11i04_bank));
        setting.findViewById(R.id.btn_m11i04_save).performClick();
        assertEquals(setting.getString(R.string.PaymentPleaseInputBankAccount), closeMessage());
        ((EditText) setting.findViewById(R.id.edt_m11i04_account_id)).setText("8120001234567");
        // A bank and an account let saving finish the screen with a result.
        setting.findViewById(R.id.btn_m11i04_save).performClick();
        assertTrue(setting.isFinishing());
        // Delivers the result for request 103; the fee list takes the bank and the account from
        // it.
        returnTo(fees, setting);
        assertEquals("台新國際商業銀行", text(fees, R.id.txt_m10i03_Bank));
        assertEquals("8120001234567", text(fees, R.id.edt_m10i03_account_id));
        // The bank's fee of 15 is fetched again; 1040 + 15 = 1055.
        waitFor(() -> "15".equals(text(fees, R.id.txt_m10i03_bank_fee)));
        assertEquals("1055", text(fees, R.id.txt_m10i03_total_fee));
    }

    // mailing address with city and district from pay.db comes back to the fee list (request 104)
    @Test
    public void mailingAddressReturnsToTheFeeList() {
        M10_I02_ID_Enter entry = openEntry();
        enterPatient(entry, 1, "C123456780", 1966, 1, 1);
        M10_I03_Fee_List fees = query(entry, 3);
        // Tapping the total opens the mailing-address screen (request 104).
        fees.findViewById(R.id.txt_m10i03_total_fee).performClick();
        M10_I04_Address address = follow(fees, M10_I04_Address.class);
        // The mailing notice carries the extra fee once loaded; here it is 0.
        waitFor(() -> text(address, R.id.tv_m10i04_mailNotice).equals("#需加收行政處理與郵寄掛號費0元"));
        // The address fields stay hidden until the mail toggle is switched on.
        assertEquals(View.GONE, address.findViewById(R.id.ll_m10i04_LL1).getVisibility());
        address.findViewById(R.id.tb_m10i04_mail).performClick();
        assertEquals(View.VISIBLE, address.findViewById(R.id.ll_m10i04_LL1).getVisibility());
        Spinner city = address.findViewById(R.id.cmb_m10i04_city);
        Spinner district = address.findViewById(R.id.cmb_m10i04_citydivition);
        // The first city item is a placeholder, so saving with it asks for a city.
        assertEquals("請選擇縣市", city.getSelectedItem());
        address.findViewById(R.id.btn_m10i04_save).performClick();
        assertEquals(address.getString(R.string.PaymentPleaseSelectCity), closeMessage());
        // Idling after the city choice lets the district list load from the city.
        city.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("臺北市", city.getSelectedItem());
        assertEquals("中正區", district.getItemAtPosition(0));
        // The third district of the city, whose zip is checked below.
        district.setSelection(2);
        address.findViewById(R.id.btn_m10i04_save).performClick();
        assertEquals(address.getString(R.string.PaymentPleaseInputAddress), closeMessage());
        ((EditText) address.findViewById(R.id.edt_m10i04_address)).setText(" 中山北路二段1號 ");
        address.findViewById(R.id.btn_m10i04_save).performClick();
        assertTrue(address.isFinishing());
        Intent result = shadowOf(address).getResultIntent();
        // The zip comes from the chosen district.
        assertEquals("104", result.getStringExtra("Zip"));
        assertEquals("中山北路二段1號", result.getStringExtra("MailAddress"));
        returnTo(fees, address);
        // A 0 mailing fee leaves the total at 1040.
        assertEquals("1040", text(fees, R.id.txt_m10i03_total_fee));

        // opened again, it shows what was returned
        fees.findViewById(R.id.txt_m10i03_total_fee).performClick();
        // Reopening the screen prefills city, district and address from the returned values.
        M10_I04_Address reopened = follow(fees, M10_I04_Address.class);
        Spinner city2 = reopened.findViewById(R.id.cmb_m10i04_city);
        Spinner district2 = reopened.findViewById(R.id.cmb_m10i04_citydivition);
        assertEquals("臺北市", city2.getSelectedItem());
        assertEquals("中山區", district2.getSelectedItem());
        assertEquals("中山北路二段1號", text(reopened, R.id.edt_m10i04_address));
    }

    // the payment's values reach the service as given, spaces included; it answers instead of
    // the request failing to build
    @Test
    public void paymentValuesAreSentEncoded() {
        BankPaymentApi api = new BankPaymentApi();
        // The ID and the account contain spaces, which must survive being sent as request values.
        PayResult[] results = api.submitPayment("", "APP", "20012345601:100", "15", "115", "1", "", "AB 1234567",
                "19810315", "004", "0123 456", "zh-TW", "1");
        // An empty error code means the request was built and answered.
        assertEquals("", api.errorCode);
        // The server's own message for an unknown patient comes back as the first result.
        assertEquals("查無病患資料", results[0].message);
    }

    // ---- helpers ----

    private static M10_I02_ID_Enter openEntry() {
        // Opens the entry screen from the payment home's query button.
        return openFromPaymentHome(R.id.btn_payment_query, M10_I02_ID_Enter.class);
    }

    /** ID type by spinner position, ID typed, birthday from the date dialog. */
    private static void enterPatient(M10_I02_ID_Enter entry, int idTypePosition, String id, int year, int month, int day) {
        ((Spinner) entry.findViewById(R.id.cmb_m10i02_idtype)).setSelection(idTypePosition);
        ((EditText) entry.findViewById(R.id.at_m10i02_id_num)).setText(id);
        // The birthday button opens a date dialog; idling lets it show before it is read.
        entry.findViewById(R.id.btn_m10i02_Birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months are zero-based, so January is 0.
        dialog.updateDate(year, month - 1, day);
        // Confirming writes the date to the button as yyyy/MM/dd; for example 1966, 1, 1 shows as
        // 1966/01/01.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format("%04d/%02d/%02d", year, month, day), text(entry, R.id.btn_m10i02_Birthday));
    }

    /**
     * Presses query and returns the fee list once it has exactly the given number of rows.
     */
    private static M10_I03_Fee_List query(M10_I02_ID_Enter entry, int rows) {
        entry.findViewById(R.id.btn_m10i02_query).performClick();
        M10_I03_Fee_List fees = follow(entry, M10_I03_Fee_List.class);
        // Rows load asynchronously; a count other than rows keeps the wait going.
        waitForRows(fees, rows);
        return fees;
    }

    /**
     * The adapter is null until the fees arrive, so the wait checks that first.
     */
    private static void waitForRows(M10_I03_Fee_List fees, int rows) {
        ListView list = fees.findViewById(R.id.lst_m10i03_feelist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    /**
     * A null convertView makes the adapter build a new view for the position on each call.
     */
    private static View row(M10_I03_Fee_List fees, int position) {
        ListView list = fees.findViewById(R.id.lst_m10i03_feelist);
        // Each call returns a new view, so tests fetch the row again rather than reuse an old one.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Picks a bank by typing into the bank list search until one remains, then checks the name
     * shown.
     */
    private static void pickBank(M10_I03_Fee_List fees, String typed, String name) {
        fees.findViewById(R.id.tr_m10i03_Bank).performClick();
        M11_I05_Bank banks = follow(fees, M11_I05_Bank.class);
        ListView bankList = banks.findViewById(R.id.list_view);
        // The bank list holds three banks once loaded.
        waitFor(() -> bankList.getAdapter() != null && bankList.getAdapter().getCount() == 3);
        ((EditText) banks.findViewById(R.id.inputSearch)).setText(typed);
        waitFor(() -> bankList.getAdapter().getCount() == 1);
        // Clicking position 0, the one match, finishes the chooser with its result.
        bankList.performItemClick(null, 0, 0);
        assertTrue(banks.isFinishing());
        // Delivers the chooser's result back to the fee list.
        returnTo(fees, banks);
        assertEquals(name, text(fees, R.id.txt_m10i03_Bank));
    }

    /**
     * Texts of a table row's cells, in column order. Each child must be a TextView or the cast
     * fails.
     */
    private static java.util.List<String> cells(TableRow row) {
        java.util.List<String> cells = new java.util.ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            cells.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return cells;
    }

    /**
     * Third cell (index 2) of the table's last row, which is the total row.
     */
    private static String lastCell(M10_I05_Pay_Detail detail) {
        ViewGroup table = detail.findViewById(R.id.TableLayout1);
        TableRow total = (TableRow) table.getChildAt(table.getChildCount() - 1);
        return ((TextView) total.getChildAt(2)).getText().toString();
    }

    /** The suggestion drop-down of the ID field, when it shows. */
    private static ListView suggestions(Activity activity) {
        // The suggestion drop-down is a separate window, so every attached root view is searched.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            ListView list = findList(root);
            // Checking the adapter type tells the member suggestions apart from other lists.
            if (list != null && list.getAdapter() instanceof MemberListAdapter) {
                return list;
            }
        }
        // Null while no drop-down shows, which is why the waits above check it.
        return null;
    }

    /**
     * Depth-first search that returns the first ListView found under the view, itself included, or
     * null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
