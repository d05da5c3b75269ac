package com.jalletia.assistant;

/**
 * Mouse states for MouseSimulator. The move value is never set in the code shown.
 */
enum MouseState {
	/** 单击 */
	click,
	/** 双击 */
	doubleclick,
	/** 移动 */
	move,
	/** 拖动 */
	draft,
	/** 空 */
	NullAction
}
