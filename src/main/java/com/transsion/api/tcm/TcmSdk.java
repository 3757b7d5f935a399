package com.transsion.api.tcm;

import app.receiver.NetworkReceiver;
import app.tcm.AdvertisingIdProvider;
import app.tcm.AdvertisingIdUtil;
import app.tcm.TcmLogger;
import app.tcm.TcmPreferences;
import app.tcm.socket.TcmSocketManager;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.transsion.api.tcm.config.WorkMode;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;

/**
 * Main entry of tcm.
 * You can call {@link #init(Context, String, boolean, boolean)} to init tcm,
 * {@link #openTcm()} to establish a socket connection,
 * {@link #closeTcm()} to close the socket.
 */
public class TcmSdk {

    private static ITcmMessageReceiver messageReceiver;
    private static NetworkReceiver networkReceiver;

    private static WorkMode workMode = WorkMode.MODE_TEST;

    public static void setWorkMode(WorkMode workMode) {
        TcmSdk.workMode = workMode;
    }

    public static WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * init tcm when app start.
     *
     * @param context
     * @param appID   set your tcm app id
     * @param open    open or close tcm
     * @param background    whether tcm run in background
     */
    public static void init(final Context context, final String appID,
                            final boolean open, final boolean background) {
        long start = System.currentTimeMillis();
        if (AdvertisingIdUtil.appContext == null) {
            AdvertisingIdUtil.appContext = context.getApplicationContext();
            AdvertisingIdProvider.getAdvertisingId();
        }

        AdvertisingIdUtil.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                TcmPreferences.getInstance().putString("app_id", appID);
                TcmPreferences.getInstance().putBoolean("open_tcm", open);
                TcmPreferences.getInstance().putBoolean("backgroud_service", background);
                if (open) {
                    AdvertisingIdUtil.startTcmService(AdvertisingIdUtil.appContext,
                            "TCM_SERVICE_ACTION_CONNECT");
                }
            }
        });

        TcmLogger.debug("time" + (System.currentTimeMillis() - start));
    }


    /**
     * open tcm when original tcm work off.
     */
    public static void openTcm() {

        AdvertisingIdUtil.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                TcmPreferences.getInstance().putBoolean("open_tcm", true);
                registerNetworkReceiver();
                AdvertisingIdUtil.startTcmService(AdvertisingIdUtil.appContext, "TCM_SERVICE_ACTION_CONNECT");
            }
        });

    }

    private static void registerNetworkReceiver() {
        if (networkReceiver != null) {
            try {
                AdvertisingIdUtil.appContext.unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                //ignore
            }
        }
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AdvertisingIdUtil.appContext.getApplicationContext()
                .registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * close tcm when original tcm work on, the socket connection will be disconnected
     */
    public static void closeTcm() {
        AdvertisingIdUtil.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                TcmPreferences.getInstance().putBoolean("open_tcm", false);
                AdvertisingIdUtil.startTcmService(AdvertisingIdUtil.appContext,
                        "TCM_SERVICE_ACTION_CLOSE_TCM");
                try {
                    AdvertisingIdUtil.appContext.unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                    //ignore
                }
            }
        });
    }

    /**
     * check tcm is on
     *
     * @return true open
     */
    public static boolean isTcmFunctionOn() {
        return TcmPreferences.getInstance().getBoolean("open_tcm");
    }

    /**
     * whether the socket connections is connected
     * @return true connected
     */
    public static boolean isTcmConnected() {
        return TcmSocketManager.getInstance().connected.get();
    }


    /**
     * register receiver to listen tcm message.
     *
     * @param context
     * @param receiver use for receive tcm message
     */
    public static void registerMessageReceiver(Context context, ITcmMessageReceiver receiver) {
        if (messageReceiver != null) {
            unregisterMessageReceiver(context, messageReceiver);
        }
        try {
            //register tcm message receiver
            TcmLogger.debug("registerReceiver ");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("TCM_RECEIVER_ACTION_MESSAGE");
            intentFilter.addAction("TCM_CONNECTION_SUCCESS");
            intentFilter.addAction("TCM_CONNECTION_CLOSE");
            intentFilter.addAction("TCM_CONNECTION_FAIL");
            messageReceiver = receiver;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(messageReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(messageReceiver, intentFilter);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * unregister tcm message receiver
     *
     * @param context
     * @param receiver {@link ITcmMessageReceiver}
     */
    public static void unregisterMessageReceiver(Context context, ITcmMessageReceiver receiver) {
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            //ignore
        }
    }

}
