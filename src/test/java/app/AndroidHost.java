package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.tcm.AdvertisingIdProvider;
import app.tcm.AdvertisingIdUtil;
import app.tcm.TcmPreferences;
import app.tcm.socket.TcmSocketManager;

import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.TcmService;
import com.transsion.api.tcm.config.WorkMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part that Robolectric leaves out: each TcmService start that the library asks
 * for is run through TcmService, and the main looper is idled so that broadcasts and binders
 * arrive. A new host is a fresh app process: the library's static state is reset.
 */
public class AndroidHost {
  public final Application app = RuntimeEnvironment.getApplication();
  /** The action of every TcmService start, in order. */
  public final List<String> started = new CopyOnWriteArrayList<>();
  /** When false, starts wait until it is set again. */
  public boolean runServices = true;
  private final List<Intent> pending = new ArrayList<>();
  public ServiceController<TcmService> service;

  public AndroidHost() {
    AdvertisingIdUtil.appContext = null;
    TcmPreferences.instance = null;
    TcmSocketManager.instance = null;
    AdvertisingIdProvider.advertisingId = "";
    TcmSdk.setWorkMode(WorkMode.MODE_TEST);
  }

  public void step() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent() != null
          && TcmService.class.getName().equals(intent.getComponent().getClassName())) {
        started.add(intent.getAction());
        pending.add(intent);
      }
    }
    while (runServices && !pending.isEmpty()) {
      intent = pending.remove(0);
      if (service == null) {
        service = Robolectric.buildService(TcmService.class, intent).create();
      }
      service.get().onStartCommand(intent, 0, started.size());
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Steps until the condition holds, for ten seconds at most. */
  public boolean until(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      step();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return true;
  }

  /** Steps for a while, for what should not happen. */
  public void settle() {
    long end = System.currentTimeMillis() + 300;
    until(() -> System.currentTimeMillis() > end);
  }

  /** Ends the app process: the socket is closed and the service destroyed. */
  public void stop() {
    TcmSocketManager manager = TcmSocketManager.instance;
    if (manager != null) {
      manager.closeSocket();
      until(() -> !manager.connected.get());
    }
    if (service != null) {
      service.destroy();
      service = null;
    }
  }
}
