/*
 * Finds entities by running each configured regex over the text. An optional deny list of literal
 * words is turned into one more regex. Matches whose pattern score is above zero are returned
 * tagged with this recognizer's id, after duplicate removal. No check is made on the characters
 * next to a match.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.Pattern;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.ai.gai.core.trust.tools.RecognizerTools;

public class PatternRecognizer extends AbcRecognizer{

    private List<Pattern> patterns;
    private List<String> denyList;
    private float denyListScore;


    public PatternRecognizer(String name, EntityType supportedEntity, List<String> supportedLanguage, List<Pattern> patterns, List<String> context) {
        // Delegates with no deny list and a deny-list score of 0, so no extra pattern is added.
        this(name, supportedEntity, supportedLanguage, patterns, context, null, 0);
    }

    public PatternRecognizer(String name, EntityType supportedEntity, List<String> supportedLanguage, List<Pattern> patterns, List<String> context, List<String> denyList, float denyListScore) {
        super(name, supportedEntity, supportedLanguage, context);
        this.patterns = patterns;
        this.denyList = denyList;
        this.denyListScore = denyListScore;

        // The deny-list pattern is appended to the given patterns list itself, so the caller's
        // list grows by one; a null list is replaced by a new one.
        if (denyList != null && !denyList.isEmpty()){
            Pattern denyListPattern = this.denyListToRegex();
            if(this.patterns == null){
                this.patterns = new ArrayList<>(1);
            }
            this.patterns.add(denyListPattern);
        }
    }

    /**
     * Each word is quoted so regex metacharacters match literally, and the words are joined as
     * alternatives. The lookarounds need start of text or a non-word character before a word, and
     * a non-word character or end of text after it. Example: deny list ["abc"] matches in "x abc."
     * but not in "xabc". A denyListScore of 0 makes analyzePatterns drop every deny-list match.
     */
    private Pattern denyListToRegex(){
        List<String> escapedDenyList = new ArrayList<>(denyList.size());
        for(String element : denyList){
            escapedDenyList.add(java.util.regex.Pattern.quote(element));
        }
        String joinedRegex = String.join("|", escapedDenyList);
        String regex = "(?:^|(?<=\\W))(" + joinedRegex + ")(?:(?=\\W)|$)";
        return new Pattern(regex, denyListScore);
    }

    @Override
    public List<RecognizerResult> analyze(String text) {
        if(patterns != null && !patterns.isEmpty()){
            return analyzePatterns(text);
        }
        return Collections.emptyList();
    }

    /**
     * Each pattern is compiled on every call, and matches from all patterns are collected into one
     * list. find(index) restarts the search at index, so the loop chooses where each next search
     * begins.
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
                // Default advance of one character: a match that is not kept lets the next search
                // begin inside it.
                index = start + 1;
                String currentMatch = text.substring(start, end);
                if(currentMatch.startsWith("\\t") || currentMatch.startsWith("\\n")){
                    start += 2;
                    index = start + 1; //skip the two-character escape sequence at the beginning of the match
                    currentMatch = text.substring(start, end);
                }
                // An empty match is skipped, with index already past its start.
                if(currentMatch.isEmpty()){
                    continue;
                }
                float score = pattern.getScore();
                RecognizerResult patternResult = new RecognizerResult(getSupportedEntity(), currentMatch, start, end, score);
                patternResult.setRecognizerId(this.getId());

                // A score at or below MIN_SCORE drops the match, and the search resumes one
                // character after its start.
                if(patternResult.getScore() > MIN_SCORE) {
                    index = end; //Indicates that this match has been read and kept, and the next match can be read from the last position
                    results.add(patternResult);
                }
            }
        }

        // Different patterns can report the same span, so the collected results pass through
        // RecognizerTools.removeDuplicates.
        results = RecognizerTools.removeDuplicates(results);
        return results;
    }

}
