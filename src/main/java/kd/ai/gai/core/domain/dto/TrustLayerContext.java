/*
 * Carries the masking settings for one pass through the trust layer: an on/off switch that starts
 * false, a set of MaskingInfo entries and a list of EntityType values, all read and replaced
 * through plain accessors.
 */
package kd.ai.gai.core.domain.dto;

import java.util.List;
import java.util.Set;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;

public class TrustLayerContext {
    /**
     * Despite the name this is a Set, so entries equal under MaskingInfo's equality are held once.
     */
    private Set<MaskingInfo> maskingInfoList;
    private List<EntityType> entityTypeList;
    private boolean enableMasking = false;

    public boolean isEnableMasking() {
        return enableMasking;
    }

    public void setEnableMasking(boolean enableMasking) {
        this.enableMasking = enableMasking;
    }

    public Set<MaskingInfo> getMaskingInfoList() {
        return maskingInfoList;
    }

    public void setMaskingInfoList(Set<MaskingInfo> maskingInfoList) {
        this.maskingInfoList = maskingInfoList;
    }

    public List<EntityType> getEntityTypeList() {
        return entityTypeList;
    }

    public void setEntityTypeList(List<EntityType> entityTypeList) {
        this.entityTypeList = entityTypeList;
    }
}
