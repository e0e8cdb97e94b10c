/*
 * Orders recognizer results and removes duplicate ones. Both sorts reorder the given list in
 * place, and removeDuplicates relies on the score ordering to keep the best result first.
 */
package kd.ai.gai.core.trust.tools;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.trust.model.RecognizerResult;

public class RecognizerTools {
    /**
     * 注意sort为稳定排序，即原处于前面的一致的元素仍然保持在前面
     * @param list
     */
    public static void sortStartEnd(List<RecognizerResult> list) {
        // Start ascending, then end descending, so for equal starts the longer span comes first:
        // (2,9) before (2,5).
        list.sort((o1, o2) -> {
            // 按照开始位置升序
            int compare = Integer.compare(o1.getStart(), o2.getStart());
            if (compare == 0) {
                // 按照结束位置降序
                compare = Integer.compare(o2.getEnd(), o1.getEnd());
            }
            return compare;
        });
    }

    public static void sortScoreStartEnd(List<RecognizerResult> list) {
        list.sort((o1, o2) -> {
            // 按照得分降序
            int compare = Float.compare(o2.getScore(), o1.getScore());
            if (compare == 0) {
                // 按照开始位置升序
                compare = Integer.compare(o1.getStart(), o2.getStart());
                if (compare == 0) {
                    // 按照结束位置降序
                    compare = Integer.compare(o2.getEnd(), o1.getEnd());
                }
            }
            return compare;
        });
    }

    /**
     * 去除重复的结果，保留实体类型相同、得分最大、范围最大的结果
     * @param results
     * @return
     */
    public static List<RecognizerResult> removeDuplicates(List<RecognizerResult> results) {
        List<RecognizerResult> filteredResults = new ArrayList<>();

        // 按得分降序、开始位置升序、结束位置降序排列
        RecognizerTools.sortScoreStartEnd(results);

        for (RecognizerResult result : results) {
            // 忽略得分为0的结果
            if (result.getScore() == 0) {
                continue;
            }
            // List.contains uses equals, so a result equal to one already kept is skipped. Since
            // higher scores come first, what is kept is the best-scoring of the equal results.
            boolean toKeep = !filteredResults.contains(result);

            if (toKeep) {
                for (RecognizerResult filtered : filteredResults) {
                    if (!filtered.contains(result)) {
                        continue;
                    }
                    // 被同类型的已保留结果包含，则丢弃
                    if (result.getEntityType() == filtered.getEntityType()) {
                        toKeep = false;
                    }
                }
            }

            if (toKeep) {
                filteredResults.add(result);
            }
        }

        return filteredResults;
    }
}
