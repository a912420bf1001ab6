/*
 * Builds a fixed emoji table in code and reads no file; each entry pairs a name with a bracketed
 * text label.
 */
package cn.lorrolor.emoji;

import java.util.ArrayList;
import java.util.List;

public class EmojiReadFileUtils {
    /**
     * Returns 34 entries in the order of the add calls below, each a name and a bracketed label
     * joined by one comma.
     */
    public static List<String> getEmojiFile(){
        // A new ArrayList is built on every call, so a caller may change the returned list without
        // affecting later calls.
        List<String> mList = new ArrayList<>();
        // No name or label contains a comma, so splitting any entry on the comma yields exactly
        // two parts.
        mList.add("nt_emoji_n1f601,[呲牙]");
        mList.add("nt_emoji_n1f62d,[大哭]");
        mList.add("nt_emoji_n1f610,[发呆]");
        mList.add("nt_emoji_n1f621,[发怒]");
        mList.add("nt_emoji_n1f618,[飞吻]");
        mList.add("nt_emoji_n1f606,[开心]");
        mList.add("nt_emoji_n1f62c,[尴尬]");
        mList.add("nt_emoji_n1f616,[惊恐]");
        mList.add("nt_emoji_n1f631,[惊讶]");
        mList.add("nt_emoji_n1f629,[苦恼]");
        mList.add("nt_emoji_n1f60e,[酷酷的]");
        mList.add("nt_emoji_n1f611,[困]");
        mList.add("nt_emoji_n1f613,[冷汗]");
        mList.add("nt_emoji_n1f605,[流汗]");
        mList.add("nt_emoji_n1f60c,[满意]");
        mList.add("nt_emoji_n1f60d,[迷恋]");
        mList.add("nt_emoji_n1f623,[勉强]");
        mList.add("nt_emoji_n1f60f,[哦]");
        mList.add("nt_emoji_n1f622,[伤心]");
        mList.add("nt_emoji_n1f609,[挑逗]");
        mList.add("nt_emoji_n1f61d,[调皮]");
        mList.add("nt_emoji_n1f602,[笑哭]");
        mList.add("nt_emoji_n1f60a,[笑脸]");
        mList.add("nt_emoji_n1f612,[斜眼]");
        mList.add("nt_emoji_n1f640,[喵惊讶]");
        mList.add("nt_emoji_n1f63a,[喵开心]");
        mList.add("nt_emoji_n1f63f,[喵哭]");
        mList.add("nt_emoji_n1f639,[喵苦笑]");
        mList.add("nt_emoji_n1f63b,[喵色]");
        mList.add("nt_emoji_n1f49b,[爱心]");
        mList.add("nt_emoji_n1f44d,[棒棒的]");
        mList.add("nt_emoji_n1f64f,[拜托]");
        mList.add("nt_emoji_n3297,[祝贺]");
        mList.add("nt_emoji_n1f197,[OK]");
        return mList;
    }


}
