package cn.selnorex.pedometer.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Tells MyPushMsgService which app posted or removed a notification.
 */
public class NotificationListener extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		send("com.selnorex.new_notification_l28t", sbn);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		send("com.selnorex.del_notification_l28t", sbn);
	}

	private void send(String action, StatusBarNotification sbn) {
		Intent intent = new Intent(action);
		intent.putExtra("event", sbn.getPackageName());
		sendBroadcast(intent);
	}
}
