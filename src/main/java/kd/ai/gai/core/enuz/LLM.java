/*
 * Catalogues the chat and embedding models the engine knows. Each has a ModelType, a number string
 * equal to its constant name, a display name and an active flag. parse looks a model up by its
 * number with a linear scan over values() and returns null when nothing matches. EmbeddingModel
 * refers to the embedding entries to attach batching settings to them.
 */
package kd.ai.gai.core.enuz;

@SuppressWarnings("all")
public enum LLM {

    /**
     * Chat models come first and use ModelType.LLM; the last argument is the active flag, and
     * seven of the chat entries set it to false.
     */
    KINGDEE_FINANCE_GPT(ModelType.LLM,"KINGDEE_FINANCE_GPT", "金蝶财务大模型", true),

    TENCENT_HUNYUAN_PRO(ModelType.LLM,"TENCENT_HUNYUAN_PRO", "腾讯混元Pro", true),

    BAIDU_ERNIE_BOT(ModelType.LLM,"BAIDU_ERNIE_BOT", "百度文心一言", false),

    BAIDU_ERNIE_TURBO(ModelType.LLM,"BAIDU_ERNIE_TURBO", "百度文心一言 turbo", true),

    BAIDU_ERNIE_BOT_WITH_SYSTEM(ModelType.LLM,"BAIDU_ERNIE_BOT_WITH_SYSTEM", "百度文心一言(带system角色的高级版)", false),

    BAIDU_ERNIE_BOT_PRO(ModelType.LLM,"BAIDU_ERNIE_BOT_PRO", "百度文心一言 4.0", true),

    AZURE_GPT_35(ModelType.LLM,"AZURE_GPT_35", "Azure OpenAI Service gpt-3.5-turbo", true),

    AZURE_GPT_35_16(ModelType.LLM,"AZURE_GPT_35_16", "Azure OpenAI Service gpt-3.5-16k", false),

    AZURE_GPT_40(ModelType.LLM,"AZURE_GPT_40", "Azure OpenAI Service gpt-4.0", true),

    AZURE_GPT_40_32(ModelType.LLM,"AZURE_GPT_40_32", "Azure OpenAI Service gpt-4.0-32k", false),

    MOONSHOT_V1_8K(ModelType.LLM,"MOONSHOT_V1_8K", "MoonShot kimi 8k模型", true),

    MOONSHOT_V1_32K(ModelType.LLM,"MOONSHOT_V1_32K", "MoonShot kimi 32k模型", true),

    MOONSHOT_V1_128K(ModelType.LLM,"MOONSHOT_V1_128K", "MoonShot kimi 128k模型", true),

    XUNFEI_SPARK_V3(ModelType.LLM,"XUNFEI_SPARK_V3", "讯飞星火v3.0", true),

    KINGDEE_CODE_GPT(ModelType.LLM,"KINGDEE_CODE_GPT", "苍穹代码大模型", true),

    ALI_GPT_QWEN(ModelType.LLM,"ALI_GPT_QWEN", "阿里：通义千问", false),

    AWS_CLAUDE2_NO_STREAM(ModelType.LLM,"AWS_CLAUDE2_NO_STREAM", "亚马逊Claude2(v4sign)-noStream", false),

    AWS_CLAUDE2_STREAM(ModelType.LLM,"AWS_CLAUDE2_STREAM", "亚马逊Claude2(v4sign)-stream", false),

    AWS_ANTHROPIC_CLAUDE_MESSAGES(ModelType.LLM, "AWS_ANTHROPIC_CLAUDE_MESSAGES", "亚马逊 Anthropic Claude Messages", true),

    XMINDAI_GPT_40(ModelType.LLM,"XMINDAI_GPT_40", "XmindAI OpenAI Service gpt-4.0", true),

    DOUBAO_PRO_4K(ModelType.LLM,"DOUBAO_PRO_4K", "Doubao-pro-4k", true),

    DOUBAO_PRO_32K(ModelType.LLM,"DOUBAO_PRO_32K", "Doubao-pro-32k", true),

    DOUBAO_PRO_128K(ModelType.LLM,"DOUBAO_PRO_128K", "Doubao-pro-128k", true),

    /**
     * Embedding models start here; every one is active, and each one has batching settings in
     * EmbeddingModel.
     */
    AZURE_EMBEDDING_ADA_002(ModelType.EMBEDDING,"AZURE_EMBEDDING_ADA_002", "Azure text-embedding-ada-002(单次调用)", true),

    AZURE_EMBEDDING_ADA_002_BATCH(ModelType.EMBEDDING,"AZURE_EMBEDDING_ADA_002_BATCH", "Azure text-embedding-ada-002 new", true),

    KINGDEE_EMBEDDING(ModelType.EMBEDDING,"KINGDEE_EMBEDDING", "Kingdee simcse embedding", true),

    BAIDU_EMBEDDING_V1(ModelType.EMBEDDING,"BAIDU_EMBEDDING_V1", "百度 embedding v1（支持批量调用)", true),

    BAIDU_EMBEDDING_BGE_LARGE_ZH(ModelType.EMBEDDING,"BAIDU_EMBEDDING_BGE_LARGE_ZH", "百度 智源研究院中文 embedding bge-large-zh", true),

    BAIDU_EMBEDDING_TAO_8K(ModelType.EMBEDDING,"BAIDU_EMBEDDING_TAO_8K", "百度 Huggingface amu tao-8k(单次调用)", true);

    /**
     * Only modelType is final; number, name and active have setters, and because each constant is
     * one shared instance, a change is seen by every user of it.
     */
    final ModelType modelType;

    String number;

    String name;

    boolean active;

    /**
     * Separates chat models from embedding models so callers can tell the two kinds apart.
     */
    public enum ModelType {
        LLM, EMBEDDING
    }

    LLM(ModelType modelType, String number, String name, boolean active) {
        this.modelType = modelType;
        this.number = number;
        this.name = name;
        this.active = active;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Matching is exact and case-sensitive. Because number equals the constant name,
     * parse("AZURE_GPT_40") returns AZURE_GPT_40. A null number returns null, since equals(null)
     * is false.
     */
    public static LLM parse(String number) {
        for (LLM llm : LLM.values()) {
            if (llm.getNumber().equals(number)) {
                return llm;
            }
        }
        return null;
    }
}
