/*
 * Loads a stop-word list once, when the class initializes, and answers exact-match lookups against
 * it through a single shared instance.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.trust.tools.FileUtil;

public class StopWords {

    private static final StopWords instance = new StopWords();

    /** placeholder是占位符, 由于map的put操作需要传递一个value值, 并且我们无需用到这个值, 所以就随便占一个位置 */
    private static final Object PLACEHOLDER = new Object();

    private final Map<String, Object> map = new HashMap<>();

    private StopWords() {
        load();
    }

    public static StopWords getInstance() {
        return instance;
    }

    private void load() {
        List<String> lines = FileUtil.loadFile("META-INF/kd/ai/gai/stopwords.txt");

        for (String line : lines) {
            // FileUtil already trims lines and drops blank ones and any containing '#'; here lines
            // starting with // are also skipped.
            if (line.length() == 0 || line.startsWith("//")) {
                continue;
            }
            map.put(line, PLACEHOLDER);
        }
    }

    /**
     * 判断是否是停止词
     * @param word 词
     * @return true or false
     */
    public boolean isStopWord(String word) {
        // Matching is exact and case-sensitive.
        return map.containsKey(word);
    }
}
