/*
 * Finds phone-number shapes with six regexes. These cover eleven-digit mobile numbers written
 * solid (score 0.45) or split by dash or space (0.4), landlines with a leading area code, numbers
 * with a bracketed 86 or 0086 code, and 400 numbers. The boundary check lets the digits 86 or 0086
 * sit right before a match but rejects any other digit run there. A preceding or following % or
 * math symbol, or a following digit, also rejects the match.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.Arrays;
import java.util.Collections;

import kd.ai.gai.core.trust.model.EntityType;

public class PhoneRecognizer extends NumberRecognizer{

    public PhoneRecognizer(String name) {
        super(name, EntityType.PHONE_NUMBER, Collections.singletonList("zh"), Arrays.asList(
                "phone", "number", "telephone", "cell", "cellphone",
                "mobile", "call", "tel", "电话", "号码", "手机", "座机", "总机"
        ));
        addPattern("(13[0-9]|14[5-9]|15[0-35-9]|16[6]|17[0-8]|18[0-9]|19[89])\\d{4}\\d{4}", 0.45f);
        addPattern("(13[0-9]|14[5-9]|15[0-35-9]|16[6]|17[0-8]|18[0-9]|19[89])[- ]\\d{4}[- ]\\d{4}", 0.4f);
        addPattern("((010|02\\d)[- ][1-9]\\d{2,3}[- ]?\\d{4}([- ][0-9]{1,4})?)|(0[1-9]\\d{2}[- ][1-9]\\d{2,3}[- ]?\\d{4}([- ][0-9]{1,4})?)", 0.4f);
        addPattern("([\\(（](?:\\+?|00)86 \\d{2,4}[\\)）]\\d{4}[- ]\\d{4})", 0.4f);
        addPattern("(400[016789][- ]?\\d{3}[- ]?\\d{3})", 0.4f);
        addPattern("(400[- ]?[016789]\\d{2}[- ]?\\d{4})", 0.4f);
    }

    private boolean isAllNumber(String text){
        char[] chars = text.toCharArray();
        for(char ch : chars){
            if(!isNumber(ch)){
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean invalidateResult(String text, String match, int start, int end) {
        boolean bInvalid = false;
        // Matches that open with an ASCII or full-width bracket are exempt from the digit-prefix
        // rule; for the others, the loop counts consecutive digits just before the match.
        if (start > 0 && !match.startsWith("(") && !match.startsWith("（")) {
            int prefix = 0;
            //Condition 1: digits directly before the match are only allowed as a country code prefix (86 or 0086)
            while(start - prefix - 1 >= 0){
                char previousChar = text.charAt(start - prefix - 1);
                if(!isNumber(previousChar)){
                    break;
                }
                prefix++;
            }
            // Example: in "8613812345678" the match "13812345678" starts at 2 with prefix "86", so
            // it is accepted; in "913812345678" the prefix "9" rejects it.
            if(prefix > 0){
                String prefixNumber = text.substring(start - prefix, start);
                bInvalid = !"86".equals(prefixNumber) && !"0086".equals(prefixNumber);
            }

        }
        // Unlike the inherited check, Latin letters on either side do not reject a match here.
        if(start > 0){
            char previousChar = text.charAt(start - 1);
            //Condition 2: the match is invalid if preceded by % or a math symbol
            bInvalid = bInvalid || isInvalidPunctuationSymbol(previousChar);
        }
        if(end < text.length()){
            char nextChar = text.charAt(end); //Condition 3: the match is invalid if followed by %, a math symbol or a digit
            bInvalid = bInvalid || isInvalidPunctuationSymbol(nextChar) || isNumber(nextChar);
        }
        return bInvalid;
    }
}
