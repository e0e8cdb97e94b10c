/*
 * Fluent builder that collects a name, entity type, languages, context words and scored regexes.
 * It builds a PatternRecognizer, or a NumberRecognizer once numberRecognizer() has been called.
 * Lists start empty, and each add method appends and returns the builder, so calls can be chained
 * in any order before build.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.Pattern;

public class PatternRecognizerBuilder {
    private final List<Pattern> patterns;
    private final String name;
    private final EntityType supportedEntity;
    private final List<String> supportedLanguage;
    private final List<String> context;

    private boolean isNumberRecognizer;

    private PatternRecognizerBuilder(String name, EntityType supportedEntity) {
        patterns = new ArrayList<>(1);
        supportedLanguage = new ArrayList<>(1);
        context = new ArrayList<>(1);
        isNumberRecognizer = false;
        this.name = name;
        this.supportedEntity = supportedEntity;
    }

    public static PatternRecognizerBuilder newBuilder(String name, EntityType supportedEntity) {
        return new PatternRecognizerBuilder(name, supportedEntity);
    }

    public PatternRecognizerBuilder addSupportedLanguage(String... lang) {
        Collections.addAll(supportedLanguage, lang);
        return this;
    }

    public PatternRecognizerBuilder addPattern(String regex, float score) {
        patterns.add(new Pattern(regex, score));
        return this;
    }

    public PatternRecognizerBuilder addContext(String... context) {
        Collections.addAll(this.context, context);
        return this;
    }

    /**
     * Only changes which type build produces; it can be called at any point before build.
     */
    public PatternRecognizerBuilder numberRecognizer() {
        isNumberRecognizer = true;
        return this;
    }

    /**
     * Language and context lists are passed by reference in both branches, so later adds on this
     * builder also change the built recognizer. A PatternRecognizer also keeps the builder's
     * pattern list itself, while NumberRecognizer copies the patterns into its own list.
     */
    public AbcRecognizer build() {
        if(isNumberRecognizer){
            NumberRecognizer recognizer = new NumberRecognizer(name, supportedEntity, supportedLanguage, context);
            recognizer.addPattern(this.patterns);
            return recognizer;
        }
        return new PatternRecognizer(name, supportedEntity, supportedLanguage, patterns, context);
    }

}
