package simonvt.net.holopicker;

import simonvt.net.holopicker.datepicker.DatePicker;

public interface PickerListener {

	/**
	 * type is the fragment's TYPE byte and buttonId a DialogInterface button constant. result is
	 * the formatted date or the "MESSAGE" argument.
	 */
	void onResult(int type, int buttonId, String result);

	public interface DatePickerListener {
		/**
		 * @param datePicker
		 *            The date picker of the shown date dialog.
		 */
		public void onDateSet(DatePicker datePicker);
	}
}
