/*
 * Three Robolectric tests drive MainActivity through AppDriver's static helpers. Tapping the
 * "PaymentMain" entry opens a dialog offering account or credit card. The account button shows
 * PaymentQueryFragment in place. The credit-card button starts an intent that depends on what the
 * package manager can resolve. Tapping the "M10_I02_ID_Enter" entry starts PaymentMain, whose two
 * buttons start the query and setting screens with hospital extras.
 */
package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tw.com.valrolin.cidtpayment.M10_I02_ID_Enter;
import tw.com.valrolin.cidtpayment.M11_I01_My_Setting;
import tw.com.valrolin.ttch.PayMentActivities.PaymentMain;
import tw.com.valrolin.ttch.PayMentActivities.query.PaymentQueryFragment;

/** The payment-type dialog, and the payment home reached from a payment class-name entry. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHomeTest {

    /**
     * Assigned by startApp at the start of each test; tapCreditCard uses it, so it must be set
     * first.
     */
    private MainActivity activity;

    /**
     * Reopens the payment-type dialog and presses its negative button, the credit-card choice,
     * then takes the next started intent. getNextStartedActivity consumes that intent, so each of
     * the three calls in the credit-card test sees only the intent from its own tap.
     */
    private Intent tapCreditCard() {
        tapMenu(activity, "PaymentMain");
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void paymentEntryAsksThePaymentTypeAndAccountOpensPaymentHome() {
        activity = startApp();
        tapMenu(activity, "PaymentMain");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.APP_Payment_Type_Select),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.APP_Payment_Tip), dialogMessage(dialog));
        assertEquals(activity.getString(R.string.APP_Payment_Type_Account),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.APP_Payment_Type_CreditCard),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click, such as the fragment change, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragment(activity) instanceof PaymentQueryFragment);
        assertTrue(activity.findViewById(R.id.btn_payment_query).isShown());
    }

    @Test
    public void creditCardOpensTheOtherAppOrItsStorePage() {
        activity = startApp();
        String pkg = activity.getString(R.string.APP_Detect_App_cphealthcare);

        // not installed, no store app: the store's web page
        Intent store = tapCreditCard();
        // Nothing resolves yet, so the expected intent views APP_URI_Market_2 followed by the
        // package name.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.APP_URI_Market_2) + pkg, store.getDataString());

        // not installed, a store app is there: the store app
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.APP_URI_Market) + pkg));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "org.example.store";
        storeApp.activityInfo.name = "org.example.store.Details";
        // Once an activity resolves the APP_URI_Market view intent, the next tap is expected to
        // start that intent instead of the web address.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, storeApp);
        assertEquals(market.getDataString(), tapCreditCard().getDataString());

        // installed: the app itself
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(app);
        // The installed package gets an activity with a MAIN and LAUNCHER filter, so the package
        // manager can resolve a launch activity for it; the tap is then expected to start that
        // component.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertEquals(main, tapCreditCard().getComponent());
    }

    @Test
    public void paymentClassEntryOpensPaymentHomeAndItsScreens() {
        activity = startApp();
        tapMenu(activity, "M10_I02_ID_Enter");
        // The entry named after M10_I02_ID_Enter starts PaymentMain, not that screen itself.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentMain.class.getName(), home.getComponent().getClassName());

        // Building PaymentMain from the intent MainActivity started hands it that intent's extras,
        // and setup carries it through create, start and resume.
        PaymentMain payment = Robolectric.buildActivity(PaymentMain.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.main_title), text(payment, R.id.toolbar_title));
        assertTrue(fragment(payment) instanceof PaymentQueryFragment);

        payment.findViewById(R.id.btn_payment_query).performClick();
        Intent query = shadowOf(payment).getNextStartedActivity();
        assertEquals(M10_I02_ID_Enter.class.getName(), query.getComponent().getClassName());
        // The query screen gets the hospital id under the key hospitalID, while the setting screen
        // below gets it under hospital; both get main_title as the name.
        assertEquals("1", query.getStringExtra("hospitalID"));
        assertEquals(activity.getString(R.string.main_title), query.getStringExtra("hospitalName"));
        // Building the started screen from its intent checks that it accepts these extras without
        // finishing at once.
        assertFalse(Robolectric.buildActivity(M10_I02_ID_Enter.class, query).setup().get().isFinishing());

        payment.findViewById(R.id.btn_payment_setting).performClick();
        Intent setting = shadowOf(payment).getNextStartedActivity();
        assertEquals(M11_I01_My_Setting.class.getName(), setting.getComponent().getClassName());
        assertEquals("1", setting.getStringExtra("hospital"));
        assertEquals(activity.getString(R.string.main_title), setting.getStringExtra("hospitalName"));
        assertFalse(Robolectric.buildActivity(M11_I01_My_Setting.class, setting).setup().get().isFinishing());
    }
}
