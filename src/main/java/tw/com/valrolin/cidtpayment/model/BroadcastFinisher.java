/*
 * Finishes an activity when a broadcast with the action finish arrives. register creates a fresh
 * receiver and registers it on the stored context for one action. unregister removes only the
 * receiver from the latest register call, so register has to come first.
 */
package tw.com.valrolin.cidtpayment.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastFinisher {

   Context context;
   Activity activity;
   FinishReceiver receiver;
   public static String finishAction = "finish";

   public BroadcastFinisher(Context context, Activity activity) {
      this.context = context;
      this.activity = activity;
   }

   public void unregister() {
      context.unregisterReceiver(receiver);
   }

   public void register(String action) {
      receiver = new FinishReceiver();
      IntentFilter filter = new IntentFilter(action);
      context.registerReceiver(receiver, filter);
   }

   class FinishReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Whatever action register was given, only an intent whose action equals finishAction
         // closes the activity.
         if (action.equals(finishAction)) {
            activity.finish();
         }
      }
   }
}
