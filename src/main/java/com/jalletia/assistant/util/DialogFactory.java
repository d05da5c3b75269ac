package com.jalletia.assistant.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalletia.assistant.R;

public class DialogFactory {

	/**
	 * A loading dialog showing the message; it cannot be cancelled by the user.
	 */
	public static Dialog createLoadDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_layout);
		((TextView) dialog.findViewById(R.id.tvLoad)).setText(msg);
		// Neither the back key nor a touch outside closes it, so the caller must dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}
}
