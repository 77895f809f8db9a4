package com.kongzue.dialog.util;

/**
 * Stand-in for the dialog library's settings: only the style and theme names the app passes.
 */
public class DialogSettings {
	public enum STYLE {
		STYLE_IOS
	}

	public enum THEME {
		DARK
	}
}
