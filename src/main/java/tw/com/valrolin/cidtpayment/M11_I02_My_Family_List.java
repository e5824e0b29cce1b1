/*
 * Lists family members held by MemberRepository as rows with photo, name and a pay-state check
 * icon, and acts on row taps by the "fun" extra: "familyAccount" opens a fee list, "query" opens a
 * query page for unpaid members, "edit" opens the member editor, and "reg" returns the member to
 * the caller. onCreate runs initViews, then readArguments, registers a BroadcastFinisher and calls
 * loadFamilies; readArguments needs the views found by initViews. The add screen and the editor
 * return with request codes 111 and 112, and a successful result reloads the list. Each row's
 * photo is decoded on an AsyncTask.
 */
package tw.com.valrolin.cidtpayment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tw.com.valrolin.cidtpayment.a.a.MemberDao;
import tw.com.valrolin.cidtpayment.a.a.MemberRecord;
import tw.com.valrolin.cidtpayment.a.a.MemberRepository;
import tw.com.valrolin.cidtpayment.model.AlertHelper;
import tw.com.valrolin.cidtpayment.model.AppUtils;
import tw.com.valrolin.cidtpayment.model.BroadcastFinisher;
import tw.com.valrolin.cidtpayment.model.SingleLineTextView;

public class M11_I02_My_Family_List extends FragmentActivity implements View.OnClickListener{

	private TextView titleText;
	private List<MemberRecord> familyList;
	private MemberDao familyDao;
	/**
	 * "Y" or "N"; toggleEditMode flips it and getView reads it to choose between the delete button
	 * and the arrow on each row.
	 */
	private String editMode="N";
	private ListView familyListView;
	private RelativeLayout bottomLayout;

	private AlertHelper alertHelper;

	private Button backButton;
	private Button familyButton;
	private Button selectDeptButton;
	private ImageView addButton;
	private ImageView editButton;
	private String hospitalId;
	private String hospitalName;
	/**
	 * The launcher's "fun" extra; it picks the header layout in readArguments and the row-tap
	 * action, and is forwarded to the add screen.
	 */
	private String mode;
	private TextView infoTitle;

	/**
	 * Only members whose pay flag is exactly "N" open the query page; any other flag makes the tap
	 * do nothing. The page gets a fixed "N" flag and the explanatory string as payMsg.
	 */
	private void openQueryPage(int i) {
		if(familyList.get(i).getPayFlag().equals("N")){
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("IDNumber", familyList.get(i).getIdNumber());
		bundle.putString("idType", familyList.get(i).getIdType());
		bundle.putString("Birthday", familyList.get(i).getBirthday());
		bundle.putString("Name", familyList.get(i).getName());
		bundle.putString("payFlag","N");
		bundle.putString("payMsg",getString(R.string.PaymentQueryExplain));
		
		Intent i01 = new Intent(this,M10_I06_Query.class);
		i01.putExtras(bundle);
    	startActivity(i01);
		}
	}

	/**
	 * Sends the member's id, birthday and bank details with type "family"; unlike the query page,
	 * every member opens this regardless of pay flag.
	 */
	private void openFeeList(int i) {
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("IDNumber", familyList.get(i).getIdNumber());
		bundle.putString("idType", familyList.get(i).getIdType());
		bundle.putString("Birthday", familyList.get(i).getBirthday());
		bundle.putString("BankNo", familyList.get(i).getBankNo());
		bundle.putString("BankAccount", familyList.get(i).getBankAccount());
		bundle.putString("BankName", familyList.get(i).getBankName());
		bundle.putString("type", "family");
		
		Intent i01 = new Intent(this,M10_I03_Fee_List.class);
		i01.putExtras(bundle);
    	startActivity(i01);
		
	}
	

	/**
	 * Finds every view and makes this activity the click listener; readArguments relies on
	 * addButton, editButton, infoTitle, bottomLayout and titleText being set here.
	 */
	private void initViews() {

		alertHelper = new AlertHelper(this);
		
		this.backButton = (Button)this.findViewById(R.id.btn_m10i10_back);
		backButton.setOnClickListener(this);
        this.addButton = (ImageView)this.findViewById(R.id.btn_m10i10_add);
        addButton.setOnClickListener(this);
        this.editButton = (ImageView)this.findViewById(R.id.btn_m10i10_edit);
        editButton.setOnClickListener(this);
        this.familyButton = (Button)this.findViewById(R.id.btn_m10i10_family);
        familyButton.setOnClickListener(this);
        this.selectDeptButton = (Button)this.findViewById(R.id.btn_m10i10_user_select_dept);
        selectDeptButton.setOnClickListener(this);
        this.bottomLayout=(RelativeLayout)this.findViewById(R.id.r_m10i10_user_buttom);
        this.titleText = (TextView)this.findViewById(R.id.txt_m10i10_textView1);
        this.infoTitle = (TextView)this.findViewById(R.id.txtFloorInfoTitle);
        this.familyListView = (ListView)this.findViewById(R.id.lst_m10i10_familylist);
	}
	
	/**
	 * Hands back only the id number and birthday with RESULT_OK and closes, so the caller receives
	 * them only if it started this screen for a result.
	 */
	private void returnSelectedFamily(int i) {
		Intent retData=new Intent(this,this.getClass());
		//傳回資料
		Bundle bundle=new Bundle();
		bundle.putString("IDNumber", familyList.get(i).getIdNumber());
		bundle.putString("Birthday", familyList.get(i).getBirthday());
		retData.putExtras(bundle);
		setResult(RESULT_OK,retData);
		finish();
	}

	private void readArguments(){
		Bundle extras = getIntent().getExtras();
		this.hospitalId = extras.getString("hospital");
		this.hospitalName = extras.getString("hospitalName");
		this.mode = extras.getString("fun");
		
		// The add button's layout params are changed in place; adding ALIGN_PARENT_RIGHT moves it
		// to the parent's right edge whenever the edit button is hidden.
		RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams)this.addButton.getLayoutParams();
		if(mode.equalsIgnoreCase("familyAccount")){
			editButton.setVisibility(View.INVISIBLE);
			btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else if(mode.equalsIgnoreCase("reg")){
			editButton.setVisibility(View.INVISIBLE);
			btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else if(mode.equalsIgnoreCase("query")){
			editButton.setVisibility(View.INVISIBLE);
			btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else if(mode.equalsIgnoreCase("progress")){
			editButton.setVisibility(View.INVISIBLE);
			btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			infoTitle.setText(R.string.PaymentQryCallingStatus);
			bottomLayout.setVisibility(View.VISIBLE);
		}else{
			titleText.setVisibility(View.GONE);
		}
        // Modes with no branch here, such as "progress", ignore row taps.
        familyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mode.equalsIgnoreCase("familyAccount")){
					openFeeList(position);
				}else if(mode.equalsIgnoreCase("query")){
					openQueryPage(position);
				}else if(mode.equalsIgnoreCase("edit")){
					openEditFamily(position);
				}else if(mode.equalsIgnoreCase("reg")){
					returnSelectedFamily(position);
				}
			}
        });
	}

	/**
	 * Stored as the tag of each recycled row view; photoTask remembers the decode this row started
	 * so a later bind can cancel it.
	 */
	public final class ViewHolder {
		RelativeLayout rowLayout;
        ImageView photo;
        ImageView checkIcon;
        SingleLineTextView nameText;
        Button deleteButton;
        ImageButton arrowButton;
        Base64ImageTask photoTask;
    }
	
	/**
	 * A new adapter is built on each reload or mode toggle; it reads familyList and editMode from
	 * the activity at bind time. getItem and getItemId return placeholders, so the item listener
	 * works from positions only.
	 */
	private class FamilyAdapter extends BaseAdapter{
		
		  private LayoutInflater inflater;
		  private Bitmap defaultPhoto;
		  
		  public FamilyAdapter(Context context){
			  inflater = LayoutInflater.from(context);
			  // Decoded once per adapter and shown on a row until its own photo decode finishes,
			  // or for good when the member has no photo.
			  defaultPhoto=BitmapFactory.decodeResource(context.getResources(), R.drawable.payment_img_p9_pic);
		  }


		 @Override
		 public int getCount() {
		  // familyList stays null if listMembers threw on the first load, and the list then shows
		  // no rows.
		  return familyList==null? 0 : familyList.size();
		 }
		 
		 @Override
		 public Object getItem(int arg0) {
		  return null;
		 }
		 
		 @Override
		 public long getItemId(int arg0) {
		  return 0;
		 }
		 
		 @Override
		 public View getView(final int position, View convertView, ViewGroup parent ) {
		
			    //  convertView為null的時候初始化convertView並取得holder物件
				ViewHolder holder;
				if (convertView == null)
			 	{                                                     
				    convertView = inflater.inflate(R.layout.m10_i10_family_pay_list, null);
		            holder = new ViewHolder();
		            holder.rowLayout=(RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
		            holder.photo = (ImageView)convertView.findViewById(R.id.imageFamily);
		            holder.checkIcon = (ImageView)convertView.findViewById(R.id.imageFamilyCheck);
		            holder.nameText = (SingleLineTextView)convertView.findViewById(R.id.textView1);
		            holder.deleteButton = (Button)convertView.findViewById(R.id.btn_m11i10_delete);
		            holder.arrowButton = (ImageButton)convertView.findViewById(R.id.btn_m11i10_Arrow1);
			        convertView.setTag(holder);
			    }
			    else
			    {    // 取出holder
			         holder = (ViewHolder)convertView.getTag();
			    }

			    // Photos are Base64 strings decoded off the UI thread. Only the newest task is
			    // kept in imageTask, so onDestroy can cancel only that one. A reused row cancels
			    // the decode it started for its last member and shows the default photo.
			    if (holder.photoTask != null) holder.photoTask.cancel(true);
			    holder.photo.setImageBitmap(defaultPhoto);
			    if (familyList.get(position).getPhoto()!=null && !familyList.get(position).getPhoto().equals(""))
			    {
			        imageTask=new Base64ImageTask(holder.photo);
			        holder.photoTask=imageTask;
			        imageTask.execute(new String[]{familyList.get(position).getPhoto()});
			    }
			    
			    // Picks the row background by position: a single member gets the standalone form;
			    // otherwise the first row gets the top piece, the last the bottom piece and the
			    // rest the middle. With 3 members, positions 0, 1 and 2 get top, mid and bottom.
			    if(familyList.size()==1){
					holder.rowLayout.setBackgroundResource(R.drawable.payment_img_form_bg_p7);
			      }else if(position==0)
			      {
			    	  holder.rowLayout.setBackgroundResource(R.drawable.payment_table3_top);
			      }
			      else if (position==familyList.size()-1)
			      {
			    	  holder.rowLayout.setBackgroundResource(R.drawable.payment_table3_bottom);
			      } 
			      else
			      {
			    	  holder.rowLayout.setBackgroundResource(R.drawable.payment_table3_mid);
			      }

	            if(editMode.equalsIgnoreCase("Y")){
	            	holder.deleteButton.setVisibility(View.VISIBLE);
	            }else{
	            	holder.arrowButton.setVisibility(View.VISIBLE);
	            }
	            String sName=familyList.get(position).getName();
			    // Both branches set the same name text; only the check icon differs between a "Y"
			    // flag (case ignored) and any other flag.
			    if(familyList.get(position).getPayFlag().equalsIgnoreCase("Y")){
		            holder.nameText.setText(Html.fromHtml(sName+"<font color='#bfbfbf'>"+ "" +"</font>"), TextView.BufferType.SPANNABLE);
			    	holder.checkIcon.setImageResource(R.drawable.payment_btn_p7_check_r);
			    }
			    else{
		            holder.nameText.setText(Html.fromHtml(sName+"<font color='#bfbfbf'>"+ "" +"</font>"), TextView.BufferType.SPANNABLE);
		            holder.checkIcon.setImageResource(R.drawable.payment_btn_p7_check);
			    }

	            holder.deleteButton.setText(R.string.PaymentDelete);
	            // A new listener is made on each bind and captures this bind's position, so a
	            // recycled row deletes the member it now shows.
	            holder.deleteButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						confirmDelete(position);
					}
	            	
	            });
			  return convertView;
		 }        
	}
	
	/**
	 * Deletion runs only from the dialog's confirm button; the cancel button gets no listener and
	 * just closes the dialog.
	 */
	private void confirmDelete(final int pos) {
		alertHelper.configureWithResources(-1, R.string.PaymentRealyWantDelete, R.string.sure, new DialogInterface.OnClickListener(){
		      public void onClick(DialogInterface dialog, int arg) {
		    	  deleteFamily(pos);
		      }
		}, R.string.cancel,null, null);
		
	}
	
	private void openAddFamily() {
		if(!AppUtils.isNetworkAvailable(getApplicationContext())){
			alertHelper.showMessage(AppUtils.getErrorMessage(getApplicationContext(), "Err01",""));
	  	}else{
	  		Bundle bundle = new Bundle();   
	  		bundle.putString("hospital", hospitalId);
	  		bundle.putString("hospitalName", hospitalName);
	  		bundle.putString("fun", mode);
	  		Intent i=new Intent(this,M11_I03_Family_Add.class);
	  		i.putExtras(bundle);
	  		startActivityForResult(i,111);
	  	}
	}

	/**
	 * Deletes by id type, id number and birthday together; if that throws, cancelTransaction is
	 * tried and both errors are only logged. The list is reloaded either way.
	 */
	private void deleteFamily(int i) {
		try{
			familyDao.deleteMember(familyList.get(i).getIdType(),familyList.get(i).getIdNumber(),familyList.get(i).getBirthday());
		}catch(Exception ex){
			try{
				familyDao.cancelTransaction();
			}catch(Exception ex2){
				ex2.printStackTrace();
			}
			ex.printStackTrace();
		}
		loadFamilies();
	}

	/**
	 * Creates a fresh MemberRepository on each call and replaces familyDao with it; the new
	 * adapter makes the list rebind all rows.
	 */
	private void loadFamilies(){
		familyDao=new MemberRepository(this);
		try{
			familyList=familyDao.listMembers();
			Log.v("","");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
        FamilyAdapter adapter = new FamilyAdapter(this);
        if(familyListView != null){
	        familyListView.setAdapter(adapter);
        }
	}

	/**
	 * Installing a new adapter makes every visible row rebind and show the button for the new
	 * mode.
	 */
	private void toggleEditMode(){
        if(editMode.equalsIgnoreCase("N")){
        	editMode="Y";
        }else{
        	editMode="N";
        }

		FamilyAdapter adapter = new FamilyAdapter(this);
        familyListView.setAdapter(adapter);
	}
	
	private void selectDepartment(){
		
	}
	
   protected void openEditFamily(int i) {
		
		Bundle args = new Bundle();   
	    args.putString("hospital", hospitalId);
	    args.putString("hospitalName", hospitalName);
	    args.putString("IDNumber",familyList.get(i).getIdNumber());
	    args.putString("birthday",familyList.get(i).getBirthday());
	    // The editor receives idType as an int parsed from the stored string; a non-numeric value
	    // throws NumberFormatException here.
	    args.putInt("idType",Integer.valueOf(familyList.get(i).getIdType()));
	    
		Intent ie=new Intent(this,M11_I03_Family_Add.class);
		ie.putExtras(args);
		startActivityForResult(ie,112);
	}
   
    /**
     * The superclass still receives every key event; on release of the back key this also
     * broadcasts the finish action. Returning true reports every event as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      super.dispatchKeyEvent(event);
      switch (event.getKeyCode()) {
	      case KeyEvent.KEYCODE_BACK:
	    	  if (event.getAction() != KeyEvent.ACTION_UP) break;
	    	  sendBroadcast(new Intent(BroadcastFinisher.finishAction));
	    	  break;
	      default:
	    	  break;
      }
      return true;
    }

  BroadcastFinisher broadcaster;
  Base64ImageTask imageTask;
    
 @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Switches on resultCode first; only RESULT_OK with request 111 or 112 shows a toast and
    // reloads, and other results do nothing.
    switch(resultCode){
	    case RESULT_OK:
		    	switch(requestCode){
		    		case 111:
		    			AppUtils.showToast(this,getString(R.string.PaymentFamilyAddSuccess));
		    			loadFamilies();
		    			break;
		    		case 112:
		    			AppUtils.showToast(this,getString(R.string.PaymentFamilyEditSuccess));
		    			loadFamilies();
		    			break;
		    	}
	    case RESULT_CANCELED:
    	break;
    }
    
  }
    
@Override
public void onClick(View v) {
	  int id=v.getId();
	  // Broadcasts the finish action before finishing, so receivers registered for that action, as
	  // this screen's own broadcaster is, are told as well.
	  if(id==R.id.btn_m10i10_back){
		  sendBroadcast(new Intent(BroadcastFinisher.finishAction));
		  finish();
	  }else if(id==R.id.btn_m10i10_add){
		  openAddFamily();
	  }else if(id==R.id.btn_m10i10_edit){
		  toggleEditMode();
	  }else if(id==R.id.btn_m10i10_user_select_dept){
		  selectDepartment();
	  }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.m10_i10_family_pay);

	// initViews has its own try block, so a failure there is only logged and onCreate still goes
	// on to the second block.
	try{
		initViews();
	}catch(Exception ex){
		ex.printStackTrace();
	}
	
    try{
    	readArguments();
        broadcaster=new BroadcastFinisher(this,this);
        broadcaster.register(BroadcastFinisher.finishAction);
        loadFamilies();
    }catch(Exception ex){
    	ex.printStackTrace();
    }
  }
  
 	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only the most recently started photo decode, and only while it is still running.
		if(imageTask !=null && imageTask.getStatus()==AsyncTask.Status.RUNNING){
			imageTask.cancel(true);
		}	
		familyDao=new MemberRepository(this);
		try{
			familyDao.release();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Pairs with the register call in onCreate.
		broadcaster.unregister();
	}

  /**
   * Decodes the first string parameter as Base64 into a Bitmap off the UI thread. The view is
   * hidden in onPreExecute and made visible again both on completion and on cancellation.
   */
  private static class Base64ImageTask extends AsyncTask {
	    
	    ImageView imageView;
	    
	    private Base64ImageTask(ImageView imageView) {
	      this.imageView = imageView;
	    }
	    
	    protected Bitmap decodeImage(String ...base64){
	    	byte[] imageAsBytes = Base64.decode(base64[0].getBytes(), Base64.DEFAULT);
	        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	    }
	    
	    protected void showImage(Bitmap bm){
	    	imageView.setVisibility(View.VISIBLE);
	        // BitmapFactory returns null for bytes it cannot decode; the view then keeps the
	        // default photo that getView set.
	        if(bm != null)
	        {
	          imageView.setImageBitmap(bm);
	        }    	
	    }

	    @Override
	    protected Object doInBackground(Object... params) {
	      return decodeImage((String[])params);
	    }
	    
	    @Override
	    protected void onCancelled() {
	      super.onCancelled();
	      imageView.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	      showImage((Bitmap)result);
	    }

	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	      imageView.setVisibility(View.INVISIBLE);
	    }
   }
  
}
