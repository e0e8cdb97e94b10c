/*
 * Read-only record of a split sentence: its page number, its text and a completeness flag. All
 * three are fixed in the constructor and there are no setters.
 */
package kd.ai.gai.core.rag;

/**
 * 切分出的一句话。complete 为假时句子在本页末尾未结束，会与下一段拼接。
 */
public class Sentence {

    private int page;

    private String content;

    private boolean complete;

    public Sentence(int page, String content, boolean complete) {
        this.page = page;
        this.content = content;
        this.complete = complete;
    }

    public int getPage() {
        return page;
    }

    public String getContent() {
        return content;
    }

    public boolean isComplete() {
        return complete;
    }
}
