/*
 * Holds the last received bytes, handed to each GetMessage call on one stream.
 */
package com.jalletia.assistant;

class DataStreamContainer // 用于综合一次连续收到的socket的数据流
{
	public byte[] LastStream;
}
