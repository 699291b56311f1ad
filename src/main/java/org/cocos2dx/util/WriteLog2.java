/*
 * Singleton that copies logcat output into a timestamped file under a fixed folder on external
 * storage by running logcat as a child process. startLog launches the process and stopLog destroys
 * it. Construction already creates the folder when storage is mounted.
 */
package org.cocos2dx.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WriteLog2 {
private static final String TAG = "Log";
private static WriteLog2 instance = null;
private String LOG_PATH_SDCARD_DIR;//log日志存放路径
private Process process;

private WriteLog2(){
	init();
}
public static WriteLog2 getInstance(){
	if(instance == null){
		instance = new WriteLog2();
	}
	return instance;
}
public void startLog(){

	createLog();
}
public void stopLog(){
	if(process != null){
		process.destroy();
	}
}
SimpleDateFormat  sdf = new  SimpleDateFormat  ("yyyy-MM-dd-HH-mm-ss"); 
private void init()
{
	LOG_PATH_SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/mykj2015log_majiang";// 日志文件在sdcard中的路径
	createLogDir();
	Log.i(TAG, "Log onCreate");
	
}
/**
 * Each call starts a new logcat process and overwrites the process field, so stopLog stops only
 * the latest one. An exec failure is only logged.
 */
public void createLog(){
	List<String> commandList = new ArrayList<String>();
	commandList.add("logcat");
	commandList.add("-f");
	commandList.add(getLogPath());
	commandList.add("-v");
	commandList.add("time");
	try {
		process = Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]));
	} catch (Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}
}
public String getLogPath(){
	createLogDir();
	// File names use yyyy-MM-dd-HH-mm-ss, so each start in a different second writes a new file.
	// The folder is made again here in case it was removed since init.
	String logFileName = this.sdf.format(new Date()) + ".log";
	
	Log.d("Log", "Log stored in SDcard, the path is:" + LOG_PATH_SDCARD_DIR
			+ File.separator + logFileName);
	return LOG_PATH_SDCARD_DIR + File.separator + logFileName;
}

private void createLogDir() {

	// When storage is not mounted no folder is made, and the path is still returned unchanged.
	if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED)) {
		// 创建日志目录
		File file = new File(LOG_PATH_SDCARD_DIR);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
	}
}
}
