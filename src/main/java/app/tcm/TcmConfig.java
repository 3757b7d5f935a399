package app.tcm;

import android.util.Log;

import java.io.File;

/**
 * The logger's settings, and where its lines go: Android's log, standard output and a file.
 */
public class TcmConfig {
  public final Builder options;

  public TcmConfig(Builder builder) {
    this.options = builder;
  }

  /**
   * A flag is set when the JVM system property of that name is "true".
   */
  public static boolean isFlagSet(String name) {
    return Boolean.getBoolean(name);
  }

  public void log(int priority, String tag, Object[] messages) {
    if (options.silent) {
      return;
    }
    StringBuilder text = new StringBuilder();
    for (Object message : messages) {
      if (text.length() > 0) {
        text.append(' ');
      }
      text.append(message instanceof Throwable
              ? Log.getStackTraceString((Throwable) message) : String.valueOf(message));
    }
    Log.println(priority, tag, text.toString());
    if (options.consoleLogging) {
      System.out.println(tag + ": " + text);
    }
    if (options.fileLogging && AdvertisingIdUtil.appContext != null) {
      String filePath = new File(AdvertisingIdUtil.appContext.getFilesDir(), tag + ".log").getPath();
      GatewayExecutor.executor.execute(new FileLogWriter(this, filePath, text + "\n", tag));
    }
  }

  public static class Builder {
    public String tag;
    public boolean silent;
    public boolean fileLogging;
    public boolean consoleLogging;
    public boolean debugMode;
  }
}
