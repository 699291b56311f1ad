/*
 * Builds the update prompt that LBWindowManager shows as a floating overlay. It inflates a layout
 * looked up by name at runtime, fills in the download size in megabytes and wires the buttons.
 * Each button sets the static finished flag and asks LBWindowManager to remove the window. After
 * that, accepting starts the update flow on a background thread, while declining quits the game
 * only when the update is forced. The static size and flag fields are shared with LBWindowManager
 * and overwritten by each new instance.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.open.platform.NextChapter;

public class FloatWindowView extends LinearLayout{

	private final String TAG = "FWView";
	/**
	 * Copied from the root layout's params while the constructor runs, and read by LBWindowManager
	 * right after construction to size and place the window. They can hold the negative
	 * MATCH_PARENT or WRAP_CONTENT constants rather than pixels.
	 */
	public static int viewWidth, viewHeight;
	
	private static Context mContext;
	/**
	 * Reset to false by each new instance and set to true by either button, so it reports whether
	 * the user answered the latest prompt.
	 */
	private static boolean mFinished;
	
	public FloatWindowView(final Context context, final GameDetail detail, boolean dataConn) {
		super(context);
		mContext = context;
		mFinished = false;
		final String pn = context.getPackageName();
		// detail.forceUpdate must be non-null, because equals is called on it; only the exact
		// string "1" counts as a forced update.
		final boolean forceUpdate = detail.forceUpdate.equals("1");
		
		Log.d(TAG, "create dataConn = " + dataConn + ", forceUpdate = " + forceUpdate);
		
		// Every resource is resolved by name against the host package, so the layout, ids and
		// strings must exist there; getIdentifier returns 0 for a missing name.
		int id = mContext.getResources().getIdentifier("lebian_dialog", "layout", pn);
		LayoutInflater.from(context).inflate(id, this);
		
		id = mContext.getResources().getIdentifier("lebian_dialog_layout", "id", pn);
		View layout = findViewById(id);
		viewWidth = layout.getLayoutParams().width;
		viewHeight = layout.getLayoutParams().height;
		
		//message
		id = mContext.getResources().getIdentifier("lebian_message", "id", pn);
		TextView mess = (TextView)findViewById(id);
		int strID1 = mContext.getResources().getIdentifier("lebian_dl_update_without_wifi", "string", pn);
		int strID2 = mContext.getResources().getIdentifier("lebian_dl_update_wifi", "string", pn);
		// Converts bytes to megabytes for the format string, e.g. 3145728 / 1048576 gives 3.0.
		// When dataConn is true, lebian_dl_update_without_wifi is used.
		String message = String.format(mContext.getResources().getString(
				dataConn ? strID1 : strID2), 
				(float)detail.size / (1024 * 1024));
		mess.setText(message);
		
		//title
		int viewID = mContext.getResources().getIdentifier("lebian_title", "id", pn);
		TextView title = (TextView)findViewById(viewID);
		int titleID = mContext.getResources().getIdentifier("lebian_hint", "string", pn);
		title.setText(titleID);
		
		//checkbox
		if (!forceUpdate) {
			id = context.getResources().getIdentifier("lebian_check_box_layout", "id", pn);
			findViewById(id).setVisibility(View.VISIBLE);
			id = mContext.getResources().getIdentifier("lebian_check_box", "id", pn);
			CheckBox cb = (CheckBox)findViewById(id);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// MODE_MULTI_PROCESS exists only from API 11, so older releases fall back to
					// MODE_PRIVATE. The multi-process mode makes other processes of the app reread
					// the file.
					int mode = (Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
					mContext.getSharedPreferences("excl_lb_prompt", mode)
						.edit()
						.putBoolean("gameUpdate", isChecked)
						.commit();
					
				}
			});
		}
		
		//positive button
		viewID = mContext.getResources().getIdentifier("lebian_positiveButton", "id", pn);
		Button button = (Button)findViewById(viewID);
		int resID = mContext.getResources().getIdentifier(
				"lebian_exit_dialog_yes", "string", pn);
		button.setText(resID);
		button.setOnClickListener(new View.OnClickListener() {
		    
            @Override
            public void onClick(View v) {
				// The flag is set before the window is removed, so anything polling isFinished
				// sees the answer as soon as the window is gone.
				mFinished = true;
				LBWindowManager.removeLBWindow(context);
                switchToUpdate(detail);
                
				// Accepting the update clears the stored checkbox choice, whatever the box showed.
				int mode = (Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
				mContext.getSharedPreferences("excl_lb_prompt", mode)
					.edit()
					.putBoolean("gameUpdate", false)
					.commit();
            }
        });
		
        //negative button
		viewID = mContext.getResources().getIdentifier("lebian_negativeButton", "id", pn);
		Button nbutton = (Button)findViewById(viewID);
		// The same id variable is reused to hold the label's string id, which is "quit game" for a
		// forced update and "no update" otherwise.
		viewID = mContext.getResources().getIdentifier(forceUpdate ? 
				"lebian_quit_game" : "lebian_no_update", "string", pn);
		nbutton.setText(viewID);
		nbutton.setOnClickListener(new View.OnClickListener() {
		    
            @Override
            public void onClick(View v) {
				mFinished = true;
				LBWindowManager.removeLBWindow(context);
                // Declining an optional update only closes the prompt; declining a forced one ends
                // the game.
                if (forceUpdate) {
					quitGame();
                }
            }
        });
	}
	
	public static boolean isFinished() {
		return mFinished;
	}
	
	public static void setFinished(boolean finish) {
		mFinished = finish;
	}
	
	/**
	 * Runs on its own thread so the two sleeps don't block the caller. It waits 2 s, starts
	 * NextChapter in a new task, which a non-activity context requires, and then waits 800 ms
	 * before broadcasting the download request. The request carries the Serializable detail and
	 * dlType "update". An interrupted sleep simply ends early.
	 */
	private void switchToUpdate(final GameDetail remote) {
		Thread t = new Thread() {
		    
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) { }
                
                Intent intent = new Intent(mContext, NextChapter.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("gameRunning", true);
                mContext.startActivity(intent);
                
                try {
                    Thread.sleep(800);
                } catch (Exception e) { }
                
                // The action is scoped by package name, so only receivers registered for this
                // app's action string get the request.
                String action = mContext.getPackageName() + ".action.NextChapter.Download";
                intent = new Intent(action);
                intent.putExtra("detail", remote);
                intent.putExtra("dlType", "update");
                mContext.sendBroadcast(intent);
            }
        };
        t.start();
	}
	
	
	/**
	 * Kills the game processes and then clears runningGameId and sets selfKill in
	 * excl_lb_gameInfo. Finally it relaunches the app's launcher activity with CLEAR_TOP and a
	 * "quit" extra, so an existing instance is brought forward and told to quit.
	 */
	public void quitGame() {
		Log.d(TAG, "quit enter");
		
		GameUtil.getIntance().killGameProcesses(mContext);
		
        int mode = (Build.VERSION.SDK_INT >= 11) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
		mContext.getSharedPreferences("excl_lb_gameInfo", mode).edit()
				.remove("runningGameId")
				.commit();

		mode = (Build.VERSION.SDK_INT >= 11) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
		mContext.getSharedPreferences("excl_lb_gameInfo", mode)
				.edit()
				.putBoolean("selfKill", true)
				.commit();
        
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("quit", true);
		mContext.startActivity(intent);
	}
	
}
