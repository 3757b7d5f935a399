package app.receiver;

import app.tcm.AdvertisingIdUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Connects the socket when the network comes up and disconnects it when the network goes down.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AdvertisingIdUtil.isNetworkAvailable(context)) {
            AdvertisingIdUtil.startTcmService(context, "TCM_SERVICE_ACTION_CONNECT");
        } else {
            AdvertisingIdUtil.startTcmService(context, "TCM_SERVICE_ACTION_DISCONNECT");
        }
    }
}
