/*
 * Builds one static TcmConfig at class load, then forwards debug and error messages to it at the
 * matching log level under the configured tag.
 */
package app.tcm;

import android.util.Log;

public class TcmLogger {
  public static TcmConfig config;

  static {
    TcmConfig.Builder builder = new TcmConfig.Builder();
    // When the "tcm_sdk" flag is set, an empty tag with silent on is chosen; otherwise the tag is
    // "tcm_sdk" and silent is off. File logging, console logging and debug mode are off in both
    // cases.
    if (TcmConfig.isFlagSet("tcm_sdk")) {
      builder.tag = "";
      builder.silent = true;
    } else {
      builder.tag = "tcm_sdk";
      builder.silent = false;
    }
    builder.fileLogging = false;
    builder.consoleLogging = false;
    builder.debugMode = false;
    config = new TcmConfig(builder);
  }

  public static void debug(Object message) {
    config.log(Log.DEBUG, config.options.tag, new Object[]{message});
  }

  public static void error(Object message) {
    config.log(Log.ERROR, config.options.tag, new Object[]{message});
  }
}
