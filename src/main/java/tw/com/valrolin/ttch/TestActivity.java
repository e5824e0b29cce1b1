/*
 * Finishes right after inflating the main layout, returning RESULT_OK with an Intent aimed at its
 * own class to whichever activity started it for a result.
 */
package tw.com.valrolin.ttch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setResult(Activity.RESULT_OK, new Intent(this, this.getClass()));
        finish();
    }

}
