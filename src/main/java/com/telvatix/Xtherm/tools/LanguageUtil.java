/*
 * Resolves strings in the language stored through ShareTools: Simplified Chinese for the CHINESE
 * setting, English for anything else. getLocaleContext sets that locale on the given context's
 * resource configuration. Below API 24 it updates the Resources in place and returns the same
 * context; from API 24 it returns a new context built from the configuration. getStringByLocale
 * looks up a resource ID through that context, so each call rereads the stored language.
 */
package com.telvatix.Xtherm.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.telvatix.Xtherm.ui.HomeActivity;

import java.util.Locale;

public class LanguageUtil {

    public static String getStringByLocale(Context context, int id) {
        Context localeContext = getLocaleContext(context);
        return localeContext.getResources().getString(id);
    }

    public static Context getLocaleContext(Context context) {
        Locale locale = null;
        if (HomeActivity.LanguageType.CHINESE == ShareTools.getLanguageType(context)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            locale = Locale.ENGLISH;
        }
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        config.setLocale(locale);
        if (Build.VERSION.SDK_INT < 24) {
            resources.updateConfiguration(config, dm);
        } else {
            context = context.createConfigurationContext(config);
        }
        return context;
    }
}
