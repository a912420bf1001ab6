package cn.lorrolor.multilingual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultilingualTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesOnlyTheLanguageAndDefaultsToChinese() {
        assertEquals(Locale.CHINESE, LocaleUtils.getUserLocale(context));
        LocaleUtils.saveUserLocale(context, Locale.US);
        assertEquals(new Locale("en"), LocaleUtils.getUserLocale(context));
    }

    @Test
    public void updateLocaleAppliesChineseForNullAndSavesIt() {
        LocaleUtils.updateLocale(context, null);
        assertEquals(Locale.CHINESE, LocaleUtils.getCurrentLocale(context));
        assertEquals(Locale.CHINESE, LocaleUtils.getUserLocale(context));
        assertFalse(LocaleUtils.needUpdateLocale(context, Locale.CHINESE));
    }

    @Test
    public void managerAppliesTheSavedLanguageAndKeepsTheChosenOne() {
        LocaleUtils.saveUserLocale(context, Locale.ENGLISH);
        NTMultilingualManger manager = new NTMultilingualManger(context);
        assertEquals("en", LocaleUtils.getCurrentLocale(context).getLanguage());
        assertEquals("en", LocaleUtils.getCurrentLocale(manager.attachBaseContext(context)).getLanguage());

        manager.changeLanguage(Locale.ENGLISH);
        assertEquals("en", context.getSharedPreferences("xnlanguage", Context.MODE_PRIVATE).getString("xnlanguage", null));
    }
}
