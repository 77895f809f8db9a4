package com.kongzue.dialog.util;

/**
 * Stand-in for the dialog library's common dialog type, handed to button listeners.
 */
public abstract class BaseDialog {
}
