package cn.lorrolor.multilingual;

import android.content.Context;
import android.os.Build;

import com.lorrolor.nttools.NSPHelper;

import java.util.Locale;

/**
 * 多语言管理类
 */
public class NTMultilingualManger {
    private static volatile NTMultilingualManger sInst = null;
    /**
     * Returns null until init has been called.
     */
    public static NTMultilingualManger getInstance() {
        return sInst;
    }
    /**
     * Double-checked lock on the volatile field. Only the first call's context is kept, and later
     * calls do nothing.
     */
    public static void init(Context context) {
        if (sInst == null) {
            synchronized (NTMultilingualManger.class) {
                if (sInst == null) {
                    sInst = new NTMultilingualManger(context);
                }
            }
        }
    }


    private Context context;
    public NTMultilingualManger(Context context) {
        this.context = context;
        // The saved language is applied as soon as the manager is created.
        setLocalLanguage();
    }

    public void setLocalLanguage() {
        //读取保存的用户语言。
        Locale _UserLocale = LocaleUtils.getUserLocale(context);
        //设置程序在运行时的语言。
        LocaleUtils.updateLocale(context, _UserLocale);
    }

    /**
     * 如果当前版本是 Android 7.0+的， 则需要强行为 context重新设置 LocaleList。
     */
    public  Context attachBaseContext(Context context) {
        // Only API 24+ needs the locale list rewritten. Older releases get the context back
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleUtils.updateResources(context);
        }
        else return context;

    }
    //设置语言
    public void changeLanguage(Locale l) {
        // l must not be null. It is saved where getUserLocale reads it and applied at once; the
        // chat window applies it when it opens.
        LocaleUtils.saveUserLocale(context, l);
        LocaleUtils.updateLocale(context, l);
        LocaleUtils.language = l;
        NSPHelper lansp = new NSPHelper("xnlanguage",context);
        lansp.putString("xnlanguage",l.toString());
    }

}
