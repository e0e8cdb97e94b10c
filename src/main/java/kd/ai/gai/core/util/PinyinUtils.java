/*
 * Turns text into toneless lowercase pinyin, one char at a time, using a single output format set
 * up once when the class loads. Chars that have no reading are copied through unchanged, so mixed
 * text keeps its Latin letters, digits and punctuation.
 */
package kd.ai.gai.core.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        // With WITH_V the letter ü is written as v, so 女 gives nv, and the output stays plain
        // ASCII.
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Chinese characters become their first pinyin reading without tone ("流程A" gives "liuchengA");
     * other characters are kept. null gives "".
     */
    public static String getPinYin(String text) {
        if (text == null) {
            return "";
        }
        // Three chars per input char is only a starting capacity; longer readings just grow the
        // builder.
        StringBuilder sb = new StringBuilder(text.length() * 3);
        // Works on UTF-16 chars, so a character outside the Basic Multilingual Plane arrives as
        // two surrogates, each of which has no reading and is appended unchanged.
        for (char ch : text.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(ch, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // cannot happen with the fixed format above
            }
            // A null or empty array means the char has no reading; when there are several, the
            // library's first one is taken.
            if (pinyins != null && pinyins.length > 0) {
                sb.append(pinyins[0]);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
