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
	}

	private void sendNotification(Context context, String title, String message) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				title, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent intent = PendingIntent.getActivity(context, 1, new Intent(
				context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, intent);
		manager.notify(id, notification);
		id++;
	}

}
