package simonvt.net.holopicker.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog holding a DatePicker whose year column shows yearLabels (the label of a year is
 * yearLabels[year - yearOffset]). OK reports the Gregorian year, the 0-based month and the day.
 */
public class DatePickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private final DatePicker datePicker;
	private final OnDateSetListener callBack;

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth);
	}

	public DatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth,
			boolean calendarViewShown, int yearOffset, String[] yearLabels) {
		super(context);
		this.callBack = callBack;
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		// Cancel has no listener and only dismisses, so onDateSet is not called.
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
				(OnClickListener) null);
		datePicker = new DatePicker(context, null);
		// Labels go first so the year column's range already holds the requested year when init
		// sets it. Otherwise the year would be clamped to 1900..2100.
		datePicker.setYearLabels(yearOffset, yearLabels);
		// The picker gets no change listener; the dialog reads its values only when OK is pressed.
		datePicker.init(year, monthOfYear, dayOfMonth, null);
		datePicker.setCalendarViewShown(calendarViewShown);
		setView(datePicker);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A null callBack or any button other than OK reports nothing.
		if (which == BUTTON_POSITIVE && callBack != null) {
			// Commits a value typed into a column.
			datePicker.clearFocus();
			callBack.onDateSet(datePicker, datePicker.getYear(),
					datePicker.getMonth(), datePicker.getDayOfMonth());
		}
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}
}
