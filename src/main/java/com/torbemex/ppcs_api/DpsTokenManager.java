package com.torbemex.ppcs_api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

import com.app.common.config.AppConfig;

public class DpsTokenManager {
    public static String prefsName = "LookCam";
    public static String dpsChannel = "DPS";
    public static String fcmChannel = "FCM";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    public static String dps_Token = "";
    public static String dps_Token_FCM = "";

    public static String dpsServer, dpsKey, initString, aesKey, authWord;
    public static int dpsPort, channelNo = 10000;
    public PushCommandSender pushSender = new PushCommandSender();
    private Context context;
    public static String Subkey = "LookCam2019";

    public static DpsTokenManager instance;

    public DpsTokenManager() {
    }

    public DpsTokenManager(Context context) {
        this.context = context;
    }

    public static DpsTokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new DpsTokenManager(context);
        }
        return instance;
    }

    private void acquireToken() {
        Log.v("AiPN", "getDPSToken!");
        int ret = DPS_API.DPS_Initialize(dpsServer, dpsPort, dpsKey, 0);
        Log.v("AiPN", "DPS_Initialize=" + ret);
        if (ret < 0 && ret != -2) { // -2: ERROR_DPS_AlreadyInitialized
            return;
        }

        byte[] chToken = new byte[48];
        Arrays.fill(chToken, (byte) 0);
        DPS_API.DPS_TokenAcquire(chToken, 48);
        dps_Token = new String(Arrays.copyOf(chToken, 32));
        Log.v("AiPN", "dps_Token:" + dps_Token + "!");
        if (dps_Token.contains("\u0000\u0000")) {
            // 获取到的是非token数据，则1秒再次获取
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    acquireToken();
                }
            }, 1000);

        } else {
            prefsEditor.putString("dps_Token", dps_Token);
            prefsEditor.commit();

            enablePush();
            Log.v("FCMService", "initPushService.getDps_Token" + dps_Token);
        }
    }

    /**
     * 初始化配置
     */
    public void init() {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();// 获取编辑器

        dpsServer = AppConfig.getString(context, "DPS_SERVER");
        dpsPort = AppConfig.getInt(context, "DPS_PORT");
        dpsKey = AppConfig.getString(context, "DPS_KEY");
        initString = AppConfig.getString(context, "InitString");
        aesKey = AppConfig.getString(context, "AES128Key");
        authWord = AppConfig.getString(context, "SPS_AUTHWORD");
        pushSender.serverUrl = AppConfig.getString(context, "PUSH_SERVER_URL");

        dps_Token = prefs.getString("dps_Token", "");
        // 保存的token没有则 到dps中获取token
        if (dps_Token.equals("")) {
            acquireToken();
        }

        Log.v("FCMService", "getString:dps_Token=" + dps_Token + ".dps_Token_FCM=" + dps_Token_FCM);
    }

    /**
     * 订阅
     */
    public void subscribe(String DID) {
        Log.v("AiPN", "订阅:dps_Token=" + dps_Token + ".dps_Token_FCM=" + dps_Token_FCM);
        // 先向fcm服务器发送订阅
        if (!dps_Token_FCM.equals("")) {
            pushSender.sendCommand("Subscribe", DID, dps_Token_FCM, fcmChannel);
        }
        // 向dps服务器发送订阅
        pushSender.sendCommand("Subscribe", DID, dps_Token, dpsChannel);
    }

    public void enablePush() {
        if (!dps_Token_FCM.equals("")) {
            pushSender.sendCommand("EnablePush", null, dps_Token_FCM, fcmChannel);
        }
        // 向dps服务器发送Enable
        pushSender.sendCommand("EnablePush", null, dps_Token, dpsChannel);
    }

    /**
     * 取消订阅
     */
    public void unsubscribe(String DID) {
        if (!dps_Token_FCM.equals("")) {
            pushSender.sendCommand("UnSubscribe", DID, dps_Token_FCM, fcmChannel);
        }
        // 向dps服务器发送取消订阅
        pushSender.sendCommand("UnSubscribe", DID, dps_Token, dpsChannel);
    }
}
