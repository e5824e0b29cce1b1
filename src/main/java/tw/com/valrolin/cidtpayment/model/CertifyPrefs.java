/*
 * Stores a single certified flag in private SharedPreferences behind a process-wide singleton.
 */
package tw.com.valrolin.cidtpayment.model;

import android.content.Context;
import android.content.SharedPreferences;

public class CertifyPrefs {
  private static CertifyPrefs instance;
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;

   private CertifyPrefs(Context context, String prefFileName) {
      prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
      editor = prefs.edit();
   }

  public static CertifyPrefs getInstance(Context context, String prefFileName) {
    // The first call fixes both the context and the file name; later calls with another file name
    // still get that first instance.
    if (instance == null) {
      instance = new CertifyPrefs(context, prefFileName);
    }
    return instance;
  }

  public Boolean isCertified(){
    return prefs.getBoolean("certify", false);
  }

  /**
   * commit writes synchronously, and the method returns true whatever commit reports.
   */
  public Boolean setCertified(){
    editor.putBoolean("certify", true);
    editor.commit();
    return true;
  }


}
