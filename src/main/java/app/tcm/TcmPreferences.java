/*
 * Lazily created singleton around the "tcm_sp" SharedPreferences, opened from
 * AdvertisingIdUtil.appContext. Each accessor loads the prefs on first use. Reads fall back to ""
 * or false, and writes are skipped, when the prefs can't be opened; other errors are only logged.
 * Writes use apply, so they persist asynchronously.
 */
package app.tcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class TcmPreferences {
  public static TcmPreferences instance;

  public SharedPreferences prefs;

  /**
   * Only creation is synchronized; the accessors share the prefs field without locking.
   */
  public synchronized static TcmPreferences getInstance() {
    if (instance == null) {
      instance = new TcmPreferences();
    }
    return instance;
  }

  public String getString(String key) {
    if (prefs == null) {
      prefs = loadPrefs();
    }
    if (prefs == null) {
      return "";
    }
    String value = "";
    try {
       value = prefs.getString(key, "");
    } catch (Exception e) {
      TcmLogger.error("sp getString " + e);
    }
    return value;
  }

  public void putString(String key, String value) {
    if (prefs == null) {
      prefs = loadPrefs();
    }
    if (prefs == null) {
      return;
    }
    try {
      prefs.edit().putString(key, value).apply();
    } catch (Exception e) {
      TcmLogger.error("sp saveString " + e);
    }
  }

  public boolean getBoolean(String key) {
    if (prefs == null) {
      prefs = loadPrefs();
    }
    if (prefs == null) {
      return false;
    }
    boolean value = false;
    try {
      value = prefs.getBoolean(key, false);
    } catch (Exception e) {
      TcmLogger.error("sp getBoolean " + e);
    }
    return value;
  }

  public void putBoolean(String key, boolean value) {
    if (prefs == null) {
      prefs = loadPrefs();
    }
    if (prefs == null) {
      return;
    }
    try {
      prefs.edit().putBoolean(key, value).apply();
    } catch (Exception e) {
      TcmLogger.error("sp saveBoolean " + e);
    }
  }

  /**
   * Below Android N, the existing instance is reused and a missing context returns null. On N and
   * later, the prefs are fetched again on every call, and a null appContext ends in the catch,
   * which returns null.
   */
  public final SharedPreferences loadPrefs() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      if (prefs != null) {
        return prefs;
      }
      if (AdvertisingIdUtil.appContext == null) {
        return null;
      }
      try {
        prefs = AdvertisingIdUtil.appContext.getSharedPreferences("tcm_sp", Context.MODE_PRIVATE);
      } catch (Exception e) {
        TcmLogger.error("getSharedPreferences" + e);
      }
      return prefs;
    }

    try {
      prefs = AdvertisingIdUtil.appContext.getSharedPreferences("tcm_sp", Context.MODE_PRIVATE);
      return prefs;
    } catch (Exception e) {
      TcmLogger.error("getSharedPreferences" + e);
    }
    return null;
  }
}
