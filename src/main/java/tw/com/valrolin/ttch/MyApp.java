package tw.com.valrolin.ttch;

import android.app.Application;

import com.c.a.a;

import io.a.a.a.c;
import io.realm.j;

/**
 * Sets up the libraries only when a.a(this) returns false, so that process skips them.
 */
public class MyApp extends Application {

    public static String packagePrefix = "tw.com.valrolin.cidtpayment.";
    private static String emptyValue = "";

    @Override
    public void onCreate() {
        super.onCreate();


        if (!a.a(this)) {
            j.a(this);
            c.a(this, new com.a.a.a());
        }
    }
}
