/*
 * Cuts text into clauses at Chinese and ASCII punctuation, and each clause keeps its closing mark.
 * For example, "你好，世界。再见" gives "你好，", "世界。" and "再见". A mark with no text before it, such as a
 * leading or doubled mark, is dropped, and empty text gives an empty list.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 段落分段工具类
 */
public class TextSplitter {

    private static final String SPLIT_PATTERN = "[，。！？；、!;?]";

    /**
     * 对文本进行分段处理
     * 
     * @param text 要分段处理的文本
     * @return 分段后的字符串集合
     */
    public static List<String> splitText(String text) {
        List<String> result = new ArrayList<>();
        Pattern pattern = Pattern.compile(SPLIT_PATTERN);
        Matcher matcher = pattern.matcher(text);

        int start = 0;
        while (matcher.find()) {
            if (start != matcher.start()) {
                result.add(text.substring(start, matcher.start() + 1));
            }
            start = matcher.end();
        }

        if (start != text.length()) {
            result.add(text.substring(start));
        }

        return result;
    }

}
