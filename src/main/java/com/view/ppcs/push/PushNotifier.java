/*
 * Turns an incoming push payload into a system notification for a known device. showNotification
 * first derives a device id and a title from the payload: Base64-encoded comma-separated text for
 * DPS, raw text for FCM. It drops payloads whose device id is not stored in DeviceDB and
 * unsubscribes that id instead. Otherwise it posts a notification that opens MainActivity with the
 * id as an extra. One shared instance is created lazily from the first context passed to
 * getInstance.
 */
package com.view.ppcs.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.torbemex.ppcs_api.DpsTokenManager;
import com.view.ppcs.R;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.api.db.DeviceDB;

public class PushNotifier {
	
	private String logTag = "Notifications";
	private static PushNotifier instance;

	private Context context;

	private DeviceDB deviceDb;
	public PushNotifier(Context context) {
		deviceDb = new DeviceDB(context);
		this.context = context;
	}

	/**
	 * Not synchronized; later calls return the instance built with the first context, whatever
	 * context they pass.
	 */
	public static PushNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new PushNotifier(context);
		}
		return instance;
	}

	/**
	 * isDps selects the decoding: true means notifyContent is Base64 text, false means it is used
	 * as is.
	 */
	public void showNotification(String notifyContent,boolean isDps) {
		String did = notifyContent;

		String title = "";
		try {
			if(isDps){
				// base64 byte
				String content = new String(Base64.decode(notifyContent.getBytes(), Base64.DEFAULT)).replace("[", "").replace("]", "").replace("\"", "");
				Log.v(logTag,"DPS_RecvNotify:content= " + content);
				// After brackets and double quotes are removed, a decoded payload such as
				// ["CAM1","motion"] becomes CAM1,motion, giving device id CAM1 and data motion;
				// fewer than two fields throws and lands in the catch below.
				String deviceId = content.split(",")[0];
				String data = content.split(",")[1];
				title = context.getString(R.string.recv_content_dps);
				title = String.format(title,deviceId,data);
				did = deviceId;


			}else{ //FCM
				title = context.getString(R.string.recv_content);
				title = "FCM--" +  String.format(title,notifyContent);
			}
		}catch (Exception e){
		// On any decode or format failure the title uses the plain template with the raw payload,
		// and did keeps the raw payload.
		title = String.format(context.getString(R.string.recv_content),notifyContent);
	}
		// Pushes for devices missing from the local database are never shown; that id is
		// unsubscribed from DPS instead.
		if(!deviceDb.isExistDevice(did))
		{
			DpsTokenManager.getInstance(context).unsubscribe(did);
			return;
		}
		String ticker = context.getString(R.string.recv_title_dps);
		Log.v(logTag,"DPS_RecvNotify:" + did);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = new Bundle();
		bundle.putString("did",did);
		bundle.putBoolean("NotificationManager", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(context, MainActivity.class);
		// Request code 110 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest device id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
		Notification.Builder builder = null;
		NotificationCompat.Builder  builder_compact = null;

		// From Android O a channel is required, and its sound and vibration apply to notifications
		// posted on it, so they are set on the channel rather than the builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			//通知渠道的id。
			String id = "Push";
			//用户可以看到的通知渠道的名字。
			CharSequence name = "Push";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			//配置通知渠道的属性
			mChannel.setSound(Uri.parse("android.resource://"+context.getPackageName() + "/"+R.raw.alarm),null);
			mChannel.enableVibration(true);
			//最后在notificationmanager中创建该通知渠道
			if(notificationManager!=null){
				notificationManager.createNotificationChannel(mChannel);
			}


			builder_compact = new NotificationCompat.Builder(context,id)
					.setSmallIcon(R.mipmap.icon)
					.setLargeIcon(bitmap)    //设置通知的大图标
					.setContentIntent(contentIntent)
					.setTicker(ticker)
					.setContentTitle(title)
					.setContentText(ticker)
					.setAutoCancel(true);
			// The fixed id 0 means each new notification replaces the previous one.
			notificationManager.notify(0,builder_compact.build());
			return;
		}else{
			builder = new Notification
					.Builder(context)
					.setSmallIcon(R.mipmap.icon) //设置状态栏中的小图标(这个必须设置，不然通知出不来)
					.setLargeIcon(bitmap)   //设置通知的大图标
					.setPriority(Notification.PRIORITY_HIGH)  //设置优先级
					.setAutoCancel(true)  //点击消息后自动清除消息
					.setContentIntent(contentIntent) //点击消息时就要传的内容
					.setTicker(ticker) //手机顶部状态栏提示文字
					.setContentText(ticker)  //内容文字
					.setContentTitle(title);  //消息标题
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
			Notification notification = builder.build();

			// Before O, the custom alarm sound is set directly on the built notification.
			notification.sound =  Uri.parse("android.resource://" +  context.getPackageName() + "/"+ R.raw.alarm);


			notificationManager.notify(0, notification);
		}
	}
}
