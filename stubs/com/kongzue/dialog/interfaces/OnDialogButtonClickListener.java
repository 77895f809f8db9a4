package com.kongzue.dialog.interfaces;

import android.view.View;

import com.kongzue.dialog.util.BaseDialog;

/**
 * Stand-in for the dialog library's button listener: returning false lets the dialog close.
 */
public interface OnDialogButtonClickListener {
	boolean onClick(BaseDialog baseDialog, View v);
}
