/*
 * Holds app-wide constants: the camera preview size and mode, the runtime permissions to request
 * with their request code, intent extra keys for handing gallery files, positions and video paths
 * between screens, the crash-reporting app ID, and the default measurement parameters that
 * ShareTools returns before the user saves any.
 */
package com.telvatix.Xtherm.tools;

public class UVCConfig {
	public static final int PREVIEW_WIDTH = 384;
	public static final int PREVIEW_HEIGHT = 292;
	public static final int PREVIEW_MODE = 0;

	public static final boolean USE_SURFACE_ENCODER = false;

	public static final String Http_Official_Website = "https://official-website.example/";

	public static final String PERMISSION_UNAVAILABLE_ACTION = "com.telvatix.permission.UNAVAILABLE_ACTION";
	public static String[] permissions = {
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.CAMERA",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE"
	};
	public static int PERMISSIONS_CODE = 0x3E9;

	/**
	 * These keys must match on the side that puts the extras and the side that reads them.
	 */
	public static final String INTENT_KEY_FILES = "GALLERY_FILES";
	public static final String INTENT_KEY_POSITION = "GALLERY_POSITION";
	public static final String INTENT_KEY_VIDEOPATH = "VIDEO_PATH";

	public static final String BUGLY_APPID = "YOUR_BUGLY_APP_ID";

	/**
	 * Read only as fallbacks; a stored value always takes precedence.
	 */
	public static final float CORRECTION_DEF_VALUE = 0.1f;
	public static final int REFLECTION_DEF_VALUE = 40;
	public static final int AMBTEMP_DEF_VALUE = 25;
	public static final float HUMIDITY_DEF_VALUE = 0.46f;
	public static final float EMISSIVITY_DEF_VALUE = 0.98f;
	public static final int DISTANCE_DEF_VALUE = 1;
}
