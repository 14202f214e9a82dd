/*
 * Keeps the push task alive as a sticky service. The first start creates an ApiExcutor and hands
 * it the getPopMessage task with an empty parameter map. Destroying the service stops that thread.
 * isRunning tells other code whether the service is up, and the notification helpers are what the
 * task uses to post messages.
 */
package com.elvilor.s520watch.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.utils.ApiExcutor;

import java.util.HashMap;

/**
 * The push service: runs ApiAction.getPopMessage on its own thread, which reads the push socket,
 * stores the messages and posts the notifications this service gives it.
 */
public class PopMessageService extends Service {

	public static volatile boolean isRunning;
	private ApiExcutor executor;
	private static int messageNotificationId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		// onStartCommand runs on every startService call; the null check keeps later starts from
		// creating a second task.
		if (executor == null) {
			executor = ApiExcutor.newInstance(this);
			executor.enableServiceTask(Api.getPopMessage, ApiAction.defaultAction, new HashMap<String, Object>(), true);
		}
		// Asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		if (executor != null) {
			executor.onDestroy();
			executor.stopThread(Api.getPopMessage);
		}
		super.onDestroy();
	}

	public NotificationManager getMessageNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/** A new message notification: the app's icon, lights, cancelled when tapped. */
	public Notification getMessageNotification() {
		Notification n = new Notification();
		n.icon = getApplicationInfo().icon;
		n.when = System.currentTimeMillis();
		n.defaults = Notification.DEFAULT_LIGHTS;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		return n;
	}

	public int getMessageNotificationId() {
		return messageNotificationId;
	}

	public void setMessageNotificationId(int messageNotificationId) {
		this.messageNotificationId = messageNotificationId;
	}
}
