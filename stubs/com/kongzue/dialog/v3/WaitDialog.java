package com.kongzue.dialog.v3;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the dialog library's wait message: one non-cancelable dialog at a time, closed by
 * dismiss().
 */
public class WaitDialog {
	private static AlertDialog sDialog;

	public static void show(AppCompatActivity activity, String text) {
		dismiss();
		sDialog = new AlertDialog.Builder(activity)
				.setMessage(text)
				.setCancelable(false)
				.create();
		sDialog.show();
	}

	public static void dismiss() {
		if (sDialog != null) {
			sDialog.dismiss();
			sDialog = null;
		}
	}
}
