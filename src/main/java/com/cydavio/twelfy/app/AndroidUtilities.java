/*
 * Turns resource ids into playable URIs and posts work to the main-thread and background handlers
 * that ApplicationLoader creates.
 */
package com.cydavio.twelfy.app;

import android.net.Uri;

public class AndroidUtilities {

	public static Uri getResourceUri(int resId) {
		return Uri.parse(String.format("android.resource://%s/%s", ApplicationLoader.context.getPackageName(), resId));
	}

	public static void runOnUIThread(Runnable runnable) {
		runOnUIThread(runnable, 0);
	}

	/**
	 * Until ApplicationLoader.onCreate has built the handler, the runnable is silently dropped.
	 */
	public static void runOnUIThread(Runnable runnable, long delay) {
		if (ApplicationLoader.applicationHandler == null) {
			return;
		}
		// A delay of 0 posts to the back of the queue; any other value goes through postDelayed.
		if(delay == 0) {
			ApplicationLoader.applicationHandler.post(runnable);
		}else{
			ApplicationLoader.applicationHandler.postDelayed(runnable, delay);
		}
	}

	public static void runOnBGThread(Runnable runnable) {
		runOnBGThread(runnable, 0);
	}

	public static void runOnBGThread(Runnable runnable, long delay) {
		if (ApplicationLoader.applicationBgHandler == null) {
			return;
		}
		if(delay == 0) {
			ApplicationLoader.applicationBgHandler.post(runnable);
		}else{
			ApplicationLoader.applicationBgHandler.postDelayed(runnable, delay);
		}
	}


}
