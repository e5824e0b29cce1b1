package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import simonvt.net.holopicker.datepicker.DatePicker;
import simonvt.net.holopicker.datepicker.DatePickerDialog;
import standin.BankPaymentServer;
import standin.PatientQueryServer;
import tw.com.valrolin.cidtpayment.M11_I05_Bank;
import tw.com.valrolin.cidtpayment.a.a.MemberRecord;
import tw.com.valrolin.cidtpayment.a.a.RealmProvider;
import tw.com.valrolin.ttch.PayMentActivities.PaymentMain;

/** What the tests do as a user of the app: start it, tap, type, read the screen, wait for its threads. */
public final class AppDriver {

    /**
     * Static helpers only; never instantiated.
     */
    private AppDriver() {
    }

    // ---- stand-in servers ----

    public static PatientQueryServer startPatientQueryServer() {
        PatientQueryServer server = PatientQueryServer.start();
        // Set only after the server is up, so the property carries the base URL it actually got.
        System.setProperty("patientQuery.url", server.baseUrl());
        return server;
    }

    public static void stopPatientQueryServer(PatientQueryServer server) {
        server.stop();
        // System properties are process-wide. Clearing after stop keeps this URL out of later
        // tests in the same JVM.
        System.clearProperty("patientQuery.url");
    }

    public static BankPaymentServer startBankServer() {
        BankPaymentServer server = BankPaymentServer.start();
        // Same order as for the patient query server: start first, then publish its base URL.
        System.setProperty("bankPayment.url", server.baseUrl());
        return server;
    }

    public static void stopBankServer(BankPaymentServer server) {
        server.stop();
        // Cleared after stop for the same reason as the patient query URL.
        System.clearProperty("bankPayment.url");
    }

    /** The member database lives as long as the process: empties it. */
    public static void forgetMembers() {
        Realm realm = RealmProvider.getInstance(RuntimeEnvironment.getApplication()).getRealm();
        // Realm deletes must run inside a write transaction. An empty table still commits an empty
        // transaction.
        realm.beginTransaction();
        for (MemberRecord m : realm.where(MemberRecord.class).findAll()) {
            m.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    // ---- the device ----

    /** Sets the device's Wi-Fi and the networks its scan finds. */
    public static void setWifi(boolean on, String... ssids) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Every entry shares the same BSSID, a level of -50 and 2412 MHz; only the SSID
            // differs. No SSIDs gives an empty scan.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412));
        }
        shadowOf(wm).setScanResults(results);
        wm.setWifiEnabled(on);
    }

    public static void setLocationOn(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched; other providers keep their state.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    // ---- starting and moving about ----

    /** Starts the app from the launcher and waits past the 3 s splash. */
    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four seconds of looper time clears the 3 s splash timer with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    /** Taps the menu entry whose action is the given one. */
    public static void tapMenu(MainActivity activity, String action) {
        // An action absent from the array gives -1. No view holder is found for it, and the tap
        // throws.
        int pos = Arrays.asList(activity.getResources().getStringArray(R.array.main_menu_action_taipei)).indexOf(action);
        RecyclerView list = activity.findViewById(R.id.list);
        // A RecyclerView creates view holders only in layout, so it is measured and laid out
        // first. An entry that does not fit in 1080x1920 gets no holder.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // One second lets the fragment transaction, and anything else the tap posted, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Grants location, turns it on and sets Wi-Fi. */
    public static void readyForCheckIn(boolean wifiOn, String... ssids) {
        // Granted on the application before any screen checks it, so no permission request is
        // made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocationOn(true);
        setWifi(wifiOn, ssids);
    }

    /** Readies the device, starts the app and taps the check-in menu entry. */
    public static MainActivity openCheckIn(boolean wifiOn, String... ssids) {
        readyForCheckIn(wifiOn, ssids);
        MainActivity activity = startApp();
        tapMenu(activity, "CheckInFragment");
        return activity;
    }

    /** Launcher -> menu entry naming a payment class -> payment home -> one of its buttons. */
    public static <T extends Activity> T openFromPaymentHome(int button, Class<T> screen) {
        MainActivity main = startApp();
        // This menu action starts PaymentMain as a separate activity rather than showing a
        // fragment.
        tapMenu(main, "M10_I02_ID_Enter");
        PaymentMain home = follow(main, PaymentMain.class);
        home.findViewById(button).performClick();
        return follow(home, screen);
    }

    /** Starts the screen the given one started. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // The started intent is taken off the queue, so each start can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the same intent so the new screen sees the extras it was started with.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    public static void returnTo(Activity caller, Activity finished) {
        // The finished screen's own intent is matched to the caller's startActivityForResult
        // request. A screen the caller did not start for result gives nothing to match.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the bank list the screen opened, waits for the three banks and taps the one at the position. */
    public static void chooseBank(Activity from, int position) {
        M11_I05_Bank banks = follow(from, M11_I05_Bank.class);
        ListView list = banks.findViewById(R.id.list_view);
        // Exactly three rows are awaited; any other count times out after 15 s.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Position counts from 0. No row view and an id of 0 are passed.
        list.performItemClick(null, position, 0);
        returnTo(from, banks);
    }

    /**
     * Sends Back as a full key press, then runs the looper for a second.
     */
    public static void pressBack(Activity activity) {
        // Activity acts on Back only at key up after a tracked key down, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ---- reading the screen ----

    /** The fragment the screen shows. */
    public static Object fragment(FragmentActivity activity) {
        // Null when the fragment container holds nothing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public static String text(Activity activity, int id) {
        // The view must be a TextView or a subclass such as Button, else the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- dialogs ----

    /** The message of the latest dialog shown, if it still shows: app dialogs or alert dialogs. */
    public static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at. If it has closed, an older dialog still showing is
        // not seen.
        return dialog == null || !dialog.isShowing() ? null : dialogMessage(dialog);
    }

    /** A dialog's message: app dialogs (R.id.message) or alert dialogs. */
    public static String dialogMessage(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.message);
        if (message == null) {
            // Framework and support alert dialogs keep their message under the platform id.
            message = dialog.findViewById(android.R.id.message);
        }
        return message == null ? null : message.getText().toString();
    }

    /** The shown message, after which its dialog is closed. */
    public static String closeMessage() {
        // Read before dismissing, since a closed dialog yields null. If no dialog was ever shown,
        // the dismiss throws.
        String message = shownMessage();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits until a dialog shows a message (a background request answered), then returns it. */
    public static String waitForMessage() {
        waitFor(() -> shownMessage() != null);
        // Read again, because the condition only reports that a message exists.
        return shownMessage();
    }

    /** Taps a button of the latest alert dialog (support or framework). */
    public static void tapButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A support AlertDialog is not a framework AlertDialog, hence the two casts. Any other
        // dialog type fails the cast, and a button the dialog lacks gives null.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a birthday field; returns the picker's year, month and day wheels. */
    public static NumberPicker[] openDatePicker(View field) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be the picker this tap opened.
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // Relies on the picker's first three children being the year, month and day wheels, in
        // that order.
        return new NumberPicker[]{(NumberPicker) picker.getChildAt(0), (NumberPicker) picker.getChildAt(1),
                (NumberPicker) picker.getChildAt(2)};
    }

    /** Opens the birthday picker, turns its wheels to the date, taps OK; the field shows the date. */
    public static void pickBirthday(View field, int year, int month, int day) {
        NumberPicker[] wheels = openDatePicker(field);
        wheels[0].setValue(year);
        wheels[1].setValue(month);
        wheels[2].setValue(day);
        tapButton(DialogInterface.BUTTON_POSITIVE);
        // Months count from 1 here: 1981, 3, 15 must read "1981/03/15".
        assertEquals(String.format("%04d/%02d/%02d", year, month, day), ((TextView) field).getText().toString());
    }

    // ---- background threads ----

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15 s limit counts real waiting, since the loop sleeps between rounds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs whatever the background threads posted, and only then is the
            // condition checked. A condition met at the deadline still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; dialog shows: " + shownMessage());
            }
            try {
                // 50 ms between rounds gives about 300 rounds before the 15 s timeout.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
