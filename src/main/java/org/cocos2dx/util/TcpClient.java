/*
 * Keeps one TCP connection for a session id and bridges it to native code. connect starts a reader
 * thread, which opens the socket and then loops reading framed packets. Each packet goes to the
 * Java parser first and to nativeRead if that parser declines it. Outgoing bytes are queued by
 * send and written by the inner SendThread, which also queues a fixed keep-alive packet on a timer
 * once data has arrived. The caller's thread, the reader and the sender share plain fields such as
 * isConnect, isExit, in and out: close sets isExit so both loops stop, and openConnect clears it
 * again.
 */
package org.cocos2dx.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valvatix.game.BaseActivity;
import com.valvatix.tcp.net.NetSocketManager;
import com.valvatix.tcp.net.NetSocketPak;
import com.valvatix.tcp.util.TDataInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public final class TcpClient implements Runnable{
	private static final byte ERROR_TIMEOUT = 0x02;
	private static final byte ERROR_DISCONNECT = 0x03;
	
	/**
	 * Starting value for reConnectCount; connect resets the counter to it before each new
	 * connection.
	 */
	private static final byte COUNT_RECONNECT = 0x03;

	/** 静态初始化 */
	static String tags = "TcpClient--";
	private static TcpClient instance = null;
	private int m_sid = -1;
	/** java网络连接socket */
	private Socket m_socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	private Thread thread = null;
	private SendThread m_sendThread = new SendThread();

	/** 连接相关数据 */
	private String m_ip = null;
	private int m_port = 0;
	private boolean isSendKeepAlive = false;
	
	/**
	 * Set by openConnect once a socket is up and cleared by close, so close's teardown runs once
	 * per connection however many threads hit an error.
	 */
	boolean isConnect = false;
	private byte reConnectCount = COUNT_RECONNECT;
	/**
	 * While true, openConnect does not report its result through nativeConnected.
	 */
	private boolean isToReConnect = false;
	private boolean isRequestChuanTouData = true;
	byte[] dataSize = new byte[2];
	/**
	 * Holds the 12-byte packet header; bytes 0 and 1 are the little-endian total packet length,
	 * header included.
	 */
	byte[] datahead = new byte[12];
	TDataInputStream dataInputStream = new TDataInputStream();
	NetSocketPak recCommand = new NetSocketPak();
	boolean isExit = false;
	private byte[]keepAliveData = null;
	boolean iscmwap = true;// 移动2g,3g通过代理
	/**
	 * Number of 60 ms sender loops between keep-alives; SendThread.run sets it before its loop
	 * starts.
	 */
	int sendkeepAllCount = 0;// 发送到一定时间后，需要发送心跳包
	int sendkeepCount = 0;// 计数，达到条件后，发送心跳
	
	public TcpClient(int sid) {
		m_sid = sid;
		// Every constructor overwrites the static instance, so getInstance returns the most
		// recently created client, whatever its sid.
		instance = this;
	}

	public static TcpClient getInstance() {
		if (instance == null)  throw new NullPointerException("TcpClient is NULL");
		return instance;
	}
	
	/**判断是否有网络*/
	public boolean isConnect() {
		try {
			Context con = BaseActivity.getInstance();
			if (con == null) {
				return true;
			}
			ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info == null) {
					Log.v("info pqh", "info is null");
				}
				if (info != null 
						&& info.isConnected() 
						&& info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.v("TcpClient pqh", "isConnect->" + e.toString());
		}
		return false;
	}
	/** 创建socket并连接，isLongTimeOut为true时使用较长的连接超时 */
	private void newSocketConnect(String ip, int port, boolean isLongTimeOut)throws Exception {
		m_socket = new Socket();
		InetSocketAddress isA = new InetSocketAddress(ip, port);
		// Connect timeout in milliseconds: 3000 normally, 15000 when isLongTimeOut is set.
		int time = 3000;
		if (isLongTimeOut) {
			time = 15000;
		}
		m_socket.connect(isA, time);
	}
 
	/** 重新打开连接 */
	private boolean openConnect() {
		if (!isConnect()) {
			Log.e(tags, "当前无可用的网络连接！");
			close(false);
			if (!isToReConnect) {
				nativeConnected(m_sid, false);
			}
			return false;
		}
		long startTime = 0;
		long endTime = 0;
		String tmpIp = m_ip;
		int tmpPort = m_port;
		try {
			Log.e(tags, "openConnect isToReConnect=" + isToReConnect);
			// Attempts run for i = 6 down to 1. i = 6..3 use the 3 s timeout and i = 2 uses 15 s,
			// and these attempts swallow their errors. i = 1 uses 15 s and lets its exception
			// reach the catch blocks below. A connected socket breaks out early, with a 30 ms
			// pause between failures.
			int count = 6;
			for (int i = count; i > 0; i--) {
				Log.e(tags, "create socket：" + tmpIp + ":"
						+ tmpPort);
				if (i > 1) {
					try {
						startTime = System.currentTimeMillis();
						if (i > 2) {
							newSocketConnect(tmpIp, tmpPort, false);
						} else {
							newSocketConnect(tmpIp, tmpPort, true);
						}
						endTime = System.currentTimeMillis();
					} catch (Exception e) {
						m_socket = null;
						endTime = System.currentTimeMillis();
						Log.e(tags, "create socket " + tmpIp + " Exception:"
								+ e.getMessage() + " time:"
								+ (endTime - startTime) + ".to reConnect " + i);
					}
				} else {
					// 最后一次尝试，失败时异常交给外层处理
					startTime = System.currentTimeMillis();
					newSocketConnect(tmpIp, tmpPort, true);
					endTime = System.currentTimeMillis();
				}
				if (m_socket == null || !m_socket.isConnected()) {// 如果没有连接成功
					try {
						Thread.sleep(30);
					} catch (Exception e) {
					}
				} else {
					break;
				}
			}
			// Reached only with a connected socket, because the last attempt throws instead of
			// falling through on failure.
			isConnect = true;
			isExit = false;
		
			try {
				// 设置40秒后无数据进行close
				m_socket.setSoTimeout(10000 * 4);
				m_socket.setKeepAlive(true);
			} catch (Exception e1) {
			}
			
			in = new DataInputStream(m_socket.getInputStream());
			out = new DataOutputStream(m_socket.getOutputStream());
			isRequestChuanTouData = true;
			if (m_sendThread == null) {
				m_sendThread = new SendThread();
			}
			// The sender starts only after out exists, because SendThread.send refuses data while
			// its stream is null.
			m_sendThread.start(out);
			if (!isToReConnect) {
				nativeConnected(m_sid, true);
			}
			return true;
		} catch (SocketTimeoutException e) {
			Log.v(tags, "SocketTimeoutException");
			isConnect = false;
			if (!isToReConnect) {
				nativeConnected(m_sid, false);
			}
			in = null;
			out = null;
			isConnect = false;
			return false;
		} catch (Exception e) {
			endTime = System.currentTimeMillis();
			Log.e(tags, "openConnect error " + tmpIp + " : "
					+ "Exception e = " + e.getMessage() + " time:"
					+ (endTime - startTime));
			e.printStackTrace();
			isConnect = false;
			if (!isToReConnect) {
				nativeConnected(m_sid, false);
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
				in = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
				out = null;
			}
			if (m_socket != null) {
				try {
					m_socket.close();
				} catch (IOException e1) {
				}
				m_socket = null;
			}
			return false;
		}
	}

	/**循环读取数据*/
	public void run() {
		// Reader thread body. If openConnect fails, in stays null and the loop never runs.
		// Otherwise it reads until doRecive returns false.
		boolean isSuc = openConnect();
		if(isSuc) Log.e("pqh openConnect is succ", "openConn");
		while (in != null) { 
			boolean isSuc2 = doRecive();
			if(isSuc2){
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("pqh doRecive is failed", "doRecive");
				break;
			}
		}
	}

	/**连接另一端ip，端口*/
	public int connect(String ip, int port) {
		// A caller-started connect reports its result to native code and restores the full
		// reconnect budget.
		isToReConnect = false;
		reConnectCount = COUNT_RECONNECT;
		int re = connectSocket(ip, port);
		return re;
	}

	/**连接另一端ip，端口*/
	private int connectSocket(String ip, int port) {
		// Returns -1 without touching any state when ip is null or port is 0. Otherwise it returns
		// 0 at once, and the real outcome arrives later through nativeConnected from the new
		// thread.
		if (ip == null || port == 0)
			return -1;
		// An existing connection is torn down first; a new thread is created below.
		if (isConnect) {
			close(false);
			try {
				Thread.sleep(30);
			} catch (Exception e) {
			}
		}
		m_ip = ip;
		m_port = port;
		isSendKeepAlive = false;
		// A Thread can be started only once, so each connect starts a new one, also after a
		// connect that failed and so was never closed.
		thread = new Thread(this);
		thread.start();
		return 0;
	}

	/**关闭连接*/
	public void close(boolean notify) {
		close(notify, (byte) 0x00);
	}
	/**关闭连接*/
	public void close(boolean notify, byte code) {
		// Returns at once if there is no connection, so later calls from the reader, the sender or
		// callers do nothing.
		if (!isConnect) {
			return;
		}
		isConnect = false;
		isSendKeepAlive = false;
		Log.e(tags, "close notify=" + notify + "|code=" + code);
		// isExit stops the read and send loops; openConnect resets it for a new connection.
		isExit = true;
		try {
			// The 500 ms pause is longer than the sender's 60 ms poll, so SendThread can see
			// isExit before its stream is closed.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (m_socket != null) {
				try {
					m_socket.shutdownInput();
					m_socket.shutdownOutput();
				} catch (Exception e) {
				}
				try {
					m_socket.close();
				} catch (Exception e) {
				}
				try {
					Thread.sleep(60);
					if (m_socket != null) {
						if (m_socket.isConnected()) {
							Log.e(tags, "close 一次关闭不成功，再次关闭");
							m_socket.close();
						}
					}
				} catch (Exception e) {
				}
				m_socket = null;
			}
			if (m_sendThread != null) {
				m_sendThread.stop();
				// Dropping the sender makes openConnect build a fresh SendThread for the next
				// connection.
				m_sendThread = null;
			}
			thread = null;
			// nativeConnected(false) is sent on every real close; nativeClose with the code
			// follows only when notify is true.
			nativeConnected(m_sid, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (notify) {
			try {
				nativeClose(m_sid, code);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**从服务器解析数据*/
	private boolean doRecive() {
		try {
			if (!isExit) {
				for (int i = 0; i < datahead.length; i++) { // 清空包头数据包
					datahead[i] = 0;
				}

				int datasize;
				// A short read (end of stream) closes as a disconnect and ends the loop.
				int readLength = TcpClient.readDataByLen(in, datahead, datahead.length);
				if (readLength >= datahead.length) {
					dataInputStream.release();
					recCommand.release();
					// Example: header bytes 0x34, 0x01 give 0x0134 = 308, so the body stream is
					// configured for 308 - 12 = 296 bytes.
					datasize = ((datahead[1] & 0xFF) << 8) | (datahead[0] & 0xFF);
					dataInputStream.config(in, datasize -  datahead.length);
					dataInputStream.setFront(false);

					recCommand.setSocketData(datahead, dataInputStream);
					// The first received packet enables keep-alives for the rest of this
					// connection.
					isSendKeepAlive = true;
					if (!parseData(recCommand)) {
						Log.e(tags, "网络数据解析异常！");
					}
				} else  {
					if (isConnect) {
						close(true, ERROR_DISCONNECT);
					}
					return false;
				}

				return true;

			} else {
				return false;
			}
		} catch (SocketTimeoutException e) {
			if (isConnect) {
				close(true, ERROR_TIMEOUT);
				e.printStackTrace();
			}
			return false;
		} catch (Exception e) {
			if (isConnect) {
				close(true, ERROR_DISCONNECT);
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 解析后台发来的数据
	 * @param recCommand 组成的后台需要的格式
	 * @return 是否解析成功
	 */
	private boolean parseData(NetSocketPak recCommand) {
		// The Java manager gets the packet first. If it returns false or throws, the raw buffer
		// goes to native code instead.
		if (recCommand == null)  return false;
		boolean isJavaParse = false;
		try {
			isJavaParse = NetSocketManager.getInstance().parseData(recCommand);
		} catch (Exception e) {
			isJavaParse = false;
			e.printStackTrace();
		}
		if (isJavaParse)  return true;
		
		boolean isOk = false;
		try {
			byte[] data = recCommand.getBufferByte();
			isOk = onReciveNew(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}

	private boolean onReciveNew(byte data[]) {
		if (data == null || data.length <= 0) {
			return false;
		}
		int ret = 0;
		try {
			ret = nativeRead(m_sid, data, data.length);
		} catch (Exception e) {
			Log.e(tags, "onRecive Exception e = " + e.getMessage());
			e.printStackTrace();
		}
		// A native result below 0 or above the buffer length closes the connection. An exception
		// leaves ret at 0, which counts as success.
		if (ret < 0 || ret > data.length) {
			close(true, ERROR_DISCONNECT);
			return false;
		}
		return true;
	}

	
	/** 是否可以重连，如果返回true, 则必须保证可以进行重连 */
	private boolean isReConnect() {
		// Decrements before testing. From 3 this gives true, then true, then false, so two
		// reconnects are allowed per connect.
		reConnectCount--;
		return reConnectCount > 0;
	}
	
	/** 尝试重连，返回是否发起了重连 */
	private  boolean toReConnect() {
		if (isReConnect()) {
			isToReConnect = true;
			connectSocket(m_ip, m_port);
		} else {
			return false;
		}
		return true;
		
	}

	/**发送给另一端数据*/
	public int send(byte[] buf) {
		// Returns buf.length once the data is queued; the write happens later on the sender
		// thread. Returns -1 for a null buffer or a missing sender, or when the sender has no
		// stream yet.
		if (m_sendThread != null && buf != null) {
			if ((m_sendThread.send(buf) >= 0)) {
				return buf.length;
			}
		}
		return -1;
	}
	private byte[] getKeepAliveData(){
		if (keepAliveData == null) {
			byte[]KeepAlive = { 12, 0, 0, 0, 0, 0, 0, 0, 11, 0, 1, 0 };
			keepAliveData = KeepAlive;
		}
		return keepAliveData;
	}
	
	/** 每隔一段时间，发送一次心跳包 */
	private void sendKeepAlive(){
		if(isSendKeepAlive){
			sendkeepCount++;
			// Example: with sendkeepAllCount 166 and one call per 60 ms sender loop, a keep-alive
			// is queued about every 166 × 60 ≈ 10 s.
			if (sendkeepCount >= sendkeepAllCount) {
				sendkeepCount = 0;
				send(getKeepAliveData());
			}
		}
	}
	/**从对方读取数据*/
	public static int readDataByLen(DataInputStream is, byte[] buf, int len)
			throws SocketTimeoutException, IOException {

		// Reads one byte at a time until len bytes arrive. End of stream returns the shorter
		// count. An IOException returns -1 once some bytes are read and is rethrown on the first
		// byte. Timeouts are always rethrown.
		if (buf == null || is == null)
			throw new NullPointerException();

		if (buf.length < len)
			throw new ArrayIndexOutOfBoundsException();

		int i = 0;
		while (i < len) {
			int c;
			try {
				c = is.read();
			} catch (SocketTimeoutException e) {
				throw e;
			} catch (IOException e) {
				if (i == 0)
					throw e;
				else
					return -1;
			}

			if (c == -1) {
				break;
			}
			buf[i] = (byte) c;
			i++;
		}
		return i;
	}
	
	private static native void nativeConnected(int sid, boolean isSuccess);

	private static native void nativeClose(int sid, byte code);

	private static native int nativeRead(int sid, byte[] data, int readlen);
	
	
	// 发送
	class SendThread implements Runnable {
		DataOutputStream os;
		int sleepTime = 60;
		Vector<byte[]> sendBuffer = new Vector<byte[]>();
		Thread thread;

		public SendThread() {
		}

		public int send(byte[] data) {
			int len = -1;
			if (os != null && data != null) {
				if (sendBuffer != null) {
					sendBuffer.add(data);
				}
				len = data.length;
			}
			return len;
		}

		public void start(DataOutputStream out) {
			os = out;
			thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			if (sendBuffer != null) {
				sendBuffer.removeAllElements();
			}
			try {
				os = null;
				if (thread != null) {
					thread = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			byte[] buf = null;
			
			// Forcing this to false selects the 10 s keep-alive interval below.
			iscmwap = false; // 不用代理 测试
			int keepSleepTime = 1000 * 3;
			if (!iscmwap) {
				keepSleepTime = 1000 * 10;
			}
			// Integer division: 10000 / 60 = 166 loops. Results of 2 or less are raised to 5.
			sendkeepAllCount = keepSleepTime / sleepTime;
			if (sendkeepAllCount <= 2) {
				sendkeepAllCount = 5;
			}
			while (os != null && !isExit) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (os == null) {
					break;
				}
				sendKeepAlive();
				
				try {
					byte[] sendData = getBuffer();
					if (sendData != null) {
						buf = sendData;
						 // Reads bytes 8–11 as two little-endian ids for the log. A packet shorter
						 // than 12 bytes throws here and is handled as a disconnect by the catch
						 // below.
						 int major_id  = (buf[8]&0xFF) | (buf[9]&0xFF)<<8 ;
						 int minor_id = (buf[10]&0xFF) | (buf[11]&0xFF)<<8;
						 Log.d("TcpClient pqh", "pqh 发送-> "+major_id+":"+minor_id);
						os.write(buf);
						os.flush();
					}
				} catch (SocketTimeoutException e) {
					if (isConnect) {
						Log.e(tags,
								"SendThread run SocketTimeoutException e = "
										+ e.getMessage());
						e.printStackTrace();
						close(true, ERROR_TIMEOUT);
					}
				} catch (Exception e) {
					if (isConnect) {
						Log.e(tags,
								"SendThread run Exception e = "
										+ e.getMessage());
						e.printStackTrace();
						close(true, ERROR_DISCONNECT);
					}
				}
			}
		}

		/**
		 * Removes and returns the oldest queued packet, or null when the queue is empty.
		 */
		public byte[] getBuffer() {
			byte[] data = null;
			if (sendBuffer != null && sendBuffer.size() > 0) {
				data = sendBuffer.firstElement();
				sendBuffer.removeElementAt(0);
			}
			return data;
		}

	}

}
