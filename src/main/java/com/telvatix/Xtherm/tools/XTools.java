package com.telvatix.Xtherm.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Static helpers shared by the screens: logging, time and unit conversion, files, bitmaps and the
 * little-endian reading of the device's parameter block.
 */
public class XTools {

	private final static String TAG = "Xtherm";

	public static void say(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * The system's language, read from the system resources, which keep it when the app changes
	 * the locale of its own resources.
	 */
	public static Locale getSystemLanguage() {
		Configuration config = Resources.getSystem().getConfiguration();
		if (Build.VERSION.SDK_INT >= 24) {
			return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
		}
		return config.locale;
	}

	/**
	 * 65000 ms gives "00:01:05".
	 */
	public static String longTime2HHmmss(long msec) {
		long seconds = msec / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * The files of the folder, newest first. Null when the folder can't be listed.
	 */
	public static File[] getFilesByModified(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		return files;
	}

	/**
	 * Null when the asset is missing or can't be decoded.
	 */
	public static Bitmap getAssetsBitmap(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dp2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float celsius2Fahrenheit(float celsius) {
		return celsius * 1.8f + 32;
	}

	public static Bitmap bitmapScale(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Inverse of SendRunnable.float2byte: the lowest byte sits at the offset, so 00 00 80 3F reads
	 * as 1.0f.
	 */
	public static float getFloat(byte[] data, int offset) {
		int bits = (data[offset] & 0xFF)
				| (data[offset + 1] & 0xFF) << 8
				| (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Inverse of SendRunnable.int2byte for the two bytes sent: 2C 01 reads as 300.
	 */
	public static short getShort(byte[] data, int offset) {
		return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
	}
}
