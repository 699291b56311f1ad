/*
 * Shows the bundled asset dz_startup.mp4 as a full-screen, untitled video and closes itself when
 * playback completes or the asset cannot be loaded. onCreate sets the layout and registers this
 * activity as the surface callback. The player is built only in surfaceCreated, because it needs a
 * live surface to draw on, and it is released in surfaceDestroyed. Completion and load failure
 * both leave through exit(), which finishes with a custom transition, while back, home and menu
 * presses are swallowed.
 */
package com.brasalia.media;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.brasalia.publicpoker.qpw.R;

import java.io.IOException;

public class MediaPlayerActivity extends Activity implements
		SurfaceHolder.Callback, OnCompletionListener {

	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
  private AssetManager assetMg;

  protected AssetFileDescriptor fileDescriptor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_surface);
    init();
	}
	
	private void init() {
    assetMg=this.getApplicationContext().getAssets();
		surfaceView = (SurfaceView) findViewById(R.id.sv);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering the callback is what drives playback: nothing is created until the surface
		// exists and surfaceCreated runs.
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer = new MediaPlayer();
		if (mediaPlayer == null) {
      exit();
		} else {
			try {
        mediaPlayer.setDisplay(surfaceHolder);

        // openFd works only for assets stored uncompressed in the APK; otherwise it throws an
        // IOException, which lands in the catch and closes the page.
        fileDescriptor= assetMg.openFd("dz_startup.mp4");
        // The descriptor covers the whole APK file, so the start offset and length are needed to
        // pick out just the video bytes.
        mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
        // Closing the descriptor is allowed once setDataSource has returned.
        fileDescriptor.close();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepare blocks the calling thread until the player is ready; any IOException here also
        // ends in exit().
        mediaPlayer.prepare();

				mediaPlayer.setOnCompletionListener(this);
			} catch (IOException e) {
			  // finish only schedules the close, so execution still continues to the listener
			  // setup below.
			  exit();
			}
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the player of this surface goes with it; surfaceCreated makes a new one
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Clearing the field stops a later destroy from releasing the same player twice.
			mediaPlayer = null;
		}
	}

  @Override
  public void onCompletion(MediaPlayer mp) {
    Log.d("xxxxxxxxxxxxxxx", "播放完毕");
    exit();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the home and menu keys, so they never reach the default handling.
    if(keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU)
    {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // 播放期间屏蔽返回键
  }

  public void exit() {
    // overridePendingTransition has to follow finish so that these enter and exit animations
    // replace the default transition.
    super.finish();// 退出页面。页面就直接关闭了
    overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
  }
}
