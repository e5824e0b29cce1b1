package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import simonvt.net.holopicker.datepicker.DatePicker;
import simonvt.net.holopicker.datepicker.DatePickerDialog;
import standin.PatientQueryServer;
import tw.com.valrolin.ttch.Fragment.CheckInFragment;
import tw.com.valrolin.ttch.Fragment.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private PatientQueryServer server;

    @Before
    public void startServer() {
        server = PatientQueryServer.start();
        System.setProperty("patientQuery.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("patientQuery.url");
    }

    /** J5: a known patient checks in from the menu; a wrong birthday is refused by the server. */
    @Test
    public void knownPatientChecksInFromTheMenu() {
        MainActivity activity = openCheckIn(true, "Guest", "hospital_free_wifi");
        assertTrue(fragment(activity) instanceof CheckInFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // scan progress closed, user stays

        EditText id = activity.findViewById(R.id.keyInID);
        id.setText("a123456789");
        assertEquals("A123456789", id.getText().toString());

        pickBirthday(activity, 1981, 3, 16);
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals("出生日期不符，請重新確認", waitForMessage());
        tapButton(DialogInterface.BUTTON_POSITIVE);

        pickBirthday(activity, 1981, 3, 15);
        assertEquals("1981/03/15", ((Button) activity.findViewById(R.id.keyInBirthday)).getText().toString());
        activity.findViewById(R.id.btn_check_in).performClick();
        assertTrue(waitForMessage().startsWith("王小明 您好，報到成功。"));
        List<JSONObject> checkIns = server.checkIns();
        assertEquals(1, checkIns.size());
        assertEquals("A123456789", checkIns.get(0).optString("id"));
        assertTrue(fragment(activity) instanceof CheckInFragment);
    }

    /** Location: asked when not granted (denied for good: settings dialog); location off: resolution, RESULT_OK opens check-in. */
    @Test
    public void locationPermissionAndSettingsComeFirst() {
        setLocationOn(false);
        MainActivity activity = launch(true, "Hospital_Free_WiFi");
        tapCheckIn(activity);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        activity.onRequestPermissionsResult(MainActivity.locationPermissionRequestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_LOCATION_Permissions_msg), message());
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(fragment(activity) instanceof MainFragment);

        tapCheckIn(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(MainActivity.locationPermissionRequestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertTrue(fragment(activity) instanceof MainFragment);
        setLocationOn(true);
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity) instanceof CheckInFragment);
    }

    /** Wi-Fi off: the enable dialog; enabling turns Wi-Fi on, reloads the screen and scans again. */
    @Test
    public void wifiOffIsTurnedOnAndScannedAgain() {
        MainActivity activity = openCheckIn(false, "Hospital_Free_WiFi");
        assertEquals(activity.getString(R.string.dialog_msg_wifi_not_found), message());
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(fragment(activity) instanceof CheckInFragment);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_msg_wifi_detecting),
                ((TextView) progress.findViewById(R.id.tv_msg)).getText().toString());
        assertFalse(progress.isShowing());
    }

    /** Hospital SSID absent from the scan: "not in the hospital", and OK goes back home. */
    @Test
    public void outsideTheHospitalGoesBackHome() {
        MainActivity activity = openCheckIn(true, "Guest", "Cafe");
        assertEquals(activity.getString(R.string.dialog_msg_not_in_the_hospital), message());
        assertTrue(fragment(activity) instanceof CheckInFragment); // closing the scan progress must not leave
        tapButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fragment(activity) instanceof MainFragment);
    }

    /** Empty ID or birthday: the field's hint; the ID input rules; the chosen ID type is sent. */
    @Test
    public void inputRulesAndIdType() {
        MainActivity activity = openCheckIn(true, "Hospital_Free_WiFi");
        EditText id = activity.findViewById(R.id.keyInID);
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals(id.getHint().toString(), message());
        tapButton(DialogInterface.BUTTON_POSITIVE);

        id.setText("ab-12");
        assertEquals("", id.getText().toString());
        id.setText("x 12345678901");
        assertEquals("X 12345678", id.getText().toString());
        id.setText("00345678");
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals(((Button) activity.findViewById(R.id.keyInBirthday)).getHint().toString(), message());
        tapButton(DialogInterface.BUTTON_POSITIVE);

        Spinner idType = activity.findViewById(R.id.sp_idType);
        assertEquals("身分證", idType.getSelectedItem());
        idType.setSelection(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        pickBirthday(activity, 1966, 1, 1);
        activity.findViewById(R.id.btn_check_in).performClick();
        assertTrue(waitForMessage().startsWith("李大同 您好，報到成功。"));
        assertEquals("1", server.checkIns().get(0).optString("idType"));
    }

    // ---- helpers ----

    /** Grants location, turns it on, starts the app and taps the check-in menu entry. */
    private static MainActivity openCheckIn(boolean wifiOn, String... ssids) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocationOn(true);
        MainActivity activity = launch(wifiOn, ssids);
        tapCheckIn(activity);
        return activity;
    }

    private static void setLocationOn(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Sets the device's Wi-Fi and scan results, starts the app from the launcher, waits past the splash. */
    private static MainActivity launch(boolean wifiOn, String... ssids) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412));
        }
        shadowOf(wm).setScanResults(results);
        wm.setWifiEnabled(wifiOn);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return activity;
    }

    private static void tapCheckIn(MainActivity activity) {
        int pos = Arrays.asList(activity.getResources().getStringArray(R.array.main_menu_action_taipei))
                .indexOf("CheckInFragment");
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object fragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Opens the birthday picker, turns its wheels to the date and taps OK. */
    private static void pickBirthday(MainActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.keyInBirthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = dialog.getDatePicker();
        ((NumberPicker) picker.getChildAt(0)).setValue(year);
        ((NumberPicker) picker.getChildAt(1)).setValue(month);
        ((NumberPicker) picker.getChildAt(2)).setValue(day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the check-in's background request, then returns the message on screen. */
    private static String waitForMessage() {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null;
        });
        return message();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void tapButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
