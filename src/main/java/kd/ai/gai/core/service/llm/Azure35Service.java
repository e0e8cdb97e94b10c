/*
 * Prepares a chat-completion request of role-tagged messages for an Azure-hosted model, and
 * extracts reply text from streamed chunks or a complete JSON response. buildPrompt fills the
 * system template and obtains context from the chunks. It then stacks messages newest first: the
 * user input, as much history as a character budget from getInputLimit allows, the context, and
 * the system text. A final reversal puts the system text first and the user input last. Token
 * counts from getTokenCount are summed along the way and recorded on the request as its input
 * token figure.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Azure35Service extends LlmService<AzureLlmParam> {
    private final static Log logger = LogFactory.getLog(Azure35Service.class);

    public Azure35Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate
            , Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        AzureLlmParam azureGptParam = new AzureLlmParam(llmStyle);
        // The stream flag and user are passed through to the request unchanged and play no part in
        // building the messages.
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        int tokenCount = 0;
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // getContext is handed the combined token count of the user input and filled system text;
        // its result is later sent as a separate system message.
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        // Character lengths, not tokens, drive the budget: this starting total is only logged when
        // over the limit, then grows with each kept history message.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount += getTokenCount(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if (history != null && !history.isEmpty()) {
            // This reverses the caller's list in place so the newest message is first; the first
            // message that pushes total past the limit ends the loop, dropping it and all older
            // messages.
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                // A history item becomes a single message: the assistant text if present,
                // otherwise the user text as a user message.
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
        // Context is added only when non-empty, while the system text below is always added.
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
        // Example: input U, one earlier user turn Q and context C give [U, Q, C, system], which
        // reverses to [system, C, Q, U].
        Collections.reverse(list);
        // The token total includes system text, context, user input and just the history messages
        // that survived the budget.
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
            // A leading "data: " (six characters) is removed so the rest can be read as JSON.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            // Filter-result events and content-less deltas return empty strings, a "[DONE]" line
            // returns null to signal the end, and anything else raises a KDBizException.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                return "";
            }
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = (String) JSONPath.read(result, "$.choices[0].delta.content", String.class);
                return msg == null ? "" : msg;
            }
            if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return null;
            }
            throw new KDBizException("azure35返回结果不正确:" + result);
        }

        // An empty response, or one without choices[0].message.content, throws; otherwise that
        // content is the result.
        if (StringUtils.isEmpty(result) || !JSONPath.contains(result, "$.choices[0].message.content")) {
            throw new KDBizException("azure35返回结果不正确:" + result);
        }
        return JSONPath.read(result, "$.choices[0].message.content", String.class);
    }

    /**
     * This override makes every token count in buildPrompt, including the figure given to
     * getContext, come from the TokenUtil tokenizer.
     */
    @Override
    public int getTokenCount(String text) {
        return TokenUtil.c100Tokenizer.countTokens(text);
    }
}
