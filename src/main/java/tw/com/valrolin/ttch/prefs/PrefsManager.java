/*
 * Lazily created singleton over one private SharedPreferences file (mode 0), storing string
 * values. Every write is committed synchronously through one shared editor. The two getter/setter
 * pairs behave identically.
 */
package tw.com.valrolin.ttch.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    public static String userDataPrefName = "USERDATA";
    public static String pushKeyName = "Push";

    private static PrefsManager instance;

    private final String appPrefName = "App";
    private final String passwordKey = "Password";
    private final String accountKey = "Account";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private PrefsManager(Context context) {
        preferences = context.getSharedPreferences(appPrefName, 0);
        editor = preferences.edit();
    }

    public static PrefsManager getInstance(Context context) {
        // Only the Context given on the first call opens the file; later calls ignore their
        // argument and return the same instance.
        if (instance == null) instance = new PrefsManager(context);
        return instance;
    }

    public String getString(String key) {
        // A missing key yields the empty string, not null.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit() writes to disk on the calling thread before returning.
        editor.commit();
    }

    public String getValue(String key) {
        return preferences.getString(key, "");
    }
    public void setValue(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
