/*
 * Declares one callback, onClick, to run when a click occurs.
 */
package com.jalletia.assistant;

interface IMouseActionEventNotify {

	/**
	 * 点击时调用此回调
	 */
	void onClick();
}
