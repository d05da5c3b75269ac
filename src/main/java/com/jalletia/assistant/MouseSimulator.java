/*
 * Turns touches on a view into remote mouse messages sent through the active Assistant. setIsWrite
 * picks one of two modes: move mode sends relative moves, clicks, double clicks and drags, and
 * write mode sends handwriting strokes. Each handler reads and updates shared last-position and
 * timestamp fields, and mMouseState carries a gesture from press to release, where it is reset to
 * NullAction. Every handler runs inside onTouch, which consumes each event and logs exceptions
 * instead of throwing.
 */
package com.jalletia.assistant;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalletia.assistant.util.LogUtil;

public class MouseSimulator implements View.OnTouchListener {
	// 0=click; 1=doubleclick; 2=move; 3=draft (press and hold); 4=none

	// 上一次的移动坐标
	private float mLastMotionPositionX = 0;
	private float mLastMotionPositionY = 0;

	// 上一次的移动时间
	private long mLastMotionMoveTimestamp = 0;
	// 上一次的按下时间
	private long mLastMotionDownTimestamp = 0;
	// 是否移动过
	private boolean mHasMoved = false;
	// 上次移动鼠标时的毫秒时间戳
	private long mLastMouseMoveTimestamp = 0;

	// 上一次按下时的坐标
	private float mLastDownPositionX;
	// 上一次按下时的坐标
	private float mLastDownPositionY;
	// 上一次按下时的时间
	private long mLastDownTimestamp;

	/**
	 * Used only to get the vibrator service when a drag starts.
	 */
	private Activity mActivity;
	/**
	 * densityDpi is sent with move messages; density scales handwriting deltas.
	 */
	private DisplayMetrics mMetric;
	/**
	 * May be null; it is told only about single clicks.
	 */
	private IMouseActionEventNotify mNotify = null;
	/**
	 * Starts as null, and all checks compare against particular states, so null acts like no
	 * action.
	 */
	private MouseState mMouseState;
	/**
	 * Selects write mode over move mode in onTouch.
	 */
	private boolean mIsWriteState=false;
	public MouseSimulator(DisplayMetrics metric, Activity activity,
			IMouseActionEventNotify notify) {
		mMetric = metric;
		mActivity = activity;
		mNotify = notify;
	}

	// 计算相对位移
	private void MoveMouse(MotionEvent motionEvent) {
		// Deltas are measured from the previous event; ACTION_DOWN resets the base, so the first
		// move of a gesture is measured from the touch point.
		float moveX = motionEvent.getX() - mLastMotionPositionX;
		float moveY = motionEvent.getY() - mLastMotionPositionY;

		mLastMotionPositionX = motionEvent.getX();
		mLastMotionPositionY = motionEvent.getY();

		// The time of the last sent move is kept before this one is sent, for the drag check below.
		long lastMouseMoveTimestamp = mLastMouseMoveTimestamp;
		if (moveX != 0 || moveY != 0) {
			Assistant ass = Assistant.getActiveAssistant();
			// Time since the previous move or press, narrowed to int and sent with the delta.
			long millseconds = System.currentTimeMillis()
					- mLastMotionMoveTimestamp;
			if (ass != null) {
				ass.sendMouseMoveMsg(mMetric.densityDpi, (int) millseconds,
						moveX, moveY);
			}
			// Set even when no Assistant is active, so the release still counts this press as a
			// move, not a click.
			mHasMoved = true;
			mLastMouseMoveTimestamp = System.currentTimeMillis();
		}

		// Updated even for a zero delta, so the next sent interval starts from this event.
		mLastMotionMoveTimestamp = System.currentTimeMillis();
		// Example: press at t=5000, finger still until a move at t=6200, last move sent at t=4000:
		// 1200 and 2200 are both at least 1000, so drag begins; a move at t=5500 would not start
		// it.
		if (mMouseState != MouseState.draft) {
			long currentTimestamp = System.currentTimeMillis();
			// Moving at least 1000 ms after the press, with no move sent in the 1000 ms before this
			// one, enters drag mode and presses the left button.
			if (currentTimestamp - mLastMotionDownTimestamp >= 1000
					&& currentTimestamp - lastMouseMoveTimestamp >= 1000)
				goMouseState(MouseState.draft);
		}
	}

	private void goMouseState(MouseState state) {
		// The state is stored before the Assistant check, so release handling sees it even when
		// nothing was sent.
		mMouseState = state;
		Assistant ass = Assistant.getActiveAssistant();
		if (ass != null) {
			switch (state) {
			case click:
				ass.sendMouseLeftClickMsg();
				if (mNotify != null) {
					mNotify.onClick();
				}

				break;
			case doubleclick:
				ass.sendMouseLeftDoubleClickMsg();
				break;
			// Only the button-down is sent here; the matching up is sent on release in
			// onTouchMoveMode.
			case draft:
				ass.sendMouseLeftDownMsg();
				// 鼠标进入拖动模式
				Vibrator vibrator = (Vibrator) mActivity
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returning true keeps the view receiving the move and up events of the gesture, even after an
	 * exception.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		try {
            if(mIsWriteState)
            	onTouchWriteMode(motionEvent);
            else
            	onTouchMoveMode( motionEvent);
		} catch (Exception eX) {
			LogUtil.LogException("MouseSimulator.onTouch", eX);
		}
		return true;
	}

	private void onTouchMoveMode(MotionEvent motionEvent)
	{
		// Actions other than down, up and move are ignored.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.v("MouseSimulator.onTouch", "Action Down");
			long currentTime = System.currentTimeMillis();
			// Example: press at t=1000, release, press at t=1150: 150 is under 200, so a double
			// click is sent. The press timestamp is not refreshed, so the state stays doubleclick
			// until release, which then sends no click.
			if (mMouseState != MouseState.draft
					&& currentTime - mLastMotionDownTimestamp < 200) {
				// 双击判定
				goMouseState(MouseState.doubleclick);
				break;
			}
			// 记录按下时间戳
			mLastMotionDownTimestamp = System.currentTimeMillis();
			mHasMoved = false;
			mLastMotionPositionX = motionEvent.getX();
			mLastMotionPositionY = motionEvent.getY();
			mLastMotionMoveTimestamp = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			// A drag ends with a button-up message. A press with no sent move is a click, unless it
			// was already sent as a double click.
			if (mMouseState == MouseState.draft) {
				Assistant ass = Assistant.getActiveAssistant();
				if (ass != null)
					ass.sendMouseLeftUpMsg();

			} else if (!mHasMoved && mMouseState != MouseState.doubleclick) {
				goMouseState(MouseState.click);
			}
			// Cleared so the next gesture's double-click and drag checks start fresh.
			mMouseState = MouseState.NullAction;

			Log.v("MouseSimulator.onTouch", "Action UP");
			break;
		case MotionEvent.ACTION_MOVE:
			Log.v("MouseSimulator.onTouch", "Action Move");
			MoveMouse(motionEvent);
			break;
		}
	}
	/**
	 * Takes effect from the next touch event.
	 */
	public void setIsWrite(boolean isWrite) {
		mIsWriteState = isWrite;
	}
	private void HandWrite(MotionEvent motionEvent)
	{
		// The deltas are divided by screen density and 0.5 is added; with density 2, a 9 px move
		// sends 5.0.
		float moveX = motionEvent.getX() - mLastMotionPositionX;
		float moveY = motionEvent.getY() - mLastMotionPositionY;

		mLastMotionPositionX = motionEvent.getX();
		mLastMotionPositionY = motionEvent.getY();  
		if (moveX != 0 || moveY != 0) {
			Assistant ass = Assistant.getActiveAssistant();
			long millseconds = System.currentTimeMillis()
					- mLastMotionMoveTimestamp;
			if (ass != null) {
				ass.sendMouseHandWriteMsg(mMetric.densityDpi, (int) millseconds,
						moveX/mMetric.density+0.5f, moveY/mMetric.density+0.5f);
			}
		}
		mLastMotionMoveTimestamp = System.currentTimeMillis();
	}
	// 计算相对位移
	private void MoveHandWriteMouse(MotionEvent motionEvent) {
		// Measures from the previous press to this one, giving the jump between strokes. Before
		// any press the stored position is 0,0, so the first delta is the touch position itself;
		// e.g. a previous press at (100,100) and a new one at (130,90) send (30,-10).
		float moveX = motionEvent.getX() - mLastDownPositionX;
		float moveY = motionEvent.getY() - mLastDownPositionY;

		mLastDownPositionX = motionEvent.getX();
		mLastDownPositionY = motionEvent.getY();

		if (moveX != 0 || moveY != 0) {
			Assistant ass = Assistant.getActiveAssistant();
			long millseconds = System.currentTimeMillis()
					- mLastDownTimestamp;
			if (ass != null) {
				ass.sendMoveHandWriteMsg(mMetric.densityDpi, (int) millseconds,
						moveX, moveY);
			}
		}
	}
	private void onTouchWriteMode(MotionEvent motionEvent)
	{
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.v("MouseSimulator.onTouch", "Action Down");
			  // Must run before the press fields are overwritten below, since it reads the
			  // previous press position and time.
			  MoveHandWriteMouse( motionEvent);
			  mLastDownPositionX=motionEvent.getX();
			  mLastDownPositionY=motionEvent.getY();
			  mLastDownTimestamp = System.currentTimeMillis();
			  mLastMotionPositionX = motionEvent.getX();
			  mLastMotionPositionY = motionEvent.getY();
			  mLastMotionMoveTimestamp = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			Assistant ass = Assistant.getActiveAssistant();
			// Each stroke ends with a left-button-up message.
			ass.sendMouseLeftUpMsg();
			  
			  
			mMouseState = MouseState.NullAction;

			Log.v("MouseSimulator.onTouch", "Action UP");
			break;
		case MotionEvent.ACTION_MOVE:
			Log.v("MouseSimulator.onTouch", "Action Move");
			 HandWrite( motionEvent);
			break;
		}
	}



}
