package tw.com.valrolin.cidtpayment.model;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import tw.com.valrolin.cidtpayment.AppResources;

/**
 * Builds and shows an alert, with the title and cancel button cleared whenever they are not given.
 */
public class AlertHelper {

	private android.support.v7.app.a dialog;
	private android.support.v7.app.a.a_2 builder;
	private Context context;

	public AlertHelper(Context context) {
		if (builder == null) {
			builder = new android.support.v7.app.a.a_2(context);
		}
		this.context = context;
	}

	private void showDialog() {
		if (builder != null) {
			// While a dialog is showing, new content updates the builder but is not shown.
			if (dialog == null || !dialog.isShowing()) {
				dialog = builder.b();
				// The negative button is hidden when its label is empty, which is how a missing
				// cancel button comes out.
				if (dialog.a(DialogInterface.BUTTON_NEGATIVE) != null &&
						dialog.a(DialogInterface.BUTTON_NEGATIVE).getText().equals("")) {
                    dialog.a(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                }
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}

	public void configureWithResources(int title, int message,
			int okLabel, final DialogInterface.OnClickListener okListener,
			int cancelLabel, final DialogInterface.OnClickListener cancelListener,
			final DialogInterface.OnCancelListener listener) {

		// -1 means no title and no cancel button; any other value is a resource id.
		if (title > -1)
			builder.a(title);
		else
			builder.a("");
		builder.b(message);
		builder.a(okLabel, okListener);
		if (cancelLabel > -1)
			builder.b(cancelLabel, cancelListener);
		else
			builder.a("", null);
		builder.a(listener);

		showDialog();
	}

	public void showMessage(String message) {
		configureWithText("", message, AppResources.StringIds.sure, null, -1,
				null, null);
	}

	public void configureWithText(String title, String message,
			int okLabel, final DialogInterface.OnClickListener okListener,
			int cancelLabel, final DialogInterface.OnClickListener cancelListener,
			final DialogInterface.OnCancelListener listener) {
		if (title == null || title.equals("")) {
			builder.a("");
		} else {
			builder.a(title);
		}
		builder.b(message);
		builder.a(okLabel, okListener);
		if (cancelLabel > -1) {
			builder.b(cancelLabel, cancelListener);
		} else {
			builder.a("", null);
		}
		builder.a(listener);

		showDialog();
	}

}
