/*
 * Stand-in for Google Play services' advertising-id service: a Binder answering the id and the
 * limit-tracking flag, registered with Robolectric for the bind intent, with Google Play's store
 * package installed so that the library asks for it.
 */
package app.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

public class AdvertisingIdService extends Binder {
  private static final String DESCRIPTOR =
      "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  private final String advertisingId;
  private final boolean limitAdTracking;

  public AdvertisingIdService(String advertisingId, boolean limitAdTracking) {
    this.advertisingId = advertisingId;
    this.limitAdTracking = limitAdTracking;
  }

  /** Installs the store package and answers binds of the advertising-id intent with this service. */
  public void install(Application app) {
    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    shadowOf(app.getPackageManager()).installPackage(store);
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName("com.google.android.gms", "AdvertisingIdService"), this);
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    if (code != 1 && code != 2) {
      return false;
    }
    data.enforceInterface(DESCRIPTOR);
    reply.writeNoException();
    if (code == 1) {
      reply.writeString(advertisingId);
    } else {
      reply.writeInt(limitAdTracking ? 1 : 0);
    }
    return true;
  }
}
