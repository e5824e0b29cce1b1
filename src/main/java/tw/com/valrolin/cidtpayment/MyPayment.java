/*
 * Application subclass that calls Realm.init once, when the app process starts.
 */
package tw.com.valrolin.cidtpayment;

import android.app.Application;

import io.realm.Realm;

public class MyPayment extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
