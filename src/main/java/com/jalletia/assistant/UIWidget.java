/*
 * Each method installs a touch listener on a button, replacing any touch listener it had before.
 * The listener changes a background, an image or a text color while the button is held. Exceptions
 * thrown while changing the look are logged through LogUtil, not passed on.
 */
package com.jalletia.assistant;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.jalletia.assistant.util.LogUtil;

/**
 * Touch listeners that change a button's look on press and restore it on release or cancel.
 */
public class UIWidget {
	public static void setImageButtonAction(final ImageButton btn,
			final int activeBackgroundRes) {
		// Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change the look; other actions leave it.
		btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int Action = event.getAction();
					if (Action == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(activeBackgroundRes);
					} else if (Action == MotionEvent.ACTION_UP
							|| Action == MotionEvent.ACTION_CANCEL) {
						// Passing null removes the background entirely, so the button's look at
						// rest is no background at all.
						v.setBackgroundDrawable(null);
					}
				} catch (Exception eX) {
					LogUtil.LogException("ImageButtonAction.onTouch ActionUP", eX);
				}

				// Returning false leaves the event unconsumed, so click listeners on the same
				// button still fire.
				return false;
			}
		});
	}

	public static void setImageButtonAction(final ImageButton btn,
			final int normalRes, final int activeRes) {
		btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int Action = event.getAction();
					if (Action == MotionEvent.ACTION_DOWN) {
						btn.setImageResource(activeRes);
					} else if (Action == MotionEvent.ACTION_UP
							|| Action == MotionEvent.ACTION_CANCEL) {
						btn.setImageResource(normalRes);
					}
				} catch (Exception eX) {
					LogUtil.LogException("ImageButtonAction.onTouch ActionUP", eX);
				}
				return false;
			}
		});
	}

	/**
	 * The text colors come active first and then normal, the reverse of the resource order
	 * normalRes, activeRes, so callers must pass them in that order.
	 */
	public static void setButtonAction(final Button btn, final int normalRes,
			final int activeRes, final int activeTextColor,
			final int normalTextColor) {
		btn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int Action = event.getAction();
					if (Action == MotionEvent.ACTION_DOWN) {
						btn.setBackgroundResource(activeRes);
						btn.setTextColor(activeTextColor);
					} else if (Action == MotionEvent.ACTION_UP
							|| Action == MotionEvent.ACTION_CANCEL) {
						btn.setBackgroundResource(normalRes);
						btn.setTextColor(normalTextColor);
					}
				} catch (Exception eX) {
					LogUtil.LogException("ButtonAction.onTouch ActionUP", eX);
				}
				return false;
			}

		});
	}
}
