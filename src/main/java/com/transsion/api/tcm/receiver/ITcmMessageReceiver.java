package com.transsion.api.tcm.receiver;

import app.tcm.TcmLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Abstract receiver defines some callbacks for user to overwrite.
 *
 */
public abstract class ITcmMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TcmLogger.debug(context.getPackageName() + " tcm messahe receiver action:" + intent.getAction());
        if ("TCM_RECEIVER_ACTION_MESSAGE".equals(intent.getAction())) {
            long msgId = intent.getLongExtra("TCM_RECEIVER_MESSAGE_ID", -1);
            String data = intent.getStringExtra("TCM_RECEIVER_MESSAGE_DATA");
            if (msgId == -1 || TextUtils.isEmpty(data)) {
                TcmLogger.error("invalid message, msgId or data is null, not delivered");
                return;
            }
            onMessageReceive(msgId, data);
        } else if ("TCM_CONNECTION_SUCCESS".equals(intent.getAction())) {
            onTcmConnectSuccess();
        } else if ("TCM_CONNECTION_FAIL".equals(intent.getAction())) {
            String reason = intent.getStringExtra("TCM_FAIL_REASON");
            onTcmConnectFail(reason);
        } else if ("TCM_CONNECTION_CLOSE".equals(intent.getAction())) {
            String reason = intent.getStringExtra("TCM_FAIL_REASON");
            onTcmConnectionClose(reason);
        }
    }

    /**
     * If tcm connected successfully, the method will be called.
     */
    public abstract void onTcmConnectSuccess();

    /**
     * If socket connection was closed, the method will be called.
     *
     * @param reason
     */
    public abstract void onTcmConnectionClose(String reason);

    /**
     * if connect tcm server failed, the method will be called.
     *
     * @param reason
     */
    public abstract void onTcmConnectFail(String reason);

    /**
     * If tcm server delivered some messages to client device, the method will be called.
     *
     * @param msgId
     * @param data
     */
    public abstract void onMessageReceive(long msgId, String data);
}
