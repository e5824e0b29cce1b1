/*
 * Shows modal alert dialogs from one AlertDialog.Builder kept per instance. Each configure method
 * rewrites the builder's title, message, both buttons and cancel listener, then calls showDialog.
 * showDialog builds and shows a new dialog only when none is already on screen.
 */
package tw.com.valrolin.cidtpayment.model;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import tw.com.valrolin.cidtpayment.R;

public class AlertHelper {

	/**
	 * The dialog built last, checked so that a new request is dropped while it is still visible.
	 */
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private Context context;

	public AlertHelper(Context context) {
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
		}
		this.context = context;
	}

	private void showDialog() {
		if (builder != null) {
			// A call made while the previous dialog is showing still updates the builder but shows
			// nothing new.
			if (dialog == null || !dialog.isShowing()) {
				dialog = builder.create();
				// A cancelLabel of -1 gives the negative button an empty label; when that button
				// exists here it is hidden rather than drawn blank.
				if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null &&
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().equals("")) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                }
				// Touching outside does not dismiss the dialog; the back key still cancels it and
				// runs the OnCancelListener.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}

	public void configureWithResources(int title, int message,
			int okLabel, final DialogInterface.OnClickListener okListener,
			int cancelLabel, final DialogInterface.OnClickListener cancelListener,
			final DialogInterface.OnCancelListener listener) {

		// A title of -1 or below means no title, set as an empty string.
		if (title > -1)
			builder.setTitle(title);
		else
			builder.setTitle("");
		builder.setMessage(message);
		builder.setPositiveButton(okLabel, okListener);
		if (cancelLabel > -1)
			builder.setNegativeButton(cancelLabel, cancelListener);
		else
			builder.setNegativeButton("", null);
		builder.setOnCancelListener(listener);

		showDialog();
	}

	public void showMessage(String message) {
		// An empty title, the sure string on the only button, and -1 so that no cancel button is
		// configured.
		configureWithText("", message, R.string.sure, null, -1,
				null, null);
	}

	public void configureWithText(String title, String message,
			int okLabel, final DialogInterface.OnClickListener okListener,
			int cancelLabel, final DialogInterface.OnClickListener cancelListener,
			final DialogInterface.OnCancelListener listener) {
		if (title == null || title.equals("")) {
			builder.setTitle("");
		} else {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(okLabel, okListener);
		if (cancelLabel > -1) {
			builder.setNegativeButton(cancelLabel, cancelListener);
		} else {
			builder.setNegativeButton("", null);
		}
		builder.setOnCancelListener(listener);

		showDialog();
	}

}
