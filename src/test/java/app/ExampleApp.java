/*
 * Runs the library's whole flow once, printing each step: a PushGateway on loopback, a fresh
 * AndroidHost and an advertising-id binder are set up, and a receiver that prints every callback
 * is registered. Then the SDK is initialised with the switch on, and two frames are pushed once
 * the socket is connected. Service starts are held back while init reads the advertising id, so
 * the service runs only after the id is set.
 */
package app;

import app.stub.AdvertisingIdService;
import app.stub.PushGateway;
import app.tcm.AdvertisingIdProvider;

import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example app: it connects to the stand-in push gateway, which pushes two messages.
 * Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

  @Test
  public void run() throws Exception {
    PushGateway gateway = PushGateway.start();
    AndroidHost host = new AndroidHost();
    new AdvertisingIdService("example-advertising-id", false).install(host.app);

    List<Long> received = new CopyOnWriteArrayList<>();
    TcmSdk.registerMessageReceiver(host.app, new ITcmMessageReceiver() {
      @Override
      public void onTcmConnectSuccess() {
        System.out.println("app: connected");
      }

      @Override
      public void onTcmConnectionClose(String reason) {
        System.out.println("app: connection closed, " + reason);
      }

      @Override
      public void onTcmConnectFail(String reason) {
        System.out.println("app: connection failed, " + reason);
      }

      @Override
      public void onMessageReceive(long msgId, String data) {
        System.out.println("app: message " + msgId + ": " + data);
        received.add(msgId);
      }
    });
    // While this is false, AndroidHost records TcmService starts but does not run them.
    host.runServices = false;
    TcmSdk.init(host.app, "example-app", true, false);
    // The results of until are not checked here, so after a ten-second timeout the run goes on to
    // the next step.
    host.until(() -> !AdvertisingIdProvider.advertisingId.isEmpty());
    host.runServices = true;
    host.until(TcmSdk::isTcmConnected);

    // push waits up to about five seconds for the server side of the socket to open before it
    // sends.
    gateway.push("{\"id\":\"a1\",\"msgId\":1001,\"data\":\"hello\"}");
    gateway.push("{\"id\":\"a2\",\"msgId\":1002,\"data\":\"world\"}");
    // Two acks have arrived once the gateway has recorded two text frames from the client.
    host.until(() -> received.size() == 2 && gateway.frames.size() == 2);
    System.out.println("gateway: acks " + gateway.frames);
    // Closes the socket and destroys the service, so the JVM's last connection is shut.
    host.stop();
  }
}
