/*
 * A single shared instance sends plain-text SMS through the platform SmsManager. init must run
 * before send, because send uses the manager and the sent-status intent that init sets.
 */
package org.cocos2dx.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsManager;
import android.util.Log;

public class SmsSender
{

	Context context;
	static SmsSender _inst = null;
	SmsManager sms;
	PendingIntent pi;
	
	public static SmsSender instance()
	{
		if (_inst == null)
		{
			_inst = new SmsSender();
		}
		return _inst;
	}
	
	public void init(Context con)
	{
		context = con;
		sms = SmsManager.getDefault();
        //创建一个PendingIntent对象  
        pi = PendingIntent.getBroadcast( context, 0, new Intent(), 0 );
	}
	
	public void send(String phoneNumber, String MsgStr)
	{
		Log.e("sendMsg", MsgStr);
		// The PendingIntent from init fires as the sent intent, and no delivery intent is given.
		sms.sendTextMessage(phoneNumber, null, MsgStr, pi, null);
	}
	

}
