/*
 * Static text helpers shared by the splitters. Paragraphs are separated by three newlines,
 * textDataPreprocess normalizes each paragraph, and isComplete with the sentence-mark constants
 * decides where a sentence ends. For an overlong chunk, findLowerLastSplitMaxlenIndex limits the
 * search to the allowed length and asks findLastSymbolIndex for a break point, which ranks
 * sentence marks over semicolons over commas.
 */
package kd.ai.gai.core.rag.split;

import kd.bos.util.StringUtils;

/**
 * 切割抽象类
 */
public abstract class AbstractSplitter implements ISplit {

    public static final String PARAGREPH_SEPARATOR = "\n\n\n";

    // 句子切割的符号
    public static final String SPLIT_SENTENCE_CHARS = "。?？!！";
    // 包括逗号、分号在内的低一级切割符号
    public static final String SPLIT_LOWER_SENTENCE_CHARS = "。?？!！,，;；";

    /**
     * True only when the text ends in 。?？!！. Text ending in a comma or semicolon counts as
     * incomplete, and so does empty text.
     */
    public static boolean isComplete(String content) {
        if (StringUtils.isNotEmpty(content)) {
            if (content.endsWith("。") || content.endsWith("?") || content.endsWith("？") || content.endsWith("!")
                    || content.endsWith("！")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取预切割的段落，相邻段落间隔2个空行
     */
    public static String[] paragraphSimpleSplit(String content) {
        // Splits on exactly three newlines; String.split drops trailing empty elements.
        String[] paras = content.split(PARAGREPH_SEPARATOR);
        return paras;
    }

    /**
     * 返回下一段句子的开始索引
     */
    public static int findLowerSplitfirstIndex(String content) {
        // Returns the index just past the first sentence mark, comma or semicolon, or 0 if there
        // is none. For example, "甲，乙" gives 2.
        int indexToSplitAt = 0;
        for (int i = 0; i < content.length(); i++) {
            if (SPLIT_LOWER_SENTENCE_CHARS.contains(content.charAt(i) + "")) {
                // 包括切割符号
                indexToSplitAt = i + 1;
                break;
            }
        }
        return indexToSplitAt;
    }

    /**
     * 获取切割标记的最大索引位置
     */
    public static int findLastSymbolIndex(String content) {
        // 第一优先级分割符
        int superIndex = getMax(content.lastIndexOf('。'), content.lastIndexOf('?'), content.lastIndexOf('？'),
                content.lastIndexOf('!'), content.lastIndexOf('！'));
        // A lower tier is used only when no higher-tier mark exists anywhere in the text. So
        // "a。b，c" returns 1, not 3, and -1 means no tier matched.
        if (superIndex >= 0) {
            return superIndex;
        }

        // 第二优先级分割符
        int secendIndex = getMax(content.lastIndexOf(';'), content.lastIndexOf('；'));
        if (secendIndex >= 0) {
            return secendIndex;
        }

        // 第三优先级分割符
        int lowerIndex = getMax(content.lastIndexOf(','), content.lastIndexOf('，'));
        return lowerIndex;
    }

    public static int getMax(int... nums) {
        // Needs at least one argument; with none, nums[0] throws.
        int bigger = nums[0];
        for (int i = 1; i < nums.length; i++) {
            bigger = Math.max(bigger, nums[i]);
        }
        return bigger;
    }

    /**
     * 在内容content的前maxSplitLen个字符内查找最后一个分隔标记，返回其后一位的索引，没有则返回-1
     */
    public static int findLowerLastSplitMaxlenIndex(String content, int maxSplitLen) {
        // For example, "你好，世界。再见" with maxSplitLen 4 searches only "你好，世" and returns 3, just past
        // the comma.
        String findSourceContent = content;
        // 限定查找区间
        if (content.length() > maxSplitLen) {
            findSourceContent = content.substring(0, maxSplitLen);
        }

        // 找到最后一个切割符号的索引
        int indexToSplitAt = findLastSymbolIndex(findSourceContent);
        // 切割位置移到符号之后，使符号保留在前一段内
        if (indexToSplitAt >= 0) {
            indexToSplitAt++;
        }
        return indexToSplitAt;
    }

    /**
     * 文本预处理
     */
    public static String textDataPreprocess(String paragrephContent) {
        // 去除多个空格序列，仅保留一个空格且去除首尾空白
        String perContent = paragrephContent.trim().replaceAll(" +", " ");
        // 去除空白行
        perContent = perContent.replaceAll("(\\r?\\n(\\s*\\r?\\n)+)", "\n");
        // 统一换行符为\n
        perContent = perContent.replaceAll("\\r\\n?", "\n");
        // 多个Tab转单个Tab
        perContent = perContent.replaceAll("\\t+", "\t");
        // 多个\r
        perContent = perContent.replaceAll("\\r+", "\n");
        // 多个\n
        perContent = perContent.replaceAll("\\n+", "\n");
        // The result has no runs of newlines, so the three-newline paragraph separator cannot
        // survive it; paragraph splitting must happen before this step.
        return perContent;
    }

    /**
     * chunk切割文本预处理
     */
    public static String chunkTextPreprocess(String content) {
        String newStr = content.trim().replaceFirst("^[\n\r\t ]+", "");
        return newStr;
    }

}
