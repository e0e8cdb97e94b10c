package kd.ai.gai.core.agent.entity;

/**
 * Model names sent to the Moonshot API for the matching LLM numbers.
 */
public enum ModelName {

    MOONSHOT_V1_8K("moonshot-v1-8k"),
    MOONSHOT_V1_32K("moonshot-v1-32k"),
    MOONSHOT_V1_128K("moonshot-v1-128k"),
    ;

    private final String modelName;

    ModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
