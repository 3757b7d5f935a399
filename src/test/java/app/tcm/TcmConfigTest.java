/*
 * Tests where log lines go. TcmLogger writes to Android's log under tag tcm_sdk, with a Throwable
 * written as its stack trace. A file-logging TcmConfig appends lines to tag.log in the app's files
 * directory, in call order. A silent config writes nowhere. File writes run on GatewayExecutor,
 * off the test thread, so the file checks poll or wait.
 */
package app.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class TcmConfigTest {

  @After
  public void tearDown() {
    // config sets the static appContext, and log writes files only while it is non-null. Resetting
    // it keeps a later test from writing files.
    AdvertisingIdUtil.appContext = null;
  }

  /**
   * Console logging stays off; file logging is on, so each log call also queues a file write.
   */
  private static TcmConfig config(String tag, boolean silent) {
    AdvertisingIdUtil.appContext = RuntimeEnvironment.getApplication();
    TcmConfig.Builder builder = new TcmConfig.Builder();
    builder.tag = tag;
    builder.silent = silent;
    builder.fileLogging = true;
    return new TcmConfig(builder);
  }

  /**
   * Polls up to 500 times, 10 ms apart (about five seconds), until the file holds the expected
   * text. It then returns whatever is there, so a mismatch shows up in assertEquals.
   */
  private static String read(File file, String expected) throws Exception {
    for (int i = 0; i < 500 && !(file.exists() && expected.equals(Files.readString(file.toPath()))); i++) {
      Thread.sleep(10);
    }
    return Files.readString(file.toPath());
  }

  @Test
  public void loggerWritesToAndroidLogUnderItsTag() {
    // The asserts expect TcmLogger to log at DEBUG and ERROR under tag tcm_sdk.
    TcmLogger.debug("hello");
    TcmLogger.error(new IllegalStateException("broken"));
    List<LogItem> logs = ShadowLog.getLogsForTag("tcm_sdk");
    assertTrue(logs.stream().anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("hello")));
    // The Throwable is turned into Log.getStackTraceString, so the text begins with the exception
    // line and then a frame from this test class.
    assertTrue(logs.stream().anyMatch(log -> log.type == Log.ERROR
        && log.msg.startsWith("java.lang.IllegalStateException: broken\n\tat app.tcm.TcmConfigTest")));
  }

  @Test
  public void fileLoggingAppendsLinesInOrder() throws Exception {
    TcmConfig config = config("file_test", false);
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "file_test.log");
    // The file is named after the tag passed to log, not the builder's tag; both are the same
    // here.
    config.log(Log.INFO, "file_test", new Object[]{"first"});
    assertEquals("first\n", read(file, "first\n"));
    // Messages are joined with one space and each passes through String.valueOf, so {"second", 2}
    // becomes "second 2" plus a newline.
    config.log(Log.INFO, "file_test", new Object[]{"second", 2});
    // Both lines are expected, so the second write must append to the file, not replace it.
    assertEquals("first\nsecond 2\n", read(file, "first\nsecond 2\n"));
  }

  @Test
  public void silentConfigLogsNothing() throws Exception {
    config("silent_test", true).log(Log.ERROR, "silent_test", new Object[]{"hidden"});
    // A silent config returns before logging anything; the pause gives any queued file write time
    // to land before the file is checked.
    Thread.sleep(100);
    assertTrue(ShadowLog.getLogsForTag("silent_test").isEmpty());
    assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "silent_test.log").exists());
  }
}
