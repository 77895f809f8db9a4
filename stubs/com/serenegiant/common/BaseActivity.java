// Stand-in for the USB camera library's BaseActivity: the AppCompatActivity base of the
// app's main screen. Its only addition is the storage-permission check used before writing
// photos and videos on Android 12 and older.
package com.serenegiant.common;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BaseActivity extends AppCompatActivity {
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 103;

	/** True if the app may write external storage; otherwise asks for it and returns false. */
	protected boolean checkPermissionWriteExternalStorage() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
		return false;
	}
}
