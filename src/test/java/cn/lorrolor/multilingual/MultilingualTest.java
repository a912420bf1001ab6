/*
 * Checks how the saved user language is stored, defaulted and applied. It also checks that a
 * language set through the multilingual manager decides the texts of a chat window started from
 * the Cordova plug-in. tearDown logs out so the SDK state started by the plug-in does not carry
 * into the next test.
 */
package cn.lorrolor.multilingual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorrolor.R;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.chat.NChatActivity;
import cn.lorrolor.start.CordovaCalls;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultilingualTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesOnlyTheLanguageAndDefaultsToChinese() {
        // Nothing has been saved yet in this test's new application, so the default, Chinese,
        // comes back.
        assertEquals(Locale.CHINESE, LocaleUtils.getUserLocale(context));
        LocaleUtils.saveUserLocale(context, Locale.US);
        // Only the language is kept, so saving en-US reads back as plain en.
        assertEquals(new Locale("en"), LocaleUtils.getUserLocale(context));
    }

    @Test
    public void updateLocaleAppliesChineseForNullAndSavesIt() {
        LocaleUtils.updateLocale(context, null);
        assertEquals(Locale.CHINESE, LocaleUtils.getCurrentLocale(context));
        assertEquals(Locale.CHINESE, LocaleUtils.getUserLocale(context));
        // After updateLocale the current and wanted locales match, so no further update is needed.
        assertFalse(LocaleUtils.needUpdateLocale(context, Locale.CHINESE));
    }

    @After
    public void tearDown() {
        Lorrolor.getInstance().logout();
    }

    @Test
    public void changeLanguageSetsTheLanguageOfTheChatWindow() throws Exception {
        // The manager keeps the first Application it is given; each test has a new one.
        Field manager = NTMultilingualManger.class.getDeclaredField("sInst");
        manager.setAccessible(true);
        // Clearing the singleton field makes getInstance build a manager for this test's
        // Application.
        manager.set(null, null);
        CordovaCalls calls = CordovaCalls.open();
        NTMultilingualManger.getInstance().changeLanguage(LocaleUtils.LOCALE_ENGLISH);
        NChatActivity window = startChat(calls);
        assertEquals("en", LocaleUtils.getCurrentLocale(window).getLanguage());
        // Literal texts check that the English resources are the ones loaded, not just that each
        // label matches whatever resource resolves.
        assertEquals("Online service", ((TextView) window.findViewById(R.id.nt_chat_title)).getText().toString());
        assertEquals("Type a message", ((EditText) window.findViewById(R.id.nt_chat_input)).getHint().toString());
        assertEquals("Send", ((Button) window.findViewById(R.id.nt_chat_send)).getText().toString());

        NTMultilingualManger.getInstance().changeLanguage(Locale.CHINESE);
        // A second window started after switching back must pick up Chinese, so the language
        // applies to each window as it starts.
        window = startChat(calls);
        assertEquals("zh", LocaleUtils.getCurrentLocale(window).getLanguage());
        assertEquals("在线客服", ((TextView) window.findViewById(R.id.nt_chat_title)).getText().toString());
    }

    /**
     * Each startChat call starts one activity, and getNextStartedActivity takes that intent off
     * the host's queue, so repeated calls get successive windows.
     */
    private static NChatActivity startChat(CordovaCalls calls) {
        calls.call("QuanotraLorrolorCustomerService", "startChat", "[]");
        Intent started = shadowOf(calls.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(NChatActivity.class, started).setup().get();
    }
}
