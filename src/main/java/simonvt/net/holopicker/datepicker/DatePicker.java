package simonvt.net.holopicker.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day columns. The year column can show labels instead of the year (see
 * setYearLabels); getYear always returns the Gregorian year. The month is 0-based.
 */
public class DatePicker extends LinearLayout {

	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	private OnDateChangedListener onDateChangedListener;

	public interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		yearPicker = new NumberPicker(context);
		yearPicker.setMinValue(1900);
		yearPicker.setMaxValue(2100);
		monthPicker = new NumberPicker(context);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		dayPicker = new NumberPicker(context);
		dayPicker.setMinValue(1);
		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// A year or month change can shorten the month. setMaxValue then lowers a day
				// above the new end, so 31 March becomes 28 on moving to February 1981. This runs
				// before the listener so the listener never sees a day the month lacks.
				updateDays();
				if (onDateChangedListener != null) {
					onDateChangedListener.onDateChanged(DatePicker.this,
							getYear(), getMonth(), getDayOfMonth());
				}
			}
		};
		yearPicker.setOnValueChangedListener(changeListener);
		monthPicker.setOnValueChangedListener(changeListener);
		dayPicker.setOnValueChangedListener(changeListener);
		addView(yearPicker);
		addView(monthPicker);
		addView(dayPicker);
		// Right after construction the columns read January 1900, so the day column ends at 31.
		updateDays();
	}

	/**
	 * The year column then runs from yearOffset to yearOffset + labels.length - 1 and shows
	 * labels[year - yearOffset] for each year.
	 */
	public void setYearLabels(int yearOffset, String[] labels) {
		// Old labels are dropped before the range moves, so the label array and the new range
		// never disagree in between.
		yearPicker.setDisplayedValues(null);
		// Example: yearOffset 1900 with 3 labels gives years 1900 to 1902, and 1901 shows
		// labels[1].
		yearPicker.setMinValue(yearOffset);
		yearPicker.setMaxValue(yearOffset + labels.length - 1);
		yearPicker.setDisplayedValues(labels);
		// A new year range can change the chosen year and so the length of February.
		updateDays();
	}

	public void init(int year, int monthOfYear, int dayOfMonth,
			OnDateChangedListener onDateChangedListener) {
		yearPicker.setValue(year);
		monthPicker.setValue(monthOfYear + 1);
		// The month length is applied before the day is set, so the day is checked against the
		// chosen month. 29 stays 29 in February 1980.
		updateDays();
		dayPicker.setValue(dayOfMonth);
		this.onDateChangedListener = onDateChangedListener;
	}

	/** This picker has only the spinner columns, so there is no calendar view to show. */
	public void setCalendarViewShown(boolean shown) {
	}

	public int getYear() {
		return yearPicker.getValue();
	}

	public int getMonth() {
		// The column shows 1 to 12; callers and Calendar use 0 to 11.
		return monthPicker.getValue() - 1;
	}

	public int getDayOfMonth() {
		return dayPicker.getValue();
	}

	// The day column ends at the length of the chosen month.
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields. Day 1 keeps today's day of month from rolling the
		// date into the next month before getActualMaximum reads it.
		c.clear();
		c.set(getYear(), getMonth(), 1);
		dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}
