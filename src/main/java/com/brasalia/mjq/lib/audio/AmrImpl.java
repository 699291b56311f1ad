/*
 * Records microphone audio to AMR-NB files and plays AMR files through MediaPlayer, giving
 * AudioFunc its recording and playback steps. startRecord and stopRecord must alternate: isRecord
 * and mMediaRecorder guard each call. The recorder is built on demand and released after every
 * stop or failed start. The path picked at start is kept in cacheFileFullName and handed to the
 * listener by stopRecord. startPlaying keeps mPlayer until the clip completes, then stopPlaying
 * releases it.
 */
package com.brasalia.mjq.lib.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.util.LogUtil;

import java.io.File;

/**
 * 基于AMR的录音和播放
 *
 */
public class AmrImpl extends AudioFunc {

	/**
	 * Holds the clip now playing; set by startPlaying and released and nulled by stopPlaying.
	 */
	private MediaPlayer mPlayer = null;
	private MediaRecorder mMediaRecorder;
	private long lastStartRecordTime;  //上次开始录音的时间
	private boolean isRecord = false;
	/**
	 * Chosen by startRecord and read again by stopRecord; it keeps the last path after a stop.
	 */
	private String cacheFileFullName = null;

	@Override
	public int startRecord() {
		// Return codes: 202 when already recording, 51 when prepare or start fails, 0 when
		// recording has begun.
		if(isRecord) {
			LogUtil.w("Can't start record because Aready recording now");
			return 202;
		}
		
		// 初始化录音器
		if (mMediaRecorder == null) {
			createMediaRecord();
		}
		// Each recording gets a new name. A stale file at that path is removed, and the parent
		// directories are made, so prepare can create the output.
		cacheFileFullName = FileManager.genRecordFileFullName(AUDIO_ENCODE_TYPE_AMR);
		File cacheFile = new File(cacheFileFullName);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		if (!cacheFile.getParentFile().exists()) {
			cacheFile.getParentFile().mkdirs();
		}
		mMediaRecorder.setOutputFile(cacheFileFullName);
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			// 设置正在录音标志
			isRecord = true;
			lastStartRecordTime = System.currentTimeMillis();
		} catch (Exception e) {
			LogUtil.e(e);
			// a recorder that failed is unusable; the next start builds a fresh one
			mMediaRecorder.release();
			mMediaRecorder = null;
			return 51;
		}
		return 0;
	}

	@Override
	public int stopRecord(final RecorderListener recorderListener) {
		// Returns 203 with no listener call when nothing is recording, for example a second stop
		// in a row.
		if (mMediaRecorder == null || !isRecord) {
			LogUtil.e("MediaRecorder is null or state isno't Recording!");
			return 203;
		}
		// stopRecord releases and nulls the recorder, so the next startRecord builds a fresh one
		// through createMediaRecord. A stop right after the start has no valid audio: it throws and
		// its file is dropped, so 51 is returned below.
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			LogUtil.e(e);
			new File(cacheFileFullName).delete();
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
		isRecord = false;
		File file = new File(cacheFileFullName);
		// The listener runs only for a non-empty file, so callers get no callback when 51 or 203
		// is returned.
		if (file.length() <= 0) {
			return 51;
		}
		recorderListener.onRecordComplete(new Result(0), new File(cacheFileFullName));
		
		return 0;
	}

	/**
	 * 创建录音
	 */
	private void createMediaRecord() {
		// MediaRecorder needs the source set before the output format, and the format before the
		// encoder; one channel gives mono audio.
		mMediaRecorder = new MediaRecorder();
		// 设置采样源
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置输出格式
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// 设置编码
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		//设置频道
		mMediaRecorder.setAudioChannels(1);
	}

	

	/**
	 * 停止播放
	 */
	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void startPlaying(final AudioInfo audioInfo, final PlayListerner playListerner) throws Exception {
		// prepare works synchronously and throws on an unreadable file; the exception goes to
		// AudioFunc's play loop, which reports 51.
		mPlayer = new MediaPlayer();
		
		mPlayer.setDataSource(audioInfo.filePath);
		mPlayer.prepare();
		// Converts milliseconds to seconds, e.g. 2500 ms gives 2.5f.
		audioInfo.duration = mPlayer.getDuration() / 1000.0f;
		playListerner.onPrepared(new Result(0), audioInfo);
		mPlayer.start();

		// 播放结束的监听
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The player is released before the listener runs, so the next clip starts with
				// mPlayer free.
				stopPlaying();
				playListerner.onPlayComplete(new Result(0), audioInfo);
			}
		});
	}

	@Override
	protected String genPlayFileFullName() {
		return FileManager.genPlayFileFullName(AUDIO_ENCODE_TYPE_AMR);
	}
}
