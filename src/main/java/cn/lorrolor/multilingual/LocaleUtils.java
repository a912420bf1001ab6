/*
 * Stores the user's chosen language in private shared preferences and applies it to a Context's
 * resource configuration. getUserLocale reads the saved language code and falls back to Chinese
 * when nothing is stored, while saveUserLocale writes only the language part of a Locale.
 * updateLocale asks needUpdateLocale whether the wanted locale differs from getCurrentLocale,
 * rewrites the configuration through updateConfiguration and then saves the choice.
 * updateResources, and UpdateLanguage on API 17 and later, instead return a new Context built from
 * the changed configuration, and the caller must use that returned Context.
 */
package cn.lorrolor.multilingual;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The file name and key are shared by getUserLocale and saveUserLocale, so changing either
     * makes earlier saved choices unreadable.
     */
    private static final String LOCALE_FILE = "LOCALE_FILE";
    private static final String LOCALE_KEY = "LOCALE_KEY";

    public static final Locale LOCALE_CHINESE = Locale.CHINESE;
    public static final Locale LOCALE_ENGLISH = new Locale("en");
    /**
     * Assigned by NTMultilingualManger.changeLanguage and null until then.
     */
    public static Locale language = null;

    public static Locale getUserLocale(Context pContext) {
        SharedPreferences _SpLocal = pContext.getSharedPreferences(LOCALE_FILE, Context.MODE_PRIVATE);
        // The empty default makes a missing key and an empty stored value both yield Chinese;
        // because only the language is stored, a saved Locale("en", "US") comes back as
        // Locale("en").
        String _Language = _SpLocal.getString(LOCALE_KEY, "");
        return TextUtils.isEmpty(_Language) ? LOCALE_CHINESE : new Locale(_Language);
    }

    public static Locale getCurrentLocale(Context pContext) {
        Locale _Locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a LocaleList, and only its first,
            // highest-priority entry is returned.
            _Locale = pContext.getResources().getConfiguration().getLocales().get(0);
        } else {
            _Locale = pContext.getResources().getConfiguration().locale;
        }
        return _Locale;
    }

    public static void saveUserLocale(Context pContext, Locale pUserLocale) {
        try {
            SharedPreferences _SpLocal = pContext.getSharedPreferences(LOCALE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor _Edit = _SpLocal.edit();
            // Country and variant are dropped here; a null locale throws at this call, and the
            // catch below only prints it.
            _Edit.putString(LOCALE_KEY, pUserLocale.getLanguage());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getUserLocale already sees the new value.
            _Edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String localeToLanguageTag(Locale pUserLocale) {
        return pUserLocale.toLanguageTag();
    }

    private static Locale languageToLocale(String pLanguage) {
        return TextUtils.isEmpty(pLanguage) ? null : new Locale(pLanguage);
    }

    public static void updateLocale(Context pContext, Locale pNewUserLocale) {
        // Null maps to Chinese, the same fallback getUserLocale uses.
        if (pNewUserLocale == null) {
            pNewUserLocale = LocaleUtils.LOCALE_CHINESE;
        }
        // Equality is Locale.equals, so a current en_US against a new Locale("en") still counts as
        // a change and is applied.
        if (needUpdateLocale(pContext, pNewUserLocale)) {
            Configuration _Configuration = pContext.getResources().getConfiguration();
            DisplayMetrics _DisplayMetrics = pContext.getResources().getDisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                _Configuration.setLocale(pNewUserLocale);
            } else {
                _Configuration.locale = pNewUserLocale;
            }
            pContext.getResources().updateConfiguration(_Configuration, _DisplayMetrics);
            // Saved only when the locale actually changed; when it was already current, the
            // preferences stay untouched.
            saveUserLocale(pContext, pNewUserLocale);
        }
    }

    public static Context UpdateLanguage(Context context, Locale language) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if(language == null){
            // Unlike updateLocale, null falls back to the default locale here rather than Chinese,
            // and nothing is saved.
            language = Locale.getDefault();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(language);
            // The caller must use the returned Context; the passed-in context is not switched on
            // this path.
            context = context.createConfigurationContext(config);
        } else {
            config.locale = language;
            // Before API 17 the same context comes back with its resources updated in place.
            resources.updateConfiguration(config, dm);
        }
        return context;
    }

    public static boolean needUpdateLocale(Context pContext, Locale pNewUserLocale) {
        // A null locale never triggers an update.
        return pNewUserLocale != null && !getCurrentLocale(pContext).equals(pNewUserLocale);
    }

    /**
     * 如果当前版本是 Android 7.0+的， 则需要强行为 context重新设置 LocaleList。
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Context updateResources(Context context) {
        Resources resources = context.getResources();
        // Uses the saved choice, so saveUserLocale must run before this for a new language to
        // show.
        Locale locale = getUserLocale(context);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // A one-entry LocaleList leaves the saved locale as the only candidate for resource
        // lookup. These API 24 calls need callers to check the SDK level first, as
        // NTMultilingualManger.attachBaseContext does.
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

}
