package tw.com.valrolin.ttch.PayMentActivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tw.com.valrolin.ttch.PayMentActivities.query.PaymentQueryFragment;
import tw.com.valrolin.ttch.R;

/**
 * Activity hosting the payment screens. Its custom toolbar back area returns to MainActivity's
 * menu.
 */
public class PaymentMain extends AppCompatActivity {


    private FrameLayout containerLayout;
    private Toolbar toolbar;

    private void showFragment(Fragment f) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // Uses add, not replace, and does not add to the back stack. It runs only on a fresh
        // start, so a restored activity keeps the fragments the system re-creates.
        transaction.add(R.id.fragment, f);
        transaction.commit();
    }

    private void setupToolbar() {
        // Capture view elements
        this.toolbar = (Toolbar) this.findViewById(R.id.my_toolbar);
        TextView titleBar = (TextView) this.findViewById(R.id.toolbar_title);

        // Set title
        titleBar.setText(R.string.main_title);

        this.setSupportActionBar(this.toolbar);
        // getSupportActionBar() is dereferenced here before the null check below, so a missing
        // action bar fails on this line.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Setup layouts
        containerLayout = (FrameLayout) this
                .findViewById(R.id.layout_left);

        // Handle nav back button click
        containerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MainActivity started this screen and holds the menu with its check-in flow, so
                // closing this screen shows that menu again.
                finish();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.payment_main);

        // Setup custom navigation bar
        this.setupToolbar();

        // Display first view
        if (savedInstanceState == null) {
            this.showFragment(PaymentQueryFragment.newInstance());
        }
    }


}
