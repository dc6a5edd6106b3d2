/*
 * Handles two broadcasts: for the "timer" alarm it reads the native last-alive value and, when
 * that read returns 0 and the value is above 40, calls DPS_DeInitialize. For the boot-completed
 * action it starts DPS_Service.
 */
package com.torbemex.ppcs_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Alarm_Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();

		if (extras != null && "timer".equals(extras.get("msg"))) {
			int[] lastAliveTime = new int[1];
			int ret = DPS_API.DPS_GetLastAliveTime(lastAliveTime);
			if (ret == 0) {
				if (lastAliveTime[0] > 40) {
					ret = DPS_API.DPS_DeInitialize();
				}
			}
		}

		String action = intent.getAction();

		if (action != null) {
			Log.v("Alarm_Receiver", action);

			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				Intent serviceIntent = new Intent(context, DPS_Service.class);
				context.startService(serviceIntent);
			}

		}

	}
}
