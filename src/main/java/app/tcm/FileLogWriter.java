/*
 * Runnable that appends content to the file at filePath. It logs success or failure to logcat
 * under tag, and it always closes the writer.
 */
package app.tcm;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogWriter implements Runnable {
  public final String filePath;
  public final String content;
  public final String tag;

  public FileLogWriter(TcmConfig config, String filePath, String content, String tag) {
    this.filePath = filePath;
    this.content = content;
    this.tag = tag;
  }

  @Override
  public void run() {
    BufferedWriter writer = null;
    try {
      // The true flag appends to an existing file instead of overwriting it.
      writer = new BufferedWriter(
              new FileWriter(filePath, true));

      writer.write(content);

      Log.d(tag, "log to " + filePath + " success!");
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(tag, "log to " + filePath + " failed!");
    } finally {
      // writer stays null when opening the file failed, so there is nothing to close.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
