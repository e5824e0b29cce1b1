/*
 * Lets the user choose whether to have mail sent and, if so, pick a city, a district and a street
 * address, then returns these to the calling activity as result extras. City and district lists
 * come from the city and city_divition tables in the local pay.db database, which are seeded from
 * CSV assets the first time they are needed. Picking a city reloads the district spinner from that
 * city's rows. When the launching intent carries a MailAddress, the toggle, the city and district
 * selections and the address field are restored from the extras.
 */
package tw.com.valrolin.cidtpayment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.com.valrolin.cidtpayment.a.Status2;

public class M10_I04_Address extends FragmentActivity implements View.OnClickListener
{

	private EditText addressField;
	private TextView mailNoticeView;
	private Button backButton;
	private Button saveButton;
	private ToggleButton mailToggle;
	private LinearLayout mailFieldsLayout;
	private Spinner citySpinner;
	private Spinner cityDivSpinner;
	
	/**
	 * Parallel arrays indexed by spinner position: cityIds[i] is the id of the name shown at city
	 * position i, and cityDivIds/cityDivNames line up the same way for the district spinner.
	 */
	private String[] cityIds;
	private String[] cityNames;
	private String[] cityDivIds;
	private String[] cityDivNames;
	
	private ProgressDialog progressDialog;
	
	private Status2 serviceFeeHolder;

	private String hospitalId;
	
	/**
	 * Holds "true" or "false" to match the toggle; it is sent back as the Checked extra and
	 * decides what the back button returns.
	 */
	private String mailChecked; 
	
	/**
	 * Positions come from the launching intent as decimal strings; cityDivPosition is set to null
	 * once the user picks a city other than the restored one.
	 */
	private String cityPosition;
	private String cityDivPosition;
	
	private String mailAddress;

		
	private void showServiceFeeNotice()
	{	
		// The progress dialog is modal and stays up until the handler below runs.
		progressDialog = ProgressDialog.show(M10_I04_Address.this, "", getString(R.string.PaymentLoading), true);		
		// The handler is created on the UI thread because onCreate calls this method, so
		// handleMessage may touch views; the fee is read from serviceFeeHolder when the message is
		// handled, not when the thread starts.
		final Handler handler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
			progressDialog.dismiss();
			mailNoticeView.setText("#需加收行政處理與郵寄掛號費" + serviceFeeHolder.serviceFee + "元");
			}
		};			
    	new Thread() {
    		@Override
            public void run() {
    			handler.sendEmptyMessage(0);
    		}
    	}.start();		
	}
	
	private void submitAddress()
	{
		// City position 0 counts as no city chosen, so the first city row acts as a placeholder;
		// both checks apply only while mail is on.
		if ( mailToggle.isChecked() && citySpinner.getSelectedItemPosition()==0 )
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(M10_I04_Address.this);
        	builder.setMessage(R.string.PaymentPleaseSelectCity);
        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
        	});
        	builder.create();
        	builder.show();
        	// Returning here keeps the activity open; the dialog's OK button only dismisses it.
        	return;
        }
		if ( mailToggle.isChecked() && addressField.getText().toString().trim().length()==0 )
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(M10_I04_Address.this);
        	builder.setMessage(R.string.PaymentPleaseInputAddress);
        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
        	});
        	builder.create();
        	builder.show();
        	return;
        }
		
		// The data travels in the extras; the component is simply set to this activity's own
		// class.
		Intent intent = new Intent(M10_I04_Address.this, M10_I04_Address.this.getClass());
		Bundle bundle = new Bundle();
		bundle.putString("Checked", mailChecked);
		// Zip is the div_id at the district spinner's position; the two positions below are stored
		// as strings because onCreate reads them back with getString and Integer.valueOf.
		bundle.putString("Zip", cityDivIds[cityDivSpinner.getSelectedItemPosition()]);
		bundle.putString("MailAddress", addressField.getText().toString().trim());
		bundle.putString("serviceFee", serviceFeeHolder.serviceFee);
		bundle.putString("CityPosition", String.valueOf(citySpinner.getSelectedItemPosition()));		
		bundle.putString("CityDivPosition", String.valueOf(cityDivSpinner.getSelectedItemPosition()));		
		intent.putExtras(bundle);
		setResult(FragmentActivity.RESULT_OK, intent);
		this.finish();
	}
	private void toggleMailFields()
	{
		// Hiding the layout also hides the save button, so submitAddress can only be reached while
		// mail is on.
		if(mailToggle.isChecked()){
			mailChecked="true";
			mailFieldsLayout.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
		}else{			
			mailChecked="false";
			mailFieldsLayout.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
		
	}
	
	private void loadCityData()
	{
		// Cities must be loaded first, because loadCityDivisions indexes cityIds by the city
		// spinner's current selection.
		loadCities();
		loadCityDivisions();
	}
	
	/**
	 * Creates the city and city_divition tables when missing and fills them once from the assets
	 * city.csv and city_divition.csv, one comma-separated row per line in column order.
	 */
	private void createCityTables(SQLiteDatabase db_pay)
	{
		db_pay.execSQL("create table if not exists city(city_id text, city_name text)");
		db_pay.execSQL("create table if not exists city_divition(div_id text, city_id text, div_name text)");
		// The row count of city alone decides whether to seed, so city_divition is only filled in
		// the same pass as city.
		if (DatabaseUtils.queryNumEntries(db_pay, "city") > 0)
			return;
		// Both tables are filled inside one transaction and marked successful only after both
		// fills return.
		db_pay.beginTransaction();
		fillTable(db_pay, "city", "insert into city values(?,?)");
		fillTable(db_pay, "city_divition", "insert into city_divition values(?,?,?)");
		db_pay.setTransactionSuccessful();
		db_pay.endTransaction();
	}

	private void fillTable(SQLiteDatabase db_pay, String table, String insertSql)
	{
		try {
			// Opens the asset named after the table, for example city.csv, and reads it as UTF-8
			// one line at a time.
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(table + ".csv"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				db_pay.execSQL(insertSql, line.split(","));
			reader.close();
		} catch (IOException e) {
			// Read failures surface as an unchecked exception instead of leaving the spinners
			// partly filled.
			throw new RuntimeException(e);
		}
	}

	private void loadCities()
	{	
		int k=0;
		// The database is opened by absolute path in the app's database directory and closed again
		// before the adapter is built.
		SQLiteDatabase db_pay = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("pay.db").getPath(), null);
		createCityTables(db_pay);
		Cursor db_cursor = db_pay.rawQuery("select city_id,city_name from city", null);
		
	    // The arrays start empty so an empty table gives an empty spinner; otherwise they are
	    // sized from getCount and filled in query order, with k as the row index.
	    cityIds = new String [0];
	    cityNames = new String [0];
	    if (db_cursor.moveToFirst()){
	    	cityIds = new String [db_cursor.getCount()];	    	
	    	cityNames = new String [db_cursor.getCount()];
	    	do {    

	    		cityIds[k] = db_cursor.getString(db_cursor.getColumnIndex("city_id"));
	    		cityNames[k] = db_cursor.getString(db_cursor.getColumnIndex("city_name"));
	    		k++;
	    	} while (db_cursor.moveToNext());	
	    }	
	    db_cursor.close();
	    db_pay.close();
	    
	    // The adapter holds cityNames; cityIds stays aligned with it by position.
	    ArrayAdapter <String> spinnerAdapter = new ArrayAdapter<String>(M10_I04_Address.this, R.layout.spinner_style,cityNames );
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    citySpinner.setPrompt(getString(R.string.PaymentCity));
	    citySpinner.setAdapter(spinnerAdapter);
	}
	
	private void loadCityDivisions()
	{
		int k=0;
		SQLiteDatabase db_pay = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("pay.db").getPath(), null);		
	    // Only districts whose city_id equals the id at the selected city position are read; each
	    // call replaces the adapter, so the district selection goes back to the first entry.
	    Cursor db_cursor = db_pay.rawQuery("select div_id,city_id,div_name from city_divition where city_id=?", new String[] { String.valueOf(cityIds[citySpinner.getSelectedItemPosition()]) });
		   
	    cityDivIds = new String [0];
	    cityDivNames = new String [0];
	    if (db_cursor.moveToFirst())
	    {
	    	cityDivIds = new String [db_cursor.getCount()];	    	
	    	cityDivNames = new String [db_cursor.getCount()];
	    	do 
	    	{    
	    		cityDivIds[k] = db_cursor.getString(db_cursor.getColumnIndex("div_id"));
	    		cityDivNames[k] = db_cursor.getString(db_cursor.getColumnIndex("div_name"));
	    		k++;
	    	} while (db_cursor.moveToNext());	
	    }
	    db_cursor.close();
	    db_pay.close();
	    
	    
	    ArrayAdapter <String> spinnerAdapter = new ArrayAdapter<String>(M10_I04_Address.this, R.layout.spinner_style,cityDivNames );
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    cityDivSpinner.setPrompt(getString(R.string.PaymentCitydivition));
	    cityDivSpinner.setAdapter(spinnerAdapter);
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();		
		if ( id == R.id.btn_m10i04_back )
		{
			// With mail off the caller gets RESULT_OK and Checked=false; with mail on, finish runs
			// without a result set here, so the caller gets whatever result was set before, or
			// RESULT_CANCELED if none was.
			if ( mailChecked.equalsIgnoreCase("false") )
			{
				Intent intent = new Intent(M10_I04_Address.this, M10_I04_Address.this.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("Checked", mailChecked);
				intent.putExtras(bundle);
				setResult(FragmentActivity.RESULT_OK, intent);					
			}
			this.finish();		
		}
		else if ( id == R.id.tb_m10i04_mail )
			toggleMailFields();
		else if ( id == R.id.btn_m10i04_save )
			submitAddress();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i04_address);
		// The extras are read before the views are bound; cityPosition and cityDivPosition are
		// needed later by the city listener.
		Bundle bundle = getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID");
		cityPosition = bundle.getString("CityPosition");
		cityDivPosition = bundle.getString("CityDivPosition");
		mailAddress = bundle.getString("MailAddress");
		
		
		addressField = (EditText)findViewById(R.id.edt_m10i04_address);
		
		mailNoticeView = (TextView)findViewById(R.id.tv_m10i04_mailNotice);
		backButton = (Button)findViewById(R.id.btn_m10i04_back);
		backButton.setOnClickListener(this);
		
		saveButton = (Button)findViewById(R.id.btn_m10i04_save);
		saveButton.setOnClickListener(this);
		
		citySpinner=(Spinner)findViewById(R.id.cmb_m10i04_city);	
		cityDivSpinner=(Spinner)findViewById(R.id.cmb_m10i04_citydivition);
		
		mailFieldsLayout = (LinearLayout)findViewById(R.id.ll_m10i04_LL1);
		
		mailToggle = (ToggleButton)findViewById(R.id.tb_m10i04_mail);
		mailToggle.setOnClickListener(this);
		
		// The listener must be attached before loadCityData sets the adapter, because Android
		// reports the initial selection to it as well.
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int position, long id) {
				loadCityDivisions();
				// A district restored in onCreate is applied once its city's districts are loaded;
				// choosing another city drops it.
				if (cityDivPosition != null && String.valueOf(position).equals(cityPosition)) {
					cityDivSpinner.setSelection(Integer.valueOf(cityDivPosition).intValue());
				} else {
					cityDivPosition = null;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		serviceFeeHolder = new Status2();
		showServiceFeeNotice();
		loadCityData();
		// Restore example: CityPosition "3" and CityDivPosition "2" select city 3; the listener
		// then receives position 3, "3".equals("3") holds, and district 2 is selected.
		if(mailAddress!=null)
		{
			mailChecked="true";
			mailToggle.setChecked(true);
			toggleMailFields();
			// This selection fires the city listener at the next layout; it reloads the districts
			// and then applies CityDivPosition to that city's list.
			citySpinner.setSelection(Integer.valueOf(cityPosition).intValue());
			addressField.setText(mailAddress.trim());	
		}
		else
			mailChecked="false";
	}

}
