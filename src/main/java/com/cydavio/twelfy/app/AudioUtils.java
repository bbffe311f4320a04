/*
 * Plays audio from a URI or raw resource id with MediaPlayer and stops and releases it. Most
 * overloads fill in defaults and pass on to the six-argument playSound: no looping, the music
 * stream and no completion callback. That method starts playback once asynchronous preparation
 * ends.
 */
package com.cydavio.twelfy.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class AudioUtils {

	public static MediaPlayer playSound(int resId) {
		return playSound(AndroidUtilities.getResourceUri(resId));
	}

	public static MediaPlayer playSound(int resId, boolean ignoreRingerMode) {
		// Looping is always off here.
		return playSound(AndroidUtilities.getResourceUri(resId), false, ignoreRingerMode, AudioManager.STREAM_MUSIC, null);
	}

	public static MediaPlayer playSound(Uri uri) {
		return playSound(uri, false, false, AudioManager.STREAM_MUSIC, null);
	}

	public static MediaPlayer playSound(Uri uri, boolean looping, boolean ignoreRingerMode, int streamType, Runnable onCompletion) {
		return playSound(uri, looping, ignoreRingerMode, streamType, 0, onCompletion);
	}

	public static MediaPlayer playSound(Uri uri, boolean looping, boolean ignoreRingerMode, int streamType, final int earLimitedMillSecs, Runnable onCompletion) {
		AudioManager audioManager = (AudioManager) ApplicationLoader.context.getSystemService(Context.AUDIO_SERVICE);

		// Unless ignoreRingerMode is set, silent or vibrate mode skips playback. onCompletion runs
		// at once, and the method returns null, so callers must handle a null player.
		if(ignoreRingerMode == false && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			if(onCompletion != null) onCompletion.run();
			return null;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		// The stream type is set before the data source and prepare, so it takes effect for this
		// playback.
		mediaPlayer.setAudioStreamType(streamType);
		mediaPlayer.setLooping(looping);

		if (onCompletion != null) {
			// With looping on, MediaPlayer does not signal completion, so this callback does not
			// fire.
			mediaPlayer.setOnCompletionListener(player -> onCompletion.run());
		}

		try {
			mediaPlayer.setDataSource(ApplicationLoader.context, uri);
			// Playback starts only when preparation finishes, after this method has already
			// returned the player.
			mediaPlayer.setOnPreparedListener(player -> {
				mediaPlayer.start();
			});

			// A failing data source is swallowed, and the unprepared player is still returned;
			// onCompletion then runs at once, as for a silent ringer.
			mediaPlayer.prepareAsync();
		} catch (Exception ignored) {
			if(onCompletion != null) onCompletion.run();
		}

		return mediaPlayer;
	}

	/**
	 * Null is ignored, and exceptions from the player are swallowed; the player is released
	 * either way.
	 */
	public static void stopSound(MediaPlayer player) {
		if(player == null) return;

		try {
			player.stop();
			player.reset();
		} catch (Exception ignored) {

		} finally {
			player.release();
		}
	}

}
