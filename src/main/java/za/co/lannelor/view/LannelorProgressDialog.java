/*
 * A ProgressDialog with a static show that sets title, message, indeterminate and cancelable
 * state, shows the dialog and returns it so the caller can dismiss it later.
 */
package za.co.lannelor.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a book is being opened.
 */
public class LannelorProgressDialog extends ProgressDialog {

	public LannelorProgressDialog(Context context) {
		super(context);
	}

	public static LannelorProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		LannelorProgressDialog dialog = new LannelorProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
