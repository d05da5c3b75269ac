/*
 * Checks whether a host answers. Each BeginHeartBeat call opens a short-lived TCP connection on a
 * new thread, sends this device's local address, reads one reply and closes the socket. It then
 * reports to the notifier either success with the host name or an error. One lazily created
 * instance is shared, and it keeps no connection between calls.
 */
package com.jalletia.assistant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class HeartBeat {
	private static HeartBeat mActiveHeartBeat;

	public static HeartBeat getActiveHeartBeat() {
		if (mActiveHeartBeat == null) {
			mActiveHeartBeat = new HeartBeat();
		}
		return mActiveHeartBeat;
	}
	
	private HeartBeat(){
		
	}
	
	private byte[] createHeartBeatMsg(final String ip) {
		return MsgProtocol.createMessage((byte) 0x00, (byte) 0x00,
				ip.getBytes());
	}
	
	public void BeginHeartBeat(final String ip, final int port,final IHeartBeatEventNotify notifier) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String hostName = "";
				Socket socket = null;
				try {
					final int time = 2000;
					InetAddress serverAddress = InetAddress.getByName(ip);
					socket = new Socket();
					SocketAddress socAddress = new InetSocketAddress(
							serverAddress, port);
					// Uses a 2000 ms connect timeout; a failure goes to onHeartBeatError.
					socket.connect(socAddress, time);
					// 向服务器发送本机地址
					String localIp = socket.getLocalAddress().toString();
					byte[] data = createHeartBeatMsg(localIp);
					OutputStream ostream = socket.getOutputStream();
					ostream.write(data);
					ostream.flush();
					// 验证连接结果
					InputStream istream = socket.getInputStream();
					LJYMessage msg = StreamLib.GetMessage(istream,
							new DataStreamContainer());
					// The socket is closed before the reply is examined, so the callbacks run with
					// no connection open.
					socket.close();
					// 处理连接结果
					switch (msg.Action) {
					case 0x01:
						if (notifier != null) {
							if (msg.Body != null)
								hostName = new String(msg.Body, "utf-8");
							// 更新ip和hostName后再调用此回调
							notifier.onHeartBeatSuccess(ip, hostName);
						}
						break;
					default:
						if (notifier != null) {
							Exception e = new Exception("Unknown error");
							notifier.onHeartBeatError(ip, e);
						}
						break;
					}
				} catch (Exception e) {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (notifier != null) {
						notifier.onHeartBeatError(ip, e);
					}
				}
			}
		});
		t.start();
	}
}
