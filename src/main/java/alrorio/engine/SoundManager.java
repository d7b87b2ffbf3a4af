/*
 * Loads every field of R.raw into one SoundPool at construction and plays the sounds by resource
 * id. resIdArray and sndIdArray are parallel: index i maps a resource id to the pool's sample id,
 * so playSound() searches the first and plays the second. One looped stream is tracked separately
 * so volume changes, pause, resume and mute reach it. After release() the pool is null and
 * playSound() returns -1.
 */
package alrorio.engine;

import android.media.AudioManager;
import android.media.SoundPool;

import java.lang.reflect.Field;

import alrorio.egggz.Hub;
import alrorio.egggz.R;

public class SoundManager {

	// This class is responsible for sound and music.
	private int[] resIdArray = null;
	private int[] sndIdArray = null;

	/**
	 * Stream id returned by SoundPool.play for the loop, -1 when none is playing.
	 */
	private int mLoopedSoundId = -1;

	private SoundPool soundPool;
	private float mVolume = 1.0f;
	private boolean mMuted = false;

	public SoundManager() {

		mVolume = 1.0f;
		mMuted = false;

		// At most 8 simultaneous streams, played on the music stream.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

		// Every raw resource is treated as a sound.
		Field[] fields = R.raw.class.getDeclaredFields();

		// Create id-to-id map.
		resIdArray = new int[fields.length];
		sndIdArray = new int[fields.length];

		// n counts successful loads, so entries past n stay 0 when a field could not be read.
		int n = 0;
		for (int i = 0; i < fields.length; i++) {
			int resId = -1;
			try {
				resId = fields[i].getInt(null);
			} catch (Exception e) {
				// So at least one sound entry failed...
			}
			if (resId != -1) {
				resIdArray[n] = resId;
				// soundPool.load takes the raw resource id
				sndIdArray[n] = soundPool.load(Hub.MainContext, resId, 1);
				n++;
			}
		}
	}

	public static SoundManager Init() {
		return new SoundManager();
	}

	public void setVolume(final float volume) {

		float vol = volume;

		if (vol > 1.0f)
			vol = 1.0f;
		if (vol < 0.0f)
			vol = 0.0f;

		mVolume = vol;

		// Only the loop stream is updated; one-shot sounds keep the volume they started with.
		if (mLoopedSoundId != -1)
			soundPool.setVolume(mLoopedSoundId, mVolume, mVolume);
	}

	public float getVolume() {
		return mVolume;
	}

	public void playLoopSound(int sound) {
		if (mLoopedSoundId != -1)
			soundPool.stop(mLoopedSoundId);

		mLoopedSoundId = playSound(sound, 1, 0, -1);
	}

	public void pauseLoopSound() {
		if (mLoopedSoundId != -1)
			soundPool.pause(mLoopedSoundId);
	}

	/**
	 * Always returns false.
	 */
	public boolean resumeLoopSound() {
		if (mLoopedSoundId != -1)
			soundPool.resume(mLoopedSoundId);

		return false;
	}

	public void stopLoopSound() {
		if (mLoopedSoundId != -1) {
			soundPool.stop(mLoopedSoundId);
			mLoopedSoundId = -1;
		}
	}

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	public void playSound(int sound) {
		playSound(sound, 1, 0, 0);
	}

	/**
	 * Clamps volume to 0..1 and pan to -1..1, scales by the global volume and lowers the opposite
	 * side by the pan amount; pan 0.25 at volume 1 plays left 0.75, right 1.0. Returns the stream
	 * id, or -1 when released, muted, silent or the id is unknown.
	 */
	public int playSound(int sound, float volume, float panning, int loop) {

		float vol = volume;

		if (vol > 1.0f)
			vol = 1.0f;
		if (vol < 0.0f)
			vol = 0.0f;

		float pan = panning;

		if (pan > 1.0f)
			pan = 1.0f;
		if (pan < -1.0f)
			pan = -1.0f;

		int retId = -1;

		if (soundPool == null)
			return retId;

		if (mMuted || mVolume <= 0.0f)
			return retId;

		int found = -1;
		for (int i = 0; i < resIdArray.length; i++) {
			if (resIdArray[i] == sound) {
				found = i;
				break;
			}
		}

		if (found != -1) {
			int priority = 1;
			// Looped sounds get priority 2 so one-shot streams at priority 1 are dropped first
			// when all 8 streams are busy.
			if (loop != 0)
				priority = 2;

			if (pan == 0)
				retId = soundPool.play(sndIdArray[found], mVolume * vol, mVolume * vol, priority, loop, 1.0F);
			else {

				if (pan < 0)
					retId = soundPool.play(sndIdArray[found], mVolume * vol, mVolume * vol * (1.0f + pan), priority,
							loop, 1.0F);
				else
					retId = soundPool.play(sndIdArray[found], mVolume * vol * (1.0f - pan), mVolume * vol, priority,
							loop, 1.0F);

			}
		}

		return retId;
	}

	/**
	 * Muting stops the loop and forgets its stream id; playSound() refuses new sounds while muted.
	 */
	public void mute(boolean muted) {
		mMuted = muted;
		if (mMuted)
			stopLoopSound();
		else
			resumeLoopSound();
	}

	public boolean isMuted() {
		return mMuted;
	}
}
