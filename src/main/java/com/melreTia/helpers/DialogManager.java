package com.melreTia.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melreTia.marketplacequicklister.R;

/**
 * Shows simple message dialogs with a single OK button.
 */
public class DialogManager {

	/**
	 * status picks the icon: true shows the success icon, false the error icon, null none. OK
	 * only dismisses the dialog.
	 */
	public static void showAlertDialog(Context context, String title, String message,
			Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (status != null) {
			builder.setIcon(status ? R.drawable.success : R.drawable.error);
		}
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
