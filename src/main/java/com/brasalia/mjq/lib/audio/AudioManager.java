/*
 * Process-wide singleton that picks the audio implementation by encode type and forwards the
 * record, cancel and play calls to it. create must run before getInstance. Only the first create
 * takes effect: it also sets up FileManager with the context and clears stored audio. A type other
 * than AMR or SPEEX leaves audioFunc unset.
 */
package com.brasalia.mjq.lib.audio;

import android.content.Context;

/**
 * 音频管理类，主要作用：根据平台选择合适的音频处理类来处理录音和播放
 *
 */
public class AudioManager implements IAudioFunc{
	private static AudioManager instance;

	private Context context;
	private IAudioFunc audioFunc;

	private AudioManager(int audioEncodeType) {
		switch (audioEncodeType) {//根据平台选择合适的音频处理类来处理录音和播放
		case AudioFunc.AUDIO_ENCODE_TYPE_AMR:
			audioFunc = new AmrImpl();
			break;
		case AudioFunc.AUDIO_ENCODE_TYPE_SPEEX:
			audioFunc = new SpeexImpl();
		default:
			break;
		}
	}

	public static void create(Context context, int audioEncodeType) {
		if (instance == null) {
			instance = new AudioManager(audioEncodeType);
			instance.context = context;
			FileManager.init(context);
			FileManager.deleteAudio();
		}
	}

	public static AudioManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("instance is null! must call AudioManager.creat() first!");
		}
		return instance;
	}
	
    public int startRecord(){
    	return audioFunc.startRecord();
    }
    
    public int stopRecord(){
    	return audioFunc.stopRecord();
    }
    
    public void play(String uniqueid, String callbackInfo){
    	audioFunc.play(uniqueid, callbackInfo);
    }
    
    public int cancelRecord() {
    	return audioFunc.cancelRecord();
    }
}
