/*
 * A ProgressDialog subclass that only passes its context to the superclass.
 */
package com.melreTia.adapters;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

	Context myContext;
	
	
	public MyProgressDialog(Context context) {
		
		super(context);
	}
}
