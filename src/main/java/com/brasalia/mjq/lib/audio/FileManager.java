/*
 * Builds names for, and clears, audio files in an "audio" folder under the app's files directory.
 * init must run first: before it, deleteAudio throws NullPointerException, and the name methods
 * return a bare relative name because the parent is null. Nothing here creates a file or folder.
 */
package com.brasalia.mjq.lib.audio;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频文件管理：录音和播放文件都放在应用自己的 audio 目录下
 */
public class FileManager {
	private static File audioDir;
	private static final AtomicInteger sequence = new AtomicInteger();

	public static void init(Context context) {
		audioDir = new File(context.getFilesDir(), "audio");
	}

	/** empties the audio folder */
	public static void deleteAudio() {
		// listFiles returns null when the folder does not exist yet, such as before the first
		// recording, and then nothing is deleted. Only entries directly inside the folder are
		// removed.
		File[] files = audioDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public static String genRecordFileFullName(int type) {
		return genFileFullName("record", type);
	}

	public static String genPlayFileFullName(int type) {
		return genFileFullName("play", type);
	}

	private static String genFileFullName(String kind, int type) {
		// Any type other than the Speex one gets ".amr".
		String suffix = type == AudioFunc.AUDIO_ENCODE_TYPE_SPEEX ? ".spx" : ".amr";
		// The shared counter keeps two names made in the same millisecond apart, for example
		// record_<ms>_7.spx and record_<ms>_8.spx.
		String name = kind + "_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + suffix;
		return new File(audioDir, name).getPath();
	}
}
