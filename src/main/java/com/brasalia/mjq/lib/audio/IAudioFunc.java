package com.brasalia.mjq.lib.audio;

/**
 * 录音和播放接口；返回码 0 成功，202 正在录音，203 没有在录音，51 失败
 */
public interface IAudioFunc {
	/**
	 * Each of these three returns one of the codes listed above.
	 */
	int startRecord();

	int stopRecord();

	int cancelRecord();

	void play(String uniqueid, String callbackInfo);
}
