/*
 * Shows short toasts from any thread by posting the text as a Message to a Handler, whose
 * handleMessage builds the toast with the Context given to init. The Handler binds to the looper
 * of the thread that makes the first instance() call, and init must run before a message is
 * handled.
 */
package org.cocos2dx.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastTool {
	/** 静态初始化 */
	static ToastTool _inst;
	Context context = null;
	String m_Msg = "";
	public static ToastTool instance(){
		if(_inst == null){
			_inst = new ToastTool();
		}
		return _inst;
	}
	public void init(Context con){
		context = con;
	}
	public static void show(String msg){
		// Text of two characters or fewer is dropped, and a null msg throws NullPointerException.
		if(msg.length()>2){
			instance().sendMsg(msg);
		}
	}
	

    @SuppressLint("HandlerLeak") 
    private Handler mHandler = new Handler(){
        // Shows the text that the message carries, so rapid calls each show their own text.
        public void handleMessage(Message msg) {
        	Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    }; 
    public void sendMsg(String msg){
    	m_Msg = msg;
    	Message message = Message.obtain();
    	message.obj = msg;
        mHandler.sendMessage(message);
    }
}
