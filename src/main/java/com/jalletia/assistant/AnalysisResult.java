/*
 * Pairs the bytes left over after parsing with the message they completed, if any.
 */
package com.jalletia.assistant;

class AnalysisResult
{
	//剩余的字节流
	public byte[] RemainStream;
	//若之前的字节流和现在的字节流足以拼出一条完整的消息，则生成一条消息
	public LJYMessage msg;
}
