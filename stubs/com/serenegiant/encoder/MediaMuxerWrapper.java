// Stand-in for the USB camera library's MediaMuxerWrapper: here it only names the one
// workspace folder where photos and videos are stored, and new date-time-named files in it.
package com.serenegiant.encoder;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaMuxerWrapper {
	private static final String DIR_NAME = "Xtherm";
	private static final SimpleDateFormat sDateFormat =
			new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);

	/** The workspace folder on external storage (DCIM/Xtherm). Not created here. */
	public static File getRootWorkSpace() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), DIR_NAME);
	}

	/**
	 * A file that does not exist yet, named after the current date and time plus ext, in the
	 * workspace, which is created if needed. type (e.g. DIRECTORY_MOVIES) does not pick a
	 * sub-folder: everything goes in the workspace so the media list finds it. Returns null if
	 * the folder cannot be created.
	 */
	public static synchronized File getCaptureFile(String type, String ext) {
		File dir = getRootWorkSpace();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		long time = System.currentTimeMillis();
		File file;
		do {
			file = new File(dir, sDateFormat.format(new Date(time++)) + ext);
		} while (file.exists());
		return file;
	}
}
