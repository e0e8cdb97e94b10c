/*
 * Carries one recognized entity with a half-open span and a score that can be raised later. The
 * enhanced flag and the recognizer id are set only after construction. contains and equalIndices
 * look at spans alone, so overlapping results of different types or scores can be compared;
 * equality also ignores the enhanced flag.
 */
package kd.ai.gai.core.trust.model;

import java.util.Objects;

/**
 * 识别出的一个实体：类型、文本、位置 [start, end) 和得分。
 */
public class RecognizerResult {
    /** 实体类型 */
    private EntityType entityType;
    /** 实体文本 */
    private String text;
    /** 开始位置 */
    private int start;
    /** 结束位置（不含） */
    private int end;
    /** 得分 */
    private float score;
    /** 是否已经按上下文增强过得分 */
    private boolean enhanced;
    /** 识别器id */
    private String recognizerId;

    public RecognizerResult(EntityType entityType, String text, int start, int end, float score) {
        this.entityType = entityType;
        this.text = text;
        this.start = start;
        this.end = end;
        this.score = score;
    }

    /**
     * 本结果的范围是否包含另一个结果的范围
     */
    public boolean contains(RecognizerResult other) {
        // Because end is exclusive, [3, 7) contains [3, 7) and [4, 6) but not [5, 8); equal spans
        // contain each other both ways.
        return this.start <= other.start && other.end <= this.end;
    }

    /**
     * 开始和结束位置是否都相同
     */
    public boolean equalIndices(RecognizerResult other) {
        // Two results with equal indices also pass contains both ways, so this check tells exact
        // coincidence apart from nesting.
        return this.start == other.start && this.end == other.end;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        // The score takes part in equals and hashCode, so changing it on a result held in a hash
        // set or map changes its hash.
        this.score = score;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    public String getRecognizerId() {
        return recognizerId;
    }

    public void setRecognizerId(String recognizerId) {
        this.recognizerId = recognizerId;
    }

    /**
     * Equal when type, text, span and score are equal. Which recognizer found it does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecognizerResult that = (RecognizerResult) o;
        // Scores go through Float.compare, so NaN equals NaN and 0.0f differs from -0.0f, which
        // keeps equals in line with hashCode boxing the float.
        return start == that.start && end == that.end && Float.compare(score, that.score) == 0
                && entityType == that.entityType && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityType, text, start, end, score);
    }
}
