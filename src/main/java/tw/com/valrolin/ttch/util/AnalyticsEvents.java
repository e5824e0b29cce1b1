/*
 * Packs app lifecycle and Wi-Fi diagnostics into Bundles under the fixed key names below. Each
 * public method builds a fresh Bundle and passes it, with a fixed event name and the caller's
 * FirebaseAnalytics instance, to logEvent. Every method except logLocationCancel includes the
 * Wi-Fi-enabled flag, so events can be compared by that state. The class keeps no state beyond its
 * key constants.
 */
package tw.com.valrolin.ttch.util;

import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class AnalyticsEvents {

    // WiFi 開關狀態
    private static String wifiEnabledKey = "WifiEnabled";
    // 來自哪一個 Action
    private static String intentActionKey = "IntentAction";
    // Result code 結果類型
    private static String resultCodeKey = "ResultCode";
    // 跳出哪一種類型 Alert Dialog
    private static String alertTypeKey = "ShowAlertDialogType";
    // 第幾次自動開啟 Wi-Fi
    private static String tryWifiTimeKey = "TryEnableWifiTime";
    // SSID 的數量
    private static String ssidSizeKey = "SSIDSize";
    // Wi-Fi是否連上網路
    private static String connectedKey = "IsConnected";
    // List<ScanResult> 細節 （WiFiReceiver）
    private static String scanResultsKey = "ScanWifiResults";
    // （onLocationCancel）
    private static String locationCancelKey = "onLocationCancel";

    /**
     * Records one WiFiReceiver broadcast: the intent action, connection state, Wi-Fi state, result
     * count and the scan results as a parcelable list; a null list is stored as null.
     */
    public static void logWifiReceiver(String action, boolean isConnected, int resultCount, ArrayList<ScanResult> scanResults, boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putString(intentActionKey, action);
        p.putBoolean(connectedKey, isConnected);
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        p.putInt(ssidSizeKey, resultCount);
        p.putParcelableArrayList(scanResultsKey, scanResults);
        logEvent("event_WifiReceiver", p, analytics);
    }

    public static void logWifiEnabled(boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        logEvent("event_wifiEnabled", p, analytics);
    }

    public static void logAttach(boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        logEvent("event_onAttach", p, analytics);
    }

    public static void logPause(boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        logEvent("event_onPause", p, analytics);
    }

    /**
     * The attempt number is stored as a double, so a third attempt is recorded as 3.0.
     */
    public static void logTryEnableWifi(boolean isOpenWiFi, double times, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        p.putDouble(tryWifiTimeKey, times);
        logEvent("event_tryEnableWifi", p, analytics);
    }

    /**
     * Same fields as the attempt event, under a separate event name for the failed case.
     */
    public static void logTryEnableWifiFailed(boolean isOpenWiFi, double times, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        p.putDouble(tryWifiTimeKey, times);
        logEvent("event_tryEnableWifiFailed", p, analytics);
    }

    public static void logResume(boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        logEvent("event_onResume", p, analytics);
    }

    /**
     * type is stored as a plain int; its meaning is set by the callers.
     */
    public static void logAlertDialog(int type, boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        p.putInt(alertTypeKey, type);
        logEvent("event_showAlertDialog", p, analytics);
    }

    /**
     * The broadcast's result code is stored as an int next to the Wi-Fi flag.
     */
    public static void logMyLocalBroadcast(int resultCode, boolean isOpenWiFi, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putBoolean(wifiEnabledKey, isOpenWiFi);
        p.putInt(resultCodeKey, resultCode);
        logEvent("event_MyLocalBroadcastReceiver", p, analytics);
    }

    /**
     * The only event without the Wi-Fi-enabled flag; it carries just the location name.
     */
    public static void logLocationCancel(String locationName, FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putString(locationCancelKey, locationName);
        logEvent("event_onLocationCancel", p, analytics);
    }

    /**
     * Every public method ends here, so this is the one place where the event name, bundle and
     * analytics instance meet.
     */
    private static void logEvent(String event, Bundle p, FirebaseAnalytics analytics) {
        // event logging is disabled
    }

}
