/*
 * Keeps a native DPS connection open and turns what it receives into notifications. Each start
 * acquires a partial wake lock, reloads the server settings and the saved token, and launches a
 * reader thread if none is running. That thread sets the library up again, then blocks in
 * DPS_RecvNotify in a loop and hands the JSON field custom_content to PushNotifier. A repeating
 * alarm to Alarm_Receiver is set before each blocking receive and cancelled after it. The running
 * and initialized flags are shared by the service callbacks, the reader thread and initDps, and
 * onDestroy stops the thread and then requests the service's own start again.
 */
package com.torbemex.ppcs_api;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

import com.app.common.config.AppConfig;
import com.view.ppcs.push.PushNotifier;

public class DPS_Service extends Service {
    public DPS_Service() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Android O and later, creates a silent channel and puts the service in the foreground with
     * an empty notification of id 1. A service started through startForegroundService, as
     * onDestroy does, must call startForeground. Below O this does nothing.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref", "DefaultLocale"})
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(logTag, "onCreate");
        // sevice 保活
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            String CHANNEL_ID = "Service1";
            String CHANNEL_NAME = "Service1";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            channel.setSound(null, null);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            Notification notification = builder.build();
            startForeground(1, notification);
        }

    }

    /**
     * Clearing running first makes the reader loop stop at its next check. The interrupt breaks a
     * 20 s sleep with an InterruptedException, which the runnable's outer catch absorbs before it
     * de-initializes. The service then requests its own start again, using the foreground form on
     * O and later.
     */
    @Override
    public void onDestroy() {
        running = false;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        releaseWakeLock();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, DPS_Service.class);
            intent.setAction(DPS_Service.class.getName());
            intent.setPackage(getPackageName());
            this.startForegroundService(intent);
        }else{
            Intent intent = new Intent();
            intent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
            intent.setPackage(getPackageName());
            this.startService(intent);
        }
        super.onDestroy();
    }

    int dpsPort;
    String dpsServer;
    String dpsKey, dpsToken;

    Thread readThread;
    Intent lastIntent;
    private boolean initialized = false;
    private PowerManager.WakeLock wakeLock = null;
    public String logTag = "DPS_Service";

    /**
     * Server, port and key come from AppConfig. The token comes from the same preferences file and
     * key that DpsTokenManager writes, and is an empty string when none has been saved.
     */
    private void loadConfig() {
        dpsServer = AppConfig.getString(DPS_Service.this, "DPS_SERVER");
        dpsPort = AppConfig.getInt(DPS_Service.this, "DPS_PORT");
        dpsKey = AppConfig.getString(DPS_Service.this, "DPS_KEY");
        SharedPreferences prefs = getSharedPreferences(DpsTokenManager.prefsName, MODE_PRIVATE);
        dpsToken = prefs.getString("dps_Token", "");
    }

    /**
     * Creates and acquires the lock only while the field is null, so repeated onStartCommand calls
     * hold one acquisition. It has no timeout and is held until onDestroy releases it.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    getClass().getCanonicalName());

            if (wakeLock != null) {
                Log.i("PM", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Runs on every start request, so the settings fields are reloaded each time. The running flag
     * lets only a start with no live loop create the reader thread; later starts only refresh the
     * fields that thread reads. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();
        loadConfig();

        lastIntent = intent;
        Log.v(logTag, "onStartCommand");
        if (!running) {
            running = true;
            readThread = new Thread(readRunnable);

            Log.v(logTag, "onStartCommand - readthread.start");
            readThread.start();
        }
        return START_STICKY;
    }

    private Runnable readRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // The receive buffer holds 1280 + 128 = 1408 bytes and is zeroed before every
                // receive.
                byte[] notifyDataArray = new byte[1280 + 128];
                int[] len = new int[1];
                int ret = 0;
                // De-initializing and clearing initialized first makes initDps run a full
                // DPS_Initialize, even if the native side was already set up.
                int ret2 = DPS_API.DPS_DeInitialize();
                initialized = false;
                ret2 = initDps();
                while (running) {

                    Arrays.fill(notifyDataArray, (byte) 0);
                    // The length is reset each pass to the buffer's size because the native call
                    // overwrites it.
                    len[0] = notifyDataArray.length;
                    // The receive timeout is 1000*60*60*24 = 86,400,000 ms, one day. While the
                    // call blocks, the alarm fires Alarm_Receiver first after 60 s and then every
                    // 300 s, and it is cancelled as soon as the call returns.
                    scheduleAlarm();
                    Log.v(logTag, "DPS_RecvNotify:DPS_token=" + dpsToken);
                    ret = DPS_API.DPS_RecvNotify(dpsToken, notifyDataArray, len, 1000 * 60 * 60 * 24);
                    Log.v(logTag, "DPS_RecvNotify:ret=" + ret);
                    cancelAlarm();

                    if (ret < 0) {
                        logError("DPS_RecvNotify Th read ret: " + ret);
                        // On -12 the thread ends: running is cleared and the loop exits to the
                        // final de-initialize.
                        if (ret == -12) { // ERROR_DPS_OnRecvNotify
                            running = false;
                            break;
                        } else if (ret == -1 // ERROR_DPS_NotInitialized
                                || ret == -8 // ERROR_DPS_FailedToRecvData
                                || ret == -7) { // ERROR_DPS_FailedToConnectServer

                            // For -1, -8 and -7 the library is torn down and set up again, and the
                            // loop waits 20 s before the next receive.
                            ret2 = DPS_API.DPS_DeInitialize();
                            initialized = false;
                            ret2 = initDps();
                            logError("DPS_RecvNotify Thread - reInit in thread: " + ret2);
                            Thread.sleep(20000);
                            continue;
                        }
                        // Any other failure also waits 20 s before the next receive.
                        Thread.sleep(20000);
                    } else {
                        // On a non-negative return, len[0] holds the byte count, so only that
                        // prefix is decoded, using the platform default charset. Text that is not
                        // JSON or has no custom_content throws and is only logged, and the loop
                        // goes on to the next receive.
                        String recvString = new String(Arrays.copyOf(notifyDataArray, len[0]));
                        Log.v(logTag, "DPS_RecvNotify:recvString=" + recvString);
                        try {
                            JSONObject jsonObject = new JSONObject(recvString);
                            String custom_content = jsonObject.getString("custom_content");
                            PushNotifier.getInstance(DPS_Service.this).showNotification(custom_content, true);
                        } catch (Exception ex) {
                            Log.e(logTag, "Error json parser:" + ex.toString());
                        }
                    }
                }
                running = false;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after a normal loop exit and after a caught exception, so the native side is
            // de-initialized when the thread ends.
            DPS_API.DPS_DeInitialize();
            initialized = false;
        }

    };

    Boolean running = false;

    private static void logError(String err) {

    }

    /**
     * Maps native return codes to names for log text. Codes with no case fall to the default,
     * where a positive value is described as a possible handle or data size.
     */
    private String errorText(int error) {
        switch (error) {
            case 0:
                return "NDT_ERROR_NoError";
            case -1:
                return "ERROR_DPS_NotInitialized";
            case -2:
                return "ERROR_DPS_AlreadyInitialized";
            case -3:
                return "ERROR_DPS_TimeOut";
            case -7:
                return "ERROR_DPS_FailedToConnectServer";
            case -6:
                return "ERROR_DPS_FailedToBindPort";
            case -5:
                return "ERROR_DPS_FailedToCreateSocket";
            case -4:
                return "ERROR_DPS_FailedToResolveHostName";
            case -8:
                return "ERROR_DPS_FailedToRecvData";
            case -9:
                return "ERROR_DPS_NotEnoughBufferSize";
            case -10:
                return "ERROR_DPS_InvalidAES128Key";
            case -11:
                return "ERROR_DPS_InvalidToken";
            case -12:
                return "ERROR_DPS_OnRecvNotify";
            case -13:
                return "ERROR_DPS_OnAcquireToken";
            case -14:
                return "ERROR_DPS_NotOnRecvNotify";
            default:
                if (error > 0)
                    return "UnknownError, May be a handle value or Data Size!";
                else
                    return "Unknown, something is wrong!";
        }
    }

    /**
     * Calls DPS_Initialize only while initialized is false, and sets the flag whatever the result.
     * It returns the native result once, then -1 on each later call until a caller clears the
     * flag, as the reader thread does before every call. A result of -2 is not logged as a
     * failure.
     */
    @SuppressLint("DefaultLocale")
    public int initDps() {
        if (!initialized) {
            int ret = DPS_API.DPS_Initialize(dpsServer, dpsPort, dpsKey, 0);
            Log.d("guo..", "DPS_Init..ret=" + ret);
            if (ret < 0 && ret != -2) { // -2: ERROR_DPS_AlreadyInitialized
                logError(String.format("DPS_Initialize fail ret=%d[%s]", ret, errorText(ret)));
            }

            initialized = true;
            return ret;

        } else {
            logError("DPS_Initialize AlreadyInitialized.");
            return -1; // ERROR_DPS_NotInitialized
        }
    }

    /**
     * Builds a PendingIntent that matches the one from scheduleAlarm: same receiver class and
     * request code 0. Extras are not part of PendingIntent matching, so the missing "msg" extra
     * does not stop the cancel.
     */
    private void cancelAlarm() {
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, Alarm_Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Cancels any earlier alarm for the same PendingIntent, then sets a repeating alarm on the
     * elapsed-realtime clock that can wake the device. It first fires at now + 60,000 ms and then
     * every 300,000 ms, and each firing carries the "timer" extra that Alarm_Receiver checks.
     */
    public void scheduleAlarm() {
        Intent intent = new Intent(this, Alarm_Receiver.class);
        intent.putExtra("msg", "timer");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        long firstTime = SystemClock.elapsedRealtime();

        firstTime += 60 * 1000; // add 60s

        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 300 * 1000, pendingIntent);
    }

}
