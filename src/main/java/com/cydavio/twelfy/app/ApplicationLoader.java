/*
 * Sets up process-wide state in onCreate before other code runs. It stores the application
 * context, a main-thread handler and a handler on a started background HandlerThread, which
 * AndroidUtilities posts to. It also records the current connection state and subscribes to the
 * "global" FCM topic.
 */
package com.cydavio.twelfy.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.messaging.FirebaseMessaging;

public class ApplicationLoader extends Application {

	public static volatile Context context;
	public static volatile Handler applicationHandler, applicationBgHandler;

	public static StaticReceiver.ConnectivityReceiver.ConnectionState connectionState;

	@Override
	public void onCreate() {

		try{
			context = getApplicationContext();
		} catch (Throwable ignore) {

		}

		super.onCreate();

		// getApplicationContext is tried again after super.onCreate in case the earlier call
		// failed.
		if (context == null) {
			context = getApplicationContext();
		}

		applicationHandler = new Handler(context.getMainLooper());

		HandlerThread bgThread = new HandlerThread("ApplicationBgThread");
		bgThread.start();
		applicationBgHandler = new Handler(bgThread.getLooper());

		connectionState = StaticReceiver.ConnectivityReceiver.getConnectionState(this);

		FirebaseMessaging.getInstance()
				.subscribeToTopic("global")
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						LogHelper.e("FCM_TOPIC_SUBSCRIBING", "Subscribed");
					}
				});

	}

	/**
	 * Starts at 0, so the first call returns 1, then 2, and so on, for the life of the process.
	 */
	private static int uniqueId = 0;

	public static int getUniqueId() {
		uniqueId++;
		return uniqueId;
	}

}
