/*
 * Shows a pay notice as a single page in a ViewPager, with a back button on that page that closes
 * the screen with a cancelled result. The page view is inflated once in onCreate and kept in
 * views. The PageAdapter adds that view to the pager and removes it by position. Page changes go
 * to updateDots.
 */
package tw.com.valrolin.cidtpayment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class M10_I07_PayNotice extends FragmentActivity implements OnPageChangeListener, OnClickListener{

    private List<View> views;
    private ViewPager pager;
    private PageAdapter adapter;
    
    private ImageView[] dots;
	private int currentPage;
    private Button backButton;
	private String hospitalId;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i07_pay_notice);
		
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.m10_i07_pay_notice_01, null);

		views = new ArrayList<View>();
		views.add(v);

		adapter = new PageAdapter();
		pager = (ViewPager) findViewById(R.id.p_m10i07_guidepage);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

        // The back button lives inside the inflated page, so it is looked up on that view rather
        // than on the activity layout.
        backButton = (Button) v.findViewById(R.id.btn_m10i07_Back);
        backButton.setOnClickListener(this);            
		String[] hospList = getResources().getStringArray(R.array.hospital_name);
		
		hospitalId = "";
	}
	
    public void onPageScrolled(int arg0, float arg1, int arg2) 
    {  	
    }
	
	public void onPageScrollStateChanged(int arg0) {
	}
	
    public void onPageSelected(int index) 
    {
        // Update page indicator dots
        updateDots(index);
    }    
    
    public void onClick(View v) {
    	int id = v.getId();
        if (id == R.id.btn_m10i07_Back)
        {
            Bundle bundle = new Bundle();
            
            // The result intent carries an empty bundle, so only RESULT_CANCELED reaches the
            // caller as information.
            Intent prev = new Intent(M10_I07_PayNotice.this, super.getClass());
            prev.putExtras(bundle);
            setResult(RESULT_CANCELED, prev);
            finish();
        }		
	}
    
		/**
		 * Acts only for index 0 or 1 and only when the page actually changed: the new page's dot
		 * is disabled, the previous one is re-enabled, and then currentPage is updated.
		 */
		private void updateDots(int index) {
		if ((index >= 0 && index <= 1) && currentPage != index)
		{
			dots[index].setEnabled(false);
			dots[currentPage].setEnabled(true);
			currentPage = index;
		}
	}
	private class PageAdapter extends PagerAdapter
	{
		public int getCount()
		{
		  return views.size();	
		}
		
		public boolean isViewFromObject(View arg0, Object arg1)
		{ 
			// instantiateItem returns the page view itself, so object identity is the match test.
			return arg0 == arg1; 
		} 
		
		public Object instantiateItem(View view, int position)
		{
			((ViewPager) view).addView(views.get(position), 0);
			return views.get(position);
	    }

		public void destroyItem(View view, int position, Object object)
	    {
		   ((ViewPager) view).removeView(views.get(position));
	    }

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {		
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
			
		}

		@Override
		public void finishUpdate(View arg0) {			
		}

	}
}
