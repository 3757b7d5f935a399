/*
 * Keeps one process-wide WebSocket connection to the push server, plus the state around it.
 * connect checks a switch in preferences and picks a server IPv4 address from a list that is
 * cached for four hours or fetched from an address-list endpoint. It then opens the socket with a
 * client whose DNS resolves the push host to that address. SocketListener feeds events back: it
 * flips the connected and connecting flags, and for each message it calls transmitMessage and
 * sendAck. Connection state and messages reach the app as broadcasts limited to its own package,
 * and handled message ids are kept in preferences so repeats are not broadcast again.
 */
package app.tcm.socket;

import app.tcm.AdvertisingIdProvider;
import app.tcm.AdvertisingIdUtil;
import app.tcm.TcmLogger;
import app.tcm.TcmPreferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.bean.AckBean;
import com.transsion.api.tcm.bean.MessageBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class TcmSocketManager {

    /**
     * Double-checked singleton; volatile makes the fully built instance visible to threads that
     * skip the lock.
     */
    public static volatile TcmSocketManager instance;
    public TcmSocketManager() {
        gson = new Gson();
    }
    public static TcmSocketManager getInstance() {
        if (instance == null) {
            synchronized (TcmSocketManager.class) {
                if (instance == null) {
                    instance = new TcmSocketManager();
                }
            }
        }
        return instance;
    }

    /**
     * connected turns true only in SocketListener.onOpen; connecting turns true just before
     * newWebSocket and is cleared on open, failure or close.
     */
    public AtomicBoolean connected = new AtomicBoolean(false);
    public AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Bare IPv4 addresses without ports, taken from the endpoint or from the cached preference for
     * the current work mode.
     */
    public List<String> ipList;
    /**
     * Address that the custom Dns returns for the push host; selectIp sets it before each
     * connection attempt.
     */
    public String currentIp;

    /**
     * Built once by buildClientAndRequest and then reused for the address-list call and every
     * socket.
     */
    public OkHttpClient client;
    public Request request;
    public WebSocket socket;
    public Gson gson;

    /**
     * Builds the client and the handshake request once. The WebSocket host follows the work mode.
     */
    public void buildClientAndRequest(){
        String webSocketUrl = "wss://";
        switch (TcmSdk.getWorkMode()) {
            case MODE_TEST:
                webSocketUrl += "test-tcm.push.example:8443";
                break;
            case MODE_PRE:
                webSocketUrl += "pre-tcm.push.example:8443";
                break;
            case MODE_PRODUCTION:
                webSocketUrl += "tcm.push.example:8443";
                break;
        }
        webSocketUrl += "/websocket";
        TcmLogger.debug("webSocketUrl is:" + webSocketUrl);
        // Pings every 30 minutes let a dead link fail with a missing pong. OkHttp's own retry is
        // off, so failures reach onFailure, which decides whether to reconnect.
        client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.MINUTES)
                .connectTimeout(20, TimeUnit.SECONDS)
                .dns(new Dns() {
                    @NotNull
                    @Override
                    public List<InetAddress> lookup(@NotNull String hostname) throws UnknownHostException {
                        List<InetAddress> result = new ArrayList<>();
                        // Hosts containing the push domain are pinned to currentIp once it is set,
                        // and the host name stays on the address. Other hosts, such as the
                        // address-list gateway, and any lookup before the first selection go to
                        // system DNS.
                        if (hostname.contains("tcm.push.example") && !TextUtils.isEmpty(currentIp)) {
                            result.add(InetAddress.getByAddress(hostname, textToNumericFormatV4(currentIp)));
                        } else {
                            return Dns.SYSTEM.lookup(hostname);
                        }
                        return result;
                    }
                })
                .retryOnConnectionFailure(false)
                .build();

        String appId = TcmPreferences.getInstance().getString("app_id");
        TcmLogger.debug("appId is:" + appId);
        // -1 is sent as the app version when the package lookup fails.
        int appVersionCode = -1;
        Context context = AdvertisingIdUtil.appContext;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int mcc = 0;
        String simOperator;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AdvertisingIdUtil.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
            } else {
                simOperator = "";
            }
        } catch (Exception e) {
            simOperator = "";
        }
        // MCC is the first three digits of the SIM operator code
        if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
            try {
                mcc = Integer.parseInt(simOperator.substring(0, 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Header values are fixed here, and connect rebuilds only when client or request is null,
        // so later changes of ids or SIM are not sent on reconnects.
        request = new Request.Builder()
                .url(webSocketUrl)
                .addHeader("x-ims-id", AdvertisingIdProvider.getAdvertisingId())
                .addHeader("x-ims-appid", appId)
                .addHeader("x-ims-meta-brand", Build.BRAND)
                .addHeader("x-ims-meta-model", Build.MODEL)
                .addHeader("x-ims-meta-channel", "")
                .addHeader("x-ims-meta-appversion", String.valueOf(appVersionCode))
                .addHeader("x-ims-meta-sdkversion", "1.0.0" + ".02")
                .addHeader("x-ims-meta-mcc", String.valueOf(mcc))
                .build();
    }

    /**
     * Parses a dotted IPv4 literal into its four bytes; returns null if it is malformed.
     */
    private static byte[] textToNumericFormatV4(String src) {
        byte[] res = new byte[4];
        long tmpValue = 0;
        int currByte = 0;
        boolean newOctet = true;
        int len = src.length();
        // A dotted quad is at most 15 characters, as in 255.255.255.255.
        if (len == 0 || len > 15) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);
            if (c == '.') {
                // A dot is rejected when it starts the string, follows another dot, ends an octet
                // above 255, or would be a fourth dot.
                if (newOctet || tmpValue < 0 || tmpValue > 0xff || currByte == 3) {
                    return null;
                }
                res[currByte++] = (byte) (tmpValue & 0xff);
                tmpValue = 0;
                newOctet = true;
            } else {
                int digit = Character.digit(c, 10);
                if (digit < 0) {
                    return null;
                }
                tmpValue = tmpValue * 10 + digit;
                newOctet = false;
            }
        }
        // The last part may fill all remaining bytes: after three dots it must be under 256, and
        // after one dot under 2^24.
        if (newOctet || tmpValue < 0 || tmpValue >= (1L << ((4 - currByte) * 8))) {
            return null;
        }
        switch (currByte) {
            case 0:
                res[0] = (byte) ((tmpValue >> 24) & 0xff);
            case 1:
                res[1] = (byte) ((tmpValue >> 16) & 0xff);
            case 2:
                res[2] = (byte) ((tmpValue >> 8) & 0xff);
            case 3:
                res[3] = (byte) ((tmpValue >> 0) & 0xff);
        }
        return res;
    }

    /**
     * When the list must be fetched, this blocks on a synchronous HTTP call, so Android requires
     * it to run off the main thread. It ends by opening the socket or broadcasting a failure.
     */
    public void connect(){
        if (!TcmPreferences.getInstance().getBoolean("open_tcm")) {
            TcmLogger.debug("tcm switch is closed");
            return;
        }
        boolean hasValidIp;
        TcmLogger.debug("getIp");
        // 请求域名地址
        long currentTime = System.currentTimeMillis();
        long lastSyncTime;
        TcmPreferences tcmPreferences = TcmPreferences.getInstance();
        // prefs may not be loaded yet. A store that still cannot load gives -1, so the gap from
        // now exceeds four hours and a fetch follows.
        if (tcmPreferences.prefs == null) {
            tcmPreferences.prefs = tcmPreferences.loadPrefs();
        }
        SharedPreferences sharedPreferences = tcmPreferences.prefs;
        if (sharedPreferences == null) {
            lastSyncTime = -1;
        } else {
            try {
                lastSyncTime = sharedPreferences.getLong("last_sync_time", 0L);
            } catch (Exception e) {
                TcmLogger.error("sp getLong " + e);
                lastSyncTime = -1;
            }
        }
        // 4 * 60 * 60 * 1000 is 14,400,000 ms. Within that window a usable list, in memory or
        // cached, skips the fetch; the default of 0 when never synced always fails the check.
        if (currentTime - lastSyncTime <= 4 * 60 * 60 * 1000 && selectIp()) {
            hasValidIp = true;
        } else {
            hasValidIp = false;
            // The socket client also serves this call, and its Dns sends the gateway host to the
            // system resolver.
            if (client == null) {
                buildClientAndRequest();
            }
            String defaultIpUrl = "https://";
            switch (TcmSdk.getWorkMode()) {
                case MODE_TEST:
                    defaultIpUrl += "test-gateway.push.example";
                    break;
                case MODE_PRE:
                    defaultIpUrl += "pre-gateway.push.example";
                    break;
                case MODE_PRODUCTION:
                    defaultIpUrl += "gateway.push.example";
                    break;
            }
            defaultIpUrl += "/tcm/api/v1/address/list";
            Request defaultRequest = new Request.Builder()
                    .url(defaultIpUrl)
                    .addHeader("x-ims-id", AdvertisingIdProvider.getAdvertisingId())
                    .build();
            Call call = client.newCall(defaultRequest);
            boolean responseFailed = false;
            try {
                TcmLogger.debug("excute call");
                Response response = call.execute();
                if (response.isSuccessful() && response.body() != null) {
                    String bodystr = response.body().string();
                    JSONArray jsonArray = new JSONArray(bodystr);
                    if (jsonArray.length() > 0) {
                        ipList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ipList.add(jsonArray.getString(i).substring(0, jsonArray.getString(i).indexOf(":")));
                        }
                        TcmLogger.debug("get ip list success");
                        // The list is cached under a key holding the work mode name, so each mode
                        // keeps its own addresses.
                        TcmPreferences.getInstance().putString(TcmSdk.getWorkMode().name() + "iplist", ipList.toString());
                        TcmPreferences savePreferences = TcmPreferences.getInstance();
                        long syncTime = System.currentTimeMillis();
                        if (savePreferences.prefs == null) {
                            savePreferences.prefs = savePreferences.loadPrefs();
                        }
                        SharedPreferences syncPreferences = savePreferences.prefs;
                        if (syncPreferences != null) {
                            try {
                                // The sync time is saved only for a non-empty list, so an empty
                                // answer leaves the four-hour window as it was.
                                syncPreferences.edit().putLong("last_sync_time", syncTime).apply();
                            } catch (Exception e) {
                                TcmLogger.error("sp saveLong " + e);
                            }
                        }
                    }
                } else {
                    responseFailed = true;
                    response.close();
                }
            } catch (Exception e) {
                TcmLogger.error(e);
            }
            // A non-2xx answer ends the attempt with no valid ip. After an exception selectIp
            // still runs and can use the list in memory or in preferences.
            if (!responseFailed) {
                hasValidIp = selectIp();
            }
        }
        if (hasValidIp) {
            TcmLogger.debug("socketConnect");
            if (client == null || request == null) {
                buildClientAndRequest();
            }
            // newWebSocket returns at once and reports through SocketListener on OkHttp's threads,
            // so connecting marks the attempt until a callback clears it.
            connecting.set(true);
            socket = client.newWebSocket(request, new SocketListener(this));
        } else {
            sendConnectionCallback(1, "no valid ip");
        }
    }

    /**
     * 1000 is the normal-closure code. socket is cleared only when close does not throw.
     */
    public void closeSocket() {
        if (socket != null) {
            try {
                socket.close(1000, "close by client");
                socket = null;
            } catch (Exception e) {
                TcmLogger.error("close socket exception" + e.toString());
            }
        }
    }

    public final boolean selectIp() {
        // The cached list is read only when memory holds none, so a list fetched in this process
        // takes precedence.
        if (ipList == null || ipList.size() == 0) {
            String ipListJsonStr = TcmPreferences.getInstance().getString(TcmSdk.getWorkMode().name() + "iplist");
            if (!TextUtils.isEmpty(ipListJsonStr)) {
                try {
                    JSONArray jsonArray = new JSONArray(ipListJsonStr);
                    if (jsonArray.length() > 0) {
                        ipList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ipList.add(jsonArray.getString(i));
                        }
                        TcmLogger.debug("get ip list cache" + ipList.get(0));
                    }
                } catch (Exception e) {
                    TcmLogger.error(e);
                }
            }
        }
        if (ipList == null || ipList.size() == 0) {
            return false;
        } else if (ipList.size() == 1) {
            currentIp = ipList.get(0);
        } else {
            // With several entries each attempt picks one at random; with two, each has even odds.
            int index = new Random().nextInt(ipList.size());
            currentIp = ipList.get(index);
        }
        return true;
    }

    /**
     * Types 0, 1 and 2 map to success, fail and close broadcasts, and only fail and close carry
     * the reason. Any other value sends an intent with no action. setPackage limits delivery to
     * the app's own package.
     */
    public final void sendConnectionCallback(int connectionType, String reason) {
        Intent intent = new Intent();
        if (connectionType == 0) {
            intent = new Intent("TCM_CONNECTION_SUCCESS");
        } else if (connectionType == 1) {
            intent = new Intent("TCM_CONNECTION_FAIL");
            intent.putExtra("TCM_FAIL_REASON", reason);
        } else if (connectionType == 2) {
            intent = new Intent("TCM_CONNECTION_CLOSE");
            intent.putExtra("TCM_FAIL_REASON", reason);
        }
        try {
            intent.setPackage(AdvertisingIdUtil.appContext.getPackageName());
            AdvertisingIdUtil.appContext.sendBroadcast(intent);
        } catch (Exception e) {
            TcmLogger.error("sendConnectionCallback Exception" + e.toString());
        }
    }

    /**
     * The stored ids are joined by spaces, so only a whole id counts as handled.
     */
    static boolean isHandled(String messageIds, long messageId) {
        // Example: with stored "12 345", id 34 looks for " 34 " in " 12 345 " and is not handled,
        // while id 345 is.
        return (" " + messageIds + " ").contains(" " + messageId + " ");
    }

    public final void transmitMessage(MessageBean messageBean) {
        long messageId = messageBean.msgId;
        String messageIds = TcmPreferences.getInstance().getString("TCM_KEY_MESSAGEIDS");
        boolean contains;
        if (TextUtils.isEmpty(messageIds)) {
            contains = false;
        } else {
            contains = isHandled(messageIds, messageId);
            TcmLogger.debug("contains " + contains);
        }
        // Repeated ids stop here, before any broadcast. Recording a new id is left to
        // SocketListener after this returns.
        if (contains) {
            TcmLogger.error("transmitMessage terminated" + messageBean.msgId + "is already handled");
            return;
        }
        try {
            Intent intent = new Intent("TCM_RECEIVER_ACTION_MESSAGE");
            intent.putExtra("TCM_RECEIVER_MESSAGE_ID", messageBean.msgId);
            intent.putExtra("TCM_RECEIVER_MESSAGE_DATA", messageBean.data);
            intent.setPackage(AdvertisingIdUtil.appContext.getPackageName());
            AdvertisingIdUtil.appContext.sendBroadcast(intent);
        } catch (Exception e) {
            TcmLogger.error("transmitMessage Exception" + e.toString());
        }
    }

    public final void sendAck(MessageBean messageBean) {
        TcmLogger.error("sendAck");
        // Without an open connection and a live socket the ack is dropped and never retried.
        if (!connected.get()) {
            return ;
        }
        if (socket == null) {
            return ;
        }
        AckBean ackBean = new AckBean();
        // The ack echoes the frame's id and msgId as JSON text on the same socket.
        ackBean.id = messageBean.id;
        ackBean.msgId = messageBean.msgId;
        String ack = gson.toJson(ackBean);
        if (TextUtils.isEmpty(ack)) {
            return ;
        }
        socket.send(ack);
        TcmLogger.error("sendAck success");
    }
}
