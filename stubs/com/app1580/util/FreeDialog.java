/*
 * Stand-in for the com.app1580 kit's FreeDialog: a small waiting dialog (the app's freedialog
 * layout) that shows one line of text.
 */
package com.app1580.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralterex.etravel.R;

public class FreeDialog extends Dialog {

	private FreeDialog(Context context) {
		super(context);
	}

	public static FreeDialog createDialog(Context context, String text) {
		FreeDialog dialog = new FreeDialog(context);
		dialog.setContentView(R.layout.freedialog);
		((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(text);
		return dialog;
	}
}
