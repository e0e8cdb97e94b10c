/*
 * Finds digit runs shaped like card numbers with nine regexes, each scored 0.4, for English and
 * Chinese text. Chinese and English banking words serve as context words. The boundary check is
 * stricter about digits than the inherited one: a digit on either side of a match rejects it.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.Arrays;

import kd.ai.gai.core.trust.model.EntityType;

public class CreditCardRecognizer extends NumberRecognizer{

    public CreditCardRecognizer(String name) {
        super(name, EntityType.CREDIT_CARD, Arrays.asList("en", "zh"), Arrays.asList("信用卡", "银行卡号", "bank", "银行"));
        addPattern("(?:(36\\d{2}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{2}))", 0.4f);
        addPattern("(?:(36\\d{4}[- ]\\d{8}))", 0.4f);
        addPattern("(?:(37\\d{2}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{3}))", 0.4f);
        addPattern("(?:(37\\d{2}[- ]\\d{6}[- ]?\\d{5}))", 0.4f);
        addPattern("(?:(37\\d{4}[- ]\\d{9}))", 0.4f);
        addPattern("(?:(1\\d{3}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{2,3}))", 0.4f);
        addPattern("(?:(1\\d{5}[- ]\\d{10}[- ]?\\d{2,3}))", 0.4f);
        addPattern("(?:([345689]\\d{3}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}([- ]?\\d{1,3})?))", 0.4f);
        addPattern("(?:([345689]\\d{5}[- ]\\d{10}([- ]?\\d{1,3})?))", 0.4f);
    }

    @Override
    protected boolean invalidateResult(String text, String match, int start, int end) {
        boolean bInvalid = false;
        if (start > 0) {
            char previousChar = text.charAt(start - 1);
            bInvalid = isInvalidPunctuationSymbol(previousChar) || isNumber(previousChar);
        }
        if (end < text.length()) {
            char nextChar = text.charAt(end);
            bInvalid = bInvalid || isInvalidPunctuationSymbol(nextChar) ||
                    isNumber(nextChar);
        }
        return bInvalid;
    }
}
