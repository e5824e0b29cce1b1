/*
 * Drives the check-in feature through AppDriver the way a user would: each test readies location
 * and Wi-Fi, starts the app, opens the check-in menu entry, then types, picks dates and taps
 * dialog buttons. A local patient query server is started before each test and stopped after it,
 * with its URL passed to the app through a system property. The test reads back what that server
 * recorded through checkIns(). Server answers arrive off the main thread, so replies are read with
 * waitForMessage, which keeps running the main looper until a dialog shows.
 */
package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.PatientQueryServer;
import tw.com.valrolin.ttch.Fragment.CheckInFragment;
import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.PayMentActivities.PaymentMain;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * Replaced before every test by startServer, so counts read from it belong to that test's
     * server.
     */
    private PatientQueryServer server;

    @Before
    public void startServer() {
        // AppDriver sets the patientQuery.url system property from this server's base URL before
        // any screen starts.
        server = startPatientQueryServer();
    }

    @After
    public void stopServer() {
        // Also clears patientQuery.url, so no later test sees this server's address.
        stopPatientQueryServer(server);
    }

    /** A known patient checks in from the menu; a wrong birthday is refused by the server. */
    @Test
    public void knownPatientChecksInFromTheMenu() {
        // The hospital SSID is scanned here in lower case while other tests use
        // "Hospital_Free_WiFi", and check-in still succeeds, so the SSID match must ignore case.
        MainActivity activity = openCheckIn(true, "Guest", "hospital_free_wifi");
        assertTrue(fragment(activity) instanceof CheckInFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // scan progress closed, user stays

        EditText id = activity.findViewById(R.id.keyInID);
        id.setText("a123456789");
        // The field upper-cases what is typed: "a123456789" reads back as "A123456789".
        assertEquals("A123456789", id.getText().toString());

        // Months are 1-based: pickBirthday asserts the field shows "1981/03/16". This date is
        // deliberately wrong for the patient.
        pickBirthday(activity.findViewById(R.id.keyInBirthday), 1981, 3, 16);
        activity.findViewById(R.id.btn_check_in).performClick();
        // The server refuses the birthday. Its reply comes on a background thread, so
        // waitForMessage polls for up to 15 s.
        assertEquals("出生日期不符，請重新確認", waitForMessage());
        // OK only closes the refusal. The typed ID stays, so only the birthday is picked again.
        tapButton(DialogInterface.BUTTON_POSITIVE);

        pickBirthday(activity.findViewById(R.id.keyInBirthday), 1981, 3, 15);
        assertEquals("1981/03/15", text(activity, R.id.keyInBirthday));
        activity.findViewById(R.id.btn_check_in).performClick();
        // Only the greeting's prefix is compared; the rest of the message is not checked.
        assertTrue(waitForMessage().startsWith("王小明 您好，報到成功。"));
        List<JSONObject> checkIns = server.checkIns();
        // One record after two requests: the refused attempt is not among the server's check-ins.
        assertEquals(1, checkIns.size());
        assertEquals("A123456789", checkIns.get(0).optString("id"));
        // A successful check-in keeps the check-in screen. The out-of-hospital case, by contrast,
        // goes home on OK.
        assertTrue(fragment(activity) instanceof CheckInFragment);
        tapButton(DialogInterface.BUTTON_POSITIVE);

        // born on 29 February: the ROC birthday keeps the day
        id.setText("F123456784");
        pickBirthday(activity.findViewById(R.id.keyInBirthday), 1984, 2, 29);
        activity.findViewById(R.id.btn_check_in).performClick();
        assertTrue(waitForMessage().startsWith("張家豪 您好，報到成功。"));
    }

    /** The payment screen's left area closes it; the launcher's menu behind it still checks in. */
    @Test
    public void menuBehindThePaymentScreenChecksIn() {
        readyForCheckIn(true, "Hospital_Free_WiFi");
        MainActivity activity = startApp();
        tapMenu(activity, "M10_I02_ID_Enter");
        // follow asserts that the menu entry started PaymentMain, then builds PaymentMain from
        // that intent.
        PaymentMain payment = follow(activity, PaymentMain.class);
        // layout_left is the payment screen's close area. Only its finishing is checked, and
        // MainActivity stays alive beneath it.
        payment.findViewById(R.id.layout_left).performClick();
        assertTrue(payment.isFinishing());
        // The same MainActivity instance, not rebuilt, still answers its menu.
        tapMenu(activity, "CheckInFragment");
        assertTrue(fragment(activity) instanceof CheckInFragment);
    }

    /** Location: asked when not granted (denied for good: settings dialog); location off: resolution, RESULT_OK opens check-in. */
    @Test
    public void locationPermissionAndSettingsComeFirst() {
        // No permission has been granted yet, so the menu tap below must request
        // ACCESS_FINE_LOCATION.
        setLocationOn(false);
        setWifi(true, "Hospital_Free_WiFi");
        MainActivity activity = startApp();
        tapMenu(activity, "CheckInFragment");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Robolectric does not answer permission requests itself, so the denial is delivered
        // through the activity's callback with MainActivity's own request code.
        activity.onRequestPermissionsResult(MainActivity.locationPermissionRequestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_LOCATION_Permissions_msg), shownMessage());
        // In this dialog the negative button opens the app's details settings page, addressed as
        // "package:" plus the package name.
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Check-in is not opened while permission is denied.
        assertTrue(fragment(activity) instanceof MainFragment);

        tapMenu(activity, "CheckInFragment");
        // The grant is made before the GRANTED result is delivered, so any direct permission check
        // also sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(MainActivity.locationPermissionRequestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // With location off, the app starts the location settings for a result instead of showing
        // check-in.
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertTrue(fragment(activity) instanceof MainFragment);
        // Location is switched on before RESULT_OK is handed back, as a user would do in settings.
        // Check-in appears only after the result arrives.
        setLocationOn(true);
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity) instanceof CheckInFragment);
    }

    /** Wi-Fi off: the enable dialog; enabling turns Wi-Fi on, reloads the screen and scans again. */
    @Test
    public void wifiOffIsTurnedOnAndScannedAgain() {
        // The scan already lists the hospital SSID, but it only matters once Wi-Fi has been
        // enabled.
        MainActivity activity = openCheckIn(false, "Hospital_Free_WiFi");
        assertEquals(activity.getString(R.string.dialog_msg_wifi_not_found), shownMessage());
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        // Gives the reload and the new scan a second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(fragment(activity) instanceof CheckInFragment);
        // The latest dialog is the new scan's progress dialog, recognised by its tv_msg text. It
        // has already closed because the SSID was found.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_msg_wifi_detecting),
                ((TextView) progress.findViewById(R.id.tv_msg)).getText().toString());
        assertFalse(progress.isShowing());
    }

    /** Hospital SSID absent from the scan: "not in the hospital", and OK goes back home. */
    @Test
    public void outsideTheHospitalGoesBackHome() {
        // Neither SSID is the hospital's, so the scan ends with the not-in-hospital message.
        MainActivity activity = openCheckIn(true, "Guest", "Cafe");
        assertEquals(activity.getString(R.string.dialog_msg_not_in_the_hospital), shownMessage());
        assertTrue(fragment(activity) instanceof CheckInFragment); // closing the scan progress must not leave
        tapButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fragment(activity) instanceof MainFragment);
    }

    /** Empty ID or birthday: the field's hint; the ID input rules; the chosen ID type is sent. */
    @Test
    public void inputRulesAndIdType() {
        MainActivity activity = openCheckIn(true, "Hospital_Free_WiFi");
        EditText id = activity.findViewById(R.id.keyInID);
        // Both fields are empty: the ID is checked first, and its hint becomes the message.
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals(id.getHint().toString(), shownMessage());
        tapButton(DialogInterface.BUTTON_POSITIVE);

        // Input containing a disallowed character such as '-' is rejected whole, leaving the field
        // empty.
        id.setText("ab-12");
        assertEquals("", id.getText().toString());
        // Accepted text is upper-cased and cut to 10 characters: the 13-character "x 12345678901"
        // becomes "X 12345678".
        id.setText("x 12345678901");
        assertEquals("X 12345678", id.getText().toString());
        // An 8-digit ID passes the ID check, so the next complaint is the empty birthday's hint.
        id.setText("00345678");
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals(((Button) activity.findViewById(R.id.keyInBirthday)).getHint().toString(), shownMessage());
        tapButton(DialogInterface.BUTTON_POSITIVE);

        Spinner idType = activity.findViewById(R.id.sp_idType);
        assertEquals("身分證", idType.getSelectedItem());
        idType.setSelection(0);
        // Gives the spinner's selection callback time to run before the birthday is picked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        pickBirthday(activity.findViewById(R.id.keyInBirthday), 1966, 1, 1);
        activity.findViewById(R.id.btn_check_in).performClick();
        assertTrue(waitForMessage().startsWith("李大同 您好，報到成功。"));
        // Spinner position 0 is sent as idType "1". Index 0 is this test's only check-in.
        assertEquals("1", server.checkIns().get(0).optString("idType"));
    }
}
