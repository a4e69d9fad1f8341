/*
 * Stores a chosen Locale as Gson JSON in the default SharedPreferences and applies it to an
 * activity's resources and to the JVM default locale. onAttach reads the stored locale, falling
 * back to a given or device language string, and hands it to setLocale. setLocale writes that
 * locale back before updating resources, so a later getLanguage reads the same value.
 */
package com.brabevel.cordova.pointr.core.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.Locale;

public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Activity activity) {
        // When nothing is stored, the fallback is the current default locale's language code.
        Locale lang = getPersistedData(activity, Locale.getDefault().getLanguage());
        return setLocale(activity, lang);
    }

    public static Context onAttach(Activity activity, String defaultLanguage) {
        Locale lang = getPersistedData(activity, defaultLanguage);
        return setLocale(activity, lang);
    }

    public static Locale getLanguage(Context context) {
        Locale lang = getPersistedData(context, Locale.getDefault().getLanguage());
        return lang;
    }

    /**
     * Persisting comes first so the stored value matches what is applied. On API N and up both
     * updateResources and updateResourcesLegacy run, and the legacy path's result, the same
     * activity, is returned.
     */
    public static Context setLocale(Activity context, Locale language) {
        persist(context, language);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, language);
        }

        return updateResourcesLegacy(context, language);
    }

    private static Locale getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback string goes through the same Gson parse as a stored JSON value.
        String data = preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
        return new Gson().fromJson(data, Locale.class);
    }

    private static void persist(Context context, Locale locale) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String lang = gson.toJson(locale);
        editor.putString(SELECTED_LANGUAGE, lang);
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void updateResources(Activity ctx, Locale language) {
        // Works on a copy of the configuration and pushes it to the base context's resources
        // through updateConfiguration.
        Configuration configuration = new Configuration(ctx.getResources().getConfiguration());
        Locale.setDefault(language);
        configuration.setLocale(language);
        ctx.getBaseContext().getResources().updateConfiguration(configuration, ctx.getBaseContext().getResources().getDisplayMetrics());
    }

    private static Context updateResourcesLegacy(Context context, Locale language) {
        Locale.setDefault(language);

        Resources resources = context.getResources();

        // Unlike updateResources, this changes the live Configuration object in place before
        // pushing it back.
        Configuration configuration = resources.getConfiguration();
        configuration.locale = language;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
