/*
 * Payload of the getChatInfo action: ResultVoHelper.buildGetChatInfo creates it through the
 * constructor, so all three strings are set at creation, though setters allow later changes.
 */
package kd.ai.gai.core.domain.vo;

public class GetChatInfoData {

    private String llm;
    private String promptTemplate;
    private String llmStyle;

    /**
     * Parameter order is llm, promptTemplate, llmStyle; swapping the last two still compiles
     * because both are Strings.
     */
    public GetChatInfoData(String llm, String promptTemplate, String llmStyle) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }
}
