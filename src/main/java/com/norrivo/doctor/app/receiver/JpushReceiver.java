/*
 * Turns incoming push custom-message broadcasts into system notifications. onReceive filters by
 * action and passes the title and message extras to sendNotification, which builds a notification
 * whose tap opens MainActivity. The id field is the only state and is advanced after each post.
 */
package com.norrivo.doctor.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrivo.doctor.R;
import com.norrivo.doctor.app.activity.MainActivity;

public class JpushReceiver extends BroadcastReceiver {

	int id = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored. The constant is written first so that a null action yields
		// false instead of throwing.
		if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			sendNotification(context, intent.getStringExtra("cn.jpush.android.TITLE"),
					intent.getStringExtra("cn.jpush.android.MESSAGE"));
		}
	}

	private void sendNotification(Context context, String title, String message) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 1 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// to MainActivity.
		PendingIntent intent = PendingIntent.getActivity(context, 1, new Intent(
				context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(title)
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
				.setContentTitle(title).setContentText(message)
				.setContentIntent(intent).build();
		// Each post uses the current id and then increments it, so later messages from this
		// instance get their own slot; reusing an id would replace the earlier notification.
		manager.notify(id, notification);
		id++;
	}

}
