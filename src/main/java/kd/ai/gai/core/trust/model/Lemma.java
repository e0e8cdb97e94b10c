/*
 * Holds one word produced by segmentation with its half-open span in the source text; the values
 * are set once in the constructor and then only read.
 */
package kd.ai.gai.core.trust.model;

/**
 * 分词得到的一个词及其位置 [start, end)
 */
public class Lemma {
    /** 词 */
    private String word;
    /** 开始位置 */
    private int start;
    /** 结束位置（不含） */
    private int end;

    public Lemma(String word, int start, int end) {
        this.word = word;
        this.start = start;
        this.end = end;
    }

    public String getWord() {
        return word;
    }

    public int getStart() {
        return start;
    }
}
