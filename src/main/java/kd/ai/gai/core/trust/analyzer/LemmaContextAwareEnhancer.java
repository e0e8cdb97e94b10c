/*
 * Raises the score of recognizer results when words near the match appear in the recognizer's
 * context list. Nearness is judged on jieba tokens of the whole text. For each result not yet
 * enhanced, enhanceUsingContext finds the token at the result's start offset. It then gathers up
 * to contextPrefixCount non-stop-word tokens before it and contextSuffixCount after it, and looks
 * for any of them in the context. A hit adds a fixed factor, floors the score at a minimum, caps
 * it at 1 and marks the result enhanced, so it is never boosted twice. The setters change these
 * tuning values for all later calls.
 */
package kd.ai.gai.core.trust.analyzer;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.Lemma;
import kd.ai.gai.core.trust.model.RecognizerResult;

/**
 * Enhances the confidence score of a recognized entity based on its context.
 * 提升文本中识别到敏感词汇得分的方法
 *
 */
public class LemmaContextAwareEnhancer {
    /**
     * Amount added to a result's score on a context hit; defaults to 0.35.
     */
    private float contextSimilarityFactor;
    private float minScoreWithContextSimilarity;
    /**
     * Default window is five keyword tokens before the match and none after it, so by default only
     * preceding words can support a match.
     */
    private int contextPrefixCount;
    private int contextSuffixCount;

    public LemmaContextAwareEnhancer() {
        contextSimilarityFactor = 0.35f;
        minScoreWithContextSimilarity = 0.4f;
        contextPrefixCount = 5;
        contextSuffixCount = 0;
    }

    public void setContextSimilarityFactor(float contextSimilarityFactor) {
        this.contextSimilarityFactor = contextSimilarityFactor;
    }

    public void setMinScoreWithContextSimilarity(float minScoreWithContextSimilarity) {
        this.minScoreWithContextSimilarity = minScoreWithContextSimilarity;
    }

    public void setContextPrefixCount(int contextPrefixCount) {
        this.contextPrefixCount = contextPrefixCount;
    }

    public void setContextSuffixCount(int contextSuffixCount) {
        this.contextSuffixCount = contextSuffixCount;
    }

    /**
     * Process the given text and return a list of tokens.
     *
     * @param text The text to analyze.
     * @return The list of tokens.
     */
    private List<Lemma> processText(String text) {
        // A new segmenter is built on every call. SEARCH mode can also emit sub-words of longer
        // words, so tokens may overlap and one offset can begin several tokens.
        JiebaSegmenter segmenter = new JiebaSegmenter();
        List<SegToken> segTokenList = segmenter.process(text, JiebaSegmenter.SegMode.SEARCH);
        List<Lemma> rtn = new ArrayList<>(segTokenList.size());
        for(SegToken segToken : segTokenList) {
            Lemma lemma = new Lemma(segToken.word, segToken.startOffset, segToken.endOffset);
            rtn.add(lemma);
        }
        return rtn;
    }


    /**
     * Enhances the confidence score of results whose surrounding words match the recognizer's context.
     *
     * @param text             被扫描的文本。
     * @param results          被加强的结果。
     * @param recognizers 所使用的识别器。
     * @return 经过增强后结果列表     */
    public List<RecognizerResult> enhanceUsingContext(String text,
                                                      List<RecognizerResult> results,
                                                      List<AbcRecognizer> recognizers) {
        // Results name their recognizer only by id, so ids are mapped to recognizers; if two
        // recognizers share an id, the later one wins.
        Map<String, AbcRecognizer> recognizerMap = new HashMap<>(recognizers.size());
        for (AbcRecognizer recognizer : recognizers) {
            recognizerMap.put(recognizer.getId(), recognizer);
        }
        // Segmented once per call and shared by every result.
        List<Lemma> lemmas = this.processText(text);
        for (RecognizerResult result : results) {
            // Already enhanced results and results with no recognizer id keep their score
            // unchanged.
            if (result.isEnhanced() || result.getRecognizerId() == null){
                continue;
            }
            AbcRecognizer recognizer = recognizerMap.get(result.getRecognizerId());
            // A recognizer that is not in the given list, or that has no context words, cannot
            // boost anything.
            if (recognizer == null || recognizer.getContext() == null || recognizer.getContext().isEmpty()) {
                continue;
            }

            List<String> surroundingWords = this.extractSurroundingWords(lemmas, result.getEntityType(),
                    result.getText(), result.getStart());
            int supportiveWordIndex = this.findSupportiveWordIndexInContext(surroundingWords, recognizer.getContext());
            if (supportiveWordIndex > -1) {
                // Example: 0.4 + 0.35 = 0.75 stays as is; 0.01 + 0.35 = 0.36 is raised to 0.4; 0.8
                // + 0.35 = 1.15 is capped at 1.0.
                float score = result.getScore() + contextSimilarityFactor;
                //Keep the enhanced score between the configured minimum and 1
                score = Float.max(score, minScoreWithContextSimilarity);
                score = Float.min(score, 1.0f);
                result.setScore(score);
                result.setEnhanced(true);
            }
        }

        return results;
    }


    /**
     * Returns the position of the first surrounding word found in the recognizer's context, or -1.
     * Matching is exact string equality through List.contains, and the caller only tests whether
     * the result is above -1.
     */
    private int findSupportiveWordIndexInContext(List<String> contextList, List<String> recognizerContextList) {
        int rtn = -1;
        if(contextList == null || recognizerContextList == null){
            return rtn;
        }
        int len = contextList.size();
        for(int i = 0; i < len; i++){
            if(recognizerContextList.contains(contextList.get(i))) {
                rtn = i;
                break;
            }
        }
        return rtn;
    }

    /**
     * Keeps each token word that StopWords does not flag, in token order, duplicates included.
     */
    private List<String> processKeyWords(List<Lemma> lemmas) {
        List<String> rtn = new ArrayList<>(lemmas.size());
        for(Lemma lemma : lemmas) {
            if(StopWords.getInstance().isStopWord(lemma.getWord())) {
                continue;
            }
            rtn.add(lemma.getWord());
        }
        return rtn;
    }


    /**
     * Both walks start at the matched token itself, backward going left and forward going right,
     * so that token can appear in both lists. The LinkedHashSet merges them, drops repeats and
     * keeps the order of first appearance, backward words first.
     */
    private List<String> extractSurroundingWords(List<Lemma> lemmas, EntityType entityType, String word, int start) {
        int tokenIndex = this.findIndexOfMatchToken(word, start, lemmas);
        List<String> keywords = this.processKeyWords(lemmas);
        int prefixCount = contextPrefixCount;
        if(entityType == EntityType.SYSTEM_ID && prefixCount > 2){ // system ID so token is long, so we limit backwards looking
            prefixCount = 2;
        }
        List<String> backwardContext = this.addNWordsBackward(tokenIndex, prefixCount, lemmas, keywords);
        List<String> forwardContext = this.addNWordsForward(tokenIndex, contextSuffixCount, lemmas, keywords);

        Set<String> contextSet = new LinkedHashSet<>();
        contextSet.addAll(backwardContext);
        contextSet.addAll(forwardContext);
        return new ArrayList<>(contextSet);
    }



    /**
     * Scans tokens from the left and returns the first one that starts at start or whose end
     * (start plus word length) lies past start. Example: tokens spanning 0-2 and 2-5 with start 3
     * give index 1. Throws IllegalArgumentException when start is at or beyond every token's end.
     */
    private int findIndexOfMatchToken(String word, int start, List<Lemma> lemmas) {
        boolean found = false;
        int i = -1;
        for (i = 0; i < lemmas.size(); i++) {
            if (lemmas.get(i).getStart() == start
                    || start < lemmas.get(i).getStart() + lemmas.get(i).getWord().length()) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new IllegalArgumentException(
                    "Did not find word '" + word + "' in the list of tokens although it is expected to be found");
        }
        return i;
    }

    private List<String> addNWords(int index, int nWords,
                                   List<Lemma> lemmas, List<String> keywords, boolean isBackward) {
        List<String> contextWords = new ArrayList<>();
        int remaining = nWords + 1; // add one for current token
        // Example: index 4, nWords 2, backward: visits tokens 4, 3, 2 and so on until three
        // keyword tokens are taken or index 0 is passed. The matched token uses one of the slots
        // only if it is itself a keyword.
        for(int i = index; i >= 0 && i < lemmas.size() && remaining > 0; i = isBackward ? i - 1 : i + 1) {
            // words that are not keywords (e.g. stop words) are skipped and not counted
            String lowerLemma = lemmas.get(i).getWord().toLowerCase();
            if (keywords.contains(lowerLemma)) {
                contextWords.add(lowerLemma);
                remaining--;
            }
        }
        return contextWords;
    }

    private List<String> addNWordsForward(int index, int nWords, List<Lemma> lemmas, List<String> keywords) {
        return this.addNWords(index, nWords, lemmas, keywords, false);
    }

    private List<String> addNWordsBackward(int index, int nWords, List<Lemma> lemmas, List<String> keywords) {
        return this.addNWords(index, nWords, lemmas, keywords, true);
    }


}
