/*
 * Callbacks the TCP receive thread invokes for connection loss and incoming keyboard and
 * presentation messages.
 */
package com.jalletia.assistant;

interface IAssistantControlEventNotify {
	
	/**
	 * 连接中断时会调用此回调
	 * @param e 异常
	 */
	void onConnectionStop(Exception e);
	void onRecvKeyboardDisable();
	void onRecvKeyboardEnable();
	void onRecvPPTSlidePicture(byte[] bodyData);
	void onRecvPPTCurrentSlideNumber(byte[] bodyData);
	void onRecvPPTPlayError();
	
}
