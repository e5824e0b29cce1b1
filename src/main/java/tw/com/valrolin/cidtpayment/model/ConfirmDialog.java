/*
 * Shows short notices in one custom Dialog per instance, styled NoticeDialog and laid out from
 * dialog_confirm. Each show method resets the content view, fills in the message and shows the
 * dialog. It wires the confirm button to dismiss and then run the caller's listener. Calling
 * another show method replaces the earlier content and listeners.
 */
package tw.com.valrolin.cidtpayment.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tw.com.valrolin.cidtpayment.R;

public class ConfirmDialog {

   private Dialog dialog;
   private Context context;

   public ConfirmDialog(Context context) {
      dialog = new Dialog(context, R.style.NoticeDialog);
      this.context = context;
   }

   public void dismissDialog() {
      if (dialog != null && dialog.isShowing()) {
         dialog.dismiss();
      }
   }

   public void showMessage(String msg) {
      showMessageWithAction(msg, null);
   }

   public void showMessageWithAction(String msg,
         final View.OnClickListener listener) {

      dialog.setContentView(R.layout.dialog_confirm);
      // Clears any cancel listener left by showTitledMessage, so the back key here just dismisses
      // without a callback.
      dialog.setOnCancelListener(null);
      TextView message = (TextView) dialog
            .findViewById(R.id.message);
      Button ok = (Button) dialog.findViewById(R.id.confirm);
      String[] msgArray = msg.split("\n");
      // Text longer than 15 lines scrolls inside the view through the ScrollingMovementMethod.
      message.setMaxLines(15);
      message.setText(msg);
      message.setMovementMethod(new ScrollingMovementMethod());

      ok.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismissDialog();
            if (listener != null)
               listener.onClick(v);
         }
      });

      dialog.show();
   }

   public void showTitledMessage(String title, String msg,
         final DialogInterface.OnCancelListener listener) {

      dialog.setContentView(R.layout.dialog_confirm);
      TextView titleView = (TextView) dialog
            .findViewById(R.id.title);
      // An empty title leaves the title view as the layout defines it; a null title throws
      // NullPointerException.
      if (!title.equalsIgnoreCase("")) titleView.setText(title);
      TextView message = (TextView) dialog
            .findViewById(R.id.message);
      Button ok = (Button) dialog.findViewById(R.id.confirm);
      String[] msgArray = msg.split("\n");
      message.setMaxLines(15);
      message.setText(msg);
      message.setMovementMethod(new ScrollingMovementMethod());

      // The confirm button and a back-key cancel both end in listener.onCancel, so the caller gets
      // one callback for either way out.
      ok.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismissDialog();
            if (listener != null)
               listener.onCancel(dialog);
         }
      });

      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            dismissDialog();
            if (listener != null)
               listener.onCancel(dialog);
         }
      });
      dialog.show();
   }

   /**
    * The message comes first and the title second in the arguments. The gravity applies only to
    * the message text, and a non-empty title is also made visible.
    */
   public void showTitledMessageWithGravity(String msg, String title,
         final View.OnClickListener listener, int gravity) {

      dialog.setContentView(R.layout.dialog_confirm);
      dialog.setOnCancelListener(null);
      TextView titleView = (TextView) dialog
            .findViewById(R.id.title);
      if (!title.equalsIgnoreCase("")){
         titleView.setVisibility(View.VISIBLE);
         titleView.setText(title);
      }
      TextView message = (TextView) dialog
            .findViewById(R.id.message);
      message.setGravity(gravity);
      Button ok = (Button) dialog.findViewById(R.id.confirm);
      String[] msgArray = msg.split("\n");
      message.setMaxLines(15);
      message.setText(msg);
      message.setMovementMethod(new ScrollingMovementMethod());

      ok.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismissDialog();
            if (listener != null)
               listener.onClick(v);
         }
      });

      dialog.show();
   }


}
