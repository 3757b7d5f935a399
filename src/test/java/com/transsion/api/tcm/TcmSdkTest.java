/*
 * Drives TcmSdk end to end against the PushGateway on loopback. Each test gets a fresh
 * AndroidHost, which resets the library's static state, and a gateway whose recordings are
 * cleared. The Events receiver turns each callback into one line, and tearDown stops the host so
 * the socket closes and the service is destroyed. The tests check the handshake headers, the
 * delivery and ack of pushed messages, the on/off switch, the choice of address, the hosts chosen
 * by work mode, and when the library reconnects.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.AndroidHost;
import app.stub.AdvertisingIdService;
import app.stub.PushGateway;
import app.tcm.AdvertisingIdProvider;
import app.tcm.AdvertisingIdUtil;
import app.tcm.socket.TcmSocketManager;

import com.transsion.api.tcm.config.WorkMode;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TcmSdkTest {
  private PushGateway gateway;
  private AndroidHost host;
  /**
   * JUnit makes a new instance for each test, so lines starts empty every time.
   */
  private final Events events = new Events();

  @Before
  public void setUp() throws Exception {
    gateway = PushGateway.start();
    host = new AndroidHost();
    // The receiver is registered before any init, so the first success callback is recorded.
    TcmSdk.registerMessageReceiver(host.app, events);
  }

  @After
  public void tearDown() {
    // Waits until the socket reports disconnected, so this test's connection cannot send frames
    // into the next test's recordings.
    host.stop();
  }

  /** The app's start: init with the switch on, once the advertising id is there. */
  private void connect() {
    new AdvertisingIdService("ad-id-1", false).install(host.app);
    host.runServices = false;
    TcmSdk.init(host.app, "app-1", true, false);
    // Holding starts until the id is read makes the handshake carry ad-id-1. Compare
    // connectsWithoutGooglePlay, where the id header is "".
    assertTrue(host.until(() -> !AdvertisingIdProvider.advertisingId.isEmpty()));
    host.runServices = true;
    assertTrue(host.until(() -> events.count("success") == 1));
  }

  private boolean logged(String message) {
    // Only tcm_sdk lines whose text matches exactly count.
    return ShadowLog.getLogsForTag("tcm_sdk").stream().anyMatch(log -> log.msg.equals(message));
  }

  @Test
  public void initConnectsWithTheAppIdAndAdvertisingId() {
    connect();
    assertTrue(TcmSdk.isTcmConnected());
    // handshakes.get(0) holds the headers of the first WebSocket upgrade; the app id comes from
    // init and the id from the installed binder.
    assertEquals("app-1", gateway.handshakes.get(0).get("x-ims-appid"));
    assertEquals("ad-id-1", gateway.handshakes.get(0).get("x-ims-id"));
    // The running service has posted a foreground notification.
    assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
  }

  @Test
  public void pushedMessagesAreDeliveredOnceAndAcked() throws Exception {
    connect();
    // m1 is sent twice but expected once. m2 (empty data) and m3 (msgId 0) are expected neither
    // delivered nor acked. m4, with msgId 700 below 7001, is still delivered, so a lower id does
    // not block delivery.
    gateway.push("{\"id\":\"m1\",\"msgId\":7001,\"data\":\"hello\"}");
    gateway.push("{\"id\":\"m1\",\"msgId\":7001,\"data\":\"hello\"}");
    gateway.push("{\"id\":\"m2\",\"msgId\":7002,\"data\":\"\"}");
    gateway.push("{\"id\":\"m3\",\"msgId\":0,\"data\":\"zero\"}");
    gateway.push("{\"id\":\"m4\",\"msgId\":700,\"data\":\"last\"}");
    // Waiting for the last frame's callback before comparing lines.
    assertTrue(host.until(() -> events.count("message 700 last") == 1));
    assertEquals(List.of("success", "message 7001 hello", "message 700 last"), events.lines);
    // An ack carries only the id and msgId of the frame, with data dropped.
    assertEquals("{\"id\":\"m1\",\"msgId\":7001}", gateway.frames.get(0));
    assertFalse(gateway.frames.toString().contains("m2"));
    assertFalse(gateway.frames.toString().contains("m3"));
  }

  @Test
  public void everyListedAddressCanBeChosen() {
    // No connection is made; the test only exercises address choice on the manager singleton.
    TcmSocketManager manager = TcmSocketManager.getInstance();
    manager.ipList = List.of("127.0.0.2", "127.0.0.1");
    Set<String> chosen = new HashSet<>();
    // If each pick is an even coin toss, 64 tries all land on one address with odds of 2 in 2^64.
    for (int i = 0; i < 64 && chosen.size() < 2; i++) {
      assertTrue(manager.selectIp());
      chosen.add(manager.currentIp);
    }
    assertEquals(2, chosen.size());
  }

  @Test
  public void unregisteredReceiverGetsNoCallback() throws Exception {
    connect();
    TcmSdk.unregisterMessageReceiver(host.app, events);
    gateway.push("{\"id\":\"m1\",\"msgId\":7101,\"data\":\"hello\"}");
    // The ack shows the frame was handled; settle leaves time for any callback to arrive.
    assertTrue(host.until(() -> gateway.frames.size() == 1));
    host.settle();
    assertEquals(List.of("success"), events.lines);
  }

  @Test
  public void switchClosesAndOpensTheConnection() {
    connect();
    TcmSdk.closeTcm();
    // The expected close reason is empty; the service also stops itself and AndroidHost destroys
    // it, so service becomes null.
    assertTrue(host.until(() -> events.count("close ") == 1 && host.service == null));
    assertEquals(1, gateway.closes);
    // isTcmFunctionOn follows the switch: false after closeTcm, true after openTcm.
    assertFalse(TcmSdk.isTcmFunctionOn());

    TcmSdk.openTcm();
    assertTrue(host.until(() -> events.count("success") == 2));
    assertTrue(TcmSdk.isTcmFunctionOn());
  }

  @Test
  public void switchedOffStartsAndOpensNothing() {
    // With the switch off at init, no TcmService start happens at all.
    TcmSdk.init(host.app, "app-1", false, false);
    host.settle();
    assertEquals(List.of(), host.started);

    // Even a direct CONNECT start only logs the closed switch; neither the address list nor the
    // gateway is contacted.
    AdvertisingIdUtil.startTcmService(host.app, "TCM_SERVICE_ACTION_CONNECT");
    assertTrue(host.until(() -> logged("tcm switch is closed")));
    host.settle();
    assertEquals(0, gateway.listRequests.size());
    assertEquals(0, gateway.handshakes.size());
  }

  @Test
  public void failingAddressListEndsInNoValidIp() {
    // The address list answers 500, which should end in the fail reason "no valid ip" with no
    // handshake.
    gateway.listFails = true;
    TcmSdk.init(host.app, "app-1", true, false);
    assertTrue(host.until(() -> events.count("fail no valid ip") > 0));
    assertEquals(0, gateway.handshakes.size());
  }

  @Test
  public void reconnectsOnlyOnceInTwentySecondsOrAfterADrop() throws Exception {
    connect();
    // A second openTcm right after connecting is refused and only logged.
    TcmSdk.openTcm();
    assertTrue(host.until(() -> logged("do not reconnect to avoid power consumption")));

    // Cutting the sockets without a close frame gives the client an EOFException. The expected
    // lines are success, a fail starting with java.io.EOFException, then success again after a
    // reconnect.
    gateway.drop();
    assertTrue(host.until(() -> events.count("success") == 2));
    assertTrue(events.lines.get(1).startsWith("fail java.io.EOFException"));
    assertEquals(2, gateway.handshakes.size());
  }

  @Test
  public void workModeChoosesHostsAndItsStoredList() {
    // The mode is set before connecting; the Host headers show which mode's hosts were used.
    TcmSdk.setWorkMode(WorkMode.MODE_PRE);
    connect();
    assertEquals("pre-gateway.push.example", gateway.listRequests.get(0).get("Host"));
    assertEquals("pre-tcm.push.example:8443", gateway.handshakes.get(0).get("Host"));

    TcmSdk.closeTcm();
    assertTrue(host.until(() -> host.service == null));
    TcmSdk.openTcm();
    assertTrue(host.until(() -> events.count("success") == 2));
    // Reopening in the same mode makes no second address-list request.
    assertEquals(1, gateway.listRequests.size());

    TcmSdk.closeTcm();
    assertTrue(host.until(() -> host.service == null));
    // Changing to MODE_TEST brings a second list request and a third handshake, both to test
    // hosts.
    TcmSdk.setWorkMode(WorkMode.MODE_TEST);
    TcmSdk.openTcm();
    assertTrue(host.until(() -> events.count("success") == 3));
    assertEquals("test-gateway.push.example", gateway.listRequests.get(1).get("Host"));
    assertEquals("test-tcm.push.example:8443", gateway.handshakes.get(2).get("Host"));
  }

  @Test
  public void connectsWithoutGooglePlay() {
    TcmSdk.init(host.app, "app-1", true, false);
    assertTrue(host.until(() -> events.count("success") == 1));
    // Without AdvertisingIdService installed, the advertising id stays "" and the handshake sends
    // it empty.
    assertEquals("", gateway.handshakes.get(0).get("x-ims-id"));
  }

  /** The app's receiver: each callback as one line. */
  private static class Events extends ITcmMessageReceiver {
    /**
     * Callbacks append while the test thread reads.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    @Override
    public void onTcmConnectSuccess() {
      lines.add("success");
    }

    @Override
    public void onTcmConnectionClose(String reason) {
      lines.add("close " + reason);
    }

    @Override
    public void onTcmConnectFail(String reason) {
      lines.add("fail " + reason);
    }

    @Override
    public void onMessageReceive(long msgId, String data) {
      lines.add("message " + msgId + " " + data);
    }

    /**
     * Counts exact matches only, so "close " matches a close with an empty reason and nothing
     * else.
     */
    long count(String line) {
      return lines.stream().filter(line::equals).count();
    }
  }
}
