/*
 * Persists the thermal camera's user settings in one private SharedPreferences file, one key per
 * setting. Palette, temperature unit and language are stored by enum ordinal and read back with a
 * range check that falls back to a default. Numeric settings fall back to the UVCConfig defaults
 * and boolean settings to false. Every setter writes with commit, which is synchronous, so the
 * value is on disk when the call returns.
 */
package com.telvatix.Xtherm.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvatix.Xtherm.ui.HomeActivity;

import java.util.Locale;

public class ShareTools {

	/**
	 * The file name and the key strings below are the stored identifiers; changing any of them
	 * makes saved values unreachable, and reads then return defaults.
	 */
	private final static String NAME = "com.thermal.share";

	private final static String KEY_THERMAL_PALETTE = "com.thermal.share.KEY_PALETTE";
	private final static String KEY_THERMAL_TEMPUNIT = "com.thermal.share.KEY_TEMPUNIT";
	private final static String KEY_THERMAL_CORRECTION = "com.thermal.share.KEY_CURRECTION";
	private final static String KEY_THERMAL_REFLECTION = "com.thermal.share.KEY_REFLECTION";
	private final static String KEY_THERMAL_AMBTEMP = "com.thermal.share.KEY_AMBTEMP";
	private final static String KEY_THERMAL_HUMIDITY = "com.thermal.share.KEY_HUMIDITY";
	private final static String KEY_THERMAL_EMISSIVITY = "com.thermal.share.KEY_EMISSIVITY";
	private final static String KEY_THERMAL_DISTANCE = "com.thermal.share.KEY_DISTANCE";
	private final static String KEY_THERMAL_WATERMARK = "com.thermal.share.KEY_WATERMARK";
	private final static String KEY_THERMAL_ROTATE = "com.thermal.share.KEY_ROTATE";
	private final static String KEY_THERMAL_LANGUAGE = "com.thermal.share.KEY_LANGUAGE";

	public static HomeActivity.Palette getPalette(Context context) {
		// -1 means nothing was saved. An ordinal at or beyond values().length also falls back to
		// Rainbow; for example, a stored 5 with five constants does.
		int type = getShare(context).getInt(KEY_THERMAL_PALETTE, -1);
		HomeActivity.Palette palette = HomeActivity.Palette.Rainbow;
		if (type != -1) {
			if (type < HomeActivity.Palette.values().length) {
				palette = HomeActivity.Palette.values()[type];
			}
		}
		return palette;
	}

	public static void setPalette(Context context, HomeActivity.Palette palette) {
		// Values are stored by ordinal, so reordering the enum's constants changes what already
		// saved numbers mean.
		int type = palette.ordinal();
		getShare(context).
				edit().
				putInt(KEY_THERMAL_PALETTE, type).
				commit();
	}

	public static HomeActivity.TempUnit getTempUnit(Context context) {
		int type = getShare(context).getInt(KEY_THERMAL_TEMPUNIT, -1);
		HomeActivity.TempUnit unit = HomeActivity.TempUnit.C;
		if (type != -1) {
			if (type < HomeActivity.TempUnit.values().length) {
				unit = HomeActivity.TempUnit.values()[type];
			}
		}
		return unit;
	}

	public static void setTempUnit(Context context, HomeActivity.TempUnit unit) {
		int type = unit.ordinal();
		getShare(context).
				edit().
				putInt(KEY_THERMAL_TEMPUNIT, type).
				commit();
	}

	public static float getCorrection(Context context) {
		// Returns CORRECTION_DEF_VALUE (0.1) until a value has been saved; the other numeric
		// getters below follow the same pattern with their own UVCConfig defaults.
		return getShare(context).getFloat(KEY_THERMAL_CORRECTION, UVCConfig.CORRECTION_DEF_VALUE);
	}

	public static void setCorrection(Context context, float value) {
		getShare(context).
				edit().
				putFloat(KEY_THERMAL_CORRECTION, value).
				commit();
	}

	public static int getReflection(Context context) {
		return getShare(context).getInt(KEY_THERMAL_REFLECTION, UVCConfig.REFLECTION_DEF_VALUE);
	}

	public static void setReflection(Context context, int value) {
		getShare(context).
				edit().
				putInt(KEY_THERMAL_REFLECTION, value).
				commit();
	}

	public static int getAmbtemp(Context context) {
		return getShare(context).getInt(KEY_THERMAL_AMBTEMP, UVCConfig.AMBTEMP_DEF_VALUE);
	}

	public static void setAmbtemp(Context context, int value) {
		getShare(context).
				edit().
				putInt(KEY_THERMAL_AMBTEMP, value).
				commit();
	}

	public static float getHumidity(Context context) {
		return getShare(context).getFloat(KEY_THERMAL_HUMIDITY, UVCConfig.HUMIDITY_DEF_VALUE);
	}

	public static void setHumidity(Context context, float value) {
		getShare(context).
				edit().
				putFloat(KEY_THERMAL_HUMIDITY, value).
				commit();
	}

	public static float getEmissivity(Context context) {
		return getShare(context).getFloat(KEY_THERMAL_EMISSIVITY, UVCConfig.EMISSIVITY_DEF_VALUE);
	}

	public static void setEmissivity(Context context, float value) {
		getShare(context).
				edit().
				putFloat(KEY_THERMAL_EMISSIVITY, value).
				commit();
	}

	public static int getDistance(Context context) {
		return getShare(context).getInt(KEY_THERMAL_DISTANCE, UVCConfig.DISTANCE_DEF_VALUE);
	}

	public static void setDistance(Context context, int value) {
		getShare(context).
				edit().
				putInt(KEY_THERMAL_DISTANCE, value).
				commit();
	}

	public static boolean getWatermark(Context context) {
		// False until setWatermark has stored a value; getRotate behaves the same.
		return getShare(context).getBoolean(KEY_THERMAL_WATERMARK, false);
	}

	public static void setWatermark(Context context, boolean value) {
		getShare(context).
				edit().
				putBoolean(KEY_THERMAL_WATERMARK, value).
				commit();
	}

	public static boolean getRotate(Context context) {
		return getShare(context).getBoolean(KEY_THERMAL_ROTATE, false);
	}

	public static void setRotate(Context context, boolean value) {
		getShare(context).
				edit().
				putBoolean(KEY_THERMAL_ROTATE, value).
				commit();
	}

	public static HomeActivity.LanguageType getLanguageType(Context context) {
		// A saved choice wins. Otherwise the system locale decides: language code "zh" gives
		// CHINESE, and any other code or a null locale gives ENGLISH. This fallback is not saved,
		// so it follows the system language until setLanguageType is called.
		int value = getShare(context).getInt(KEY_THERMAL_LANGUAGE, -1);
		HomeActivity.LanguageType languageType = HomeActivity.LanguageType.ENGLISH;
		if (value != -1 && value < HomeActivity.LanguageType.values().length) {
			languageType = HomeActivity.LanguageType.values()[value];
		} else {
			Locale locale = XTools.getSystemLanguage();
			if (locale != null) {
				languageType = locale.getLanguage().equals("zh") ?
						HomeActivity.LanguageType.CHINESE : HomeActivity.LanguageType.ENGLISH;
			}
		}
		return languageType;
	}

	public static void setLanguageType(Context context, HomeActivity.LanguageType languageType) {
		int type = languageType.ordinal();
		getShare(context).
				edit().
				putInt(KEY_THERMAL_LANGUAGE, type).
				commit();
	}

	/**
	 * Looked up on each call under the same name in private mode, so every getter and setter works
	 * on the same file.
	 */
	private static SharedPreferences getShare(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
