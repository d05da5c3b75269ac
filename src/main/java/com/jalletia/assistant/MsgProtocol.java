/*
 * Frames and unframes messages exchanged by the Assistant. A frame is two zero bytes, a four-byte
 * length from Transfer covering type, action and body, then type, action, body and two 0x77 bytes.
 * AnalysisStream takes the first complete frame off a buffer and returns it with the bytes left
 * over; when no whole frame is found it returns a null message and a copy of the whole buffer, so
 * the caller can append more bytes and retry.
 */
package com.jalletia.assistant;

import com.jalletia.assistant.util.LogUtil;

class MsgProtocol {
	/**
	 * 构造发送信息.
	 * 
	 * @param type
	 *            信息类别.
	 * @param action
	 *            信息内容.
	 * @param msgBody
	 *            信息附加内容.
	 * @return 合成的信息.
	 */
	public static byte[] createMessage(byte type, byte action, byte[] msgBody) {
		// 格式: 2字节0 + 4字节长度(类别+内容+附加内容) + 类别 + 内容 + 附加内容 + 0x77 0x77
		int msgBodyLength = msgBody == null ? 0 : msgBody.length;
		// 10 bytes of framing: two zeros, four length bytes, type, action and two trailer bytes; a
		// 3-byte body gives 13 bytes with the trailer at 11 and 12.
		byte[] msg = new byte[10 + msgBodyLength];
		msg[0] = 0;// 固定值为0
		msg[1] = 0;
		// The extra 2 counts the type and action bytes.
		byte[] arrMsgLength = Transfer.intToBytes(msgBodyLength + 2);
		System.arraycopy(arrMsgLength, 0, msg, 2, 4);
		msg[6] = type;
		msg[7] = action;

		for (int i = 0; i < msgBodyLength; i++) {
			msg[i + 8] = msgBody[i];
		}
		msg[msgBodyLength + 8] = 0x77;
		msg[msgBodyLength + 8 + 1] = 0x77;
		return msg;
	}

	/**
	 * 分析收到的消息流,解析出第一条消息.
	 * 
	 * @param stream
	 *            消息流.
	 * @return 第一条消息和剩下的消息流.
	 */
	public static AnalysisResult AnalysisStream(byte[] stream) {
		AnalysisResult Res = new AnalysisResult();
		try {
			if (stream == null) {
				Res.msg = null;
				Res.RemainStream = null;
			} else {
				// Copied first so every early return hands back the full buffer unchanged.
				Res.RemainStream = new byte[stream.length];
				System.arraycopy(stream, 0, Res.RemainStream, 0,
						Res.RemainStream.length);
			}
			if ((stream == null) || (stream.length < 8)) {
				return Res;
			}
			// A buffer not starting with two zeros is not skipped forward; the same bytes come
			// back each time.
			if ((stream[0] != 0) || (stream[1] != 0)) {
				return Res;
			}
			byte[] arrMsgLength = new byte[4];
			System.arraycopy(stream, 2, arrMsgLength, 0, 4);
			int msgLength = Transfer.bytesToInt(arrMsgLength);
			if (msgLength < 2) {
				// Caught below and logged; the result then holds a null message and the full
				// buffer copy.
				throw new Exception("Message length less then 2");
			}
			if (stream.length < msgLength + 8) {
				return Res;
			}
			// The trailer sits right after the body: with length 5, at indexes 11 and 12.
			if ((stream[msgLength + 6] != 0x77)
					|| (stream[msgLength + 6 + 1] != 0x77)) {
				throw new Exception("not end with 0x77 0x77");
			}
			LJYMessage msg = new LJYMessage();
			msg.Type = stream[6];
			msg.Action = stream[7];
			// A length of exactly 2 means no body, and Body is left unset.
			if (msgLength > 2) {
				byte[] body = new byte[msgLength - 2];
				System.arraycopy(stream, 8, body, 0, msgLength - 2);
				msg.Body = body;
			}
			Res.msg = msg;
			// Example: a 20-byte buffer whose first frame has length 5 uses 13 bytes, leaving 7
			// for the next call.
			Res.RemainStream = new byte[stream.length - 8 - msgLength];
			System.arraycopy(stream, msgLength + 8, Res.RemainStream, 0,
					Res.RemainStream.length);
		} catch (Exception eX) {
			LogUtil.LogException("Assistant.AnalysisStream", eX);
		}
		return Res;
	}
}
