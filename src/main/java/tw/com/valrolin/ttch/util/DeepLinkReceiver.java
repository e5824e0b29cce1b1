/*
 * Broadcast receiver whose onReceive writes only an empty verbose log entry and does not read the
 * intent.
 */
package tw.com.valrolin.ttch.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeepLinkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("","");
    }
}
