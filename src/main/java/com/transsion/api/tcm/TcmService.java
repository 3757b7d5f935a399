/*
 * Runs the socket connection as an Android service that is driven by action strings in start
 * intents. The system calls onCreate once per service instance, which may switch to the foreground
 * and connects if the network is up. After that, each onStartCommand passes its intent to
 * handleAction, which connects, disconnects or shuts down. All socket work goes to the
 * TaskScheduler executor and uses the shared TcmSocketManager singleton, so the main thread never
 * blocks on the network.
 */
package com.transsion.api.tcm;

import app.scheduler.BaseTask;
import app.scheduler.TaskScheduler;
import app.tcm.AdvertisingIdUtil;
import app.tcm.TcmLogger;
import app.tcm.TcmPreferences;
import app.tcm.socket.TcmSocketManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Tcm service which runs the socket connection.
 */
public class TcmService extends Service {
    /**
     * Starts at 0 for each new service instance, so the first connect action is never throttled.
     */
    public long lastReconnectTime;

    /**
     * Handle the connection actions: start, disconnect or close the socket connection.
     *
     * @param intent
     */
    private void handleAction(Intent intent) {
        if (intent == null)
            return;
        if (TextUtils.isEmpty(intent.getAction()))
            return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CONNECT")) {
            if (!AdvertisingIdUtil.isNetworkAvailable(this)) {
                return;
            }

            // Throttles reconnects to one per 20 seconds; abs also covers a clock set backwards.
            // Example: last attempt at 100000 ms and now 115000 ms gives 15000, which is skipped;
            // at 121000 ms it proceeds.
            if (Math.abs(lastReconnectTime - System.currentTimeMillis()) < 20000) {
                TcmLogger.debug("do not reconnect to avoid power consumption");
                return;
            }

            // Stamped before the task runs, so the window counts even if the task then returns
            // because a connect is already under way.
            lastReconnectTime = System.currentTimeMillis();
            TaskScheduler.Holder.INSTANCE.executor.execute(new BaseTask() {
                @Override
                public void run() {
                    TcmSocketManager socketManager = TcmSocketManager.getInstance();
                    // Skips the attempt rather than closing a socket that is still connecting.
                    if (socketManager.connecting.get()) {
                        return;
                    }
                    TcmLogger.debug("reConnect start");
                    // Closes any old socket first so that the new connection replaces it.
                    socketManager.closeSocket();
                    socketManager.connect();
                }
            });
        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_DISCONNECT")) {
            TaskScheduler.Holder.INSTANCE.executor.execute(new BaseTask() {
                @Override
                public void run() {
                    TcmSocketManager.getInstance().closeSocket();
                }
            });
        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CLOSE_TCM")) {
            TaskScheduler.Holder.INSTANCE.executor.execute(new BaseTask() {
                @Override
                public void run() {
                    TcmSocketManager.getInstance().closeSocket();
                    // Clears the static instance inside the same task, after closeSocket has run
                    // on it.
                    TcmSocketManager.instance = null;
                }
            });
            // Runs on the calling thread straight away, without waiting for the queued close task.
            try {
                this.stopSelf();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    private void setForegroundService() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getPackageName(), "tcm_test", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("tcm");

            Notification.Builder builder = new Notification.Builder(this, getPackageName());

            builder.setSmallIcon(android.R.drawable.ic_delete)
                    .setContentTitle("tcm")
                    .setContentText("tcm service is running");

            ((NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            // Runs only on API 26 and later, where a notification channel exists.
            startForeground(1110, builder.build());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // foreground service
        TcmLogger.debug("oncreate service");
        // Becomes a foreground service unless the saved background flag is true.
        if (!TcmPreferences.getInstance().getBoolean("backgroud_service")) {
            setForegroundService();
        }

        if (!AdvertisingIdUtil.isNetworkAvailable(this)) {
            return;
        }
        TaskScheduler.Holder.INSTANCE.executor.execute(new BaseTask() {
            @Override
            public void run() {
                TcmSocketManager.getInstance().connect();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TcmSocketManager.getInstance().closeSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // The system may restart a sticky service with a null intent, and handleAction ignores
        // that case.
        return START_STICKY;
    }
}
