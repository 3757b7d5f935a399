/*
 * Receives the callbacks of one WebSocket opened by TcmSocketManager.connect and keeps the
 * manager's connected and connecting flags in step with them. Text frames are parsed as JSON into
 * a MessageBean, which is broadcast through the manager, acknowledged on the socket and then
 * recorded in a space-separated id list in preferences. Open, failure and close each broadcast a
 * connection callback, with types 0, 1 and 2. A failure whose text mentions a missing pong or an
 * EOFException starts a new connection when the network is available.
 */
package app.tcm.socket;

import app.tcm.AdvertisingIdUtil;
import app.tcm.TcmLogger;
import app.tcm.TcmPreferences;

import android.text.TextUtils;

import com.transsion.api.tcm.bean.MessageBean;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SocketListener extends WebSocketListener {

    /**
     * Shared owner of the socket state; every callback reads or writes its fields.
     */
    public final TcmSocketManager manager;

    public SocketListener(TcmSocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
        TcmLogger.debug("onOpen" + response.toString());
        super.onOpen(webSocket, response);
        // Only here does connected become true, and sendAck needs that before it writes to the
        // socket.
        manager.connected.set(true);
        manager.connecting.set(false);
        manager.sendConnectionCallback(0, "");
    }

    /**
     * 此处为流数据
     */
    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
        TcmLogger.debug("onMessage bytes" + bytes.toString());
        super.onMessage(webSocket, bytes);
    }

    /**
     * 此处为文本数据
     */
    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
        super.onMessage(webSocket, text);
        TcmLogger.debug("onMessage" + text);
        try {
            if (!TextUtils.isEmpty(text)) {
                MessageBean messageBean = manager.gson.fromJson(text, MessageBean.class);
                // Frames with empty data or a msgId of 0 or less are ignored, so they are neither
                // broadcast, acknowledged nor recorded.
                if (messageBean != null && !TextUtils.isEmpty(messageBean.data) && messageBean.msgId > 0) {
                    manager.transmitMessage(messageBean);
                    // The ack is sent even for an id already handled, while transmitMessage has
                    // already skipped the broadcast for that id.
                    manager.sendAck(messageBean);
                    long messageId = messageBean.msgId;
                    String messageIds = TcmPreferences.getInstance().getString("TCM_KEY_MESSAGEIDS");
                    // Recording comes after the broadcast; in the other order transmitMessage
                    // would see the new id as already handled.
                    if (!TcmSocketManager.isHandled(messageIds, messageId)) {
                        // Keep the stored list of handled ids bounded
                        String newMessageIds = messageIds + " " + messageId;
                        // Over 512 characters the oldest ids in the first 256 characters are
                        // dropped, up to the next space, so that no id is cut.
                        if (newMessageIds.length() > 512) {
                            newMessageIds = newMessageIds.substring(newMessageIds.indexOf(' ', 256));
                        }
                        TcmPreferences.getInstance().putString("TCM_KEY_MESSAGEIDS", newMessageIds);
                    }
                }
            }
        } catch (Exception e) {
            TcmLogger.error("handleMessage Exception" + e.toString());
        }
    }

    @Override
    public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        TcmLogger.debug("onClosing" + reason);
        super.onClosing(webSocket, code, reason);
    }

    /**
     *  网络断开的时候会回调这个方法，需要请求网络在尝试重新连接
     */
    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
        TcmLogger.debug("onFailure" + t.toString());
        super.onFailure(webSocket, t, response);
        manager.connected.set(false);
        manager.connecting.set(false);
        // The failed socket is dropped before any reconnect, so connect never starts while the
        // manager still holds it.
        manager.closeSocket();
        manager.sendConnectionCallback(1, t.toString());
        String reason = t.toString();
        // Only these two failure texts lead to a reconnect; any other error just reports the
        // failure.
        if (reason.contains("didn't receive pong") || reason.contains("EOFException")) {
            if (AdvertisingIdUtil.isNetworkAvailable(AdvertisingIdUtil.appContext) && !manager.connecting.get()) {
                TcmLogger.debug("reConnect start");
                manager.closeSocket();
                manager.connect();
            }
        }
    }

    @Override
    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        TcmLogger.debug("onClosed" + reason);
        super.onClosed(webSocket, code, reason);
        manager.connected.set(false);
        manager.connecting.set(false);
        manager.sendConnectionCallback(2, reason);
    }

}
