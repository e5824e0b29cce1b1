package simonvt.net.holopicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import simonvt.net.holopicker.datepicker.DatePickerDialog;
import tw.com.valrolin.ttch.MainActivity;
import tw.com.valrolin.ttch.R;

@RunWith(RobolectricTestRunner.class)
public class BirthdayPickerTest {

    /** J16: the check-in birthday picker shows ROC years, returns yyyy/MM/dd and reopens at the chosen date. */
    @Test
    public void birthdayPickerShowsRocYearsAndReturnsTheDate() {
        MainActivity activity = openCheckIn();
        Button birthday = activity.findViewById(R.id.keyInBirthday);

        NumberPicker[] wheels = open(birthday);
        int year = Calendar.getInstance().get(Calendar.YEAR) - 40;
        assertEquals(year, wheels[0].getValue());
        assertEquals(String.valueOf(year - 1911), shown(wheels[0]));
        assertEquals(7, wheels[1].getValue());
        assertEquals(15, wheels[2].getValue());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", birthday.getText().toString());

        wheels = open(birthday);
        wheels[0].setValue(1980);
        wheels[1].setValue(2);
        wheels[2].setValue(29);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1980/02/29", birthday.getText().toString());

        wheels = open(birthday);
        assertEquals("69", shown(wheels[0]));
        assertEquals(2, wheels[1].getValue());
        assertEquals(29, wheels[2].getValue());
        assertEquals(29, wheels[2].getMaxValue());
    }

    private static MainActivity openCheckIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Hospital_Free_WiFi", "00:11:22:33:44:55", "", -50, 2412)));
        wm.setWifiEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        int pos = Arrays.asList(activity.getResources().getStringArray(R.array.main_menu_action_taipei))
                .indexOf("CheckInFragment");
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the birthday field; returns the picker's year, month and day wheels. */
    private static NumberPicker[] open(Button birthday) {
        birthday.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        return new NumberPicker[]{(NumberPicker) dialog.getDatePicker().getChildAt(0),
                (NumberPicker) dialog.getDatePicker().getChildAt(1), (NumberPicker) dialog.getDatePicker().getChildAt(2)};
    }

    private static String shown(NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue() - wheel.getMinValue()];
    }

    private static void tap(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
