package kd.ai.gai.core.service;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.llm.AliQWService;
import kd.ai.gai.core.service.llm.AwsAnthropicClaudeMessagesService;
import kd.ai.gai.core.service.llm.AwsClaude2Service;
import kd.ai.gai.core.service.llm.Azure3516Service;
import kd.ai.gai.core.service.llm.Azure35Service;
import kd.ai.gai.core.service.llm.Azure4032Service;
import kd.ai.gai.core.service.llm.Azure40Service;
import kd.ai.gai.core.service.llm.BaiduErnieService;
import kd.ai.gai.core.service.llm.BaiduErnieWithSystemService;
import kd.ai.gai.core.service.llm.KimiService;
import kd.ai.gai.core.service.llm.KingdeeModelService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.llm.TencentService;
import kd.ai.gai.core.service.llm.XmindAiGpt40Service;
import kd.ai.gai.core.service.llm.XunFeiService;

/**
 * Maps each chat LLM to one shared service instance. The services keep no request state, so one
 * instance per LLM serves every caller. inputLimit is about three quarters of the model's context
 * window, leaving room for the reply.
 */
public class LlmServiceFactory {

    private static final Map<LLM, LlmService<?>> map = new EnumMap<>(LLM.class);

    static {
        map.put(LLM.AZURE_GPT_35, new Azure35Service(3000, LLM.AZURE_GPT_35));
        map.put(LLM.AZURE_GPT_35_16, new Azure3516Service(12000, LLM.AZURE_GPT_35_16));
        map.put(LLM.AZURE_GPT_40, new Azure40Service(6000, LLM.AZURE_GPT_40));
        map.put(LLM.AZURE_GPT_40_32, new Azure4032Service(24000, LLM.AZURE_GPT_40_32));
        map.put(LLM.XMINDAI_GPT_40, new XmindAiGpt40Service(6000, LLM.XMINDAI_GPT_40));

        map.put(LLM.BAIDU_ERNIE_BOT, new BaiduErnieService(4800, LLM.BAIDU_ERNIE_BOT));
        map.put(LLM.BAIDU_ERNIE_TURBO, new BaiduErnieService(4800, LLM.BAIDU_ERNIE_TURBO));
        map.put(LLM.BAIDU_ERNIE_BOT_PRO, new BaiduErnieService(4800, LLM.BAIDU_ERNIE_BOT_PRO));
        map.put(LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM,
                new BaiduErnieWithSystemService(4800, LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM));

        map.put(LLM.MOONSHOT_V1_8K, new KimiService(6000, LLM.MOONSHOT_V1_8K));
        map.put(LLM.MOONSHOT_V1_32K, new KimiService(24000, LLM.MOONSHOT_V1_32K));
        map.put(LLM.MOONSHOT_V1_128K, new KimiService(96000, LLM.MOONSHOT_V1_128K));

        map.put(LLM.TENCENT_HUNYUAN_PRO, new TencentService(24000, LLM.TENCENT_HUNYUAN_PRO));
        map.put(LLM.XUNFEI_SPARK_V3, new XunFeiService(6000, LLM.XUNFEI_SPARK_V3));
        map.put(LLM.ALI_GPT_QWEN, new AliQWService(6000, LLM.ALI_GPT_QWEN));

        map.put(LLM.AWS_CLAUDE2_NO_STREAM, new AwsClaude2Service(75000, LLM.AWS_CLAUDE2_NO_STREAM));
        map.put(LLM.AWS_CLAUDE2_STREAM, new AwsClaude2Service(75000, LLM.AWS_CLAUDE2_STREAM));
        map.put(LLM.AWS_ANTHROPIC_CLAUDE_MESSAGES,
                new AwsAnthropicClaudeMessagesService(150000, LLM.AWS_ANTHROPIC_CLAUDE_MESSAGES));

        map.put(LLM.KINGDEE_FINANCE_GPT, new KingdeeModelService(6000, LLM.KINGDEE_FINANCE_GPT));
        map.put(LLM.KINGDEE_CODE_GPT, new KingdeeModelService(6000, LLM.KINGDEE_CODE_GPT));
        // DOUBAO_* and the embedding models have no chat service.
    }

    /**
     * Returns null for an LLM without a chat service, including null. The active flag is not
     * checked, and stream does not change the choice: each service gets stream per request.
     */
    public static LlmService<?> getExecutor(LLM llm, boolean stream) {
        return map.get(llm);
    }
}
