/*
 * Keeps one remote device's M2M connection state and reports every change of it as an app
 * broadcast. A constructor stores the device info and context, and onNetworkChange is what starts
 * connecting. scheduleConnect queues a message on a lazily created handler thread, and that
 * message either resolves the sid through the account server or calls startConnect. The connection
 * manager then reports results, losses and speed tests through the listener fields, which update
 * cameraInfo.p2pType and errorCode and may schedule another attempt. The timeout window runs from
 * lastFailTime, and the enableReconnect and ready flags decide whether a retry is queued.
 */
package com.zenvivio.libm2m.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.LogPackage;
import com.zenvivio.Log.PingTool;
import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.liborbwebiot.ORBConnectionManager;
import com.zenvivio.liborbwebiot.ZenvivioLANManager;
import com.zenvivio.liborbwebiot.ZenvivioM2MSDK;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.liborbwebiot.SIDObject;
import com.zenvivio.liborbwebiot.request.SIDRequestListener;
import com.zenvivio.m2m.ErrorObject;
import com.zenvivio.m2m.ORBConnectObject;
import com.zenvivio.m2m.ORBConnectTask;
import com.zenvivio.m2m.P2PManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * M2M個體管理員
 * <p>
 * 管理一個設備連線的p2p狀態，
 * 如果設定有啟動重新連線功能，連線中斷後會主動再呼叫p2p連線
 *
 * @see DeviceApi
 */
public class M2MDeviceManager implements DeviceApi {

    /**
     * 連線網路遺失
     */
    public final static int NetworkStatusNotReachable = -1;
    /**
     * 行動網路
     */
    public final static int NetworkStatusReachableViaWWAN = 0;
    /**
     * WI-FI
     */
    public final static int NetworkStatusReachableViaWiFi = 1;
    /**
     * 初始化狀態
     */
    public final static int NetworkStatusInit = -2;
    /**
     * 一些用固定的類別TAG顯示資訊用的，因為數量不是只有一個
     */
    private String logTag;
    /**
     * 儲存攝影機或遠端裝置的資訊
     */
    private CameraInfo cameraInfo;
    /**
     * 為false時不會排程重新連線
     */
    private boolean ready;
    /**
     * 儲存app context用，用來發送連線狀態的廣播
     */
    private Context context = null;
    /**
     * 連線失敗累計次數
     */
    private long failCount = 0;
    /**
     * 網路狀態
     */
    private int networkType = NetworkStatusInit;
    /**
     * RTSP位址，見 {@link #getRTSPPoint()}
     */
    private String rtspPoint = null;
    /**
     * 為true時，連線失敗或中斷後會自動進行重新連線，
     * 呼叫api {@link #CloseConnect()} 切斷連線時會設為false
     */
    public boolean enableReconnect = true;
    /**
     * True from the moment startConnect hands the job to the connection manager until a result, a
     * disconnect or release arrives; startConnect uses it together with p2pType 0 to skip a second
     * concurrent attempt.
     */
    private boolean connecting;
    /**
     * 開始計算連線逾時的時間點
     */
    private long lastFailTime = -1;
    /**
     * 連線上一次網路狀況切換的時間
     */
    private long lastNetworkChangeTime;

    /**
     * 自動重啟的最長連線時間限定(毫秒)，在timeout的時間中沒有連到設備，會回應錯誤碼1005後就不嘗試連線了
     */
    private long timeoutMillis = -1;

    /**
     * 透過api去帳號伺服器取回sid的{@link SIDObject}物件
     */
    private SIDObject sidObject = null;

    /**
     * 重新連線的thread物件，如果網路的狀態有變化，會進行重連線的動作
     */
    private HandlerThread handlerThread = null;

    /**
     * 重新連線的thread handler，如果網路的狀態有變化，會進行重連線的動作
     *
     * @see #scheduleConnect(int, int, int)
     */
    private Handler handler = null;

    /**
     * p2p連線管理員，還是會需要透過管理員來進行設備的連線管理
     *
     * @see P2PManager
     */
    private ORBConnectionManager connectionManager = null;

    /**
     * Result callback for a relay attempt: a success refreshes the type from the online P2P
     * manager, and a failure only counts and goes to handleConnectError when no positive
     * connection type is already set.
     */
    private ZenvivioP2PManager.P2P_OnConnectionReadyListener onConnectionReadyListener = new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
        @Override
        public void onConnect(int err, P2PManager manager) {

            if (manager == null) {
                log(logTag, "Relay onConnect : err " + err);
            } else {
                log(logTag, "Relay onConnect : (" + manager.peerRealType + ") " + err + " T:" + manager.connect_time);
            }

            cameraInfo.errorCode = err;
            connecting = false;
            if (err == 0) {
                refreshP2PManager();

                failCount = 0;
            } else {
                // A positive p2pType means another path already connected, so this relay error is
                // cleared instead of being reported or retried.
                if (cameraInfo.p2pType > 0) {
                    cameraInfo.errorCode = 0;
                } else {

                    failCount += 1;

                    M2MDeviceManager.this.handleConnectError(err, manager);
                }
            }
        }

    };

    /**
     * Result callback for a local attempt; it only clears connecting, counts failures and
     * refreshes the type, and it never schedules a retry itself.
     */
    private ZenvivioP2PManager.P2P_OnConnectionReadyListener onConnectionReadyLocalListener = new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
        @Override
        public void onConnect(int err, P2PManager manager) {
            connecting = false;

            // Type 1 is what connectionResultListener labels LAN, so an established LAN link is
            // left untouched by this result.
            if (cameraInfo.p2pType == 1) {
                return;
            }

            if (err == 0) {
                refreshP2PManager();
                failCount = 0;
            } else {
                failCount += 1;
            }

            if (manager == null) {
                log(logTag, "P2P onConnect : err " + err);
            } else {
                log(logTag, "P2P onConnect : (" + manager.peerRealType + ") " + err + " T:" + manager.connect_time);
            }
        }
    };

    /**
     * 連線管理員的連線結束回應，無論成功或失敗都會回應在這
     * 如果成功有連線任務物件上面帶有該次連線的資訊
     *
     * @see ORBConnectionManager
     */
    private ORBConnectTask.ConnectionResultListener connectionResultListener = new ORBConnectTask.ConnectionResultListener() {
        @Override
        public void onComplete(ORBConnectTask task, ErrorObject error) {
            // Both flags default to true; when task is null only retryConnect stays true, so the
            // failure goes through the timeout checks below.
            boolean upgradeP2P = true;
            boolean retryConnect = true;
            connecting = false;

            if (task != null) {
                if (0 < task.m2mConnectionType) {
                    String modeString = "RELAY";
                    // m2mConnectionType is read as a bit set: bit 1 is labelled LAN, bits 2 or 4
                    // P2P, and any other positive value RELAY.
                    if ((task.m2mConnectionType & 1) > 0)
                        modeString = "LAN";
                    else if ((task.m2mConnectionType & 6) > 0)
                        modeString = "P2P";

                    log(logTag, modeString + " onConnect : (" + task.m2mConnectionType + ")  T:" + task.connect_time);
                } else {
                    log(logTag, "onConnect fail mode " + task.connect_mode + " " + error.error_code);
                }

                // While already connected, a new result only replaces the current type when it is
                // positive and numerically smaller, and it never retries. Example: current 4, new
                // 1, switch to 1; current 1, new 4, keep 1.
                if (cameraInfo.p2pType > 0) {
                    upgradeP2P = 0 < task.m2mConnectionType && task.m2mConnectionType < cameraInfo.p2pType;
                    retryConnect = false;
                } else {
                    // While not connected, any positive type is adopted, and a type of 0 or less
                    // triggers the retry logic.
                    upgradeP2P = task.m2mConnectionType > 0;
                    retryConnect = task.m2mConnectionType <= 0;
                }

            } else {
                log(logTag, "connect fail -> " + error.error_code + " " + error.errorMessage);
                upgradeP2P = false;
            }

            if (upgradeP2P) {
                log(logTag, "connect Type " + cameraInfo.p2pType + " -> " + task.m2mConnectionType);
                cameraInfo.p2pType = task.m2mConnectionType;
                cameraInfo.errorCode = 0;
                notifyConnectionTime(cameraInfo.errorCode, task.connect_time);
            }

            if (retryConnect) {
                // Retry handling only applies while p2pType is still 0, the value startConnect
                // sets while an attempt runs.
                if (cameraInfo.p2pType == 0) {
                    if (timeoutMillis > 0) {
                        // Example: timeoutMillis 10000 and the first failure at lastFailTime T; a
                        // failure at T+12000 exceeds the window and is reported as final with
                        // p2pType -1.
                        if (System.currentTimeMillis() - lastFailTime > timeoutMillis) {
                            cameraInfo.p2pType = -1;
                            cameraInfo.errorCode = error.error_code;
                            notifyError(cameraInfo.errorCode);

                        } else {
                            // A retry is scheduled only when the connection manager has no attempt
                            // still running for this sid, so parallel attempts do not each queue
                            // one.
                            if (task != null && connectionManager.getGoing(cameraInfo.sid) == null)
                                handleConnectFailure(error.error_code);
                        }
                    } else if (timeoutMillis < 0) {
                        cameraInfo.p2pType = -1;
                        cameraInfo.errorCode = error.error_code;
                        notifyError(cameraInfo.errorCode);
                    } else {
                        if (task != null && connectionManager.getGoing(cameraInfo.sid) == null)
                            handleConnectFailure(error.error_code);
                    }
                }
            }
        }
    };

    /**
     * Loss notice from the P2P manager: the type is re-read, and if no online manager remains a
     * reconnect is queued after 1000 ms or the loss is reported as final.
     */
    private P2PManager.P2P_OnConnectionLostListener onConnectionLostListener = new P2PManager.P2P_OnConnectionLostListener() {
        @Override
        public void onConnectionLost(String sid, int errCode) {
            String info = "[" + sid + "] onConnectionLost : " + errCode + " errorcode " + cameraInfo.errorCode;
            LogObject.L(sid, info);

            P2PManager manager = refreshP2PManager();

            // A negative errorCode stops here, so no reconnect is attempted after such an error.
            if (cameraInfo.errorCode < 0) {
                return;
            }

            if (manager == null) {
                // Restarts the timeout window, so the reconnect attempts get the full
                // timeoutMillis from the moment of loss.
                lastFailTime = System.currentTimeMillis();

                if (enableReconnect) {
                    scheduleConnect(1000, networkType, 6);
                } else {
                    cameraInfo.p2pType = -1;
                    notifyError(cameraInfo.errorCode);
                }
            }
        }
    };

    /**
     * 連線管理員的連線中斷通知
     *
     * @see ORBConnectionManager
     */
    private ORBConnectTask.ConnectionLostListener connectionLostListener = new ORBConnectTask.ConnectionLostListener() {
        @Override
        public void onConnectionLost(String sid, int errCode) {
            String info = "[" + sid + "] M2M onConnectionLost : " + errCode + " errorcode " + cameraInfo.errorCode;
            LogObject.L(sid, info);
            // The task may be null when nothing is left for this sid, which updateConnectionType
            // turns into type -1.
            ORBConnectTask mgr = connectionManager.getConnectionWithSID(sid);

            if (cameraInfo.errorCode >= 0) {
                // Continues only when the type actually changed and ended at -1, meaning the sid
                // has no connection left; a switch to another live type needs no reconnect.
                if (!updateConnectionType(mgr) || cameraInfo.p2pType != -1) {
                    return;
                }

                lastFailTime = System.currentTimeMillis();

                if (enableReconnect) {
                    String msg = "M2M Lost connect network type  " + networkType;
                    if (networkType > NetworkStatusNotReachable) {
                        log(logTag, msg + " sdk will be retry.");
                        // Reconnects after 3000 ms only when the last known network is reachable;
                        // with no network the loss is broadcast and onNetworkChange later starts a
                        // new attempt.
                        scheduleConnect(3000, networkType, 7);
                    } else {
                        log(logTag, msg + " sdk will be not retry.");
                        notifyError(cameraInfo.errorCode);
                    }
                } else {
                    log(logTag, "M2M Lost connect [DISABLE AUTO CONNECT] sdk will be not retry.");
                }
            } else {
                log(logTag, "M2M Lost connect errorcode " + cameraInfo.errorCode + " mean auth fail.");
            }
        }
    };

    /**
     * 這是在檢查連線狀態後，其中有回應的虛擬連線測試時間資訊
     *
     * @see ORBConnectTask.SpeedTimeListener
     */
    private ORBConnectTask.SpeedTimeListener speedTimeListener = new ORBConnectTask.SpeedTimeListener() {
        @Override
        public void onComplete(ORBConnectTask cnTask) {
            // Without a context there is nowhere to send the broadcast, so the measurement is
            // dropped.
            if (context == null)
                return;

            Intent intent = new Intent("BROADCAST_P2P_SPEED_TIME");
            Bundle data = new Bundle();
            data.putString("KEY_SID", cnTask.SessionID);
            data.putInt("KEY_TYPE", cnTask.m2mConnectionType);
            data.putInt("KEY_SPEED_TIME", cnTask.speedObject.Avg);
            data.putInt("KEY_SPEED_SEND", cnTask.speedObject.SendCount);
            data.putInt("KEY_SPEED_RECEIVE", cnTask.speedObject.ReceiveCount);
            data.putInt("KEY_SPEED_MAX", cnTask.speedObject.Max);
            data.putInt("KEY_SPEED_MIN", cnTask.speedObject.Min);
            // The ping time is added only once PingTool has a positive average, so receivers must
            // treat KEY_PINGTIME as optional.
            if (PingTool.getInstance().mAvg > 0)
                data.putInt("KEY_PINGTIME", PingTool.getInstance().getPingTime());
            data.putString("KEY_CLASS_NAME", context.getClass().toString());
            intent.putExtra("P2P_SPEED_TIME", data);

            //只有目前的連線類型才發送廣播
            if (cameraInfo.p2pType == cnTask.m2mConnectionType)
                context.sendBroadcast(intent);
        }
    };

    /**
     * 帳號伺服器查詢sid的回應，取得sid後會嘗試連線
     */
    private SIDRequestListener sidRequestListener = new SIDRequestListener() {
        @Override
        public void onRequestResponse(Object request, Object response, int httpCode) {
            // A body that is not JSON leaves status 0 and uses the raw body as the message, so a
            // 200 reply of that kind ends as error -1 below.
            int status;
            String message;
            try {
                JSONObject json = new JSONObject((String) response);
                status = json.getInt("status");
                message = json.getString("message");
            } catch (JSONException e) {
                message = (String) response;
                status = 0;
            }

            // A non-200 reply is broadcast with the HTTP code itself as the error code, after
            // logging the request fields of sidObject.
            if (httpCode != 200) {
                String info = "status : " + status + ", msg : " + message;
                LogObject.L("NA", info);
                LogObject.HttpConnectInfo(sidObject.GET_CMD, sidObject.node_token, sidObject.account, sidObject.clientToken, info);
                broadcastStatus(httpCode, message, 0);
                return;
            }

            // Status 1 means the message field carries the sid; it is stored in cameraInfo so
            // later calls connect directly instead of querying again.
            if (status == 1) {
                cameraInfo.sid = message;
                startConnect();
                return;
            }

            broadcastStatus(-1, message, 0);
        }
    };

    /**
     * 透過sid建構必須要有context物件
     * <p>註: 此sid為遠端裝置名稱，並非設備實體id</p>
     *
     * @param context 使用該api的activity
     */
    public M2MDeviceManager(Context context, String sid) {
        // -1 disables the timeout window, so a failed attempt is reported without an automatic
        // retry in connectionResultListener.
        this.timeoutMillis = -1;

        initialize(context, (new CameraInfo()).setSID(sid));
    }

    /**
     * 透過sid建構必須要有context物件
     * <p>註: 此sid為遠端裝置名稱，並非設備實體id</p>
     *
     * @param context       使用該api的activity
     * @param timeoutMillis 限定連到遠端裝置的時間(毫秒)
     */
    public M2MDeviceManager(Context context, String sid, long timeoutMillis) {
        // With a limit of 6000 ms or more, getRetryDelay uses the limit in seconds as the retry
        // delay for several error codes.
        this.timeoutMillis = timeoutMillis;

        initialize(context, (new CameraInfo()).setSID(sid));
    }

    /**
     * 透過info建構必須要有context
     * <p>註: info的sid為遠端裝置名稱，並非設備實體id</p>
     *
     * @param context 使用該api的activity
     * @param info    裝置資訊
     */
    public M2MDeviceManager(Context context, CameraInfo info) {
        this.timeoutMillis = -1;

        initialize(context, info);
    }

    /**
     * 透過info建構必須要有context
     * <p>註: info的sid為遠端裝置名稱，並非設備實體id</p>
     *
     * @param context       使用該api的activity
     * @param info          裝置資訊
     * @param timeoutMillis 限定連到遠端裝置的時間(毫秒)
     */
    public M2MDeviceManager(Context context, CameraInfo info, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;

        initialize(context, info);
    }

    /**
     * 透過id與password建構必須要有context與sid
     * <p>註: sid為遠端裝置名稱，並非設備實體id，id為遠端裝置的實體id</p>
     *
     * @param context  使用該api的activity
     * @param sid      攝影機列表名稱
     * @param id       攝影機實體id
     * @param password 攝影機登入密碼
     */
    public M2MDeviceManager(Context context, String sid, String id, String password) {
        this.timeoutMillis = -1;

        // Builds the info with sid, id and password; startConnect adds port 9001 only when both
        // account and password are non-null.
        initialize(context, (new CameraInfo()).setSID(sid).setIDPassword(id, password));
    }

    /**
     * 透過id與password建構必須要有context與sid
     * <p>註: sid為遠端裝置名稱，並非設備實體id，id為遠端裝置的實體id</p>
     *
     * @param context       使用該api的activity
     * @param sid           攝影機列表名稱
     * @param id            攝影機實體id
     * @param password      攝影機登入密碼
     * @param timeoutMillis 限定連到遠端裝置的時間(毫秒)
     */
    public M2MDeviceManager(Context context, String sid, String id, String password, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;

        initialize(context, (new CameraInfo()).setSID(sid).setIDPassword(id, password));
    }


    /**
     * 取得p2p連線管理員
     *
     * @return {@link ZenvivioP2PManager}
     * @see ZenvivioP2PManager
     */
    private static ZenvivioP2PManager getP2PInstance() {
        return ZenvivioP2PManager.getInstance();
    }


    /**
     * Reports a state change with no message or connection time; despite the name it is also used
     * for the "connecting" status with error 0.
     */
    private void notifyError(int err) {
        //當連線狀態有變化時，會用廣播告知
        broadcastStatus(err, null, 0);
    }

    /**
     * 排程一次重新連線，由handler在t毫秒後執行連線的動作
     *
     * @param t             回應幾毫秒後進行重連
     * @param type          網路狀態--1: 沒有網路, 0: 行動網路, 1: Wifi
     * @param trackingStage 追蹤多種原因造成的重連線
     */
    private void scheduleConnect(int t, int type, int trackingStage) {

        // The window check runs only for a non-negative limit. Example: limit 5000, lastFailTime
        // T, call at T+6000: p2pType -1 and error 1005 are broadcast and nothing is queued.
        if (timeoutMillis >= 0) {
            long now = System.currentTimeMillis();
            long usedTimeout = now - lastFailTime;

            log(logTag, "used time " + usedTimeout + " < set timeout " + timeoutMillis + " ?");
            if (now - lastFailTime > timeoutMillis) {
                log(logTag, "connection timeout!");
                /* 連線逾時處理，如果時限是0，也就是只有連一次 */
                cameraInfo.p2pType = -1;
                cameraInfo.errorCode = 1005;

                notifyError(cameraInfo.errorCode);

                // Only a positive limit stops here; a limit of 0 falls through to the scheduling
                // below after broadcasting.
                if (timeoutMillis > 0)
                    return;
            }
        }

        // ready is false after CloseConnect, so in that state a call only cancels the pending
        // attempt.
        boolean doConnect = ready;

        if (type == NetworkStatusNotReachable) {
            doConnect = false;
            log(logTag, "network_type not ready --> " + type);
        }

        // The handler thread and handler are created once and reused, under a lock because callers
        // come from network, listener and caller threads.
        synchronized (this) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("ConnectHandler");
                handlerThread.start();
            }

            if (handler == null) {
                handler = new Handler(handlerThread.getLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        // process incoming messages here
                        if (msg.what == 200)
                            queryOrConnect();
                        if (msg.what == 201)
                            clearStatus();

                    }
                };
            }
        }

        // Any pending attempt is removed first, so at most one delayed connect is queued and the
        // latest delay wins.
        handler.removeMessages(200);
        if (doConnect) {
            // Stops any running attempt for this sid before the new one is queued, so attempts do
            // not overlap.
            connectionManager.InterruptConnectWithSID(cameraInfo.sid);

            log(logTag, "Next connection time " + t);

            handler.sendEmptyMessageDelayed(200, t);
        }
    }

    private void notifyConnectionTime(int err, long connect_time) {

        //當連線狀態有變化時，會用廣播告知
        broadcastStatus(err, null, connect_time);
    }

    /**
     * 處理連線錯誤回應
     *
     * @param err     錯誤代碼
     * @param manager P2P連線物件
     */
    private void handleConnectError(int err, P2PManager manager) {
        // Uses the sid from the manager when present, otherwise the stored sid marked with
        // "(manager = null)", only for the log line.
        String sid = cameraInfo.sid + ", (manager = null)";

        if (manager != null && manager.strSID != null)
            sid = manager.strSID;

        logDetail(sid, err);
        int second;
        // Picks the retry delay in seconds by error code: 3 s for 3001/3002, about 1 s after a
        // server IP change for 3000, getRetryDelay(30) for 1005/3011/3012, and 6 s otherwise.
        switch (err) {
            case 1005:
            case 3011:
            case 3012:
                second = getRetryDelay(30);
                break;

            case 3001:
            case 3002:
                second = 3;
                break;

            case 3000:
                ZenvivioM2MSDK.getInstance().changeIP();
                second = getRetryDelay(1);
                break;

            // Codes 3100 and 3900 end the attempt without a retry.
            case 3100:
            case 3900:
                cameraInfo.p2pType = -1;
                notifyError(err);
                return;

            default:
                second = 6;
                break;
        }

        // Errors -1 and -2 also end without a retry; -3 uses the longer getRetryDelay(30) delay.
        if (err == -1 || err == -2) {
            cameraInfo.p2pType = -1;
            notifyError(err);
            return;
        }

        if (err == -3) {
            second = getRetryDelay(30);
        }

        // Without a positive limit the error is broadcast first, but a retry is still scheduled
        // below when enableReconnect is set.
        if (timeoutMillis <= 0) {
            cameraInfo.p2pType = -1;
            notifyError(err);
        }

        if (enableReconnect) {
            log(logTag, "error : " + err + " retry ...");
            // Example: err 3001 gives 3 s, so the next attempt is queued 3000 ms later.
            scheduleConnect(second * 1000, networkType, 4);
        } else {
            cameraInfo.p2pType = -1;
            notifyError(err);
        }
    }

    /**
     * 透過廣播來通知連線的狀態，本函式會把connect_time轉換成int
     *
     * @param err          錯誤代碼
     * @param msg          錯誤訊息，可為null
     * @param connect_time 連線花費的時間
     */
    private void broadcastStatus(int err, String msg, long connect_time) {
        // Every call writes the status to LogObject under the sid, adding the error only when the
        // type is -1.
        String info = "[" + cameraInfo.sid + "] change status : " + cameraInfo.p2pType;

        if (cameraInfo.p2pType == -1) {
            info += " error " + err;
        }

        LogObject.L(cameraInfo.sid, info);
        String str = "change status : " + cameraInfo.p2pType;

        if (cameraInfo.p2pType == -1) {
            str += " error " + err;
        }

        log(logTag, str);

        // The status broadcast carries sid, type and error code in a Bundle under
        // "P2P_STATUS_CHANGE"; the message and ping time are optional.
        if (context != null) {
            Intent intent = new Intent("BROADCAST_P2P_STATUS_CHANGE_ACTION");
            Bundle data = new Bundle();
            data.putString("KEY_SID", cameraInfo.sid);
            data.putInt("KEY_TYPE", cameraInfo.p2pType);
            data.putInt("KEY_ERROR_CODE", err);
            if (msg != null)
                data.putString("KEY_ERROR_MSG", msg);
            if (PingTool.getInstance().mAvg > 0)
                data.putInt("KEY_PINGTIME", PingTool.getInstance().getPingTime());

            // The connection time is only sent for a positive type, narrowed to int, so receivers
            // see no KEY_CONNECTION_TIME for failed or connecting states.
            if (cameraInfo.p2pType > 0) {
                data.putInt("KEY_CONNECTION_TIME", (int) connect_time);
            }

            data.putString("KEY_CLASS_NAME", context.getClass().toString());
            intent.putExtra("P2P_STATUS_CHANGE", data);

            context.sendBroadcast(intent);
        } else {
            log(logTag, "App context is null... not send broadcast");
        }
    }

    /**
     * 初始化本類別相關的元件物件以及狀態
     *
     * @param info 裝置資訊
     */
    private void initialize(Context con, CameraInfo info) {

        // Fills the shared version field only when it is still empty, so a value already set
        // elsewhere is kept.
        if (LogPackage.M2MVersion.equals(""))
            LogPackage.M2MVersion = "1.4.3";

        //初始化p2p管理員
        getP2PInstance();

        //這2個為了log的TAG
        if (info.sid == null) {
            // Without a sid, the device id names the log tag and a SIDObject is prepared, which
            // queryOrConnect needs to look up the sid before connecting.
            logTag = "M2MDeviceManager " + info.deviceID;
            sidObject = new SIDObject(con);
            sidObject.setUserInfo(info.userToken, info.userID);
        } else {
            logTag = "M2MDeviceManager " + info.sid;
        }

        this.context = con;
        this.cameraInfo = info;
        log(logTag, "new Object");

        // ready is set and the timeout window starts at construction, so a timeout is measured
        // from when the manager is built until the first attempt.
        ready = true;
        lastFailTime = System.currentTimeMillis();


        connectionManager = ORBConnectionManager.getInstance();
    }

    private void logDetail(String title, int err) {
        String info = title + " (" + err + ")";

        log(logTag, info);
    }

    /**
     * 顯示事件用的func，本函式會由{@link ORBConnectObject#LogOut} 進行判定才進行顯示
     *
     * @param tag 顯示用的訊息分類
     * @param msg 顯示用的訊息標題
     */
    private void log(String tag, String msg) {
        if (ORBConnectObject.LogOut)
            Log.i(logTag, msg);
    }

    /**
     * 依連線任務更新連線狀態，狀態有變化時會發送廣播
     *
     * @param mgr 連線任務，可為null
     * @return 狀態是否有變化
     */
    private boolean updateConnectionType(ORBConnectTask mgr) {
        // A null task counts as type -1, so a vanished connection is reported as lost.
        int type = -1;
        if (mgr != null)
            type = mgr.m2mConnectionType;

        // Only a real change resets the error code and broadcasts, and the return value tells
        // connectionLostListener whether to continue.
        if (cameraInfo.p2pType != type) {
            log(logTag, "p2pType " + cameraInfo.p2pType + " -> " + type);
            cameraInfo.p2pType = type;
            cameraInfo.errorCode = 0;
            long connect_time = 0;
            if (mgr != null)
                connect_time = mgr.connect_time;
            notifyConnectionTime(cameraInfo.errorCode, connect_time);
            return true;
        }

        return false;
    }

    private void clearStatus() {
        broadcastStatus(0, null, 0);
    }

    private void handleConnectFailure(int err) {

        // Codes 3100, -2 and -1 never retry, and with reconnect disabled any nonzero code stops
        // here as well.
        boolean noRetry = err == 3100 || err == -2 || err == -1;

        if (err != 0 && !enableReconnect)
            noRetry = true;

        // The type and error are set before deciding, so the broadcast or the later status always
        // shows the failed state.
        cameraInfo.p2pType = -1;
        cameraInfo.errorCode = err;
        if (noRetry) {
            notifyError(err);
            return;
        }

        // The default delay is 6 s, or getRetryDelay(30) for -3, before the switch overrides it
        // for the listed codes.
        int nextK = err == -3 ? getRetryDelay(30) : 6;

        switch (err) {
            case 1005:
            case 3011:
            case 3012:
                nextK = getRetryDelay(30);//30sec
                break;

            case 3001:
            case 3002:
                nextK = 3;
                break;

            case 3000:
                ZenvivioM2MSDK.getInstance().changeIP();
                nextK = getRetryDelay(1);//1sec
                break;
        }

        if (enableReconnect) {
            log(logTag, "error : " + err + " retry ...");
            scheduleConnect(nextK * 1000, networkType, 5);
        }
    }

    private int getRetryDelay(int defaultDelay) {
        // Example: timeoutMillis 15000 gives a delay of 15 s; 5000 or -1 give the default, such as
        // 30.
        return (timeoutMillis >= 6000) ? (int) (timeoutMillis / 1000) : defaultDelay;
    }

    /**
     * 重新連接到裝置
     */
    private void restart() {
        // State is reset before ending the connection, and the window restarts so the new attempt
        // has its full timeout; the attempt runs about 20 ms later.
        this.cameraInfo.p2pType = -1;
        this.cameraInfo.errorCode = 0;

        endConnection();

        lastFailTime = System.currentTimeMillis();

        this.scheduleConnect(20, networkType, 3);
    }

    /**
     * 結束連線
     */
    private boolean endConnection() {
        // Returns what the connection manager reports for ending this sid's connection; disconnect
        // uses it to decide whether to reset the state.
        return connectionManager.endConnectionWithSID(cameraInfo.sid);
    }

    private String resolveIP() {
        // A null address means the server was not resolved; the code then sets error 3100 and
        // broadcasts, and startConnect gives up.
        String serverAddress = ZenvivioM2MSDK.getInstance().getIP();

        if (serverAddress == null) {
            log("ZenvivioSDK", "M2M DNS error. need call api initializeSDK");
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 3100;

            notifyError(cameraInfo.errorCode);
        }

        return serverAddress;
    }

    /**
     * 連線p2p狀態有變更的時候，需要刷新
     *
     * @return 更新後的p2p物件
     */
    private P2PManager refreshP2PManager() {
        // The current type comes from the online P2P manager for this sid; with none online the
        // type becomes -1 and the current error is broadcast.
        P2PManager manager = getP2PInstance().getOnLineP2PManager(cameraInfo.sid);

        if (manager != null) {
            int type = manager.peerRealType;
            if (cameraInfo.p2pType != type) {
                log(logTag, "p2pType " + cameraInfo.p2pType + " -> " + type);
                cameraInfo.p2pType = type;
                cameraInfo.errorCode = 0;
                notifyConnectionTime(cameraInfo.errorCode, manager.connect_time);
            } else {
                log(logTag, "no change >>> " + type);
            }

        } else {
            cameraInfo.p2pType = -1;
            notifyError(cameraInfo.errorCode);
        }

        return manager;
    }

    /**
     * 開始連線到裝置
     */
    private void startConnect() {

        String errorLog = "[" + cameraInfo.sid + "] error : ";

        // With no network the attempt ends at once, broadcasting type -1 with error 0 instead of a
        // failure code.
        if (networkType <= NetworkStatusNotReachable) {
            String msg = errorLog + "client disconnected internet. ";
            log(logTag, "client disconnected internet." + networkType + "  " + cameraInfo.p2pType);
            LogObject.L(cameraInfo.sid, msg);

            this.cameraInfo.p2pType = -1;
            this.cameraInfo.errorCode = 0;

            notifyError(cameraInfo.errorCode);

            return;
        }

        // Skips a duplicate call while an attempt is already running in the connecting state.
        if (connecting && (cameraInfo.p2pType == 0)) {
            String msg = errorLog + "manager is running...";
            LogObject.L(cameraInfo.sid, msg);
            log(logTag, "manager is running...");
            return;
        }

        String serverAddress = resolveIP();

        if (serverAddress == null)
            return;

        log(logTag, "onConnectDevice " + "  Try connect ... " + failCount + " times." + " network " + networkType);

        List<Integer> startPorts = cameraInfo.remotePorts;
        // When remotePorts is set, includePort is that same list, so adding 9001 below changes
        // cameraInfo.remotePorts; the contains check keeps repeated attempts from adding it twice.
        List<Integer> includePort = (startPorts == null) ? new ArrayList<>() : startPorts;

        connecting = true;
        // Type 0 with error 0 is broadcast as the "connecting" status before the connection
        // manager is called.
        this.cameraInfo.p2pType = 0;
        this.cameraInfo.errorCode = 0;

        notifyError(cameraInfo.errorCode);

        {
            // 可以先取得版本，或手動執行一次查詢版本
            getZenvivioM2MVersion();

            // Credentials are passed only as a pair; if either is missing both are cleared, so the
            // manager gets null for both.
            if (cameraInfo.account != null && cameraInfo.password != null) {
                if (!(includePort.contains(9001)))
                    includePort.add(9001);
            } else {
                cameraInfo.account = null;
                cameraInfo.password = null;
            }
        }

        // The Wi-Fi flag is refreshed from the latest network type before each attempt.
        connectionManager.isWifi = networkType == NetworkStatusReachableViaWiFi;
        // Starts all connection paths for this sid; results, losses and speed tests come back
        // through the three listener fields.
        connectionManager.CreateP2PConnectALL(context, cameraInfo.sid, serverAddress, includePort, cameraInfo.account, cameraInfo.password, connectionResultListener, connectionLostListener, speedTimeListener);
    }

    /**
     * 取得m2m版本號
     *
     * @return 版本號字串
     */
    public static String getZenvivioM2MVersion() {
        return ORBConnectionManager.getVersion();
    }

    /**
     * 取得SDK版本號
     *
     * @return 版本號字串
     */
    public static String getVersion() {
        return "1.4.3";
    }

    /**
     * 沒有sid時，會向帳號伺服器以遠端設備id查詢sid，
     * {@link SIDRequestListener}會在回應後嘗試連線；
     * 已有sid時直接連線
     */
    private void queryOrConnect() {
        //此api會呼叫到帳號http api 會進行非同步的連線
        if (cameraInfo.sid == null) {
            // The query is asynchronous; sidRequestListener stores the returned sid and calls
            // startConnect.
            sidObject.quryNodeSID(cameraInfo.deviceID, sidRequestListener);
        } else {
            startConnect();
        }
    }

    public static boolean hostIsListening() {
        return ZenvivioLANManager.getInstance().isListening();
    }

    /**
     * 中斷連線
     * <p>這個api會要求連線管理員結束該sid的連線</p>
     */
    private void disconnect() {
        // Takes the result first so the state below is reset when a connection was ended or a type
        // was still set.
        boolean cr = endConnection();

        connecting = false;

        if (cr || cameraInfo.p2pType != -1) {
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 0;


            // Only broadcasts when reconnect is off, as after CloseConnect; otherwise the next
            // attempt broadcasts its own status.
            if (!enableReconnect) {
                notifyError(cameraInfo.errorCode);
            }
        }
    }


    @Override
    public void CloseConnect() {
        log(logTag, "closeConnect");

        // Both flags are cleared before disconnecting, so loss callbacks from this disconnect do
        // not queue a reconnect and scheduleConnect only cancels.
        enableReconnect = false;
        ready = false;

        disconnect();
    }

    /**
     * 送出重新連線的命令，會中斷目前的連線後重新連線
     */
    @Override
    public void RestartConnect() {
        log(logTag, "call api RestartConnect");

        // Without a sid there is nothing to restart; a manager built from a device id first needs
        // onNetworkChange to look up its sid.
        if (cameraInfo.sid == null)
            return;

        enableReconnect = true;
        ready = true;
        restart();
    }

    @Override
    public Object getCameraInfo() {
        return cameraInfo;
    }

    @Override
    public int getErrorCode() {
        return cameraInfo.errorCode;
    }

    @Override
    public int getLocalPort(int port) {
        return getLocalPort(port, 0);
    }

    /**
     * 要求遠端裝置port對應的虛擬port
     *
     * @param port      申請新的port
     * @param connectId 大於0時指定連線的id，否則使用該sid的連線
     * @return 虛擬的port，失敗回應-1
     */
    @Override
    public int getLocalPort(int port, int connectId) {
        ORBConnectTask mgr = null;

        // A positive connectId picks a specific connection of this sid, otherwise the sid's
        // current connection.
        if (connectId > 0)
            mgr = connectionManager.getConnectionWithSID(cameraInfo.sid, connectId);
        else
            mgr = connectionManager.getConnectionWithSID(cameraInfo.sid);

        if (mgr != null) {
            SparseIntArray localport = mgr.getMappingPort();

            if (localport != null) {
                // SparseIntArray.get returns 0 for a missing key, so only a positive value is an
                // existing mapping and is reused instead of creating another.
                int new_port = localport.get(port);

                if (new_port > 0)
                    return new_port;
            }

            // Requests a new mapping when none exists; a result of 0 or less falls through to -1.
            int cb = mgr.AddNewPort(port);

            if (cb > 0)
                return cb;
        }

        return -1;
    }

    @Override
    public int getNetworkType() {
        return networkType;
    }

    @Override
    public int getP2PType() {
        return cameraInfo.p2pType;
    }

    @Override
    public String getRTSPPoint() {
        return rtspPoint;
    }

    @Override
    public void getRTSPPoint(DeviceApi.RtspPointListener listener) {
        // Reports the stored value as a success right away, even when it is null.
        listener.onResult(true, rtspPoint);
    }

    @Override
    public String getSID() {
        return cameraInfo.sid;
    }

    /**
     * 要求伺服器的id
     *
     * @return 伺服器id
     */
    @Override
    public String getServerID() {
        if (cameraInfo.sid == null)
            return null;

        ORBConnectTask mgr = connectionManager.getConnectionWithSID(cameraInfo.sid);

        if (mgr != null)
            return mgr.serverId;

        return null;
    }

    @Override
    public void onNetworkChange(int type) {

        // Captured before networkType changes, so only the very first notice after construction
        // counts as coming from init.
        boolean fromInit = this.networkType == NetworkStatusInit;
        boolean bypass = false;
        // 忽略短時間內重複的相同網路狀態通知
        long now = System.currentTimeMillis();
        if (type == this.networkType) {
            log(logTag, "onNetworkChange time " + (now - lastNetworkChangeTime));
            // Repeats of the same type within 300 ms are ignored. Example: Wi-Fi at t=0 and t=200
            // handles one; a repeat at t=400 is handled again.
            if (lastNetworkChangeTime > 0 && (now - lastNetworkChangeTime < 300)) {
                bypass = true;
            }
        } else {
            log(logTag, "onNetworkChange " + this.networkType + " -> " + type + " (" + cameraInfo.p2pType + ")");
        }
        // Updated for every notice, including ignored ones, so a burst of repeats keeps being
        // ignored until a 300 ms gap.
        lastNetworkChangeTime = now;

        if (bypass) {
            return;
        }

        String info = "[" + cameraInfo.sid + "] onNetworkChange : " + this.networkType + " -> " + type;
        LogObject.L(cameraInfo.sid, info);

        this.networkType = type;
        // The work runs on a new thread, so disconnecting and pinging do not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A network change restarts the timeout window and drops any live connection
                // before reconnecting.
                lastFailTime = System.currentTimeMillis();
                if (cameraInfo.p2pType != -1) {
                    disconnect();
                }

                if (networkType > NetworkStatusNotReachable) {
                    ZenvivioM2MSDK sdk = ZenvivioM2MSDK.getInstance();
                    if (sdk.getIP() != null) {
                        PingTool.getInstance().StartPingWithAddress(sdk.getIP());
                    }
                    if (fromInit) {
                        // The first notice connects almost at once (1 ms); later changes wait 3000
                        // ms before connecting.
                        scheduleConnect(1, networkType, 1);
                    } else {
                        scheduleConnect(3000, networkType, 2);
                    }

                } else {
                    // With no network, message 201 broadcasts a status with error 0, but only when
                    // the handler already exists.
                    if (handler != null)
                        handler.sendEmptyMessage(201);
                }
            }
        }).start();
    }

    @Override
    public void release() {

        log(logTag, "release m2m");

        // The handler thread is stopped and cleared; CloseConnect then runs on its own thread to
        // disable reconnects and end the connection.
        if (handlerThread != null)
            handlerThread.quit();

        handlerThread = null;

        connecting = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                CloseConnect();
            }
        }).start();

    }

    /**
     * 搜尋區網內設備的ip位址
     * 本函式會利用thread去做，並以HashMap物件回應搜尋結果
     *
     * @see onLanSearchListener
     */
    public static void startClientByLan(String[] targets, onLanSearchListener listener) {
        // The query runs on a new thread and the listener is called on that thread, not the
        // caller's; the map comes from QueryClientIP for the given targets.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> maps = ZenvivioLANManager.getInstance().QueryClientIP(targets);
                if (listener != null)
                    listener.onComplete(maps);
            }
        }).start();
    }

    /**
     * 設定當前設備可以讓區網其它設備進行偵測
     *
     * @param target 設備或是手機任意識別字串
     */
    public static void startHostByLan(String target) {
        // Makes this device answer LAN searches under the given string until stopHostByLan is
        // called.
        ZenvivioLANManager.getInstance().StartHostListen(target);
    }

    public static void stopHostByLan() {
        ZenvivioLANManager.getInstance().StopHostListen();
    }

    /**
     * 設置連線的位置
     *
     * @return 是否取得伺服器ip
     */
    public static boolean initializeSDK() {
        // Resolves the server address, starts pinging it and logs the version; the result tells
        // whether an address was found, which startConnect needs later.
        ZenvivioM2MSDK sdk = ZenvivioM2MSDK.getInstance();
        sdk.setupDonameAddress();


        String serverAddress = sdk.getIP();
        PingTool.getInstance().StartPingWithAddress(serverAddress);
        showVersion();

        return serverAddress != null;
    }

    /**
     * 自定域名伺服器連線的位置
     *
     * @param rdzAPI 域名伺服器連線的位址
     * @return 是否取得伺服器ip
     */
    public static boolean initializeSDKRDZ(String rdzAPI) {
        // Sets a custom domain before the normal setup, so the address is resolved through it.
        ZenvivioM2MSDK.setRDZDomain(rdzAPI);
        return initializeSDK();
    }

    /**
     * 設置連線的位置為中國域名伺服器
     *
     * @return 是否取得伺服器ip
     */
    public static boolean initializeSDKWithChina() {
        // Selects region 1 before the normal setup; the existing comment names it as the China
        // domain server.
        ZenvivioM2MSDK.setRegion(1);
        return initializeSDK();
    }

    public static void setupLog(boolean active) {
        // Turns the log output switch on or off, which log and showVersion check.
        ORBConnectObject.setupLog(active);
    }

    public static void showVersion() {
        if (ORBConnectObject.LogOut) {
            // Logs both the M2M library version and this SDK's fixed version string.
            android.util.Log.i("M2M", "ZenvivioSDK Version : " + getZenvivioM2MVersion() + " - " + getVersion());
        }
    }

    public static void uninitializeSDK() {
        ZenvivioM2MSDK sdk = ZenvivioM2MSDK.getInstance();
        // Releases the shared SDK instance; managers that need a server address must call
        // initializeSDK again afterwards.
        sdk.releaseSDK();
    }

    /**
     * Callback for startClientByLan, called on the background thread with the search result map.
     */
    public interface onLanSearchListener {
        void onComplete(HashMap<String, String> maps);
    }
}
