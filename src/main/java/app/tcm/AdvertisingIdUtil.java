/*
 * Reads the advertising id by binding to the Play services identifier service and calling it
 * through raw binder transactions. It also checks for an active network, starts TcmService, and
 * moves work off the main thread onto GatewayExecutor. fetchAdInfo blocks: it waits on
 * AdServiceConnection for the binder, makes two transactions, then unbinds. It needs appContext or
 * a passed Context, and it must run on a worker thread, which runOnExecutor or a new thread
 * supplies.
 */
package app.tcm;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.transsion.api.tcm.TcmService;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdUtil {

  @SuppressLint("StaticFieldLeak")
  public static Context appContext;

  public static AdInfo fetchAdInfo(Context context) throws Exception {
    // ServiceConnection callbacks are delivered on the main thread, so blocking here in takeBinder
    // would wait forever.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Cannot be called from the main thread");
    }
    // Throws to the caller if the Play Store package is not installed.
    context.getPackageManager().getPackageInfo("com.android.vending", 0);

    AdServiceConnection connection = new AdServiceConnection();
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");
    // Unbinding happens only after a successful bind; a failed bind raises IOException instead.
    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      try {
        // Blocks with no timeout until onServiceConnected queues the binder.
        IBinder binder = connection.takeBinder();

        // transaction 1 reads the advertising id, transaction 2 the limit-ad-tracking flag
        Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        String id;
        try {
          data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          binder.transact(1, data, reply, 0);
          // Rethrows any exception the remote side wrote before the reply is read.
          reply.readException();
          id = reply.readString();
        } finally {
          // Both parcels return to the pool even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }

        boolean limitAdTracking;
        data = Parcel.obtain();
        Parcel reply2 = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          data.writeInt(1);
          binder.transact(2, data, reply2, 0);
          reply2.readException();
          // A nonzero int in the reply means the flag is on.
          limitAdTracking = reply2.readInt() != 0;
        } finally {
          reply2.recycle();
          data.recycle();
        }

        return new AdInfo(id, limitAdTracking);
      } finally {
        // Unbinds whether the transactions succeed or throw, so the connection is not kept open.
        context.unbindService(connection);
      }
    } else {
      throw new IOException("Google Play connection failed");
    }
  }

  /**
   * Utility to check if the device network is available.
   */
  public static boolean isNetworkAvailable(Context context) {
    if (context != null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // This is null when there is no default network, and the method then returns false.
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if (activeNetworkInfo != null) {
        return activeNetworkInfo.isAvailable();
      }
    }

    return false;
  }

  public static void startTcmService(Context context,String serverType){
    try {
      Intent intent = new Intent(context, TcmService.class);
      intent.setAction(serverType);

      // The foreground start is used only on Android O and later, and only when the
      // "backgroud_service" preference is true. Any failure, such as a rejected start, is logged
      // instead of thrown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
              TcmPreferences.getInstance().getBoolean("backgroud_service")) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    }catch (Exception e){
      TcmLogger.error("start service fail, e:"+e.getMessage());
    }
  }

  public static void runOnExecutor(Runnable runnable) {
    // Calls from the main thread go to the pool, and calls from any other thread run inline.
    // Because the pool uses CallerRunsPolicy, a task can still run on the main thread once all
    // four pool threads are busy.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      GatewayExecutor.executor.execute(runnable);
    } else {
      runnable.run();
    }
  }

  /**
   * Result of fetchAdInfo, holding the id read by transaction 1.
   */
  public static final class AdInfo {

    public final String advertisingId;

    public AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
      this.advertisingId = advertisingId;
    }
  }

  /**
   * Passes the binder from the connection callback to the fetching thread through a queue with
   * capacity 1. takeBinder may be called only once per connection.
   */
  public static final class AdServiceConnection implements ServiceConnection {

    public boolean binderTaken = false;
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    public void onServiceConnected(ComponentName name, IBinder service) {
      try {
        // Only the first binder is kept. The size check makes sure put never blocks on the full
        // queue.
        if (binderQueue.size() == 0) {
          binderQueue.put(service);
        }
      } catch (Exception e) {
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      try {
        // Clearing on disconnect keeps a dead binder from being taken later.
        if (binderQueue.size() > 0) {
          binderQueue.clear();
        }
      } catch (Exception e) {
      }
    }

    public IBinder takeBinder() throws InterruptedException {
      // A second call throws IllegalStateException instead of waiting on a queue that will never
      // be refilled.
      if (!binderTaken) {
        binderTaken = true;
        return binderQueue.take();
      } else {
        throw new IllegalStateException();
      }
    }
  }
}
