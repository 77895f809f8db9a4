/*
 * Checks that ShareTools' getters return fixed defaults when nothing is saved and when a saved
 * enum ordinal lies outside its enum. It also checks that, with no saved language, the system
 * locale chooses the language, both for the getter and for LanguageUtil's locale context.
 */
package com.telvatix.Xtherm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.telvatix.Xtherm.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The saved settings the jobs start from: defaults, and stored ordinals the enums no longer hold.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToolsTest {
	/**
	 * Robolectric gives each test a new application, so its preferences start empty.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void unsavedAndOutOfRangeValuesGiveTheDefaults() {
		assertEquals(HomeActivity.Palette.Rainbow, ShareTools.getPalette(context));
		assertEquals(HomeActivity.TempUnit.C, ShareTools.getTempUnit(context));
		assertEquals(HomeActivity.LanguageType.ENGLISH, ShareTools.getLanguageType(context));
		// A delta of 0 demands the exact float.
		assertEquals(0.1f, ShareTools.getCorrection(context), 0);
		assertEquals(40, ShareTools.getReflection(context));
		assertEquals(25, ShareTools.getAmbtemp(context));
		assertEquals(0.46f, ShareTools.getHumidity(context), 0);
		assertEquals(0.98f, ShareTools.getEmissivity(context), 0);
		assertEquals(1, ShareTools.getDistance(context));
		assertFalse(ShareTools.getWatermark(context));
		assertFalse(ShareTools.getRotate(context));

		// Writes straight into the preferences file and keys that ShareTools reads. commit is
		// synchronous, so the getters below see these ordinals.
		context.getSharedPreferences("com.thermal.share", Context.MODE_PRIVATE).edit()
				.putInt("com.thermal.share.KEY_PALETTE", 6)
				.putInt("com.thermal.share.KEY_TEMPUNIT", 2)
				.putInt("com.thermal.share.KEY_LANGUAGE", 2)
				.commit();
		assertEquals(HomeActivity.Palette.Rainbow, ShareTools.getPalette(context));
		assertEquals(HomeActivity.TempUnit.C, ShareTools.getTempUnit(context));
		assertEquals(HomeActivity.LanguageType.ENGLISH, ShareTools.getLanguageType(context));
	}

	/**
	 * The qualifier sets the device locale to simplified Chinese for this test only.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void withNothingSavedTheSystemsChineseIsUsed() {
		assertEquals(HomeActivity.LanguageType.CHINESE, ShareTools.getLanguageType(context));
		assertEquals("zh", LanguageUtil.getLocaleContext(context).getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
