package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;

/**
 * Stand-in for the dialog library's confirmation dialog, on the platform AlertDialog: title,
 * message, OK runs the listener (and closes unless it returns true), Cancel only closes.
 */
public class MessageDialog extends BaseDialog {
	private AppCompatActivity mActivity;
	private DialogSettings.THEME mTheme;
	private String mTitle, mMessage, mOkButton, mCancelButton;
	private OnDialogButtonClickListener mOnOkButtonClickListener;

	public static MessageDialog build(AppCompatActivity activity) {
		MessageDialog dialog = new MessageDialog();
		dialog.mActivity = activity;
		return dialog;
	}

	/**
	 * The platform dialog has one look, so the style is not used.
	 */
	public MessageDialog setStyle(DialogSettings.STYLE style) {
		return this;
	}

	public MessageDialog setTheme(DialogSettings.THEME theme) {
		mTheme = theme;
		return this;
	}

	public MessageDialog setTitle(String title) {
		mTitle = title;
		return this;
	}

	public MessageDialog setMessage(String message) {
		mMessage = message;
		return this;
	}

	public MessageDialog setOkButton(String text) {
		mOkButton = text;
		return this;
	}

	public MessageDialog setCancelButton(String text) {
		mCancelButton = text;
		return this;
	}

	public MessageDialog setOnOkButtonClickListener(OnDialogButtonClickListener listener) {
		mOnOkButtonClickListener = listener;
		return this;
	}

	public MessageDialog show() {
		final AlertDialog dialog = new AlertDialog.Builder(mActivity, mTheme == DialogSettings.THEME.DARK ?
				AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(mTitle)
				.setMessage(mMessage)
				.setPositiveButton(mOkButton, null)
				.setNegativeButton(mCancelButton, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
					if (mOnOkButtonClickListener == null || !mOnOkButtonClickListener.onClick(MessageDialog.this, v)) {
						dialog.dismiss();
					}
				});
			}
		});
		dialog.show();
		return this;
	}
}
