/*
 * Client for a remote host: a password handshake over TCP opens the session. After that, pointer,
 * text, screen and presentation commands go out as UDP datagrams, while files and photos stream
 * over the same TCP socket. Every network operation except sendCloseConnMsg runs on its own new
 * thread. The socket, server address and port saved by a successful BeginConnect are shared by the
 * receive thread, every later send and the uploads, so a connect must succeed first. The receive
 * thread turns incoming keyboard and presentation messages into notifier callbacks.
 */
package com.jalletia.assistant;

import android.os.Build;
import android.os.Handler;

import com.jalletia.assistant.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class Assistant {
	/**
	 * Last instance whose handshake succeeded; the next success closes its socket and takes its
	 * place.
	 */
	private static Assistant mActiveAssistant;
	private String mIP;
	private String mHostName = "";
	private int mPort;
	private Socket mSocket;
	private boolean mIsRecvThreadStarted = false;
	/**
	 * Volatile so the receive thread sees a notifier swapped in by a later startTCPRecvThread
	 * call.
	 */
	private volatile IAssistantControlEventNotify mNotifier;
	private InetAddress mServerAddress;

	public static Assistant getActiveAssistant() {
		return mActiveAssistant;
	}

	public String IP()
	{
		return mIP;
	}

	public String HostName() {
		return mHostName;
	}

	private byte[] createConnectValidPasswordMsg(String password) {
		return MsgProtocol.createMessage((byte) 0x00, (byte) 0x00,
				password.getBytes());
	}

	/**
	 * Sent after a successful handshake with the same type and action as the password message, but
	 * its body is the device model name.
	 */
	private byte[] createConnectModelUploadMsg(String password) {
		return MsgProtocol.createMessage((byte) 0x00, (byte) 0x00,
				Build.MODEL.getBytes());
	}

	public void BeginConnect(final String ip, final int port,
			final String password, final String hostname,
			final IAssistantConnectEventNotify notifier) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any earlier socket of this instance is dropped before dialing, so a
					// reconnect does not leave two sockets open.
					if (mSocket != null && mSocket.isConnected()) {
						mSocket.close();
					}
				} catch (Exception e) {
				} // 捕获mSocket出现的不必要变量没被释放的状况
				mSocket = null;

				Socket socket = null;
				try {
					InetAddress serverAddress = InetAddress.getByName(ip);
					SocketAddress socAddress = new InetSocketAddress(
							serverAddress, port);
					socket = new Socket();
					// Times out after 3000 ms; the exception lands in the catch below and is
					// reported through onConnectError.
					socket.connect(socAddress, 3000);
					// 向服务器发送身份验证信息
					byte[] data = createConnectValidPasswordMsg(password);
					OutputStream ostream = socket.getOutputStream();
					ostream.write(data);
					ostream.flush();
					// 验证连接结果
					InputStream istream = socket.getInputStream();
					// Reads one reply with a fresh container; a null reply makes msg.Action throw,
					// which is also reported as a connection error.
					LJYMessage msg = StreamLib.GetMessage(istream,
							new DataStreamContainer());
					// 处理连接结果
					switch (msg.Action) {
					case 1: // 密码验证通过，连接成功
					{
						// State is committed only on action 1, so a failed attempt keeps the
						// previous address, port and host name.
						mServerAddress = serverAddress;
						mIP = ip;
						if (msg.Body != null)
							mHostName = new String(msg.Body, "utf-8");
						mPort = port;
						// For this same instance mSocket was already set to null above, so only
						// another instance's socket gets closed here.
						if (mActiveAssistant != null
								&& mActiveAssistant.mSocket != null) {
							mActiveAssistant.mSocket.close();
						}
						mSocket = socket;
						mActiveAssistant = Assistant.this;

						if (notifier != null) {
							// 更新ip和mHostName后再调用此回调
							notifier.onConnectSuccess(ip, password, mHostName);
						}
						// 连接成功后，上传本机型号
						byte[] dt = createConnectModelUploadMsg(password);
						OutputStream os = socket.getOutputStream();
						os.write(dt);
						os.flush();
					}
						break;
					case 0x0F: // 密码验证失败
						socket.close();
						if (notifier != null) {
							notifier.onConnectPasswordError(ip, hostname);
						}
						break;
					default:
						// Any action other than 1 or 0x0F goes through the catch as a failure.
						throw new Exception("Unknown error");
					}
				} catch (Exception e) {
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e1) {
					}
					if (notifier != null) {
						notifier.onConnectError(e);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Each call replaces the notifier, but a thread starts only when no receive loop is running.
	 */
	public void startTCPRecvThread(final IAssistantControlEventNotify notifier) {
		mNotifier = notifier;
		if (mIsRecvThreadStarted == false) {
			mIsRecvThreadStarted = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// One container serves the whole loop, so the state it holds carries from
						// one GetMessage call to the next.
						DataStreamContainer container = new DataStreamContainer();
						while (true) {
							InputStream stream = mSocket.getInputStream();
							LJYMessage msg = StreamLib.GetMessage(stream,
									container);

							if (msg != null) {
								// Type 1 carries keyboard enable (action 1) and disable (action
								// 2). Type 5 carries slide picture, current slide number and play
								// error (actions 1 to 3). Other types and actions are ignored, and
								// null results just loop again.
								switch (msg.Type) {
								case 0x01: // 键盘通知消息
								{
									if (msg.Action == 0x01) {
										mNotifier.onRecvKeyboardEnable();
									}
									if (msg.Action == 0x02) {
										mNotifier.onRecvKeyboardDisable();
									}
								}
									break;
								case 0x05: // PPT消息
								{
									if (msg.Action == 0x01) {
										mNotifier.onRecvPPTSlidePicture(msg.Body);
									}
									if (msg.Action == 0x02) {
										mNotifier.onRecvPPTCurrentSlideNumber(msg.Body);
									}
									if (msg.Action == 0x03) {
										mNotifier.onRecvPPTPlayError();
									}
								}
									break;
								}
							}
						}
					} catch (Exception eX) {
						// Clearing the flag lets a later startTCPRecvThread call start a new loop.
						mIsRecvThreadStarted = false;
						LogUtil.LogException("Assistant.TCPRecvThread", eX);

						// 客户端主动关闭socket时不通知连接中断
						if (mSocket == null || mSocket.isClosed() == false) {
							mIP = "";
							mNotifier.onConnectionStop(eX);
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Uses a new DatagramSocket per message, sent to the address and port from the last successful
	 * connect; failures are only logged.
	 */
	private void sendUDPMsg(final byte[] message) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket clientSocket = null;
				try {
					clientSocket = new DatagramSocket();
					// 把数据报文以服务端IP与端口发往服务端
					DatagramPacket sendPacket = new DatagramPacket(message,
							message.length, mServerAddress, mPort);
					clientSocket.send(sendPacket); // 发送到服务端
					clientSocket.close();
				} catch (Exception eX) {
					LogUtil.LogException("Assistant.MouseControl", eX);
					if (clientSocket != null)
						clientSocket.close();
				}

			}
		});
		t.start();
	}

	/**
	 * Type 1 is pointer input. Actions 1 to 3 carry the createMouseMoveBody layout; actions 4 to
	 * 10 are buttons, wheel and pointer shape.
	 */
	public void sendMouseMoveMsg(int dpi, int millseconds, float moveX,
			float moveY) // 发送鼠标移动消息
	{
		// 消息体包括3部分：分辨率、时间间隔和移动距离
		byte[] body = createMouseMoveBody(dpi, millseconds, moveX, moveY);
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x01, body);
		sendUDPMsg(msg);
	}

	public void sendMouseHandWriteMsg(int dpi, int millseconds, float moveX,
			float moveY) // 发送开始新绘制消息
	{
		// 消息体包括3部分：分辨率、时间间隔和移动距离
		byte[] body = createMouseMoveBody(dpi, millseconds, moveX, moveY);
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x02, body);
		sendUDPMsg(msg);
	}

	public void sendMoveHandWriteMsg(int dpi, int millseconds, float moveX,
			float moveY) {
		// 消息体包括3部分：分辨率、时间间隔和移动距离
		byte[] body = createMouseMoveBody(dpi, millseconds, moveX, moveY);
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x03, body);
		sendUDPMsg(msg);
	}

	/**
	 * Body is dpi, then the interval, then the text "moveX:moveY". For example, moves 1.5 and -2.0
	 * add the 8 bytes "1.5:-2.0", giving 16 bytes in all if intToBytes yields 4 bytes per int, as
	 * createPhotoMsg assumes.
	 */
	private byte[] createMouseMoveBody(int dpi, int millseconds, float moveX,
			float moveY) {
		String str = new StringBuilder(Float.toString(moveX)).append(":")
				.append(Float.toString(moveY)).toString();
		byte[] arrMove = str.getBytes();
		byte[] arrDPI = Transfer.intToBytes(dpi);
		byte[] arrMillSeconds = Transfer.intToBytes(millseconds);
		byte[] body = new byte[arrDPI.length + arrMillSeconds.length
				+ arrMove.length];
		System.arraycopy(arrDPI, 0, body, 0, arrDPI.length);
		System.arraycopy(arrMillSeconds, 0, body, arrDPI.length,
				arrMillSeconds.length); // 将MillSeconds的数据从0开始拷贝到body包含的动态数组中，从arrDPI.Length的位置覆盖复制
		System.arraycopy(arrMove, 0, body, arrDPI.length
				+ arrMillSeconds.length, arrMove.length);
		return body;
	}

	public void sendMouseLeftClickMsg() // 发送鼠标左键单击消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x04, body);
		sendUDPMsg(msg);
	}

	public void sendMouseLeftDoubleClickMsg() // 发送鼠标左键双击消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x05, body);
		sendUDPMsg(msg);
	}

	public void sendMouseLeftDownMsg() // 发送鼠标左键按下消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x06, body);
		sendUDPMsg(msg);
	}

	public void sendMouseLeftUpMsg() // 发送鼠标左键抬起消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x07, body);
		sendUDPMsg(msg);
	}

	public void sendMouseRightClickMsg() // 发送鼠标右键单击消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x08, body);
		sendUDPMsg(msg);
	}

	/**
	 * Body is dpi followed by the text of move; for example, -3.0 adds the 4 bytes "-3.0". It has
	 * no interval field.
	 */
	public void sendMouseWheelMsg(int dpi, float move) // 发送鼠标滚轮移动消息
	{
		// 消息体包括2部分：分辨率和滚轮移动量
		byte[] arrMove = Float.toString(move).getBytes();
		byte[] arrDPI = Transfer.intToBytes(dpi);
		byte[] body = new byte[arrDPI.length + arrMove.length];
		System.arraycopy(arrDPI, 0, body, 0, arrDPI.length);
		System.arraycopy(arrMove, 0, body, arrDPI.length, arrMove.length);
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x09, body);
		sendUDPMsg(msg);
	}

	public void sendSwitchMouseShapeMsg() // 发送切换鼠标形状消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x01, (byte) 0x0A, body);
		sendUDPMsg(msg);
	}

	public void sendSwitchMonitorMsg() // 发送切换屏幕消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x04, (byte) 0x01, body);
		sendUDPMsg(msg);
	}

	/**
	 * Presentation commands are type 5: play 1, stop 2, go to slide 3, previous 4, next 5, request
	 * current slide number 6. The receive thread decodes type 5 replies.
	 */
	public void sendPlayPPTMsg() // 发送播放PPT消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x05, (byte) 0x01, body);
		sendUDPMsg(msg);
	}

	public void sendStopPPTMsg() // 发送停止PPT消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x05, (byte) 0x02, body);
		sendUDPMsg(msg);
	}

	public void sendGotoPPTSlideMsg(int slideNum) // 发送直接跳转到PPT的指定页消息
	{
		// 消息体为页码数
		byte[] arrSlideNum = Transfer.intToBytes(slideNum);
		// 创建消息
		byte[] msg = MsgProtocol
				.createMessage((byte) 0x05, (byte) 0x03, arrSlideNum);
		sendUDPMsg(msg);
	}

	public void sendGotoPPTPreviousPageMsg() // 发送跳转到PPT上一页消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x05, (byte) 0x04, body);
		sendUDPMsg(msg);
	}

	public void sendGotoPPTNextPageMsg() // 发送跳转到PPT下一页消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x05, (byte) 0x05, body);
		sendUDPMsg(msg);
	}

	public void sendRequestPPTCurrentSlideNumMsg() {
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x05, (byte) 0x06, body);
		sendUDPMsg(msg);
	}

	/**
	 * Text commands are type 3: write 1, delete count 2, enter 3, key code 4.
	 */
	public void sendWriteTextMsg(String text) // 发送写入文本消息
	{
		try {
			// 消息体为文本内容
			byte[] msg = MsgProtocol.createMessage((byte) 0x03, (byte) 0x01,
					(new String(text.getBytes(), "UTF-8")).getBytes());
			sendUDPMsg(msg);
		} catch (Exception e) {
		}
	}

	public void sendDeleteTextMsg(int nCount) // 发送删除文本消息
	{
		// 消息体为删除个数
		byte[] body = Transfer.intToBytes(nCount);
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x03, (byte) 0x02, body);
		sendUDPMsg(msg);
	}

	public void sendEnterTextMsg() // 发送回车文本消息
	{
		// 消息体为空（一个值为0的字节）
		byte[] body = new byte[1];
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x03, (byte) 0x03, body);
		sendUDPMsg(msg);
	}

	public void sendKeyCodeTextMsg(int keyCode) // 发送文本KeyCode
	{
		byte[] body = Transfer.intToBytes(keyCode);
		// 创建消息
		byte[] msg = MsgProtocol.createMessage((byte) 0x03, (byte) 0x04, body);
		sendUDPMsg(msg);
	}

	/**
	 * Body is a 4-byte angle followed by the picture; a 1000-byte picture gives a 1004-byte body
	 * with the image at offset 4.
	 */
	private byte[] createPhotoMsg(int angle, byte[] arrPictureData) {
		byte[] msgBody = new byte[arrPictureData.length + 4];
		// 消息为旋转角度+图片
		byte[] arrAngle = Transfer.intToBytes(angle);
		System.arraycopy(arrAngle, 0, msgBody, 0, 4);
		System.arraycopy(arrPictureData, 0, msgBody, 4, arrPictureData.length);
		// 把消息打包，并创建消息
		return MsgProtocol.createMessage((byte) 0x02, (byte) 0x01, msgBody);
	}

	/**
	 * Body is the name's UTF-8 length as 4 bytes, then the name, then the data. For example,
	 * "a.txt" with 100 data bytes gives 4+5+100 = 109 bytes, with the data starting at offset 9.
	 */
	private byte[] createFileMsg(String fileName, byte[] arrFileData)
			throws UnsupportedEncodingException {
		byte[] msgfilename = fileName.getBytes("UTF-8");
		byte[] msgBody = new byte[arrFileData.length + msgfilename.length + 4];

		// 消息为文件名长度+文件名+文件
		byte[] arrfilenamelength = Transfer.intToBytes(msgfilename.length);
		System.arraycopy(arrfilenamelength, 0, msgBody, 0, 4);
		System.arraycopy(msgfilename, 0, msgBody, 4, msgfilename.length);
		System.arraycopy(arrFileData, 0, msgBody, msgfilename.length + 4,
				arrFileData.length);
		// 把消息打包，并创建消息
		return MsgProtocol.createMessage((byte) 0x06, (byte) 0x01, msgBody);
	}

	/**
	 * Streams over TCP in pieces of one sixth of the message length plus a remainder. A 1000-byte
	 * message goes as six 166-byte writes and one 4-byte write, with progress reported as (1000,
	 * 166) through (1000, 1000).
	 */
	public void sendTakeFileMsg(final String fileName,
			final byte[] arrFileData, final IUploadFileProgressHandler handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reports 0 of 100 before the message is built; later calls carry the real
					// byte total.
					handler.onUploadFileProgress(100, 0);

					OutputStream ostream = mSocket.getOutputStream();
					byte[] msg = createFileMsg(fileName, arrFileData);

					int nAll = msg.length;
					int nCountOneTime = msg.length / 6; // 每次发送六分之一的量
					int nBegin = 0;
					int nRemain;
					byte[] s;
					do {
						// 设置文件发送起点和要发送的字节数量
						nRemain = nAll - nBegin;
						// The last piece shrinks to what remains, so the copy never reads past the
						// end of msg.
						if (nRemain < nCountOneTime) {
							nCountOneTime = nRemain;
						}
						s = new byte[nCountOneTime];
						System.arraycopy(msg, nBegin, s, 0, nCountOneTime); // 将msg数组的值从nBegin存入s中从0开始，nCountOneTime范围内
						ostream.write(s);
						ostream.flush();
						// 更新当前已发送消息量
						nBegin += nCountOneTime;
						// 通知发送进度
						handler.onUploadFileProgress(nAll, nBegin);
					} while (nBegin < nAll);
				} catch (Exception eX) {
					// Failures are logged and passed to handler.onConnectError; the photo upload
					// only logs them.
					LogUtil.LogException("Assistant.MouseControl", eX);
					if(handler != null){
						handler.onConnectError(eX);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Uses the same chunking as sendTakeFileMsg, but with the photo body and a handler that gets
	 * only progress.
	 */
	public void sendTakePhotoMsg(final int angle,
			final byte[] arrPictureData,
			final IUploadPhotoProgressHandler handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.onUploadPhotoProgress(100, 0);

					OutputStream ostream = mSocket.getOutputStream();
					byte[] msg = createPhotoMsg(angle, arrPictureData);

					int nAll = msg.length;
					int nCountOneTime = msg.length / 6; // 每次发送六分之一的量
					int nBegin = 0;
					int nRemain;
					byte[] s;
					do {
						// 设置图片发送起点和要发送的字节数量
						nRemain = nAll - nBegin;
						if (nRemain < nCountOneTime) {
							nCountOneTime = nRemain;
						}
						s = new byte[nCountOneTime];
						System.arraycopy(msg, nBegin, s, 0, nCountOneTime); // 将msg数组的值从nBegin存入s中从0开始，nCountOneTime范围内
						ostream.write(s);
						ostream.flush();
						// 更新当前已发送消息量
						nBegin += nCountOneTime;
						// 通知发送进度
						handler.onUploadPhotoProgress(nAll, nBegin);
					} while (nBegin < nAll);
				} catch (Exception eX) {
					LogUtil.LogException("Assistant.MouseControl", eX);
				}
			}
		});
		t.start();
	}

	private byte[] createCloseConnMsg() {
		return MsgProtocol.createMessage((byte) 0x07, (byte) 0x01, null);
	}

	/**
	 * Runs on the caller's thread. It writes the close message if a socket exists, then closes the
	 * socket; I/O errors are printed and the next step still runs. Because the socket ends up
	 * closed, the receive thread does not raise onConnectionStop.
	 */
	public void sendCloseConnMsg(){
		OutputStream ostream = null;
		try {
			if (mSocket != null)
				ostream = mSocket.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		byte[] msg = createCloseConnMsg();

		if (ostream != null) {
			try {
				ostream.write(msg);
				ostream.flush();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		if (mSocket != null && mSocket.isConnected()) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Progress arrives as total bytes and bytes written so far; onConnectError receives
	 * sendTakeFileMsg failures.
	 */
	public interface IUploadFileProgressHandler {
		public void onUploadFileProgress(int allCount, int doneCount);
		public void onConnectError(Exception e);
		public void startUpload(Handler handler,String fileName);
	}

	interface IUploadPhotoProgressHandler {
		public void onUploadPhotoProgress(int allCount, int doneCount);
	}

}
