/*
 * Pairs an entity's original text and type with the fake value that replaces it. All three fields
 * are set through setters and all three count in equality and hashing, so two infos for the same
 * text and type but different fakes are different.
 */
package kd.ai.gai.core.trust.model;

import java.util.Objects;

/**
 * 一个实体的脱敏信息：原文、类型和替换用的假值。
 */
public class MaskingInfo {
    /** 原文 */
    private String text;
    /** 实体类型 */
    private EntityType entityType;
    /** 假值 */
    private String fakeValue;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getFakeValue() {
        return fakeValue;
    }

    public void setFakeValue(String fakeValue) {
        this.fakeValue = fakeValue;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the type by reference and the two strings with Objects.equals, so a null text
        // or fake value on both sides matches.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MaskingInfo that = (MaskingInfo) o;
        return Objects.equals(text, that.text) && entityType == that.entityType
                && Objects.equals(fakeValue, that.fakeValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal infos share a hash; a setter
        // call on an info held in a hash set or map changes its hash.
        return Objects.hash(text, entityType, fakeValue);
    }
}
