/*
 * Builds a chat-completion request for an Azure-hosted model as a list of role-tagged messages,
 * and reads the reply text from streamed or whole JSON responses. buildPrompt fills the system
 * template and asks getContext for chunk context. It then adds messages newest first: the user
 * input, history until a character budget from getInputLimit runs out, the context, and the system
 * text. Reversing the list puts the system messages first and the user input last. Along the way
 * it sums token counts with getTokenCount and stores the total on the request.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.TokenUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class Azure3516Service extends LlmService<AzureLlmParam> {
    private final static Log logger = LogFactory.getLog(Azure3516Service.class);

    public Azure3516Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        AzureLlmParam azureGptParam = new AzureLlmParam(llmStyle);
        // stream and user are copied onto the request as given; buildPrompt uses them for nothing
        // else.
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // The token count of the input plus filled system text is passed to getContext; the
        // returned context becomes its own system message instead of being appended to the system
        // text.
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(systemContent));

        int tokenCount = getTokenCount(systemContent);
        // total counts characters, unlike tokenCount; going over the limit here is only logged,
        // and the same running total then caps how much history fits.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        tokenCount += getTokenCount(context);
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount += getTokenCount(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if (history != null && !history.isEmpty()) {
            // Reversing the caller's list in place puts the newest message first, so the budget
            // keeps the most recent history; the first message over the limit ends the loop for it
            // and everything older.
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                // Each history item yields one message: an assistant message when it has assistant
                // text, otherwise a user message built from its user text.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getUser());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        // An empty context adds no message, but the system text below is added even when it is
        // empty.
        if (!StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        // Example: with one earlier assistant reply A and context C, the list [input, A, C,
        // system] reverses to [system, C, A, input].
        Collections.reverse(list);
        // The recorded input token count covers system text, context, user input and only the
        // history messages that were kept.
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);
        return azureGptParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }
            // Stream lines may start with the six-character "data: " prefix, which is stripped
            // before the JSON checks.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            // Content-filter events and delta events without content return empty strings, a
            // "[DONE]" marker returns null to end the stream, and any other event throws.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                return "";
            }
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = (String) JSONPath.read(result, "$.choices[0].delta.content", String.class);
                return msg == null ? "" : msg;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return null;
            }
            throw new KDBizException("azure3516返回结果不正确:" + result);
        }

        // A whole response must hold choices[0].message.content, which is returned as the reply
        // text.
        if (!JSONPath.contains(result, "$.choices[0].message.content")) {
            throw new KDBizException("azure35返回结果不正确:" + result);
        }
        return JSONPath.read(result, "$.choices[0].message.content", String.class);
    }

    /**
     * Overrides the inherited count, so every token figure in buildPrompt, including the one
     * passed to getContext, uses the TokenUtil tokenizer.
     */
    @Override
    public int getTokenCount(String text) {
        return TokenUtil.c100Tokenizer.countTokens(text);
    }
}
