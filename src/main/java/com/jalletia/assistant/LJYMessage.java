/*
 * One decoded protocol message: type byte, action byte and body bytes.
 */
package com.jalletia.assistant;

class LJYMessage // 消息
{
	public byte Type;
	public byte Action;
	public byte[] Body;
}
