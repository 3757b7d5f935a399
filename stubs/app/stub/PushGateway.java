/*
 * Stand-in for the push gateway, the outside server this library talks to: the address-list
 * service (HTTPS on 127.0.0.1:443) and the WebSocket gateway (wss on 127.0.0.1:8443), served by
 * okhttp's MockWebServer under one certificate for *.push.example, which this JVM is made to trust.
 */
package app.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;

import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PushGateway {
  private static PushGateway running;

  /** Headers of each address-list request and of each WebSocket handshake. */
  public final List<Headers> listRequests = new CopyOnWriteArrayList<>();
  public final List<Headers> handshakes = new CopyOnWriteArrayList<>();
  /** Every text frame the clients sent, and how many close frames they sent. */
  public final List<String> frames = new CopyOnWriteArrayList<>();
  public volatile int closes;
  /** When set, the address-list service answers 500. */
  public volatile boolean listFails;

  private final List<Socket> sockets = new CopyOnWriteArrayList<>();
  private volatile WebSocket current;

  /** Starts the gateway once for this JVM and clears what it recorded. */
  public static synchronized PushGateway start() throws Exception {
    if (running == null) {
      running = new PushGateway();
      running.serve();
    }
    running.listRequests.clear();
    running.handshakes.clear();
    running.frames.clear();
    running.closes = 0;
    running.listFails = false;
    return running;
  }

  private void serve() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder()
        .addSubjectAlternativeName("*.push.example")
        .build();
    trust(certificate);
    HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
        .heldCertificate(certificate)
        .build();
    InetAddress loopback = InetAddress.getByName("127.0.0.1");

    MockWebServer addressList = new MockWebServer();
    addressList.useHttps(serverCertificates.sslSocketFactory(), false);
    addressList.setProtocols(List.of(Protocol.HTTP_1_1));
    addressList.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        listRequests.add(request.getHeaders());
        if (listFails || !"/tcm/api/v1/address/list".equals(request.getPath())) {
          return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setBody("[\"127.0.0.1:8443\"]");
      }
    });
    addressList.start(loopback, 443);

    MockWebServer socketGateway = new MockWebServer();
    socketGateway.setServerSocketFactory(new RecordingServerSocketFactory());
    socketGateway.useHttps(serverCertificates.sslSocketFactory(), false);
    socketGateway.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        handshakes.add(request.getHeaders());
        current = null;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
          @Override
          public void onOpen(WebSocket webSocket, Response response) {
            current = webSocket;
          }

          @Override
          public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
          }

          @Override
          public void onClosing(WebSocket webSocket, int code, String reason) {
            closes++;
            webSocket.close(1000, null);
          }
        });
      }
    });
    socketGateway.start(loopback, 8443);
  }

  /** The device's trust: a PKCS12 trust store holding the gateway's certificate. */
  private static void trust(HeldCertificate certificate) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("push-gateway", certificate.certificate());
    File file = File.createTempFile("push-gateway", ".p12");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file)) {
      store.store(out, "changeit".toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  /** Pushes a text frame to the newest connection, once the server side has opened it. */
  public void push(String text) throws InterruptedException {
    for (int i = 0; current == null && i < 500; i++) {
      Thread.sleep(10);
    }
    current.send(text);
  }

  /** Drops every connection without a close frame, so the client reads an EOF. */
  public void drop() throws IOException {
    for (Socket socket : sockets) {
      socket.close();
    }
    sockets.clear();
  }

  /** Keeps each accepted socket of the WebSocket gateway, so that drop() can cut it. */
  private class RecordingServerSocketFactory extends ServerSocketFactory {
    @Override
    public ServerSocket createServerSocket() throws IOException {
      return new ServerSocket() {
        @Override
        public Socket accept() throws IOException {
          Socket socket = super.accept();
          sockets.add(socket);
          return socket;
        }
      };
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
      return createServerSocket(port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
      return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
      ServerSocket serverSocket = createServerSocket();
      serverSocket.bind(new InetSocketAddress(address, port), backlog);
      return serverSocket;
    }
  }
}
