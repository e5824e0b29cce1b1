package tw.com.valrolin.ttch;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

/**
 * Sets up the libraries only when LeakCanary.isInAnalyzerProcess(this) returns false, so that process skips them.
 */
public class MyApp extends Application {

    public static String packagePrefix = "tw.com.valrolin.cidtpayment.";
    private static String emptyValue = "";

    @Override
    public void onCreate() {
        super.onCreate();


        if (!LeakCanary.isInAnalyzerProcess(this)) {
            Realm.init(this);
            Fabric.with(this, new Crashlytics());
        }
    }
}
