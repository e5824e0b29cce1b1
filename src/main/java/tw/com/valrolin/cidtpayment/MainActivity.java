/*
 * Activity that only shows the activity_main layout and has no behaviour of its own.
 */
package tw.com.valrolin.cidtpayment;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
