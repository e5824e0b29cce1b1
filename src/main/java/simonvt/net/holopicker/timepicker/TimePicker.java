/*
 * Two NumberPicker columns side by side, hours 0 to 23 then minutes 0 to 59. Each setter and
 * getter passes straight to its own column. No change listener is set, so callers see a new time
 * only by calling the getters.
 */
package simonvt.net.holopicker.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** Hour (0-23) and minute columns. */
public class TimePicker extends LinearLayout {

	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		hourPicker = new NumberPicker(context);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		minutePicker = new NumberPicker(context);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		addView(hourPicker);
		addView(minutePicker);
	}

	/**
	 * Takes the hour on the 24-hour scale; there is no 12-hour or AM/PM mode here.
	 */
	public void setCurrentHour(int currentHour) {
		hourPicker.setValue(currentHour);
	}

	public int getCurrentHour() {
		return hourPicker.getValue();
	}

	public void setCurrentMinute(int currentMinute) {
		minutePicker.setValue(currentMinute);
	}

	public int getCurrentMinute() {
		return minutePicker.getValue();
	}
}
