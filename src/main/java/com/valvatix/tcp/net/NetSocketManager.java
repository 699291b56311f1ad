/*
 * Keeps one shared registry of packet listeners and sends each received packet to the newest
 * listener that accepts it. Outgoing bytes go through the shared TcpClient. A listener that runs
 * only once gets free() after handling a packet.
 */
package com.valvatix.tcp.net;

import android.util.Log;

import java.util.Vector;

import org.cocos2dx.util.TcpClient;

/**
 * TCP管理器，解析和发送消息包在这里
 */
public final class NetSocketManager {
	
	private static NetSocketManager instance;
	
	private Vector<NetPrivateListener> listenners;
	/**
	 * Creates the instance lazily on the first call, with no synchronization.
	 */
	public static NetSocketManager getInstance(){
		if(instance==null){
			instance = new NetSocketManager();
		}
		return instance;
	}
	
	
    private NetSocketManager(){
		listenners = new Vector<NetPrivateListener>(4);
	}
	/**
	 * add private listener
	 */
	public final boolean addPrivateListener(NetPrivateListener _listance){
		if(_listance!=null){
			// A listener already in the list is not added again, so it cannot receive the same
			// packet twice.
			if(listenners.contains(_listance)){
				Log.w("NetSocketManager", "已包含此监听协议，无能重复添加");
			}else{
				listenners.add(_listance);
				return true;
			}
		}
		return false;
	}
	/**
	 * remove private listener
	 */
	public final boolean removePrivateListener(NetPrivateListener _listance){
		if(_listance!=null){
			if(!listenners.contains(_listance)){
				Log.w("NetSocketManager", "不包含此监听协议，无能移除");
			}else{
				listenners.remove(_listance);
				return true;
			}
		}
		return false;
	}
	/**
	 * 解析数据
	 */
	public final boolean parseData(NetSocketPak netSocketPak){
		if(netSocketPak!=null){
			if(listenners.size()>0){
				NetPrivateListener plis = null;
				int size = listenners.size();
				// Walks from the newest listener so later ones take precedence. Only the first
				// whose isParse returns true gets the packet: with A then B both accepting, B
				// handles it and A is never asked.
				for(int i=size-1;i>=0;i--){
					plis = listenners.elementAt(i);
					if(plis!=null){
						if(plis.isParse(netSocketPak)){
							plis.doReceive(netSocketPak);
							if(plis.isOnlyOneRun()){
								plis.free();
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public final boolean sendData(NetSocketPak netSocketPak){
		if(netSocketPak!=null){
			if(TcpClient.getInstance()==null){
				Log.e("NetSocketManager", "当前无可用的网络连接器,不能发送数据！");
				return false;
			}else{
				int re = TcpClient.getInstance().send(netSocketPak.getBufferByte());
				// Any non-negative result from send counts as success; a negative result falls
				// through to false.
				if(re>=0){
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean sendData(byte[] data){
		if(data!=null){
			if(TcpClient.getInstance()==null){
				Log.e("NetSocketManager", "当前无可用的网络连接器,不能发送数据！");
				return false;
			}else{
				int re = TcpClient.getInstance().send(data);
				if(re>=0){
					return true;
				}
			}
		}
		return false;
	}
	
}
