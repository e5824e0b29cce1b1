/*
 * Builds and shows modal AlertDialogs from string resource IDs or plain text, with one Builder per
 * helper. Each show call reconfigures that builder's title, message, buttons and cancel listener,
 * then calls display(). display() creates a new dialog only when none from this helper is on
 * screen, blocks dismissal by touching outside, shows it and enlarges the title, message and
 * button text. A negative-button ID of -1 means no second button.
 */
package tw.com.valrolin.ttch.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DialogTitle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tw.com.valrolin.ttch.R;

public class AlertDialogHelper {
    private Context context;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public AlertDialogHelper(Context context){
        if (null == builder) {
            builder = new AlertDialog.Builder(context);
        }
        this.context = context;
    }

    private void display(){
        if (builder == null) return;
        // While an earlier dialog is still showing, a new request only updates the builder and is
        // not shown; a later call after dismissal shows the latest settings.
        if (dialog == null || !dialog.isShowing()){
            dialog = builder.create();
            // hide the negative button when it has no text
            if (null != dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    && dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().equals("")){
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The text is resized after show(), when the dialog's views exist; any failure is only
            // printed, so the dialog stays up.
            try {
                enlargeText(dialog);
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    private void enlargeText(AlertDialog dialog){
        Object dialogView[] = null;

        // The title is found through the framework's alertTitle identifier; 0 means it was not
        // found, and the title is then left at its size.
        int alertTitle = context.getResources().getIdentifier("alertTitle", "id", "android");
        DialogTitle dialogTitle = null;
        if (alertTitle > 0){
            dialogTitle = dialog.findViewById(alertTitle);
        }
        TextView dialogMsg = dialog.findViewById(android.R.id.message);
        Button dialogPositiveButton = dialog.findViewById(android.R.id.button1);
        Button dialogNegativeButton = dialog.findViewById(android.R.id.button2);
        Button dialogNeutralButton = dialog.findViewById(android.R.id.button3);
        dialogView = new Object[]{dialogTitle, dialogMsg, dialogPositiveButton, dialogNegativeButton, dialogNeutralButton};

        if (dialogView != null) {
            for (Object o : dialogView) {
                if (o != null){
                    // getTextSize() returns pixels and the new size is set in pixels, so a 42px
                    // message becomes 47px.
                    if (o instanceof TextView)
                        ((TextView) o).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) o).getTextSize() + 5);
                    else if (o instanceof DialogTitle)
                        ((DialogTitle) o).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DialogTitle) o).getTextSize() + 5);
                }
            }
        }
    }

    public void showMessage(int msgID){ // 只顯示訊息和確定鈕
        // Passes -1 for the title and the second button so both are blanked, and null listeners,
        // so the positive button only closes the dialog.
        showDialogFull(-1, msgID, R.string.sure, null, -1, null, null);
    }

    public void showDialogFull(int titleID, int msgID, int posID, DialogInterface.OnClickListener posLsn, int negID, DialogInterface.OnClickListener negLsn,
                               DialogInterface.OnCancelListener cancelListener){
        // Because the builder is shared, a negative titleID must clear any title left from an
        // earlier call.
        if (titleID > -1) builder.setTitle(titleID);
        else builder.setTitle("");
        builder.setMessage(msgID); // set message content
        builder.setPositiveButton(posID, posLsn); // set positive button and function
        // An empty-text negative button replaces one set by an earlier call; display() then tries
        // to hide it.
        if (negID > -1) builder.setNegativeButton(negID, negLsn); // set second button (not positive button)
        else builder.setNegativeButton("", null); // set second button (not positive button)
        // A null listener replaces any cancel listener from an earlier call.
        builder.setOnCancelListener(cancelListener);
        display();
    }

    public void showMessage(String msg){ // 只顯示訊息和確定鈕
        showDialogWithTitle("", msg, R.string.sure, null, -1, null, null);
    }

    public void showDialogWithTitle(String title, String msg, int posID, DialogInterface.OnClickListener posLsn, int negID, DialogInterface.OnClickListener negLsn,
                                    DialogInterface.OnCancelListener cancelListener){
        // A null title and an empty title both clear the title left on the shared builder.
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }
        else {
            builder.setTitle("");
        }
        builder.setMessage(msg); //set message content
        builder.setPositiveButton(posID, posLsn); // set positive button and function
        if (negID > -1) builder.setNegativeButton(negID, negLsn); //set second button (not positive)
        else builder.setNegativeButton("", null); //set second button (not positive)
        builder.setOnCancelListener(cancelListener);
        display();
    }

}
