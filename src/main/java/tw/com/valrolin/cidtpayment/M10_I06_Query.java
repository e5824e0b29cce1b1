/*
 * Lists a patient's payment records for one hospital and lets the user open a payment detail
 * screen or a certification screen for any row. onCreate reads the search inputs from the intent
 * extras and calls queryRecords. queryRecords fetches the records on a worker thread and hands
 * control to a local Handler that fills the list; for type "A" it then narrows the records to
 * those matching the passed transaction number. Each row's detail and certification buttons call
 * loadDetail or openCertification with the row position, and loadDetail's result comes back
 * through the field handler, which reads the shared records array and index. A finish-broadcast
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package tw.com.valrolin.cidtpayment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valrolin.cidtpayment.a.FeeRecord;
import tw.com.valrolin.cidtpayment.a.OpdRecord;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.BroadcastFinisher;
import tw.com.valrolin.cidtpayment.model.ConfirmDialog;
import tw.com.valrolin.cidtpayment.model.IdUtil;
import tw.com.valrolin.cidtpayment.model.SingleLineTextView;

public class M10_I06_Query extends FragmentActivity implements OnClickListener{

	/**
	 * Fee records from the last getPayInfo call. They are written on the worker thread in
	 * queryRecords, read by the adapter and both row actions, and replaced by the filtered subset
	 * for type "A".
	 */
	private FeeRecord[] records;
	/**
	 * Receipt rows from the last getReceiptList call in loadDetail; the handler uses only the
	 * first element.
	 */
	private OpdRecord[] patients;
	private ListView resultList;
	private TextView explainText;
	private ProgressDialog progressDialog;
	private ConfirmDialog dialogHelper;
	private Button backButton;
	private Button backButton2;
	private String hospitalId;
	private String hospitalName;
	private String transNo;
	/**
	 * Heading shown on every list row; onCreate sets it to the hospital name.
	 */
	private String listTitle;

	private String idNumber;
	private String idType;
	private String birthday;
	private String appSeqNo;
	private String transInfo;
	private String payInfoList;
	private String clinicNoList;
	
	/**
	 * When this equals "Y" (ignoring case) the first back button is hidden, otherwise the second;
	 * onCreate overwrites this initial value with the extra, which may be null.
	 */
	private String payFlag = "Y";
    BroadcastFinisher receiver;

	private String type;     //"A" or "Q" (default)
	/**
	 * Shared by loadDetail and the field handler, which reads its errorCode and errorMessage after
	 * the fetch; queryRecords uses its own instance instead.
	 */
	final BankPaymentApi api = new BankPaymentApi();
	/**
	 * Row position of the record whose detail is loading, set by loadDetail before the fetch
	 * starts so the handler can read records[index] afterwards.
	 */
	int index = 0;
	private FeeRecord[] filteredRecords;
	
    /**
     * Created while the activity is built, so its messages run on the main thread; it receives
     * loadDetail's completion signal and may safely touch views and start activities.
     */
    private Handler handler = new Handler()
    {	
		@Override
		public void handleMessage(Message msg) {   
			// An error code or no receipts ends with an error dialog and no navigation; the
			// progress dialog is dismissed on both paths.
			if( !api.errorCode.equals("")  || patients.length==0){
				progressDialog.dismiss();
				
		     	dialogHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), api.errorCode, api.errorMessage));
		     	return;
			}
			Bundle bundle = new Bundle();
			bundle.putString("hospitalID",  hospitalId);
			bundle.putString("hospitalName", hospitalName);
			bundle.putString("opdTimeName", patients[0].opdTimeName);
			bundle.putString("clinicNo",    patients[0].clinicNo);
			bundle.putString("opdDate",     patients[0].opdDate);
			bundle.putString("insuranceInfo",   patients[0].insuranceInfo);
			bundle.putString("deptName",      patients[0].deptName);
			bundle.putString("patientClass",  patients[0].patientClass);
			bundle.putString("doctorName",   patients[0].doctorName);
			bundle.putString("idNum",      patients[0].idNum);
			bundle.putString("idNum_hidden",patients[0].idNumHidden);
			bundle.putString("chartNo",      patients[0].chartNo);
			bundle.putString("patientName",       patients[0].patientName);
			bundle.putString("birthday",       patients[0].birthday);
			bundle.putString("sex",    patients[0].sex);
			// Accounts become a table in the extras: row 0 holds the three column headings as
			// account00 to account02, and account i's cells go to the keys "account"+i+"0" through
			// "account"+i+"2".
			bundle.putInt   ("a_count",patients[0].accounts.length);
			bundle.putString("account00", getResources().getString(R.string.PaymentCategory));
			bundle.putString("account01", getResources().getString(R.string.PaymentNHPay));
			bundle.putString("account02", getResources().getString(R.string.PaymentPPay));
			int i = 1;
			// Runs i from 1 to accounts.length inclusive while reading accounts[i-1]; with two
			// accounts this writes account10 to account12 and account20 to account22.
			while (i < (patients[0].accounts.length+1)) {
				// A line break is put before each "(" so a category such as "X(Y)" shows as "X"
				// above "(Y)".
				bundle.putString("account"+String.valueOf(i)+"0",  patients[0].accounts[i-1].category.replace("(", "\n("));
				bundle.putString("account"+String.valueOf(i)+"1",  patients[0].accounts[i-1].nhPay);
				bundle.putString("account"+String.valueOf(i)+"2",  patients[0].accounts[i-1].patientPay);
				i=i+1;
			}
			
			bundle.putString("receiptNo",  patients[0].receiptNo);
			bundle.putString("payAmt",     patients[0].payAmt);
			// transNo and receiveMedicineNo come from the chosen list row, not from the receipt.
			bundle.putString("transNo",     records[index].transNo);
			bundle.putString("transTime",  patients[0].transTime);
			bundle.putString("transInfo",transInfo);
			
			bundle.putString("type", type);		
			bundle.putString("receiveMedicineNo", records[index].receiveMedicineNo);
			
			Intent back = new Intent(M10_I06_Query.this, M10_I05_Pay_Detail.class);
			back.putExtras(bundle);
			
			startActivity(back);
			
			progressDialog.dismiss();
		}
    };    
    

    
    /**
     * Opens the certification screen for one list row using only values already in records, with
     * no network call here.
     */
    private void openCertification(int index) {
    	Bundle bundle = new Bundle();
    	bundle.putString("hospitalID",   hospitalId);
    	bundle.putString("hospitalName",       hospitalName);
    	
    	//outputYearDate
    	String year4Date = AppUtils.formatWeekdayDate(getApplicationContext(), records[index].opdDate, "yyyy/MM/dd", 5);

    	// The formatted date is joined directly to the time name to form a single opdDate string.
    	bundle.putString("opdDate",  year4Date + records[index].opdTimeName);
    	
    	bundle.putString("deptName",        records[index].deptName);
    	bundle.putString("doctorName",     records[index].doctorName);
    	String number =records[index].receiveMedicineNo;

    	if(number==null  ||  number.equals(""))
    	{
    		number=null;
    	}
    	else
    	{
    		
    		number = number +  getString(R.string.PaymentUnit_No);
    	}
    	bundle.putString("receiveMedicineNo",records[index].receiveMedicineNo);
    	// The certification screen fetches the receipt again by this clinic number.
    	bundle.putString("clinicNo",  records[index].clinicNo);
        bundle.putString("payAmt",    records[index].payAmt);
        
		Intent back = new Intent(M10_I06_Query.this, M10_I08_Certification.class);
		back.putExtras(bundle);
		
		startActivity(back);
	}
    
    
    /**
     * Loads the receipt for one row. The position is stored in the index field and a modal
     * progress dialog is shown. A worker thread then fetches by the row's clinic number and
     * signals the field handler, which dismisses the dialog.
     */
    private void loadDetail(final int index)
    {
    	Log.d("", String.format("%d", index));
    	M10_I06_Query.this.index = index;

    	progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
		new Thread()
		{
	 		public void run()
	 		{			
	 			patients = api.getReceiptList(hospitalId, records[index].clinicNo, "Y", "zh-TW", "1");
	 			handler.sendEmptyMessage(0);
	 		}
		}.start();
    }
	
	/**
	 * Fetches the fee records for the patient given in the intent and shows them. The network call
	 * runs on a worker thread, and the local Handler, created here on the main thread, updates the
	 * list when the thread signals.
	 */
	private void queryRecords() 
	{
		// This local instance shadows the api field, so the handler below checks this call's error
		// state.
		final BankPaymentApi api = new BankPaymentApi();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
		
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {				
				// A non-empty error code shows an error dialog but does not return, so the list
				// step below still runs.
				if (api.errorCode != null && !api.errorCode.equals(""))
				{
					progressDialog.dismiss();
					
					dialogHelper.showTitledMessage("", AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", api.errorMessage), 
							new OnCancelListener(){
								public void onCancel(DialogInterface arg0) {
							}});
				}
		    	else
		    	{
		    		com.flurry.android.FlurryAgent.logEvent("Record_search_success");   //Flurry analytics event
		    	}
				
				progressDialog.dismiss();
                // An empty result shows a no-data message instead of a list.
                if (records.length == 0)
                {                
					dialogHelper.showTitledMessage("", AppUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentNoDataFound)), 
							new OnCancelListener(){
								public void onCancel(DialogInterface arg0) {
							}});                
                }
                else
                { 
                	// The adapter reads the records field on every call, so the rows it builds use
                	// whatever array the field holds at that moment, including the filtered one
                	// set below.
                	RecordAdapter adapter = new RecordAdapter(M10_I06_Query.this);     
                	resultList.setAdapter(adapter);
                	
                	if(type.equalsIgnoreCase("A"))
                	{
                		ArrayList<Integer>   arrayList = new ArrayList<Integer>();
                		FeeRecord[] filteredRecord;    
                		
                		// count ends at the number of matches minus one, so count >= 0 means at
                		// least one record matched transNo.
                		int count = -1;
                		
                 		// Example: transNos [T1, T2, T1] with transNo T1 give arrayList [0, 2],
                 		// count 1, and a filtered array of records[0] and records[2]; with no
                 		// match, records stays as it was.
                 		for(int i=0; i <records.length;  i++)
                		{
                			if(records[i].transNo.equals(transNo))  
                			{
                				count ++;
                				arrayList.add(i);
                			}
                		}
                 		if(count >= 0)
                 		{
                 			filteredRecord = new FeeRecord[arrayList.size()];
                 			
                 			int i = 0;
                 			while(i <arrayList.size())
                    		{
                    			filteredRecord[i] = records[arrayList.get(i)];
                        		i++;
                    		}

                 			filteredRecords = filteredRecord;
                 			
                 			records = filteredRecords;
                 		}
                	}
                }
			}
		};
		
		
		
		
		new Thread()
		{
	 		public void run()
	 		{
	 			// Type "A" sends the idType from the intent; other types send it too when it was
	 			// passed, and otherwise work it out from the ID number.
	 			if (type.equalsIgnoreCase("A")) {
		 			records = api.getPayInfo(hospitalId, 
		 										idNumber, 
		 										String.valueOf(idType),	
		 										birthday, 
		 										"", 
		 										"", 
		 										"Y", 
		 										"zh-TW", 
		 										"1");    			
	 			}
	 			else {
		 			records = api.getPayInfo(hospitalId, 
		 										idNumber, 
		 										String.valueOf(idType != null ? idType : IdUtil.getIdType(idNumber)),
		 										birthday, 
		 										"", 
		 										"", 
		 										"Y", 
		 										"zh-TW", 
		 										"1");    			
	 			}
	 			
				// The handler is signalled only after records has been assigned.
				handler.sendEmptyMessage(0);
	 		}
		}.start();
	}
	
    /**
     * Holds a row's child views so a recycled row skips the findViewById lookups; it is stored as
     * the row's tag.
     */
    public final class ViewHolder
	{
		SingleLineTextView hospitalTitleView;
		SingleLineTextView dateView;
		SingleLineTextView divView;
		SingleLineTextView doctorView;
		SingleLineTextView sumView;
		Button medicineNoButton;
	    Button detailButton;			
		Button certButton;
	}
	
	/**
	 * Builds list rows directly from the records field; getItem and getItemId return fixed
	 * placeholders, so rows rely only on their position.
	 */
	private class RecordAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		public RecordAdapter(Context context){
	        this.inflater = LayoutInflater.from(context);
	    }
		
		public int getCount() {
			// The count follows whatever array records currently holds.
			return records.length;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder viewHolder;
			
			// A null convertView means a new row, so the layout is inflated and its views cached
			// in a ViewHolder tag; otherwise the cached holder is reused.
			if( convertView==null)
			{
				convertView = inflater.inflate(R.layout.m10_i06_query_list_item, null);
		        
				viewHolder = new ViewHolder();
		        viewHolder.hospitalTitleView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i06_item_hospitalTitle);
	            viewHolder.dateView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i06_item_date);
		        viewHolder.divView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i06_item_div);
		        viewHolder.doctorView = (SingleLineTextView) convertView.findViewById(R.id.txt_m10i06_item_doctor);
		        viewHolder.medicineNoButton=(Button) convertView.findViewById(R.id.btn_payment_medicineNo);
		        viewHolder.sumView= (SingleLineTextView) convertView.findViewById(R.id.txt_m10i06_sum);
	            viewHolder.detailButton = (Button) convertView.findViewById(R.id.btn_m10i06_detail);	            
 	            viewHolder.certButton = (Button) convertView.findViewById(R.id.btn_payment_cert);
  		        convertView.setTag(viewHolder);
			} 
			else 
	        {  //convertView!=null  
				viewHolder = (ViewHolder) convertView.getTag();  
	        }  
			
			//set alternative drawable for each row	
            if(records.length  ==  1) {
				convertView.setBackgroundResource(R.drawable.payment_img_form_bg_p7);		
            }else {
            	if(position == 0) {
    				convertView.setBackgroundResource(R.drawable.payment_table3_top);		
            	}else if(position== (records.length -1) ) {	
    				convertView.setBackgroundResource(R.drawable.payment_table3_bottom);		
            	}else{
            		convertView.setBackgroundResource(R.drawable.payment_table3_mid);		
            		
            	}	
            }

            viewHolder.hospitalTitleView.setText(listTitle);
            //outputYearDate
        	String year4Date = AppUtils.formatWeekdayDate(getApplicationContext(), records[position].opdDate, "yyyy/MM/dd", 5);
            
            
            viewHolder.divView.setText(records[position].deptName);
            viewHolder.doctorView.setText(records[position].doctorName);
            viewHolder.dateView.setText(year4Date + records[position].opdTimeName);
            viewHolder.sumView.setText(records[position].payAmt);
            // Listeners are set again on every bind so a recycled row acts on its current
            // position, not the one it was first built for.
            viewHolder.detailButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) {
		    		loadDetail(position);				    	
				}
			});

            viewHolder.certButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) {
		    		openCertification(position);				    	
				}
			});

            // The pick-up number button is shown only when the number is not the empty string;
            // INVISIBLE keeps its space in the row layout.
            final String medicineNo = records[position].receiveMedicineNo;
            if (!"".equals(medicineNo)) {
            	viewHolder.medicineNoButton.setVisibility(View.VISIBLE);    
                viewHolder.medicineNoButton.setOnClickListener(new OnClickListener()
    			{
    				public void onClick(View arg0) {
						// The literal text "u000a" in the number is turned into a line break, so
						// "12u000a34" shows on two lines.
						String medicineNo2 = medicineNo.replace("u000a", "\n");
    		    		dialogHelper.showTitledMessageWithGravity(medicineNo2, getString(R.string.PaymentPicUpNumber), 
																 null,  Gravity.LEFT);			    	
    				}
    			});             	
            } else {
            	viewHolder.medicineNoButton.setVisibility(View.INVISIBLE);
            }
	        return convertView;
		}
	}
	
    /**
     * Back does not call super; it sends the finish broadcast that the receiver registered in
     * onCreate listens for.
     */
    @Override
	public void onBackPressed() 
    {       
    	sendBroadcast(new Intent(BroadcastFinisher.finishAction));
    }
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_m10i06_back)
        {
        	// Type "A" goes back to the entry screen with the hospital; other types simply close
        	// this screen.
        	if (type.equalsIgnoreCase("A")) {
        	    // The entry screen is started on top without finishing this one.
        	    Bundle bundle = new Bundle();
        	    bundle.putString("hospitalID", hospitalId);
        	    bundle.putString("hospitalName", hospitalName);
        	    Intent back = new Intent(M10_I06_Query.this, M10_I02_ID_Enter.class);
        	    back.putExtras(bundle);
    		startActivity(back);        	
            }else
            {    	
        	
                finish();
            }
        }
        else if ( id== R.id.btn_m10i06_back2)
        {  
        	// The second back button returns to the entry screen with FLAG_ACTIVITY_CLEAR_TOP. If
        	// that screen is already in the task, the activities above it are closed instead of a
        	// new copy being stacked.
        	Bundle bundle = new Bundle();
		    bundle.putString("hospitalID", hospitalId);
		    bundle.putString("hospitalName", hospitalName);
		    
    	    Intent i = new Intent(M10_I06_Query.this, M10_I02_ID_Enter.class);
    	    i.putExtras(bundle);
    	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    //clear activities on top
    	    startActivity(i); 
        }
	}
	
	/**
	 * Reads the search inputs from the extras, so the extras bundle must be present; type defaults
	 * to "Q" and appSeqNo to the empty string when they are missing.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m10_i06_query_list);
		
		dialogHelper = new ConfirmDialog(this);
		Bundle extras = this.getIntent().getExtras();
		
		hospitalId = extras.getString("hospitalID");
		hospitalName = extras.getString("hospitalName");
		idNumber = extras.getString("IDNumber");
		idType = extras.getString("idType");
		birthday = extras.getString("Birthday");
		appSeqNo = (extras.getString("AppSeqNo") ==  null) ? "" : extras.getString("AppSeqNo")  ;
		transInfo = extras.getString("transInfo");
		payFlag = extras.getString("payFlag");
		String payMsg = extras.getString("payMsg");
		type= (extras.getString("type") ==  null) ? "Q" : extras.getString("type")  ;
		
		explainText = (TextView) findViewById(R.id.textView1);
		String explain = getString(R.string.PaymentQueryExplain2);        
		explainText.setText(explain);       
		
		// Type "A" also takes a transaction number, used later to filter the results, and shows a
		// different explanation text.
		if (type.equalsIgnoreCase("A")) {
			transNo = extras.getString("transNo");	
			payInfoList = extras.getString("strMyPayInfoList");				
			clinicNoList = extras.getString("clinicNoList");							
			explain = getString(R.string.PaymentQueryExplain3);        
        explainText.setText(explain)    ;    
        }

		resultList = (ListView)   findViewById(R.id.lst_m10i06_feelist);
		
		listTitle = hospitalName;
		
		backButton2 = (Button) findViewById(R.id.btn_m10i06_back2);   
    	backButton2.setOnClickListener(this);               
		backButton = (Button) findViewById(R.id.btn_m10i06_back);   
    	backButton.setOnClickListener(this);    
	    
		// Exactly one back button stays visible: a payFlag of "Y" keeps the second, and anything
		// else, null included, keeps the first.
		if(payFlag != null && payFlag.equalsIgnoreCase("Y"))
    	{
			backButton.setVisibility(View.GONE);
    	}   
    	else  
    	{
    		backButton2.setVisibility(View.GONE);
    	}
    	
    	// The receiver is registered before the query starts and unregistered in onDestroy.
    	receiver = new BroadcastFinisher(this, this);
        receiver.register(BroadcastFinisher.finishAction);
    	queryRecords();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		receiver.unregister();
	}
}
