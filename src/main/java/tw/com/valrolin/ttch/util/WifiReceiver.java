/*
 * Listens for Wi-Fi network-state and scan-result broadcasts and reports to the app through a
 * local Filter_Wifi broadcast carrying a result code and the scan list. The codes are 4 when the
 * state turns connected, 0 when scan results arrive with Wi-Fi off, 2 when a scan contains the
 * SSID from R.string.correct_SSID, 1 when results exist but none match, and 3 when the scan is
 * empty. Scans received with Wi-Fi on are also passed to AnalyticsEvents.
 */
package tw.com.valrolin.ttch.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import tw.com.valrolin.ttch.R;

public class WifiReceiver extends BroadcastReceiver {
    private WifiManager wifiManager;
    public static String ACTION_WIFI_STATE = "android.net.wifi.STATE_CHANGE";
    public static String ACTION_SCAN_RESULTS = "android.net.wifi.SCAN_RESULTS";
    private List<ScanResult> scanResults;
    /**
     * Copy of the last non-empty scan, kept between broadcasts handled by the same instance. Codes
     * 0, 3 and 4 therefore send the list a previous scan left, or null.
     */
    private ArrayList<ScanResult> scanResultList;
    private FirebaseAnalytics analytics;
    private int resultCount = 0;

    private void initAnalytics(Context context) {
        // The FirebaseAnalytics instance is fetched once per receiver instance, on the first scan
        // handled with Wi-Fi on.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
    }

    private void sendResult(Context c, int resultCode) {
        Intent mIntent = new Intent("Filter_Wifi");

        Bundle data = new Bundle();
        // The list is attached as is, even when null.
        data.putParcelableArrayList("ScanResult", scanResultList);
        data.putInt("Filter_Wifi_Result", resultCode);

        mIntent.putExtras(data);
        LocalBroadcastManager.getInstance(c).sendBroadcast(mIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = false;
        System.out.println("onReceive");
        String action = intent.getAction();
        boolean wifiEnabled = false;

        // Intents with a null or empty action are ignored.
        if (action == null || action.equals("")) {
            return;
        }

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (action.equals(ACTION_WIFI_STATE)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (NetworkInfo.State.CONNECTED == info.getState()) {
                isConnected = true;
                System.out.println("CONNECTED");
                sendResult(context, 4);
            } else {
                System.out.println("DISCONNECTED");
            }
        }
        if (action.equals(ACTION_SCAN_RESULTS)) {
            wifiEnabled = wifiManager.isWifiEnabled();
            if (!wifiEnabled) {
                sendResult(context, 0);
            } else {
                scanResults = wifiManager.getScanResults();
                resultCount = scanResults.size();
                if (resultCount > 0) {
                    Log.v("tag", "get_results");
                    // A new list replaces the previous one only when this scan has results.
                    scanResultList = new ArrayList<ScanResult>();;
                    for (int i = 0;i<scanResults.size();i++){
                        scanResultList.add(scanResults.get(i));
                    }
                    boolean find = false;
                    for (int i = 0; i < resultCount;i++) {
                        Log.v("tag", scanResultList.get(i).SSID);
                        String correctSSID = context.getString(R.string.correct_SSID);
                        // Both sides are upper-cased, so an SSID of "abc" matches a resource value
                        // of "ABC".
                        if (scanResultList.get(i).SSID.toUpperCase().equals(correctSSID.toUpperCase())) {
                            Log.v("tag", "get_ssid");
                            find = true;
                            sendResult(context, 2);
                            // Stops at the first match, so a scan sends at most one code-2
                            // broadcast.
                            break;
                        }
                    }
                    if (!find) {
                        sendResult(context, 1);
                    }
                } else {
                    sendResult(context, 3);
                }

                initAnalytics(context);
                // Runs for every scan with Wi-Fi on, including empty ones. isConnected is always
                // false here, because an intent with this action cannot also enter the
                // network-state branch.
                AnalyticsEvents.logWifiReceiver(action, isConnected, resultCount, scanResultList, wifiManager.isWifiEnabled(), analytics);
            }
        }
    }
}
