/*
 * Base type for recognizers that each report one entity type found in text. Every instance carries
 * a random UUID id, a name, its languages and its context words, and its default analyze finds
 * nothing. Subclasses override analyze and tag each result with getId, which is how a context
 * enhancer later finds the recognizer behind a result.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.RecognizerResult;

public abstract class AbcRecognizer {
    /**
     * Score bounds; the shown subclasses keep a match only when its score is strictly above
     * MIN_SCORE.
     */
    public static final float MIN_SCORE = 0;
    public static final float MAX_SCORE = 1;

    private final String id;
    private final String name;
    private final EntityType supportedEntity;
    private final List<String> supportedLanguage;
    private List<String> context;

    public AbcRecognizer(String name, EntityType supportedEntity, List<String> supportedLanguage, List<String> context) {
        // A fresh random id per instance, so two recognizers built with the same name still have
        // distinct ids.
        id = UUID.randomUUID().toString();
        this.name = name;
        this.supportedEntity = supportedEntity;
        this.supportedLanguage = supportedLanguage;
        this.context = context;
    }

    public String getId() {
        return id;
    }

    public List<String> getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public EntityType getSupportedEntity() {
        return supportedEntity;
    }

    public List<String> getSupportedLanguage() {
        return supportedLanguage;
    }

    public List<RecognizerResult> analyze(String text) {
        return Collections.emptyList();
    }
}
