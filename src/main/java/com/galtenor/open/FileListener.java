/*
 * Watches one directory for deletions only. When the deleted name equals the target file, it kills
 * processes through GameUtil according to the listener type.
 */
package com.galtenor.open;

import android.os.FileObserver;
import android.util.Log;

public class FileListener extends FileObserver {
	public final static String TAG = "FileListener";
	public final static String ACTION_FILE_LISTENER = ".action.filelistener";
    public final static boolean DEBUG = true;
	
	public final static int LISTENER_TYPE_KILL_THIRD = 1;
	public final static int LISTENER_TYPE_KILL_ALL = 2;
	
	private String targetFile = null;
	private int listenerType = 0;
	private String gameId = null;
	
	public FileListener(String path, String file, int type, String gId) {
		super(path, FileObserver.DELETE);
		targetFile = file;
		listenerType = type;
		gameId = gId;
		if (DEBUG) {
			Log.d(FileListener.TAG, "path=" + path + " file:" + file + " type:" + type);
		}
	}

	@Override
	public void onEvent(int event, String path) {
		// The mask drops extra flag bits that Android can add to an event, so the switch sees only
		// the event kind.
		int e = event & FileObserver.ALL_EVENTS;
		if (DEBUG) Log.d(FileListener.TAG, "onEvent event:" + e + " path:" + path);
		switch (e) {
		case FileObserver.DELETE:
			if (DEBUG) Log.d(FileListener.TAG, "FileObserver.DELETE path=" + path);
			// FileObserver reports names relative to the watched directory, so targetFile must be
			// a bare file name.
			if (path.equals(targetFile)) {
				if (DEBUG) Log.d(FileListener.TAG, "FileObserver.DELETE targetFile deleted");
				switch (listenerType)
				{
				// Third processes are killed only when VersionManager reports that the game with
				// this id is not running.
				case LISTENER_TYPE_KILL_THIRD:
					if (!VersionManager.getInstance().gameRunning(gameId))
						GameUtil.getIntance().killThirdProcesses();
					break;
				case LISTENER_TYPE_KILL_ALL:
					GameUtil.getIntance().killAllProcesses();
					break;
				}
			}
			break;
		}
	}
}
