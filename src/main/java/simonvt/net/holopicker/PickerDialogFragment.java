/*
 * Shows one of four dialogs chosen by the TYPE byte in the fragment's arguments: a two-button
 * choice (0), a date picker (1), a date-and-time form (2) or a non-cancelable spinner (3).
 * onCreate reads the type before onCreateDialog builds the dialog from the other argument keys.
 * Button presses and date selection are turned into strings and passed, with the type and a button
 * id, to the PickerListener given to setCallback, and then the fragment dismisses itself.
 */
package simonvt.net.holopicker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import simonvt.net.holopicker.datepicker.DatePicker;
import simonvt.net.holopicker.datepicker.DatePickerDialog;
import simonvt.net.holopicker.timepicker.TimePicker;

public class PickerDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Set in onCreate and read by every callback to decide what result string to build.
	 */
	private byte type;
	/**
	 * Assigned only for type 2, the only case in which onClick reads it.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;
	private PickerListener listener;
	private PickerListener.DatePickerListener dateSetListener;

	public static PickerDialogFragment newDateInstance(int year, int month,
			int day) {
		final Bundle b = new Bundle();
		b.putByte("TYPE", (byte) 1);
		b.putInt("YEAR", year);
		b.putInt("MONTH", month);
		b.putInt("DAY", day);
		return newInstance(b);
	}

	private static PickerDialogFragment newInstance(Bundle b) {
		final PickerDialogFragment fragment = new PickerDialogFragment();
		fragment.setArguments(b);
		return fragment;
	}

	public void setCallback(PickerListener listener) {
		this.listener = listener;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (listener != null) {
			final StringBuilder builder = new StringBuilder();
			// Zero-padded year/month/day: year 2020, monthOfYear 0 and day 5 give "2020/01/05",
			// always reported as a positive-button result.
			builder.append(String.format("%04d", year)).append("/")
					// Month is 0 based so add 1
					.append(String.format("%02d", monthOfYear + 1)).append("/")
					.append(String.format("%02d", dayOfMonth));
			final String s = builder.toString();
			Log.v("msg", s);
			listener.onResult(type, DialogInterface.BUTTON_POSITIVE, s);
		}
		// Runs even without a listener, so the dialog closes whether or not anyone receives the
		// date.
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// type 0: choice dialog
		if (type == 0 && listener != null) {
			listener.onResult(type, DialogInterface.BUTTON_NEGATIVE,
					getArguments().getString("MESSAGE"));
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		String msg;
		// type 2: date and time dialog
		if (type == 2) {
			datePicker.clearFocus();
			timePicker.clearFocus();
			// Month is shifted by 1 as in onDateSet; year 2020, month 11, day 5 at 9:07 give
			// "2020/12/05/09/07".
			final int year = datePicker.getYear(), month = datePicker.getMonth() + 1, day = datePicker
					.getDayOfMonth(), hour = timePicker.getCurrentHour(), minute = timePicker
					.getCurrentMinute();
			final StringBuilder builder = new StringBuilder();
			builder.append(String.format("%04d", year)).append("/")
					.append(String.format("%02d", month)).append("/")
					.append(String.format("%02d", day)).append("/")
					.append(String.format("%02d", hour)).append("/")
					.append(String.format("%02d", minute));
			msg = builder.toString();
			Log.v("msg", msg);
		} else {
			// Both buttons of a choice dialog send the same MESSAGE text; only which tells them
			// apart.
			msg = getArguments().getString("MESSAGE");
		}
		if (listener != null) {
			listener.onResult(type, which, msg);
		}
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getByte("TYPE");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog;
		final Bundle b = getArguments();
		switch (type) {
		case 0: // choice
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(b.getString("TITLE"))
					.setMessage(b.getString("MESSAGE"))
					.setPositiveButton(b.getString("POSITIVE"), this)
					.setNegativeButton(b.getString("NEGATIVE"), this).create();
			break;

		case 1: // date
			getString(R.string.before);
			String[] yearLabels = new String[200];
			for (int i = 0; i < yearLabels.length; i++) {
				yearLabels[i] = String.valueOf(i);
			}
			final DatePickerDialog datePickerDialog = new DatePickerDialog(
					getActivity(), this, b.getInt("YEAR"), b.getInt("MONTH"),
					b.getInt("DAY"), false, 1911, yearLabels);
			// Once the dialog appears, dateSetListener, if set, receives its DatePicker.
			datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					if (dateSetListener != null) {
						dateSetListener.onDateSet(datePickerDialog
								.getDatePicker());
					}
				}
			});
			dialog = datePickerDialog;
			break;

		case 2: // date and time
			final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.dialog_datetime, null);
			datePicker = (DatePicker) view.findViewById(R.id.datePicker);
			// Bundle.getInt yields 0 for a missing key, so type 2 arguments need HOUR and MINUTE
			// as well as the date.
			datePicker.init(b.getInt("YEAR"), b.getInt("MONTH"),
					b.getInt("DAY"), null);
			// setCalendarViewShown is called only on API levels above Gingerbread MR1.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				datePicker.setCalendarViewShown(false);
			}
			timePicker = (TimePicker) view.findViewById(R.id.timePicker);
			timePicker.setCurrentHour(b.getInt("HOUR"));
			timePicker.setCurrentMinute(b.getInt("MINUTE"));
			dialog = new AlertDialog.Builder(getActivity()).setView(view)
					.setPositiveButton(b.getString("POSITIVE"), this)
					.setNegativeButton(b.getString("NEGATIVE"), this).create();
			break;

		case 3: // progress
			final ProgressDialog pdialog = new ProgressDialog(getActivity());
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setTitle(b.getString("TITLE"));
			pdialog.setMessage(b.getString("MESSAGE"));
			pdialog.setCancelable(false);
			pdialog.setCanceledOnTouchOutside(false);
			dialog = pdialog;
			// DialogFragment applies its own cancelable flag to the dialog it shows, so it is
			// turned off here as well as on the dialog.
			setCancelable(false);
			break;

		default:
			// Any other type falls back to DialogFragment's plain dialog, with no buttons or
			// callbacks.
			dialog = super.onCreateDialog(savedInstanceState);
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
