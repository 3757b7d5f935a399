/*
 * Serves the advertising id from a static cache. It starts a background fetch through
 * AdvertisingIdUtil whenever the cache is null or empty, so the first call usually returns "".
 */
package app.tcm;

public class AdvertisingIdProvider {
  public static String advertisingId="";


  public static String getAdvertisingId(){
    // Each call made while the value is still empty starts another fetch thread. A failed fetch
    // only prints its stack trace and leaves the cache as it was.
    if (advertisingId== null || advertisingId.length()==0){
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            advertisingId= AdvertisingIdUtil.fetchAdInfo(AdvertisingIdUtil.appContext).advertisingId;
            TcmLogger.debug("advertisingId is "+advertisingId);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }).start();
    }
    return advertisingId;
  }
}
