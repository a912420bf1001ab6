/*
 * Checks the emoji list: 34 entries, each a resource name starting with nt_emoji_n, a comma, and a
 * bracketed label without commas or brackets.
 */
package cn.lorrolor.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class EmojiReadFileUtilsTest {
    @Test
    public void eachEntryIsANameAndABracketedLabel() {
        List<String> emojis = EmojiReadFileUtils.getEmojiFile();
        assertEquals(34, emojis.size());
        for (String entry : emojis) {
            String[] parts = entry.split(",", 2);
            assertTrue(entry, parts[0].startsWith("nt_emoji_n") && parts[1].matches("\\[[^,\\[\\]]+\\]"));
        }
        // Clearing the returned list must not shrink the next one, so each call gives the caller
        // its own list.
        emojis.clear();
        assertEquals(34, EmojiReadFileUtils.getEmojiFile().size());
    }
}
