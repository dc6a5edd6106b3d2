/*
 * Receives Firebase messages and token refreshes. The body field of each incoming data message
 * goes to PushNotifier as non-DPS content. A new token is written to shared preferences and to the
 * static DpsTokenManager field. Every device in DeviceManger.deviceList is then subscribed again.
 */
package com.view.ppcs.push.google;

import android.content.SharedPreferences;
import android.util.Log;

import com.app.common.config.AppConfig;
import com.torbemex.ppcs_api.DpsTokenManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.push.PushNotifier;

public class MyFCMService extends FirebaseMessagingService {

    private String tag = "IPIntercam";

    public MyFCMService() {
        Log.e("FCMService","OnCreate");
    }

    /**
     * Writes to preferences named by the prefsName value current on entry; prefsName is reassigned
     * from AppConfig only after the write and before the subscriptions run.
     */
    private void storeToken(String token){
        SharedPreferences preferences = getSharedPreferences(DpsTokenManager.prefsName,MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("dps_Token_FCM",token);
        editor.commit();
        DpsTokenManager.dps_Token_FCM = token;
        DpsTokenManager.prefsName = AppConfig.getValue(this,"APP_NAME");

    // Subscribing each known device again lets pushes keep reaching this install after the token
    // changes.
    for( Device  device : DeviceManger.deviceList){
        DpsTokenManager.getInstance(this).subscribe(device.getDid());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FCM","Message data payload: " + remoteMessage.getData().get("body"));
        // Exceptions from a missing or malformed body are caught, so one bad message does not stop
        // the service.
        try{
            String body = remoteMessage.getData().get("body");
            PushNotifier.getInstance(MyFCMService.this).showNotification(body,false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {

        // This lookup only logs its outcome; the stored value comes from the token parameter
        // passed to storeToken below, not from this result.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("MyFCMService","getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                // Log without exposing the token value
                String msg = "Refreshed token received: " + (token != null);
                Log.d("MyFCMService",msg);
            }
        });

        storeToken(token);
    }
}
