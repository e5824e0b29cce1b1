/*
 * Robolectric tests of the check-in birthday picker and of DateUtils' Gregorian/ROC conversion.
 * The picker test drives the dialog through helper calls. Cancel must leave the button text empty,
 * OK must write yyyy/MM/dd, and reopening must start from the date just written.
 */
package simonvt.net.holopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import tw.com.valrolin.ttch.MainActivity;
import tw.com.valrolin.ttch.R;

@RunWith(RobolectricTestRunner.class)
public class BirthdayPickerTest {

    /** The check-in birthday picker shows ROC years, returns yyyy/MM/dd and reopens at the chosen date. */
    @Test
    public void birthdayPickerShowsRocYearsAndReturnsTheDate() {
        MainActivity activity = openCheckIn(true, "Hospital_Free_WiFi");
        Button birthday = activity.findViewById(R.id.keyInBirthday);

        NumberPicker[] wheels = openDatePicker(birthday);
        // An untouched picker opens at 15 July, forty years before the current year. The year
        // wheel holds the Gregorian value, and the month wheel is 1-based, so 7 is July.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 40;
        assertEquals(year, wheels[0].getValue());
        // The year label is year - 1911; the same rule turns 1980 into the "69" checked after
        // reopening.
        assertEquals(String.valueOf(year - 1911), shown(wheels[0]));
        assertEquals(7, wheels[1].getValue());
        assertEquals(15, wheels[2].getValue());
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", birthday.getText().toString());

        wheels = openDatePicker(birthday);
        wheels[0].setValue(1980);
        wheels[1].setValue(2);
        // 1980 is a leap year, so 29 is accepted only because the day column's maximum follows
        // February 1980. Reopening checks that the maximum is still 29.
        wheels[2].setValue(29);
        tapButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1980/02/29", birthday.getText().toString());

        wheels = openDatePicker(birthday);
        assertEquals("69", shown(wheels[0]));
        assertEquals(2, wheels[1].getValue());
        assertEquals(29, wheels[2].getValue());
        assertEquals(29, wheels[2].getMaxValue());
    }

    /** Gregorian and ROC dates convert both ways and keep 29 February; unreadable text gives null. */
    @Test
    public void rocConversionKeepsTheDay() {
        // 1984 - 1911 = 73, written as "073" under the three-letter yyy pattern; 109 + 1911 = 2020
        // checks the other direction.
        assertEquals("0730229", DateUtils.convertRocYear("19840229", "yyyyMMdd", "yyyMMdd"));
        assertEquals("19840229", DateUtils.convertRocYear("0730229", "yyyMMdd", "yyyyMMdd"));
        assertEquals("20201231", DateUtils.convertRocYear("1091231", "yyyMMdd", "yyyyMMdd"));
        assertNull(DateUtils.convertRocYear("x", "yyyyMMdd", "yyyMMdd"));
    }

    /**
     * Displayed values are indexed from the minimum, matching DatePicker.setYearLabels: value -
     * min picks the label.
     */
    private static String shown(NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue() - wheel.getMinValue()];
    }
}
