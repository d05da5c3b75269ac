package com.jalletia.assistant;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.jalletia.assistant.util.LogUtil;

/**
 * Touch listeners that change a button's look on press and restore it on release.
 */
public class UIWidget {
	public static void setImageButtonAction(final ImageButton btn,
			final int activeBackgroundRes) {
		// Only ACTION_DOWN and ACTION_UP change the look; every other action leaves it as it is.
		btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int Action = event.getAction();
					if (Action == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(activeBackgroundRes);
					} else if (Action == MotionEvent.ACTION_UP) {
						// Release clears the background entirely instead of restoring a resource.
						v.setBackgroundDrawable(null);
					}
				} catch (Exception eX) {
					LogUtil.LogException("ImageButtonAction.onTouch ActionUP", eX);
				}

				// Returning false leaves the event unconsumed, so click listeners on the same view
				// still fire.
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
					} else if (Action == MotionEvent.ACTION_UP) {
						btn.setImageResource(normalRes);
					}
				} catch (Exception eX) {
					LogUtil.LogException("ImageButtonAction.onTouch ActionUP", eX);
				}
				return false;
			}
		});
	}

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
					} else if (Action == MotionEvent.ACTION_UP) {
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
