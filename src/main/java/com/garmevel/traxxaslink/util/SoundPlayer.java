/*
 * Plays short sound effects through one shared SoundPool, which is created and loaded on first
 * use. Only the ping resource is loaded, and its raw resource id is the key that maps to the
 * pool's sound id.
 */
package com.garmevel.traxxaslink.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.garmevel.traxxaslink.R;

public class SoundPlayer {
	private static SoundPool _soundPool;
	private static SparseIntArray _soundPoolMap;

	public static final int pingSound = R.raw.ping;

	private static void initSounds(Context context) {
		if(_soundPool != null)
			return;

		// At most two sounds play at once.
		_soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
		_soundPoolMap = new SparseIntArray(1);

		_soundPoolMap.put(R.raw.ping, _soundPool.load(context, R.raw.ping, 1));
	}

	public static void playSound(Context context, int sound) {
		if(_soundPool == null || _soundPoolMap == null)
			initSounds(context);

		// Plays at full volume on both channels, once, at normal rate.
		_soundPool.play(_soundPoolMap.get(sound), 1, 1, 1, 0, 1f);
	}
}
