/*
 * Starts the background DPS service and fetches the Firebase instance ID token. startDpsServer
 * launches DPS_Service through an explicit intent. initFcm obtains the token asynchronously and
 * stores it both in shared preferences named by DpsTokenManager.prefsName and in the static
 * DpsTokenManager.dps_Token_FCM. One instance is created lazily and keeps the first context it was
 * given.
 */
package com.view.ppcs.push.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.torbemex.ppcs_api.DPS_Service;
import com.torbemex.ppcs_api.DpsTokenManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FcmManager {

    public static FcmManager instance;
    Context context;

    public FcmManager(Context context){
        this.context = context;

    }

    public static FcmManager getInstance(Context context){
        if(instance==null){
            instance = new FcmManager(context);
        }
        return instance;
    }

    public void startDpsServer(){
        Log.v("FcmUtil","starDpsServer");

        // From Android O, a service started with startForegroundService must call startForeground
        // shortly afterwards or the system stops it; older versions use startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Intent intent = new Intent(context, DPS_Service.class);
            intent.setAction(DPS_Service.class.getName());
            intent.setPackage(context.getPackageName());
            context.startForegroundService(intent);
        }else{
            Intent intent = new Intent(context, DPS_Service.class);
            intent.setAction(DPS_Service.class.getName());
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
    }

    public  void initFcm()
    {
            // The editor is created here but written from the callback, which runs later when the
            // task completes.
            SharedPreferences preferences = context.getSharedPreferences(DpsTokenManager.prefsName,Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failed fetch stores an empty token in both places, so readers see empty
                    // text rather than an earlier token.
                    if (!task.isSuccessful()) {
                        Log.v("FcmUtil","initFcm - token.fail");
                        editor.putString("dps_Token_FCM","");
                        editor.commit();
                        DpsTokenManager.dps_Token_FCM = "";
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    Log.v("FcmUtil","initFcm - token.success");
                    editor.putString("dps_Token_FCM",token);
                    editor.commit();
                    DpsTokenManager.dps_Token_FCM = token;
                }
            });

        }


}
