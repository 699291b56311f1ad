/*
 * Runs the shared voice-message flow around an encoder-specific subclass that records, plays and
 * names downloaded files. A stopped recording goes to a listener, which either deletes it (cancel)
 * or uploads it as Base64 and reports the server's uniqueid to JS. play downloads a clip by
 * uniqueid, saves it and queues it in preparedPlayAudios. One PlayThread at a time waits on that
 * queue and hands the clip to the main thread. The next PlayThread starts only after that clip
 * finishes or fails, so clips play one by one in the order their downloads finish. Outcomes reach
 * JS through JsBridge with Result code 0 for success and 51 for failure.
 */
package com.brasalia.mjq.lib.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasalia.mjq.lib.JsBridge;
import com.brasalia.mjq.lib.Result;
import com.brasalia.mjq.lib.model.GameInfo;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.net.MApiXutilRequest;
import com.brasalia.mjq.lib.util.IOUtil;
import com.brasalia.mjq.lib.util.LogUtil;
import com.brasalia.mjq.lib.util.MD5;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频功能处理接口，接口定义了录音、上传文件、下载文件、播放等操作流程
 *
 */
public abstract class AudioFunc implements IAudioFunc{
	/**
	 * AudioManager uses these to pick the implementation, and they are passed to FileManager when
	 * file names are made.
	 */
	public static final int AUDIO_ENCODE_TYPE_AMR = 1;
	public static final int AUDIO_ENCODE_TYPE_SPEEX = 2;
	
	/**
	 * One downloaded clip as it moves from play through the queue to playback; startPlaying fills
	 * duration in seconds.
	 */
	public static class AudioInfo {
		public String uniqueid;
		public String filePath;
	
		public float duration;  //录音时间
		public String callbackInfo;
	}
	
	public static interface PlayListerner {
		public void onPrepared(Result result, AudioInfo audioInfo);
		public void onPlayComplete(Result result, AudioInfo audioInfo);        
	}
	
	public abstract int startRecord();

	protected abstract int stopRecord(RecorderListener recorderListener);
	
	protected abstract void startPlaying(AudioInfo audioInfo, PlayListerner playListerner) throws Exception;
	protected abstract String genPlayFileFullName();
	
	/**
	 * Shared by the upload in stopRecord and the download in play.
	 */
	private HttpUtils mHttpUtils = new HttpUtils();    
    /**
     * Bound to the main looper, so startPlaying and the player callbacks run on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    
	/**
	 * Starts the first consumer of preparedPlayAudios; each later consumer is started by the one
	 * before it.
	 */
	public AudioFunc() {
    	new PlayThread().start();
    }
	
	 /**
     * 停止录音之后的回调
     * 简介:定义了处理录音问题的回调接口
     */
    public interface RecorderListener{
        void onRecordComplete(Result result, File file);
    }
    
    /**
     * JS gets a cancel callback only when stopRecord returns 0; on 203 or 51 only the code comes
     * back.
     */
    public int cancelRecord() {
    	return stopRecord(new RecorderListener() {
    		@Override
    		public void onRecordComplete(Result result, File file) {
    			final File cache = file;
    			try {
    				if (cache.exists()) {
    					cache.delete();
    				}
    				Result res = new Result(0);
    				JsBridge.jsCancelRecordCallback(res);    			
    			} catch (Exception e) {
    				LogUtil.e(e);
    				Result res = new Result(51);  
    				res.setExternal(e.getMessage());
    				JsBridge.jsCancelRecordCallback(res);    			
    			}
    		}
    	});
    }
    
    /**
     * Returns stopRecord's code at once; the upload result reaches JS later through
     * jsUploadSoundCallback.
     */
    public int stopRecord() {
    	return stopRecord(new RecorderListener() {
    		@Override
    		public void onRecordComplete(Result result, final File file) {
				try {
					// The whole file is read into memory and sent as one Base64 string with no
					// line breaks.
					String content = Base64.encodeToString(IOUtil.readFile2Byte(file.getAbsolutePath()), Base64.NO_WRAP);
					JSONObject object = new JSONObject();
					object.put("soundfile", content);
					RequestParams rp = MApiXutilRequest.getInsance().newLogin(object, false);
					// Posts to SERVER_PAY + "soundup"; the reply is expected to carry
					// data.uniqueid.
					mHttpUtils.send(HttpRequest.HttpMethod.POST, Global.SERVER_PAY+"soundup", rp, new RequestCallBack<String>(){

						@Override
						public void onFailure(HttpException exception, String message) {
							LogUtil.d("HttpException :"+exception+", arg1 :"+message);
							JsBridge.jsUploadSoundCallback(new Result(51), null);
						}

						@Override
						public void onSuccess(ResponseInfo<String> content) {
				    		// The local recording is deleted only after a successful upload; on
				    		// failure it stays on disk and JS is called back with code 51.
				    		final File cache = file;
				    		if (cache.exists()) {
								cache.delete();
							}
				    		try {
				    			Result res = new Result(0);  
				    			String backJson = content.result;
				    			JSONObject json = new JSONObject(backJson);
				    			JSONObject data = json.getJSONObject("data");
				    			if(data != null){
				    				// This id is what JS later passes to play to fetch the same
				    				// clip.
				    				String uniqueid = data.getString("uniqueid");
				    				JsBridge.jsUploadSoundCallback(res, uniqueid);    			
				    			}
				    		} catch (JSONException e) {
								e.printStackTrace();
								JsBridge.jsUploadSoundCallback(new Result(51), null);
							}
						}
					});
					
				} catch (Exception e) {
					LogUtil.e(e);
					JsBridge.jsUploadSoundCallback(new Result(51), null);
				}
    		}
    	});
    }
    
    /**
     * Downloads the clip as a signed GET and queues it for playback; the JS download callback only
     * means queued, and playback is reported later by PlayThread.
     */
    public void play(final String uniqueid, final String callbackInfo) {
    	GameInfo info = GameInfo.instance();
    	MD5 md5 = new MD5();
		// The sign is an MD5 of format, op and secret joined without separators; op is the current
		// time in seconds, read once so that the signed and the sent op agree.
		long op = System.currentTimeMillis() / 1000;
		String signStr = "format=json" + "op=" + op + "secret=" + Global.SECRET;
		String token = md5.getHash(signStr,"MD5");
		
    	// Query fields: game version, token, channel, gid, fixed os=1, the signed op, format and
    	// sign, then the clip id.
    	StringBuilder sb = new StringBuilder("");
		sb.append("game_ver=").append(info.versionName);
		sb.append("&token=").append(info.token);
		sb.append("&cid=").append(info.channelid);
		sb.append("&gid=").append(info.gid);
		sb.append("&os=").append(1);
		sb.append("&op=").append(op);
		sb.append("&format=").append("json");
		sb.append("&sign=").append(token);
		sb.append("&uniqueid=").append(uniqueid);
    	
    	String url = Global.SERVER_PAY+"sounddown?"+sb.toString();
    	LogUtil.d("play uniqueid:"+uniqueid);
    	mHttpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException exception, String message) {
				LogUtil.d("onFailure data:"+exception+", arg1 :"+message);
				JsBridge.jsDownLoadedSoundCallback(new Result(51), uniqueid, callbackInfo);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d("onSuccess data:",responseInfo.result);
				try {
	    			String backJson =responseInfo.result;
					JSONObject json = new JSONObject(backJson);
					JSONObject data = json.getJSONObject("data");
					if(data != null){
				    	// The reply's data.soundfile is Base64 audio; it is decoded and written to
				    	// a new file from genPlayFileFullName.
				    	byte[] arrays = Base64.decode(data.getString("soundfile"), Base64.NO_WRAP);
				    	String cacheFileFullName = genPlayFileFullName(); 

				    	LogUtil.v("receive file:"+cacheFileFullName);
				    	IOUtil.save2File(arrays, cacheFileFullName);
				    	
						final AudioInfo audioInfo = new AudioInfo();	
						audioInfo.uniqueid = uniqueid;
						audioInfo.filePath = cacheFileFullName;
						audioInfo.callbackInfo = callbackInfo;
						// The queue has no set capacity, so offer fails only once
						// Integer.MAX_VALUE clips are waiting.
						if (preparedPlayAudios.offer(audioInfo)) {
							Result result = new Result(0);
							JsBridge.jsDownLoadedSoundCallback(result, uniqueid, callbackInfo);
						} else {
							Result result = new Result(51);
							JsBridge.jsDownLoadedSoundCallback(result, uniqueid, callbackInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					JsBridge.jsDownLoadedSoundCallback(new Result(51), uniqueid, callbackInfo);
				}
			}
    		
    	});
    }
    
    
    /**
     * Filled from the HTTP callback in play and drained by PlayThread, so it must stay
     * thread-safe.
     */
    private LinkedBlockingQueue<AudioInfo> preparedPlayAudios = new LinkedBlockingQueue<AudioInfo>();
    private class PlayThread extends Thread{
    	@Override
		public void run() {
			try {
				// Blocks this thread until a downloaded clip is queued.
				final AudioInfo audioInfo = preparedPlayAudios.take();

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							startPlaying(audioInfo, new PlayListerner() {
								@Override
								public void onPrepared(Result result,AudioInfo audioInfo) {
									JsBridge.jsPreparedPlaySoundCallback(new Result(0), audioInfo);
								}
								@Override
								public void onPlayComplete(Result result,AudioInfo audioInfo) {
									//清除文件
									File cache = new File(audioInfo.filePath);
									if(cache.exists()){
										cache.delete();
									}
									
									// The next consumer is started before JS is told, so a
									// following queued clip plays without waiting on JS.
									new PlayThread().start();
									JsBridge.jsPlaySoundFinishCallback(result, audioInfo);
								}
							});
						} catch (Exception e) {
							LogUtil.e(e);
							
							//播放出错，继续准备播放
							LogUtil.w("发生异常，继续准备下次播放");
							// A failed start still reports a finish, with 51, so JS does not wait
							// for that clip.
							JsBridge.jsPlaySoundFinishCallback(new Result(51), audioInfo);
							new PlayThread().start();
						}
						
					}
				});


			} catch (Exception e) {
				// Reached if take is interrupted; a new consumer keeps the queue drained.
				LogUtil.e(e);
				//播放出错，继续准备播放
				LogUtil.w("发生异常，继续准备下次播放");
				new PlayThread().start();
			}

		}
    }

}
