package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.Pattern;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.ai.gai.core.trust.tools.RecognizerTools;

/**
 * 基于信用卡/银行账号等数字类敏感信息的规则识别类
 *
 */
public class NumberRecognizer extends AbcRecognizer{

    private final List<Pattern> patterns;

    public NumberRecognizer(String name, EntityType supportedEntity, List<String> supportedLanguage, List<String> context) {
        super(name, supportedEntity, supportedLanguage, context);
        // Always non-null, so analyze only needs the empty check.
        this.patterns = new ArrayList<>(2);
    }

    public void addPattern(String regex, float score){
        patterns.add(new Pattern(regex, score));
    }

    /**
     * Entries are copied into this recognizer's own list. The list passed in is not kept.
     */
    public void addPattern(List<Pattern> patterns){
        this.patterns.addAll(patterns);
    }

    @Override
    public List<RecognizerResult> analyze(String text) {
        if(patterns != null && !patterns.isEmpty()){
            return analyzePatterns(text);
        }
        return Collections.emptyList();
    }

    /**
     * Each pattern scans the whole text separately; hits from all patterns are merged and then
     * deduplicated.
     */
    private List<RecognizerResult> analyzePatterns(String text) {
        List<RecognizerResult> results = new ArrayList<>();
        for (Pattern pattern : patterns) {
            //An optional literal "\t" or "\n" escape sequence before the match is allowed and stripped below
            String patternString = "(?:\\\\t|\\\\n){0,1}" + pattern.getRegex();
            java.util.regex.Pattern rePattern = java.util.regex.Pattern.compile(patternString);
            Matcher matcher = rePattern.matcher(text);
            int index = 0; //position to resume searching from
            while(matcher.find(index)){
                int start = matcher.start();
                int end = matcher.end();
                // Moving on by one position lets a rejected candidate be retried from the next
                // character. find(int) resets the matcher each time.
                index = start + 1;
                String currentMatch = text.substring(start, end);
                if(currentMatch.startsWith("\\t") || currentMatch.startsWith("\\n")){
                    start += 2;
                    index = start + 1; //skip the two-character escape sequence at the beginning of the match
                    currentMatch = text.substring(start, end);
                }
                // Also covers zero-length matches; index has already advanced, so the loop cannot
                // stall.
                if(currentMatch.isEmpty()){
                    continue;
                }
                float score = pattern.getScore();
                // Neighbour checks use the offsets after the escape prefix has been stripped.
                boolean invalidate = invalidateResult(text, currentMatch, start, end);
                if (invalidate) {
                    continue;
                }
                RecognizerResult patternResult = new RecognizerResult(getSupportedEntity(), currentMatch, start, end, score);
                patternResult.setRecognizerId(this.getId());

                // Scores of 0 or below are dropped. A kept hit resumes the scan at its end, so the
                // same pattern never yields overlapping hits.
                if(patternResult.getScore() > MIN_SCORE) {
                    index = end; //Indicates that this match has been read and kept, and the next match can be read from the last position
                    results.add(patternResult);
                }
            }
        }
        results = RecognizerTools.removeDuplicates(results);
        return results;
    }


    /**
     * A match is rejected if it is next to %, a math symbol or a Latin letter, or is followed by a
     * digit. A digit before it is allowed here, and a literal "\t" or "\n" before it is a boundary.
     */
    protected boolean invalidateResult(String text, String match, int start, int end) {
        if(start > 0 && !text.startsWith("\\t", start - 2) && !text.startsWith("\\n", start - 2)){
            char previousChar = text.charAt(start - 1);
            if(isInvalidPunctuationSymbol(previousChar) || isLatinLetter(previousChar)){
                return true;
            }
        }
        if(end < text.length()){
            char nextChar = text.charAt(end);
            if(isInvalidPunctuationSymbol(nextChar) || isLatinLetter(nextChar) || isNumber(nextChar)){
                return true;
            }
        }

        return false;
    }

    /**
     * 判断字符是否为无效符号
     * @param character 字符
     * @return true-无效符号
     */
    protected static boolean isInvalidPunctuationSymbol(char character){
        //百分号或数学符号（Unicode 类型 25）视为无效
        return character == '%' || Character.getType(character) == Character.MATH_SYMBOL;
    }

    /**
     * True only for letters or non-spacing marks in the Latin and combining-diacritic blocks. For
     * example, 'a' and 'é' are true, while '中' and '5' are false.
     */
    protected static boolean isLatinLetter(char letter){
        if(!Character.isLetter(letter) && Character.getType(letter) != Character.NON_SPACING_MARK){
            return false;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(letter);
        return block.equals(Character.UnicodeBlock.BASIC_LATIN) ||
                block.equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT) ||
                block.equals(Character.UnicodeBlock.LATIN_EXTENDED_A) ||
                block.equals(Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL) ||
                block.equals(Character.UnicodeBlock.LATIN_EXTENDED_B) ||
                block.equals(Character.UnicodeBlock.COMBINING_DIACRITICAL_MARKS);
    }

    /**
     * 判断字符是否为数字
     * @param character 字符
     * @return true-数字
     */
    protected static boolean isNumber(char character){
        // ASCII digits only; full-width digits are not counted.
        return character >= '0' && character <= '9';
    }

}
