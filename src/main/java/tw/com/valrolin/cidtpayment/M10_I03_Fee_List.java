/*
 * Shows a patient's unpaid clinic fees fetched from a payment service, lets the user choose which
 * to pay, pick a bank and account, and submit the payment. onCreate reads the launch extras and
 * stored scan history, binds views, then loadFeeData queries the fees on a worker thread and hands
 * back to a main-thread Handler, which calls showFeeSummary to preselect payable items, save the
 * member record and fill the list. Fields such as feeRecords, clinicFeeTotal, selectedItems and
 * the bank fields are written by these steps and read later by the list adapter, the bank-fee
 * query and submitPayment. Every time the total view is set, it gets clinicFeeTotal plus the
 * integer shown in the bank-fee view. Results from bank selection, account settings, address entry
 * and QR scans come back through onActivityResult.
 */
package tw.com.valrolin.cidtpayment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.valrolin.cidtpayment.a.FeeRecord;
import tw.com.valrolin.cidtpayment.a.OpdRecord;
import tw.com.valrolin.cidtpayment.a.PayResult;
import tw.com.valrolin.cidtpayment.a.PaymentRequest;
import tw.com.valrolin.cidtpayment.a.a.MemberDao;
import tw.com.valrolin.cidtpayment.a.a.MemberRecord;
import tw.com.valrolin.cidtpayment.a.a.MemberRepository;
import tw.com.valrolin.cidtpayment.model.AlertHelper;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.BroadcastFinisher;
import tw.com.valrolin.cidtpayment.model.ObjectCodec;
import tw.com.valrolin.cidtpayment.model.SingleLineTextView;

// 待繳清單
public class M10_I03_Fee_List extends FragmentActivity implements View.OnClickListener {
	/**
	 * Sent as the pay mode in submitPayment; the address result (request 104) switches it between
	 * "AppWithAdminFee" and "1".
	 */
	private String payMode ="1";
	/**
	 * Overwritten in readIntentExtras by the "idType" extra, which is null when the extra is
	 * absent.
	 */
	private String idType ="2";

	/**
	 * Sent unchanged as the remark in submitPayment.
	 */
	private String payRemark = "";
	private String serviceType;
	private String hospitalId;
	private String hospitalName;

	private String idNumber;
	private String birthday;
	/**
	 * Set only when the Birthday extra is non-empty; loadFeeData compares it with the first
	 * record's birthday to catch a mismatch.
	 */
	private String birthdayFormatted;
	private String formatBirthday;
	/**
	 * The value "again" makes loadFeeData skip both the scan warning and the fee query.
	 */
	private String clinicNo;
	private String chartNo;
	private String bankNo;
	private String bankName;
	private String bankAccount;
	private String zip;
	
	private String cityPosition;	//縣市
	private String cityDivPosition;	//縣市區域
	private String mailAddress;		//地址
	private String checkedFlag;
	
	private TextView bankFeeView;	//銀行手續費
	private EditText accountInput;
	
	private TextView totalView;
	/**
	 * Sum of payAmt over the selected records; showFeeSummary builds it and row clicks add or
	 * subtract, and confirmPayment refuses to pay while it is zero or less.
	 */
	private int clinicFeeTotal;
	private int selectedCount;
	/**
	 * Count of records with specialFlag "Y", which are never preselected.
	 */
	private int presentCount;
	private String memberName  = "";
	private MemberRecord savedMember;
	/**
	 * Registered in bindViews and unregistered in onDestroy.
	 */
	BroadcastFinisher finishReceiver;

	private FeeRecord[] feeRecords; // 繳款記錄
	private PayResult[] payResults; // 繳款結果
	private OpdRecord[] opdRecords; // 收據資訊
	/**
	 * Deserialized from the "myScanFile" preferences; stays null if that fails.
	 */
	private ArrayList<FeeRecord> scanHistory;
	private PaymentRequest bankFeeData;
	/**
	 * Keys and values are both the string index of a selected record in feeRecords; submitPayment
	 * walks the keys in HashMap order, not list order.
	 */
	private HashMap<String, String> selectedItems;

	private ProgressDialog progressDialog;
	private AlertHelper messageDialog;
	private boolean remindCheck = true;
	/**
	 * True from the moment the user confirms payment until the payment result handler runs;
	 * onBackPressed ignores Back while it is set.
	 */
	private boolean paying = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i03_fee_list);
		// 初始化
		messageDialog = new AlertHelper(this);
		// Extras are read before views are bound because bindViews shows bankName, and the fee
		// query runs last because its handler writes into those views.
		readIntentExtras();
		bindViews();
		loadFeeData();
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed while a payment is in flight so the screen cannot close before the
		// result handler runs.
		if (paying) {
			return;
		}
		super.onBackPressed();
	}

	// 讀取頁面資訊
	private void readIntentExtras() {
		SharedPreferences myScanPreference = getSharedPreferences("myScanFile", Activity.MODE_PRIVATE);
		try {
			// When no history is stored, the default is a serialized empty list, so the first
			// visit yields an empty list rather than an exception.
			String sharedMyScan = myScanPreference.getString("myScan", ObjectCodec.serialize(new ArrayList<FeeRecord>()));
			scanHistory = (ArrayList<FeeRecord>) ObjectCodec
					.deserialize(sharedMyScan);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// 是否需要顯示跳窗
		SharedPreferences saveUserDataPreference = getSharedPreferences("SaveUserData", Activity.MODE_PRIVATE);
		remindCheck = saveUserDataPreference.getBoolean("RemindCheck", true);

		// Selection state starts empty; showFeeSummary fills it once the records arrive.
		selectedItems = new HashMap<String, String>();
		clinicFeeTotal = 0;
		selectedCount = 0;
		presentCount = 0;

		Bundle bundle = this.getIntent().getExtras();
		serviceType = bundle.getString("type");
		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		idNumber = bundle.getString("IDNumber");
		idType = bundle.getString("idType");
		birthday = bundle.getString("Birthday");
		// An empty or missing birthday leaves birthdayFormatted null.
		if (birthday != null && !birthday.equals("")) {
			birthdayFormatted = AppUtils.toRocDate(birthday);
		}
		formatBirthday = bundle.getString("formatBirthday");
		clinicNo = bundle.getString("clinicNo");
		chartNo = bundle.getString("chartNo");
		bankNo = bundle.getString("BankNo");
		bankAccount = bundle.getString("BankAccount");
		bankName = bundle.getString("BankName");
	}

	private Button backButton;
	private ImageButton arrowButton;
	private AppCompatTextView payButton;
	private TextView titleView;
	private TextView bankNameView;
	private ListView feeListView;
	private TableRow bankRow;
	private SingleLineTextView precautionsView;
	private SingleLineTextView totalFeeView;	//總費用
	private CheckBox precautionsCheck;

	private void bindViews() {
		this.accountInput = (EditText) findViewById(R.id.edt_m10i03_account_id);
		// Pressing Enter in the account field only hides the keyboard.
		this.accountInput.setOnKeyListener(new EnterKeyListener());

		this.bankNameView = (TextView) findViewById(R.id.txt_m10i03_Bank);
		if (bankName != null) {
			this.bankNameView.setText(bankName);
		}

		this.backButton = (Button) findViewById(R.id.btn_m10i03_back);
		this.backButton.setOnClickListener(this);

		this.arrowButton = (ImageButton) findViewById(R.id.btn_m10i03_Arrow2);
		this.arrowButton.setOnClickListener(this);

		this.payButton = (AppCompatTextView) findViewById(R.id.btn_pay);
		this.payButton.setOnClickListener(this);

		this.bankRow = (TableRow) findViewById(R.id.tr_m10i03_Bank);
		this.bankRow.setOnClickListener(this);

		this.titleView = (TextView) findViewById(R.id.textView1);
		this.bankFeeView = (TextView) findViewById(R.id.txt_m10i03_bank_fee);
		this.totalFeeView = (SingleLineTextView) findViewById(R.id.txt_m10i03_total_fee);
		this.totalView= (TextView) findViewById(R.id.txt_total);
		this.precautionsView = (SingleLineTextView) findViewById(R.id.txt_m10i03_precautions);
		this.precautionsView.setOnClickListener(this);

		this.precautionsCheck = (CheckBox) findViewById(R.id.ck_m10i03_precautions);
		this.precautionsCheck.setOnClickListener(this);

		this.feeListView = (ListView) findViewById(R.id.lst_m10i03_feelist);
		// Tapping the total opens the mailing-address screen (request 104) and the next button
		// starts a QR scan; both are routed through onClick.
		this.totalFeeView.setOnClickListener(this);
		findViewById(R.id.btn_m10i03_next).setOnClickListener(this);

		// bankFeeData starts as an empty request until loadBankFee replaces it with the query
		// result.
		bankFeeData = new PaymentRequest();
		
		// Registered here and released in onDestroy.
		finishReceiver = new BroadcastFinisher(this, this);
		finishReceiver.register(BroadcastFinisher.finishAction);
	}
	private void bindListAdapter() {
		// The adapter reads feeRecords directly, so it is bound only after the fee query has
		// filled that array.
		FeeListAdapter adapter = new FeeListAdapter(this);
		if (this.feeListView != null) {
			this.feeListView.setAdapter(adapter);
		}
	}
	// 載入繳款狀態
	private void loadFeeData() {
		// 記錄表有資料 就顯示
		if (clinicNo != null && !clinicNo.equalsIgnoreCase("again")) {
			// A warning is shown when the first stored scan entry is flagged abnormal or special,
			// before the fee query starts.
			if (scanHistory.size() > 0
					&& (scanHistory.get(0).abnormalFlag.equalsIgnoreCase("Y")
							|| scanHistory.get(0).specialFlag.equalsIgnoreCase("Y"))) {
				StringBuilder msg = new StringBuilder(
						getString(R.string.system_info))
						.append(System.getProperty("line.separator"))
						.append(getString(R.string.PaymentPresent));
				messageDialog
						.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", msg.toString()));
			}
		}
		// The worker thread writes feeRecords and the api's error fields, and the handler reads
		// them only after the message arrives, so the writes are done by then.
		final BankPaymentApi api = new BankPaymentApi();
		progressDialog = ProgressDialog.show(M10_I03_Fee_List.this, "",
				getString(R.string.PaymentLoading), true);
		// Created on the main thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 關閉lodingProgressDialog
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A non-empty error code finishes the screen with the server message; records
				// present lead to the summary; no records also finish the screen.
				if ((api.errorCode != null)
						&& (!api.errorCode.equals(""))) {
					AppUtils.finishWithError(M10_I03_Fee_List.this, super.getClass(), api.errorMessage);
				} else if (feeRecords != null && feeRecords.length != 0) {
					// 出生日期與查詢結果不符時提示
					if (clinicNo == null
							&& serviceType == null
							&& !feeRecords[0].birthday
									.equalsIgnoreCase(birthdayFormatted)) {
						// Only an ID-based lookup (no clinic number, no type) is checked; on a
						// mismatch the message is shown and the list stays empty.
						messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser",
								getString(R.string.PaymentBirthErr)));
					} else {
						try {
							// A non-numeric payAmt makes Integer.parseInt throw inside
							// showFeeSummary, which is caught here and finishes the screen with an
							// empty message.
							showFeeSummary();
						} catch (Exception ex) {
							ex.printStackTrace();
							AppUtils.finishWithError(M10_I03_Fee_List.this, super.getClass(), "");
							return;
						}
						// The bank-fee view becomes visible only after the summary was built
						// without error.
						bankFeeView.setVisibility(View.VISIBLE);
					}
				} else {
					AppUtils.finishWithError(M10_I03_Fee_List.this, super.getClass(), api.errorMessage);
				}
			}
		};

		new Thread() {
			public void run() {
				// With a clinic number the query is by that number alone; with "again" no query is
				// made and feeRecords keeps its current value; with none it is by ID, ID type and
				// birthday.
				if (clinicNo != null) {
					if (!clinicNo.equalsIgnoreCase("again")) {
						feeRecords = api.getPayInfo(hospitalId, "", "", "",
								clinicNo, "", "N", "zh-TW", "");
					}
				} else {
					feeRecords = api.getPayInfo(hospitalId, idNumber, idType,
							birthday, "", "", "N", "zh-TW", "");
				}
				// Sent after feeRecords is assigned so the handler sees the result.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// 待繳列表
	private void showFeeSummary() {
		// The first record's ID, birthday and clinic number replace the launch values, so the
		// member save and later queries use the server's values.
		idNumber = feeRecords[0].idNum;
		// The record's birthday is in ROC form; it is kept in AD form like the one passed in.
		birthday = AppUtils.toAdDate(feeRecords[0].birthday);
		clinicNo = feeRecords[0].clinicNo;
		// This must run before the title is built, because it sets memberName from the patient
		// name, the stored member or the ID number.
		saveBankAccount();

		// Fallback for when saveBankAccount left the name empty, for example when it fell back to
		// a null ID number.
		if (memberName == null
				|| memberName.equals("")) {
			memberName = feeRecords[0].patientName;
		}
		this.titleView.setText(memberName + "共有" + feeRecords.length
				+ "筆待繳費用 :");
		// Records not flagged special are preselected and summed; for payAmt 100, 200 and 50 with
		// the second flagged, selectedItems holds "0" and "2", clinicFeeTotal is 150, presentCount
		// 1 and selectedCount 2.
		for (int i = 0; i < feeRecords.length; i++) {
			if (!feeRecords[i].specialFlag.equalsIgnoreCase("Y")) // 特殊功能號碼
			{
				selectedItems.put(String.valueOf(i), String.valueOf(i));
				feeRecords[i].checked = true;
				clinicFeeTotal += Integer.parseInt(feeRecords[i].payAmt); // 醫療費用
			} else {
				presentCount++;
			}
		}

		selectedCount = feeRecords.length - presentCount;
		// With nothing selectable the bank fee shows 0, so the total below equals the clinic
		// total.
		if (selectedCount == 0) {
			this.bankFeeView.setText("0");
		}

		this.totalView.setText(getResources().getString(R.string.PaymentTotal));
		String str1 = getString(R.string.PaymentTotalString);
		String str2 = "<font color='#aa1e0f'> " + selectedCount + " </font>";
		String str3 = getString(R.string.PaymentTotalCountString);
		String str4 = getString(R.string.PaymentTotal);
		// The count is wrapped in a font tag so Html.fromHtml renders it in colour; this replaces
		// the plain text set just above.
		this.totalView.setText(Html.fromHtml(str1 + str2 + str3 + "  " + str4));
		
		bindListAdapter();
		// The list is sized to the sum of its rows so every row is shown without the list
		// scrolling itself.
		fitListViewHeight(this.feeListView);
		
		// Parses whatever the bank-fee view shows now; loadBankFee recomputes the total once the
		// real fee arrives.
		this.totalFeeView.setText(String.valueOf(clinicFeeTotal
				+ Integer.parseInt(this.bankFeeView.getText().toString())));

		// 取值成功之後才能取金融手續費用
		if (this.bankNameView != null && this.bankNo != null && !this.bankNo.equals("")) {
			loadBankFee(this.bankNo);
		}

		// Tells the user how many records are locked and left out of the payment.
		if (presentCount > 0) {
			String msg1 = getString(R.string.PaymentYouHave);
			String msg2 = String.valueOf(presentCount);
			String msg3 = getString(R.string.PaymentTotalCountString);
			String msg4 = getString(R.string.PaymentData);
			String msg = getString(R.string.PaymentPresent);
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", msg1
					+ msg2 + msg3 + msg4 + msg));
		}
	}

	// 查詢銀行手續費
	private void loadBankFee(String bankNo) {
		// Queries the fee for this hospital and bank on a worker thread; the main-thread handler
		// shows it and recomputes the total.
		final BankPaymentApi api = new BankPaymentApi();
		progressDialog = ProgressDialog.show(M10_I03_Fee_List.this, "",
				getString(R.string.PaymentLoading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				// A fee that is not a number counts as "0", the fee a failed query leaves.
				bankFeeView.setText(AppUtils.isNumeric(bankFeeData.bankFee) ? bankFeeData.bankFee : "0");

				// Recomputed here because the bank fee just changed; clinicFeeTotal is untouched.
				totalFeeView.setText(String.valueOf(clinicFeeTotal
						+ Integer.parseInt(bankFeeView.getText().toString())));

			}
		};
		new Thread() {
			public void run() {
				bankFeeData = api.getBankByHospital(hospitalId, bankNo,
						"zh-TW", "");
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// 重設快取
	private void clearScanCache() {
		SharedPreferences myScanPreference = getSharedPreferences("myScanFile", Activity.MODE_PRIVATE);
		SharedPreferences.Editor myScanEditor = myScanPreference.edit();
		try {
			// Removes every key in "myScanFile", so the next visit starts with an empty scan
			// history; commit writes synchronously.
			myScanEditor.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		myScanEditor.commit();
	}

	// 開啟QRCode掃描器
	private void startQrScan() {
		// Scanning needs the network, because its result triggers a new fee query.
		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "Err01", ""));
			return;
		}
		// QR codes only, camera 0, beep on; the result returns with the integrator's own request
		// code and is handled in the default branch of onActivityResult.
		final IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		scanIntegrator.setCameraId(0);
		scanIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
		scanIntegrator.setBeepEnabled(true);
		scanIntegrator.initiateScan();
	}

	/**
	 * Checks in order that the notice is agreed to, something is selected, a bank is chosen and
	 * the account has at least eight characters, stopping at the first failure with a message,
	 * then asks for confirmation with the fee breakdown.
	 */
	private void confirmPayment() {
		if (!this.precautionsCheck.isChecked()) {
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser"
					, getString(R.string.PaymentNotAgreePrecautions)));
			return;
		}

		if (clinicFeeTotal <= 0) {
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser"
					, getString(R.string.PaymentPleaseSelectData)));
			return;
		}

		if (bankNo == null) {
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser"
					, getString(R.string.PaymentPleaseInputAccount)));
			return;
		}

		// The account field replaces bankAccount before validation, so a rejected entry still
		// overwrites the stored value.
		bankAccount = this.accountInput.getText().toString().trim();
		if ("".equals(this.accountInput.getText().toString().trim())
				|| this.accountInput.getText().toString().trim().length() < 8) {
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser"
					, getString(R.string.PaymentBankAccountError)));
			return;
		}

		StringBuilder payMessage = new StringBuilder(getString(R.string.PaymentClinicFee)).append(String.valueOf(clinicFeeTotal))
				.append(System.getProperty("line.separator"))
				.append(getString(R.string.PaymentBankFee)).append(this.bankFeeView.getText().toString())
				.append(System.getProperty("line.separator"))
				.append(getString(R.string.PaymentTotalFee)).append(this.totalFeeView.getText().toString())
				.append(getString(R.string.PaymentYan));

		messageDialog.configureWithText(getString(R.string.PaymentRealyPay)
				, payMessage.toString(), R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// paying is set before submitPayment starts so Back is blocked for the
						// whole request.
						clearScanCache();
						paying = true;
						submitPayment();
						SharedPreferences myScanPreference = getSharedPreferences("myScanFile", Activity.MODE_PRIVATE);
						SharedPreferences.Editor myScanEditor = myScanPreference.edit();
						try {
							myScanEditor.clear();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						myScanEditor.commit();
					}
				}, R.string.cancel, null, null);
	}
	
	// 儲存帳號資料
	private void saveBankAccount() {
		boolean isNewMember = false;
		// Looks up the stored member by ID type, ID number and birthday; when found, its name and
		// bank details replace the current ones and fill the views.
		MemberDao dbHelper = new MemberRepository(this);
		try {
			savedMember = dbHelper.findMember(idType, idNumber, birthday);
			if (savedMember != null) {
				memberName = savedMember.getName();
				bankNo = savedMember.getBankNo();
				bankName = savedMember.getBankName();
				bankAccount = savedMember.getBankAccount();
				this.bankNameView.setText((bankName != null && !bankName
						.equals("")) ? (bankName) : "");
				this.accountInput.setText(bankAccount != null && !bankAccount.equals("") ? bankAccount : "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		MemberRecord memberData = new MemberRecord();
		// 尚無資料時新增,否則更新
		isNewMember = savedMember == null;
		// Name priority: the record's patient name, then the stored member's name, then the ID
		// number.
		if (feeRecords[0].patientName != null && !feeRecords[0].patientName.equals("")) {
			memberName = feeRecords[0].patientName;
		} else if (savedMember != null) {
			memberName = savedMember.getName();
		} else {
			memberName = idNumber;
		}
		memberData.setName(memberName);
		// Type "S" (set when this screen is relaunched from a QR scan) stores the chart number
		// from the extras with ID type "1"; otherwise ID type "1" stores the record's chart number
		// and any other type stores the ID number.
		if (serviceType != null && serviceType.equals("S")) {
			memberData.setChartNo(chartNo);
			memberData.setIdType("1");
		} else {
			if (idType.equals("1")) {
				memberData.setChartNo(feeRecords[0].chartNo);
				memberData.setIdType(idType);
			} else {
				memberData.setIdNumber(this.idNumber);
				memberData.setIdType(idType);
			}
		}
		memberData.setBirthday(birthday);
		int newMemberId;
		try {
			// If the highest key cannot be read, the save is abandoned with a message; memberName
			// is already set, so the title still works.
			newMemberId = dbHelper.maxMemberKey();
		} catch (Exception ex) {
			ex.printStackTrace();
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "ErrUser"
					, getString(R.string.FamilySaveFail)));
			return;
		}
		ImageView image = new ImageView(this);
		// A new ImageView has no drawable, so the default picture is set and stored as the member
		// photo.
		if (image.getDrawable() == null) {
			image.setImageResource(R.drawable.payment_img_p9_pic);
		}
		memberData
				.setPhoto(this.toBase64Png(((BitmapDrawable) image.getDrawable()).getBitmap(), 101));
		String now = AppUtils.currentDateTime();
		// A new member gets the highest existing key plus one and a creation date; an existing one
		// keeps its key and gets an empty creation date.
		if (isNewMember) {
			newMemberId++;
			memberData.setMemberKey(newMemberId);
			memberData.setCreateDate(now);
		} else {
			memberData.setMemberKey(savedMember.getMemberKey());
			memberData.setCreateDate("");
		}
		memberData.setModifyDate(now);
		// Bank number and name are written only when a bank number exists; the account is written
		// either way, null included.
		if (bankNo != null && bankNo.length() > 0) {
			memberData.setBankNo(bankNo);
			memberData.setBankName(bankName);
		}
		memberData.setBankAccount(bankAccount);
		memberData.setNote("");
		memberData.setPayFlag("N");
		try {
			if (isNewMember) {
				dbHelper.saveMember(memberData);
			} else {
				dbHelper.updateMember(memberData);
			}
		} catch (Exception ex) {
			// On a failed save or update the transaction is cancelled and both errors are only
			// logged.
			try {
				dbHelper.cancelTransaction();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			ex.printStackTrace();
		}
	}
	
	// 選擇銀行
	private void openBankSelection() {
		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "Err01", ""));
			return;
		}
		// The chosen bank comes back as request 200.
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		Intent myIntent = new Intent();
		myIntent.setClass(M10_I03_Fee_List.this, M11_I05_Bank.class);
		myIntent.putExtras(bundle);
		this.startActivityForResult(myIntent, 200);
	}

	// 繳款須知
	private void openPrecautions() {
		Intent myIntent = new Intent();
		myIntent.setClass(M10_I03_Fee_List.this, M10_I07_PayNotice.class);
		// 107 has no case of its own in onActivityResult, so an OK result from it reaches the
		// default branch.
		this.startActivityForResult(myIntent, 107);
	}

	// 送出繳款資訊
	protected void submitPayment() {
		final BankPaymentApi api = new BankPaymentApi();
		progressDialog = ProgressDialog.show(M10_I03_Fee_List.this, "",
				getString(R.string.PaymentPayAlert), true);
		// Clears paying first, then shows either the failure message and stays, or finishes the
		// screen with the server's message or the success text.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				paying = false;
				String msg1 = getResources().getString(
						R.string.PaymentPaySuccess);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if ((api.errorCode != null)
						&& (!api.errorCode.equals(""))) {
					messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext()
							, api.errorCode, api.errorMessage));
				} else if (feeRecords != null && feeRecords.length != 0) {
					// success "N" means the payment failed; the server message is shown if present,
					// otherwise a generic failure text, and the screen stays open.
					if (payResults[0].success.equals("N")) {
						msg1 = (payResults[0].message != null && !payResults[0].message
								.equals("")) ? payResults[0].message
								: getString(R.string.PaymentPayFail);
						messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext()
								, "ErrUser", msg1));
					} else {
						if (payResults != null && !payResults[0].message.equals("")) {
							AppUtils.finishWithError(M10_I03_Fee_List.this, super.getClass(), payResults[0].message);
						} else {
							AppUtils.finishWithError(M10_I03_Fee_List.this, super.getClass()
									, getString(R.string.PaymentPaySuccess));
						}
					}
				} else {
					messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), api.errorCode,
							api.errorMessage));
				}
			}
		};

		new Thread() {
			public void run() {
				String selectedItem ="";
				// Builds comma-separated "clinicNo:payAmt" pairs; for selected indexes "0" and "2"
				// with clinic numbers A1 and A3 and amounts 100 and 50 it gives "A1:100,A3:50", in
				// HashMap key order.
				for (String key : selectedItems.keySet()) {
					Log.d("pay", key);
					if(!selectedItem.equalsIgnoreCase("")){
						selectedItem += ",";
					}
					selectedItem+=feeRecords[Integer.parseInt(key)].clinicNo + ":" + feeRecords[Integer.parseInt(key)].payAmt;
				}
				// The bank fee and total are sent as the text currently shown in their views.
				payResults = api.submitPayment(hospitalId, "APP",
						selectedItem, bankFeeView.getText()
								.toString(), totalFeeView.getText().toString(),
						payMode, payRemark, idNumber, birthday, bankNo,
						bankAccount, "zh-TW", "1");
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// QRCODE回傳
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any non-OK result is ignored, cancelled scans included.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
		// Parsed before the switch; it is non-null only for the scanner's request code, which only
		// the default branch uses.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		
		Bundle bundle = intent.getExtras();
		
		switch (requestCode) {
		// Result of the bank list: the fee is requeried for the new bank.
		case 200:
			// 存/提款卡銀行
			bankNo = bundle.getString("BankNo");
			bankName = bundle.getString("BankName");
			bankNameView.setText(bankName);
			loadBankFee(bankNo);
			break;

		// Result of the account settings screen, which returns the bank number and name joined in
		// one string.
		case 103:
			bankNo = bundle.getString("BankNo");
			bankAccount = bundle.getString("BankAccount");
			// Result 103 carries the 3-digit bank number followed by the bank name, so the name
			// is shown from its fourth character on and the number is kept on its own.
			bankName = bankNo.substring(3, bankNo.length());
			bankNameView.setText(bankName);
			// For "012ABC" the name becomes "ABC" and the number "012".
			bankNo = bankNo.substring(0, 3);
			accountInput.setText(bankAccount);
			loadBankFee(bankNo);
			break;
			
		case 104:
			zip = bundle.getString("Zip");
			// Only the first three characters of the zip are kept, so "10048" becomes "100".
			if (zip != null && zip.length() > 3) {
				zip = zip.substring(0, 3);
			}
			cityPosition = bundle.getString("CityPosition");
			cityDivPosition = bundle.getString("CityDivPosition");
			mailAddress = bundle.getString("MailAddress");
			checkedFlag = bundle.getString("Checked");
			// Checked "true" switches the pay mode sent with the payment, "false" switches it back;
			// the total is recalculated the same way in both branches.
			if (checkedFlag.equalsIgnoreCase("true"))
			{
				payMode = "AppWithAdminFee";
				totalFeeView.setText(String.valueOf(clinicFeeTotal
						+ Integer.parseInt(bankFeeView.getText().toString())));
			}
			else {
				payMode = "1";
				totalFeeView.setText(String.valueOf(clinicFeeTotal
						+ Integer.parseInt(bankFeeView.getText().toString())));
			}
			break;
			
		default:
			// A scan result relaunches this same screen for the scanned clinic number with type
			// "S" and closes this one.
			if ((scanResult == null)) {
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				Bundle bundle2 = new Bundle();
				bundle2.putString("hospitalID", hospitalId);
				bundle2.putString("hospitalName", hospitalName);
				bundle2.putString("IDNumber", idNumber);
				bundle2.putString("clinicNo", contents);
				// The chart number is characters 1 to 8 of the scanned text, so "X12345678..."
				// gives "12345678"; text shorter than nine characters makes substring throw.
				bundle2.putString("chartNo", contents.substring(1, 9));
				bundle2.putString("type", "S");
				Intent intent2 = new Intent();
				intent2.setClass(M10_I03_Fee_List.this, M10_I03_Fee_List.class);
				intent2.putExtras(bundle2);
				startActivity(intent2);
				finish();
			}
			break;
		}
	}

	/**
	 * Fetches the receipt details for one fee record on a worker thread and opens the detail
	 * screen with them; feeRecordIndex is the list position of that record.
	 */
	private void loadFeeDetail(final int feeRecordIndex) {
		final BankPaymentApi api = new BankPaymentApi();
		progressDialog = ProgressDialog.show(M10_I03_Fee_List.this, "",
				getString(R.string.PaymentLoading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A non-empty error code or an empty receipt list shows the error and opens
				// nothing.
				if ((!api.errorCode.equals("") || opdRecords.length == 0)) {
					messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), api.errorCode, 
							api.errorMessage));
				} else if (feeRecords != null && feeRecords.length != 0) {
					Bundle bundle = new Bundle();
					bundle.putString("hospitalID", hospitalId);
					bundle.putString("hospitalName", hospitalName);
					bundle.putString("opdTimeName", opdRecords[0].opdTimeName);
					bundle.putString("clinicNo", opdRecords[0].clinicNo);
					bundle.putString("opdDate", opdRecords[0].opdDate);
					bundle.putString("insuranceInfo", opdRecords[0].insuranceInfo);
					bundle.putString("deptName", opdRecords[0].deptName);
					bundle.putString("patientClass", opdRecords[0].patientClass);
					bundle.putString("doctorName", opdRecords[0].doctorName);
					bundle.putString("idNum", opdRecords[0].idNum);
					bundle.putString("idNum_hidden", opdRecords[0].idNumHidden);
					bundle.putString("chartNo", opdRecords[0].chartNo);
					bundle.putString("patientName", opdRecords[0].patientName);
					bundle.putString("birthday", opdRecords[0].birthday);
					bundle.putString("sex", opdRecords[0].sex);
					// Row 0 holds the three column headings and rows 1 to a_count hold each
					// account; with two accounts the keys run account10 to account22 and a_count
					// is 2.
					bundle.putInt("a_count", opdRecords[0].accounts.length);
					bundle.putString("account00", getResources().getString(R.string.PaymentCategory));
					bundle.putString("account01", getResources().getString(R.string.PaymentNHPay));
					bundle.putString("account02", getResources().getString(R.string.PaymentPPay));

					for (int i = 1; i < opdRecords[0].accounts.length + 1; i++) {
						bundle.putString("account" + String.valueOf(i) + "0",
								opdRecords[0].accounts[i - 1].category.replace("(", "\n("));
						bundle.putString("account" + String.valueOf(i) + "1",
								opdRecords[0].accounts[i - 1].nhPay);
						bundle.putString("account" + String.valueOf(i) + "2",
								opdRecords[0].accounts[i - 1].patientPay);
					}
					bundle.putString("receiptNo", opdRecords[0].receiptNo);
					bundle.putString("payAmt", opdRecords[0].payAmt);
					// The transaction number and medicine number come from the fee record, not
					// from the receipt.
					bundle.putString("transNo", feeRecords[feeRecordIndex].transNo);
					bundle.putString("transTime", opdRecords[0].transTime);
					bundle.putString("transInfo", "");
					bundle.putString("type", "B");
					bundle.putString("receiveMedicineNo", feeRecords[feeRecordIndex].receiveMedicineNo);

					Intent intent = new Intent();
					intent.setClass(M10_I03_Fee_List.this, M10_I05_Pay_Detail.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					messageDialog.showMessage(AppUtils.getErrorMessage(getApplicationContext(), api.errorCode,
							api.errorMessage));
				}
			}
		};
		new Thread() {
			public void run() {
				opdRecords = api
						.getReceiptList(hospitalId,
								feeRecords[feeRecordIndex].clinicNo, "N", "zh-TW", "1");
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Caches one row's subviews; it is stored as the row's tag so recycled rows skip the view
	 * lookups.
	 */
	public final class FeeItemHolder {
		ImageView iconView;
		TextView hospitalNameView;
		SingleLineTextView deptDoctorView;
		SingleLineTextView dateView;
		SingleLineTextView sumView;
		Button detailButton;
	}

	/**
	 * Rows read feeRecords by position; selection state lives in each record's checked flag and in
	 * selectedItems.
	 */
	private class FeeListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FeeListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return feeRecords != null && feeRecords.length > 0 ? feeRecords.length : 0;
		}

		@Override
		public Object getItem(int pos) {
			// Items are looked up by position in feeRecords, so no item object or id is provided.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FeeItemHolder holder = null;
			if (convertView == null) {
				convertView = this.inflater
						.inflate(R.layout.m10_i03_fee_list_item, null);
				holder = new FeeItemHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.img_m10i03_imageCheck);
				holder.hospitalNameView = (TextView) convertView.findViewById(R.id.txt_m10i03_item_hospitalName);
				holder.dateView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i03_item_date);
				holder.deptDoctorView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i03_item_dept_and_doctor);
				holder.sumView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i03_sum);
				holder.detailButton = (Button) convertView.findViewById(R.id.btn_m10i03_detail);
				convertView.setTag(holder);
			}
			else {
				holder = (FeeItemHolder) convertView.getTag();
			}
			
			// 醫院名稱
			FeeItemHolder itemHolder = holder;
			holder.hospitalNameView.setText(hospitalName);
			holder.deptDoctorView.setText(feeRecords[position].deptName + " " + feeRecords[position].doctorName);
			holder.dateView.setText(AppUtils.convertDateFormat(getApplicationContext(), feeRecords[position].opdDate, "yyyyMMdd",
					"yyyy/MM/dd") + feeRecords[position].opdTimeName);
			holder.sumView.setText(feeRecords[position].payAmt);
			// 鎖定項目
			if (feeRecords[position].specialFlag.equalsIgnoreCase("Y") && feeRecords[position].abnormalFlag.equalsIgnoreCase("N")) {
				holder.iconView.setTag(R.drawable.payment_icon_lock);
				holder.iconView.setImageResource(R.drawable.payment_icon_lock);
				holder.iconView.setVisibility(View.VISIBLE);
			}
			// 異常資料
			else if (feeRecords[position].abnormalFlag.equalsIgnoreCase("Y")) {
				holder.iconView.setTag(R.drawable.payment_abnormal);
				holder.iconView.setImageResource(R.drawable.payment_abnormal);
				holder.iconView.setVisibility(View.VISIBLE);
			}
			else {
				if (feeRecords[position].checked) {
					holder.iconView.setTag(R.drawable.payment_checkbox_check);
					holder.iconView.setVisibility(View.INVISIBLE);
				}
				else {
					holder.iconView.setTag(R.drawable.payment_checkbox);
					holder.iconView.setVisibility(View.INVISIBLE);
				}
			}

			// 選取事件
			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String position2 = String.valueOf(position);
					if (((int) itemHolder.iconView.getTag() == R.drawable.payment_icon_lock)
							|| ((int) itemHolder.iconView.getTag() == R.drawable.payment_abnormal)) {
						String msg2 = getString(R.string.PaymentThePayPresent);
						messageDialog.showMessage(AppUtils.getErrorMessage(
								getApplicationContext(), "ErrUser", msg2));
					} else if ((int) itemHolder.iconView.getTag() == R.drawable.payment_checkbox) {
						itemHolder.iconView.setImageResource(R.drawable.payment_checkbox_check);
						itemHolder.iconView.setTag(R.drawable.payment_checkbox_check);
						feeRecords[position].checked = true;
						if(!selectedItems.containsKey(position2)){
							selectedItems.put(position2, position2);
							clinicFeeTotal += Integer.parseInt(feeRecords[position].payAmt);
							selectedCount += 1;
						}						
					} else {
						if(selectedItems.containsKey(position2)){
							itemHolder.iconView.setImageResource(R.drawable.payment_checkbox);
							itemHolder.iconView.setTag(R.drawable.payment_checkbox);
							feeRecords[position].checked = false;
							selectedItems.remove(position2);
							clinicFeeTotal -= Integer.parseInt(feeRecords[position].payAmt);
							selectedCount -= 1;
						}
					}
					// After a toggle the total and the coloured count are rebuilt; unchecking a 50
					// row from a total of 150 gives 100 and a count one lower.
					totalFeeView.setText(String.valueOf(clinicFeeTotal
							+ Integer.parseInt(bankFeeView.getText().toString())));
					totalView.setText(getResources().getString(R.string.PaymentTotal));
					String str1 = getString(R.string.PaymentTotalString);
					String str2 = "<font color='#EE0000'>" + selectedCount + "</font>";
					String str3 = getString(R.string.PaymentTotalCountString);
					totalView.setText(Html.fromHtml(str1 + str2 + str3 + "  "
							+ getResources().getString(R.string.PaymentTotal)));
				}
			});

			// 檢視細項
			holder.detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the receipt detail for this row's record.
					loadFeeDetail(position);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// 起始頁
		if (id == R.id.btn_m10i03_back) {
			// Leaving by the back button also clears the stored scan history.
			clearScanCache();
			finish();
		}
		// 銀行
		else if (id == R.id.tr_m10i03_Bank) {
			openBankSelection();
		}
		// 立即繳款
		else if (id == R.id.btn_pay) {
			confirmPayment();
		}
		// 掃一下
		else if (id == R.id.btn_m10i03_next) {
			startQrScan();
		}
		// 帳戶設定
		else if (id == R.id.btn_m10i03_Arrow2) {
			Intent accountIntent = new Intent(this, M11_I04_Account_Setting.class);
			accountIntent.putExtra("IDNumber", idNumber);
			accountIntent.putExtra("BankNo", bankNo);
			accountIntent.putExtra("BankName", bankName);
			accountIntent.putExtra("BankAccount", bankAccount);
			// Returns as request 103 with the bank number and name joined and the account.
			startActivityForResult(accountIntent, 103);
		}
		// 郵寄地址
		else if (id == R.id.txt_m10i03_total_fee) {
			Intent addressIntent = new Intent(this, M10_I04_Address.class);
			addressIntent.putExtra("hospitalID", hospitalId);
			addressIntent.putExtra("CityPosition", cityPosition);
			addressIntent.putExtra("CityDivPosition", cityDivPosition);
			addressIntent.putExtra("MailAddress", mailAddress);
			// Returns as request 104 with the address and the Checked flag that sets payMode.
			startActivityForResult(addressIntent, 104);
		}
		// 繳款須知
		else if (id == R.id.txt_m10i03_precautions) {
			openPrecautions();
		}
		else if (id == R.id.edt_m10i03_account_id) {
		}
		// 同意繳款須知
		else if (id == R.id.ck_m10i03_precautions) {
			CheckBox nowCbox = (CheckBox) view;				
			if(nowCbox.isChecked()){
			}
		}
	}
	// convert bitmap to base64
	private String toBase64Png(Bitmap bitmap, int width) {
		float scaleWidth = width == 101 ? 1 : ((float) width) / bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.setScale(scaleWidth, scaleWidth);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		newBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		return Base64.encodeToString(byteArray, Base64.NO_WRAP);
	}
	
	/**
	 * Enter pressed in the account field hides the keyboard and consumes the key; any other key is
	 * passed on.
	 */
	private class EnterKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent e) {	
			if ((e.getAction() == KeyEvent.ACTION_DOWN) 
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);			
				imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Sets the list's height to the sum of its measured rows plus 30 plus the dividers; three
	 * 100-pixel rows with a 2-pixel divider give 300 + 30 + 4 = 334.
	 */
	public static void fitListViewHeight(ListView myListView)
	{
		ListAdapter listViewAdapter = myListView.getAdapter();   
		if (listViewAdapter != null)
		{
			int totalHeight = 0;
			int totalWidth = View.MeasureSpec.makeMeasureSpec(
    				myListView.getWidth(), View.MeasureSpec.UNSPECIFIED); 
			View listViewChildItem = null;
			for (int i = 0; i < listViewAdapter.getCount(); i++)
			{
				// One row view is reused as convertView for every position, so layout params set
				// on the first row carry over to the rest.
				listViewChildItem = listViewAdapter.getView(i, listViewChildItem, myListView); 	
				if (i == 0)	{
					listViewChildItem.setLayoutParams(new ViewGroup.LayoutParams(
							totalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				listViewChildItem.measure(totalWidth, View.MeasureSpec.UNSPECIFIED); 
				listViewChildItem.getMeasuredHeight();
				totalHeight += listViewChildItem.getMeasuredHeight();
			}
			// 设置ListView
			ViewGroup.LayoutParams listViewLayoutParams = myListView.getLayoutParams(); 
			listViewLayoutParams.height = totalHeight + 30
					+ (myListView.getDividerHeight() * (listViewAdapter.getCount() - 1));
			myListView.setLayoutParams(listViewLayoutParams);
			myListView.requestLayout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in bindViews.
		finishReceiver.unregister();
	}

}
