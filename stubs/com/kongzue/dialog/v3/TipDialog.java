package com.kongzue.dialog.v3;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the dialog library's tip: a toast on the application context, so it stays on screen
 * when the activity finishes right after showing it.
 */
public class TipDialog {
	public enum TYPE {
		SUCCESS, WARNING, ERROR
	}

	public static void show(AppCompatActivity activity, String text, TYPE type) {
		Toast.makeText(activity.getApplicationContext(), text,
				type == TYPE.SUCCESS ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}
}
