/*
 * Builds a progress dialog from layout_processbar, with a white-tinted spinning bar and a message
 * line set through setMessage. The constructor applies the alert dialog theme and then calls
 * setupView. setupView assigns the text views, so it must run before setMessage.
 */
package tw.com.valrolin.ttch.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.valrolin.ttch.R;

public class ProgressDialog2 extends Dialog{
    private TextView messageText;
    private ProgressBar progressBar;
    private TextView progressText;

    public ProgressDialog2(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        setupView(context);
    }

    public void setupView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.layout_processbar, null);

        LinearLayout dialogView = (LinearLayout) layout.findViewById(R.id.dialog_view);

        progressBar = (ProgressBar) layout.findViewById(R.id.pb_Circle);
        // Only the indeterminate drawable is tinted, recolored white with SRC_IN.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.SRC_IN);

        messageText = (TextView) layout.findViewById(R.id.tv_msg);
        progressText = (TextView) layout.findViewById(R.id.tv_progress);

        // Touches outside the dialog do not cancel it, but the back key still can, and the cancel
        // listener below does nothing.
        this.setCanceledOnTouchOutside(false);


        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // Only the dialog_view part of the inflated layout becomes the content, sized to match the
        // parent in both directions.
        this.setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setMessage(String message){
        messageText.setText(message);
    }
}
