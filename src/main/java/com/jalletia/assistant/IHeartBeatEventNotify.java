package com.jalletia.assistant;

/**
 * Results of BeginHeartBeat, delivered on that probe's own worker thread.
 */
interface IHeartBeatEventNotify {
	
	/**
	 * 心跳成功时调用此回调
	 * @param ip 远程主机ip
	 * @param hostName 远程主机名
	 */
	void onHeartBeatSuccess(String ip,String hostName);
	
	/**
	 * 连接出现错误时会调用此回调
	 * @param host 出错host
	 * @param e 异常
	 */
	void onHeartBeatError(String host,Exception e);
	
}
