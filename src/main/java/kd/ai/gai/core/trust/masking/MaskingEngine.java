/*
 * Replaces recognized entity spans in a text with fake values and can later restore them. masking
 * walks the results back to front, picks a fake value per span through findOrGenFakeVal and
 * records each real/fake pair in a MaskingResult. deMasking uses such recorded pairs to swap fake
 * values found in a text back to the real ones. Both expect spans sorted by start and
 * non-overlapping, as removeConflicts produces, because each replacement changes the text length
 * only after the span it edits.
 */
package kd.ai.gai.core.trust.masking;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.ai.gai.core.trust.model.MaskingResult;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.bos.util.StringUtils;

public class MaskingEngine {

    /**
     * Reuses the fake already recorded for the same type and real text, so repeated values mask
     * consistently. Otherwise it draws new fakes until one is absent from allVal, which holds all
     * real texts and used fakes, so a fake never collides with either. An empty fake ends the loop
     * at once.
     */
    private String findOrGenFakeVal(String realVal, EntityType entityType, Set<String> allVal, MaskingResult maskingResult) {
        for (MaskingInfo maskingInfo: maskingResult.getInfos()) {
            if (entityType == maskingInfo.getEntityType() && realVal.equals(maskingInfo.getText())) {
                return maskingInfo.getFakeValue();
            }
        }
        String fakeValue;
        do {
            fakeValue = Faker.fakeByType(entityType);
        } while (StringUtils.isNotEmpty(fakeValue) && !allVal.add(fakeValue));
        return fakeValue;
    }

    /**
     * 脱敏，并返回脱敏后的结果，注意文本替换需要从后向前进行，以免影响前面实体的位置
     * @param text 文本
     * @param analyzeResult 文本中的实体以及实体的位置
     * @return
     */
    public MaskingResult masking(String text, List<RecognizerResult> analyzeResult) {
        return masking(text, analyzeResult, null);
    }

    /**
     * 脱敏，并返回脱敏后的结果，注意文本替换需要从后向前进行，以免影响前面实体的位置
     * @param text 文本
     * @param analyzeResult 文本中的实体以及实体的位置
     * @param maskingInfos 之前脱敏的信息
     * @return
     */
    public MaskingResult masking(String text, List<RecognizerResult> analyzeResult, Set<MaskingInfo> maskingInfos) {
        Set<String> allVal = new HashSet<>(analyzeResult.size());
        for (RecognizerResult result: analyzeResult) {
            allVal.add(result.getText());
        }

        // 记录替换后的字符串
        String resultText = text;

        MaskingResult maskingResult = new MaskingResult();
        if (maskingInfos != null) {
            // The caller's set becomes the result's info set, so new pairs are added to it
            // directly, and its fakes are reserved in allVal.
            maskingResult.setInfos(maskingInfos);
            for (MaskingInfo maskingInfo: maskingInfos) {
                allVal.add(maskingInfo.getFakeValue());
            }
        }

        for (int i = analyzeResult.size() - 1; i >= 0; i--) {
            RecognizerResult result = analyzeResult.get(i);
            EntityType entityType = result.getEntityType();
            String fakeValue = findOrGenFakeVal(result.getText(), entityType, allVal, maskingResult);
            if (StringUtils.isEmpty(fakeValue)) {
                continue;
            }
            // Replacing from the last span backwards keeps the start and end offsets of earlier
            // spans valid.
            resultText = resultText.substring(0, result.getStart()) + fakeValue + resultText.substring(result.getEnd());

            MaskingInfo maskingInfo = new MaskingInfo();
            maskingInfo.setText(result.getText());
            maskingInfo.setEntityType(entityType);
            maskingInfo.setFakeValue(fakeValue);
            maskingResult.getInfos().add(maskingInfo);
        }

        maskingResult.setMaskingText(resultText);
        return maskingResult;
    }

    /**
     * 恢复脱敏数据
     * @param text 文本
     * @param analyzeResult 要恢复的实体以及实体的位置
     * @param maskingInfoList 之前的脱敏数据
     * @return
     */
    public String deMasking(String text, List<RecognizerResult> analyzeResult, Set<MaskingInfo> maskingInfoList) {
        String resultText = text;

        for (int i = analyzeResult.size() - 1; i >= 0; i--) {
            RecognizerResult result = analyzeResult.get(i);
            EntityType entityType = result.getEntityType();
            String fakeValue = result.getText();
            boolean found = false;
            String realValue = "";
            for (MaskingInfo maskingInfo: maskingInfoList) {
                if (entityType == maskingInfo.getEntityType() && fakeValue.equals(maskingInfo.getFakeValue())) {
                    realValue = maskingInfo.getText();
                    found = true;
                    break;
                }
            }
            // A span with no recorded pair of the same type is left untouched.
            if (!found) {
                continue;
            }
            resultText = resultText.substring(0, result.getStart()) + realValue + resultText.substring(result.getEnd());
        }

        return resultText;
    }
}
