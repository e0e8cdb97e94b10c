/*
 * Holds the masked text and the set of real-to-fake pairs. setInfos stores the given set itself,
 * so later additions through getInfos go into that set.
 */
package kd.ai.gai.core.trust.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 文本脱敏的结果
 */
public class MaskingResult {
    /** 实体脱敏的信息 */
    private Set<MaskingInfo> infos = new HashSet<>(1);
    /** 脱敏后的文本 */
    private String maskingText;

    public Set<MaskingInfo> getInfos() {
        return infos;
    }

    public void setInfos(Set<MaskingInfo> infos) {
        this.infos = infos;
    }

    public String getMaskingText() {
        return maskingText;
    }

    public void setMaskingText(String maskingText) {
        this.maskingText = maskingText;
    }
}
