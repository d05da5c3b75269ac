package com.jalletia.assistant;

/**
 * Callbacks from BeginConnect; they run on its worker thread, not the UI thread.
 */
interface IAssistantConnectEventNotify {
	/**
	 * 连接成功时调用此回调，以处理后续过程
	 * @param ip 远程主机ip
	 * @param password 远程主机连接密码
	 * @param hostName 远程主机名
	 */
	void onConnectSuccess(String ip,String password,String hostName);

	/**
	 * 远程主机密码错误时调用此回调
	 * @param ip 远程主机ip
	 * @param hostName 远程主机名
	 */
	void onConnectPasswordError(String ip, String hostName);

	/**
	 * 连接出现错误时会调用此回调
	 * @param e 异常
	 */
	void onConnectError(Exception e);
	
}
