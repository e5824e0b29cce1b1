/*
 * Shows the result of a payment using only values passed in the launching intent's extras.
 * onCreate fills the transaction header, hiding the transaction number and time rows when either
 * is empty. It then appends one three-cell table row for each account entry and a final total row,
 * and last fills the patient and visit fields through populateFields. The back button returns to
 * M10_I02_ID_Enter, clearing the activities above it; finish closes this screen; btn_sure opens
 * M10_I03_Fee_List with type "SF".
 */
package tw.com.valrolin.cidtpayment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.SingleLineTextView;

public class M10_I05_Pay_Detail extends FragmentActivity implements View.OnClickListener
{
    private TextView receiptNoView;
    private TextView transMessageView;
    private TextView consultDateView;
    private TextView divView;
    private TextView doctorView;
    private TextView idView;
    private TextView idHiddenView;    
    private TextView nameView;
    private TextView chartNoView;
    private TextView birthdayView;
    private TextView genderView;
    private TableRow transNoRow;
    private TableRow transTimeRow;
    private TextView transNoView;
    private TextView transTimeView;
    private TextView transNoLabelView;
    private TextView transTimeLabelView;
    private TextView patientTypeView;
    private TextView clinicTypeView;
    private TextView receiptNoAltView;
	// 收據種類
	private String type;
    private String hospitalId;
    private String hospitalName;
    
    private String transInfo;
    private String receiptNo; // 收據號碼
    private String billRecNo; // 收據列印編號
    private String transNo; // 交易編號
    private String transTime; // 交易時間
    private String opdTimeName; // 看診時段
    private String clinicNo; // 看診診次
    private String opdDate; // 看診日期
    private String deptName; // 科別名稱
    private String doctorName; // 醫生姓名
    private String idNum; // 身分字號
    private String idNumHidden; // 身分字號Hidden  
    private String chartNo; // 病歷號碼
    private String patientName; // 病患姓名
    private String birthday; // 出生日期
    private String sex; // 性別
    private String helPartAmt; // 基本健保部分負擔
	private String drugPartAmt; // 特別健保部分負擔
	private String regAmt; // 掛號費
	private String payAmt; // 應繳總金額
	private String insuranceInfo; // 保險資訊
	private String patientClass; // 病人分類
	/**
	 * accountCount rows of three strings each, one row per table line and one column per cell,
	 * read from extras named "account" + (row+1) + column.
	 */
	private String[][] accounts;
	private int accountCount;
	
	private Button backButton;
	
	private Button finishButton;
	
	private SingleLineTextView createCell(String text, int align, String color, int padding, int bgId, int weight)
	{
					
		// Each cell is a single-line text view added to a row of TableLayout1 by onCreate.
		SingleLineTextView cell = new SingleLineTextView(M10_I05_Pay_Detail.this);
		
		TableRow lastRow = (TableRow)findViewById(R.id.tableRow100);		
		// measure(0, 0) measures tableRow100 with unspecified size, so its content width is the
		// basis for every cell, and the row is measured again on each call.
		lastRow.measure(0, 0);

		// Integer division comes first: a measured width of 725 with weight 3 gives 725 / 10 = 72,
		// then 72 * 3 = 216. The weight set below also shares any leftover row space among cells
		// in proportion.
		int width = lastRow.getMeasuredWidth() / 10 *  weight; 
		TableRow.LayoutParams cell_param = new TableRow.LayoutParams(width , TableRow.LayoutParams.FILL_PARENT);
	
		cell_param.setMargins(0,0,0,0);
		cell_param.weight = weight;
		
		cell.setLayoutParams(cell_param);
		cell.setPadding(padding, 0, 0, 0);
		// Vertical centering is always applied, and the caller's alignment is OR-ed in.
		cell.setGravity(Gravity.CENTER_VERTICAL | align );
		cell.setText(text);
		// Color.parseColor takes the "#RRGGBB" strings passed by onCreate and throws
		// IllegalArgumentException on any other form.
		cell.setTextColor(Color.parseColor(color));
		cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		cell.setBackgroundResource(bgId);
		return cell;

	}
	
	/**
	 * This must run after onCreate has both read the extras and looked up the views. The birthday
	 * and visit date go through AppUtils.formatWeekdayDate with the same pattern but different
	 * last arguments, 99 and 5.
	 */
	private void populateFields()
	{
		nameView.setText(patientName);
		idView.setText(idNum);
		idHiddenView.setText(idNumHidden);
		birthdayView.setText(AppUtils.formatWeekdayDate(getApplicationContext(),birthday,"yyyy/MM/dd",99));
		genderView.setText(sex);
		consultDateView.setText(AppUtils.formatWeekdayDate(getApplicationContext(),opdDate, "yyyy/MM/dd",5));
		patientTypeView.setText(insuranceInfo);
		divView.setText(deptName);
		clinicTypeView.setText(patientClass);
		doctorView.setText(doctorName);
		chartNoView.setText(chartNo);
	}		
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if ( id == R.id.btn_m10i05_back )
		{
			Bundle bundle = new Bundle();
			// Only the hospital id and name are passed on; the rest of this screen's data is not
			// carried back.
			bundle.putString("hospitalID", hospitalId);
			bundle.putString("hospitalName", hospitalName);
			// CLEAR_TOP removes the activities above an existing M10_I02_ID_Enter instead of
			// stacking a new one.
			Intent intent = new Intent(M10_I05_Pay_Detail.this, M10_I02_ID_Enter.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if ( id == R.id.btn_m10i05_finish )
		{
			this.finish();
		}
		else if ( id == R.id.btn_sure )
		{
			Bundle bundle = new Bundle();
			bundle.putString("hospitalID", hospitalId);
			// The fee list is opened with the fixed type "SF" instead of this screen's own type
			// extra.
			bundle.putString("type", "SF");
			Intent iintent = new Intent(this, M10_I03_Fee_List.class);
			iintent.putExtras(bundle);
			startActivity(iintent);
		}				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i05_pay_detail);

		backButton = (Button) findViewById(R.id.btn_m10i05_back);
		backButton.setOnClickListener(this);
		
		finishButton = (Button) findViewById(R.id.btn_m10i05_finish);
		finishButton.setOnClickListener(this);
		
		// Every value shown comes from this bundle; no field is loaded from elsewhere.
		Bundle bundle = this.getIntent().getExtras();
		type = bundle.getString("type");
		

		transMessageView = (TextView) findViewById(R.id.txt_m10i05_trans_message1);
		transInfo = bundle.getString("transInfo");		
		transMessageView.setText(transInfo);
		
		receiptNoView = (TextView)findViewById(R.id.txt_m10i05_receiptNo1);
		receiptNo = bundle.getString("receiptNo");
		receiptNoView.setText(receiptNo);
		
		transNoRow = (TableRow)findViewById(R.id.tableRow2);
		transTimeRow = (TableRow)findViewById(R.id.tableRow3);
		transNo = bundle.getString("transNo");	
		transNoView = (TextView)findViewById(R.id.txt_m10i05_trans_no1);
		transNoLabelView = (TextView)findViewById(R.id.txt_m10i05_trans_no);
		transTime = bundle.getString("transTime");
		transTimeView = (TextView)findViewById(R.id.txt_m10i05_trans_time1);
		transTimeLabelView = (TextView)findViewById(R.id.txt_m10i05_trans_time);
		// "".equals(null) is false, so the rows are hidden only when an extra is present but
		// empty; an empty number or time hides both rows together.
		if("".equals(transNo) || "".equals(transTime))
		{
			transNoRow.setVisibility(View.GONE);
			transTimeRow.setVisibility(View.GONE);
		}
		else
		{
			transNoView.setText(transNo);
			transTimeView.setText(transTime);
		}

		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		opdTimeName = bundle.getString("opdTimeName");
		clinicNo = bundle.getString("clinicNo");
		opdDate = bundle.getString("opdDate");
		deptName = bundle.getString("deptName");
		doctorName = bundle.getString("doctorName");
		idNum = bundle.getString("idNum");
		idNumHidden = bundle.getString("idNum_hidden");
		chartNo = bundle.getString("chartNo");
		patientName = bundle.getString("patientName");
		birthday = bundle.getString("birthday");
		sex = bundle.getString("sex");
		insuranceInfo = bundle.getString("insuranceInfo");
		patientClass = bundle.getString("patientClass");
		
		billRecNo = bundle.getString("billRecNo");
		regAmt = bundle.getString("regAmt");
		helPartAmt = bundle.getString("helPartAmt");
		drugPartAmt = bundle.getString("drugPartAmt");
		// Bundle.getInt returns 0 for a missing key, which yields no account rows and leaves only
		// the total row.
		accountCount = bundle.getInt("a_count");
		accounts = new String[accountCount][3];
		for (int i=0; i<accountCount; i++ )
		{
			for ( int k=0; k<3; k++ )
				accounts[i][k] = bundle.getString("account"+String.valueOf(i+1)+String.valueOf(k));
		}
		
		TableLayout tl = (TableLayout)findViewById(R.id.TableLayout1);
		TableRow[] rows = new TableRow[accountCount];
		for (int i=0; i<accountCount; i++ )
		{	
			rows[i] = new TableRow(this);
			TableRow.LayoutParams row_param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);			
			rows[i].setLayoutParams(row_param);
			// The first column uses a different color and a 10-pixel left padding; all three cells
			// have weight 3, so each is three tenths of the measured row width.
			rows[i].addView(createCell(accounts[i][0], Gravity.CENTER, "#196390", 10, R.drawable.img_payment_detail_mid_01,3));
			rows[i].addView(createCell(accounts[i][1], Gravity.CENTER, "#6a9d3e", 0, R.drawable.img_payment_detail_mid_02,3));
			rows[i].addView(createCell(accounts[i][2], Gravity.CENTER, "#6a9d3e", 0, R.drawable.img_payment_detail_mid_03,3));			
			tl.addView(rows[i], new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));	
		}
		payAmt = bundle.getString("payAmt");
		
		// The total row repeats the same three-column layout: the fee label, an empty middle cell
		// and payAmt, each with its own bottom-edge background.
		TableRow lastRow = new TableRow(this);
		TableRow.LayoutParams last_row_param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);			
		lastRow.setLayoutParams(last_row_param);
		lastRow.addView(createCell(getResources().getString(R.string.PaymentFee), Gravity.CENTER, "#196390", 10, R.drawable.img_payment_detail_down_01,3));
		lastRow.addView(createCell("", Gravity.CENTER, "#6a9d3e", 0, R.drawable.img_payment_detail_down_02,3));			
		lastRow.addView(createCell(payAmt, Gravity.CENTER, "#6a9d3e", 0, R.drawable.img_payment_detail_down_03,3));
		tl.addView(lastRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));	
		consultDateView = (TextView)findViewById(R.id.txt_m10i05_consting_date1);
		divView = (TextView)findViewById(R.id.txt_m10i05_div1);
		doctorView = (TextView)findViewById(R.id.txt_m10i05_consult_doctor1);
		idView = (TextView)findViewById(R.id.txt_m10i05_id1);
		idHiddenView = (TextView)findViewById(R.id.txt_m10i05_id1);		
		chartNoView = (TextView)findViewById(R.id.txt_m10i05_chartNo1);
		nameView = (TextView)findViewById(R.id.txt_m10i05_name);
		birthdayView = (TextView)findViewById(R.id.txt_m10i05_birthday1);
		genderView = (TextView)findViewById(R.id.txt_m10i05_gender1);
		patientTypeView = (TextView)findViewById(R.id.txt_m10i05_patient_type1);
		clinicTypeView = (TextView)findViewById(R.id.txt_m10i05_clinic_type1);
		receiptNoAltView = (TextView)findViewById(R.id.txt_m10i05_receiptNo1);
				
		// Called last because it needs both the extras read above and the view references looked
		// up just before.
		populateFields();
	}
}
