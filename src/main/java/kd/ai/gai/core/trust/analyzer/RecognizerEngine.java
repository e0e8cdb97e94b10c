/*
 * Turns text into a list of entity matches by running recognizers over it and then cleaning up
 * what they found. analyze gathers every recognizer's results, lets LemmaContextAwareEnhancer
 * adjust them with surrounding context, drops duplicates through RecognizerTools and filters by a
 * score threshold. removeConflicts is a separate step that reduces a result list to
 * non-overlapping spans ordered by start, the shape MaskingEngine needs for its back-to-front
 * replacement.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.ai.gai.core.trust.tools.RecognizerTools;

/**
 * 实体识别引擎
 *
 */
public class RecognizerEngine {

    /**
     * A null entityTypeList selects every recognizer from the factory, and recognizers that return
     * null or an empty list add nothing. The list is returned in score-descending order, since
     * removeDuplicates emits results in that order and removeLowScores keeps it.
     */
    public List<RecognizerResult> analyze(String text, float scoreThreshold,
        List<EntityType> entityTypeList) {
        List<AbcRecognizer> recognizerList;
        if (entityTypeList == null) {
            recognizerList = RecognizerFactory.getInstance().getAllRecognizerList();
        } else {
            recognizerList = RecognizerFactory.getInstance().getRecognizerList(entityTypeList);
        }

        List<RecognizerResult> results = new ArrayList<>();
        for (AbcRecognizer recognizer : recognizerList) {
            List<RecognizerResult> currentResults = recognizer.analyze(text);
            if (currentResults == null || currentResults.isEmpty()) {
                continue;
            }
            results.addAll(currentResults);
        }

        // 使用上下文信息增强实体识别结果
        results = enhanceUsingContext(text, results, recognizerList);

        // 去除重复的结果，保留实体类型相同、得分最大、范围最大的结果
        results = RecognizerTools.removeDuplicates(results);

        // 去除得分太低的识别结果
        results = this.removeLowScores(results, scoreThreshold);
        return results;
    }

    /**
     * 移除结果中相互重叠的识别结果<br>
     * <pre>
     * 位置完全相同或部分重叠时，仅保留分数高的；
     * 被包含的结果先移出，最后若与剩余结果不重叠则再加回。
     * </pre>
     *
     * @param analyzerResults 识别结果
     * @return 按开始位置排序的无重叠结果
     */
    public List<RecognizerResult> removeConflicts(List<RecognizerResult> analyzerResults) {
        // Works on a copy so the caller's list is neither reordered nor shortened.
        List<RecognizerResult> tmpAnalyzerResults = new ArrayList<>(analyzerResults);
        RecognizerTools.sortStartEnd(tmpAnalyzerResults);

        int elementsLength = tmpAnalyzerResults.size();
        int index = 0;
        List<RecognizerResult> otherElements = new ArrayList<>();
        // index only moves forward when the pair does not overlap. After a removal the same index
        // is checked again against whatever now follows it, and elementsLength tracks the
        // shrinking list.
        while (index < elementsLength - 1) {
            RecognizerResult currentEntity = tmpAnalyzerResults.get(index);
            RecognizerResult nextEntity = tmpAnalyzerResults.get(index + 1);

            boolean removeLowScore = false;
            // 没有重叠，比较下一个
            if (currentEntity.getEnd() <= nextEntity.getStart()) {
                index += 1;
                continue;
            } else if (currentEntity.equalIndices(nextEntity)) {
                // 场景1：开始位置和结束位置都一样，移除得分低的
                removeLowScore = true;
                // 场景2，移除被包含的结果
            } else if (currentEntity.contains(nextEntity)) {
                // A contained result is set aside without comparing scores. With (0,10,score 0.5)
                // and (2,4,score 0.9), the inner span leaves the list and comes back later only if
                // nothing kept overlaps it.
                otherElements.add(nextEntity);
                tmpAnalyzerResults.remove(index + 1);
                elementsLength -= 1;
                continue;
                // 场景3，比如当前结果和下一个结束位置已经有了重叠
            } else if (nextEntity.getStart() < currentEntity.getEnd()) {
                removeLowScore = true;
            }

            // 将现有数据和移除的数据做相应的处理
            if (removeLowScore) {
                // On equal scores the current result wins, which by the sort is the earlier one,
                // or the longer one when both start at the same position.
                if (currentEntity.getScore() >= nextEntity.getScore()) {
                    tmpAnalyzerResults.remove(nextEntity);
                    otherElements.add(nextEntity);
                } else {
                    tmpAnalyzerResults.remove(currentEntity);
                    otherElements.add(currentEntity);
                }
                elementsLength -= 1;
            }

        }

        // Removed results are re-offered highest score first, so one that is re-added can block a
        // lower-scoring one that overlaps it.
        RecognizerTools.sortScoreStartEnd(otherElements);

        // 最后，若移除的数据和剩余的数据存在重叠，则移除该数据，否则增加
        otherElements.forEach(otherElement -> {
            // Each re-offered result is checked against the list as it grows, so two removed
            // results that overlap each other are never both re-added.
            if (!isResultConflictedWithOtherElements(tmpAnalyzerResults, otherElement)) {
                tmpAnalyzerResults.add(otherElement);
            }
        });

        // Re-added results land at the end, so a final sort by start restores position order.
        tmpAnalyzerResults.sort(Comparator.comparingInt(RecognizerResult::getStart));
        return tmpAnalyzerResults;
    }

    /**
     * 判断otherElements是否与结果重叠
     *
     * @param otherElements 已有结果
     * @param result 待判断的结果
     */
    private boolean isResultConflictedWithOtherElements(List<RecognizerResult> otherElements,
        RecognizerResult result) {
        // Returns true as soon as any listed result overlaps result. Spans that only touch, such
        // as (0,5) and (5,9), do not count because 5 > 5 is false.
        for (RecognizerResult otherElement : otherElements) {
            RecognizerResult anchor;
            RecognizerResult base;
            // 按开始位置排列，若靠前者的结束位置大于靠后者的开始位置，则认为存在重叠
            if (otherElement.getStart() <= result.getStart()) {
                anchor = otherElement;
                base = result;
            } else {
                anchor = result;
                base = otherElement;
            }
            if (anchor.getEnd() > base.getStart()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 移除低于设定阈值的结果
     *
     * @param results
     * @param scoreThreshold
     * @return
     */
    private List<RecognizerResult> removeLowScores(List<RecognizerResult> results,
        float scoreThreshold) {
        List<RecognizerResult> rtn = new ArrayList<>();
        for (RecognizerResult result : results) {
            // The threshold is inclusive: with 0.5, a score of exactly 0.5 is kept.
            if (result.getScore() >= scoreThreshold) {
                rtn.add(result);
            }
        }
        return rtn;
    }

    /**
     * 使用上下文信息增强实体识别的得分
     * @param rawResults
     * @param recognizers
     */
    private List<RecognizerResult> enhanceUsingContext(String text,
        List<RecognizerResult> rawResults, List<AbcRecognizer> recognizers) {
        List<RecognizerResult> results = new ArrayList<>(rawResults);

        LemmaContextAwareEnhancer contextAwareEnhancer = new LemmaContextAwareEnhancer();
        results = contextAwareEnhancer.enhanceUsingContext(text, results, recognizers);

        return results;
    }


}
