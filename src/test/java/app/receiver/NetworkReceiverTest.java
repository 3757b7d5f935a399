/*
 * Checks that connectivity broadcasts become TcmService starts: losing the network asks for
 * DISCONNECT, getting it back asks for CONNECT, and after closeTcm a broadcast asks for nothing.
 * The service never runs, so the test compares only the recorded list of actions.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.AndroidHost;

import com.transsion.api.tcm.TcmSdk;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

  @Test
  public void networkChangesStartTheServiceUntilTcmIsClosed() {
    AndroidHost host = new AndroidHost();
    // Starts are recorded but never run, so no socket is opened.
    host.runServices = false;
    ShadowConnectivityManager connectivity =
        shadowOf(host.app.getSystemService(ConnectivityManager.class));
    // The active network is saved before it is cleared, so that it can be put back later.
    NetworkInfo network = host.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    // One intent serves every change, because NetworkReceiver passes only the context to
    // isNetworkAvailable and never reads the intent.
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    TcmSdk.init(host.app, "app-1", false, false);
    TcmSdk.openTcm();
    // With the switch off at init, openTcm gives the first start, CONNECT.
    assertTrue(host.until(() -> host.started.size() == 1));

    connectivity.setActiveNetworkInfo(null);
    host.app.sendBroadcast(change);
    assertTrue(host.until(() -> host.started.size() == 2));
    connectivity.setActiveNetworkInfo(network);
    host.app.sendBroadcast(change);
    assertTrue(host.until(() -> host.started.size() == 3));

    TcmSdk.closeTcm();
    assertTrue(host.until(() -> host.started.size() == 4));
    // After the close, this broadcast must add no start; settle keeps stepping for 300 ms so that
    // a late start would still be recorded.
    host.app.sendBroadcast(change);
    host.settle();
    assertEquals(List.of("TCM_SERVICE_ACTION_CONNECT", "TCM_SERVICE_ACTION_DISCONNECT",
        "TCM_SERVICE_ACTION_CONNECT", "TCM_SERVICE_ACTION_CLOSE_TCM"), host.started);
  }
}
