/*
 * Turns a system prompt, retrieved chunks, earlier turns and the current question into an Azure
 * chat request, and parses Azure chat responses back into text. buildPrompt fills the system
 * template and asks the inherited getContext for chunk text within a token budget. It then appends
 * messages backwards (current input, history, context, system) and reverses the list once at the
 * end. getResult handles one whole response body, or one streamed line when stream is true, and
 * returns null to mark the end of a stream.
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

public class Azure4032Service extends LlmService<AzureLlmParam> {
    private static final Log logger = LogFactory.getLog(Azure4032Service.class);

    public Azure4032Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * The history budget compares character lengths with getInputLimit, while inMessageCount sums
     * tokens from getTokenCount; the token total is stored on the request but never limits
     * anything here.
     */
    @Override
    public LlmParam buildPrompt(
            String user,
            boolean stream,
            LlmStyle llmStyle,
            String systemPrompt,
            Map<String, String> fieldValues,
            List<UserHistoryMessage> historyList,
            List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条",
                historyList == null ? 0 : historyList.size(),
                chunkList == null ? 0 : chunkList.size()
        );
        AzureLlmParam azureGptParam = new AzureLlmParam(llmStyle);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> messages = new ArrayList<>(16);
        if (fieldValues == null) {
            fieldValues = new HashMap<>();
        }

        String system = fillVariable(systemPrompt, chunkList, fieldValues);
        system += ("\r\n" + "用户输入的内容将以" + "########" + "字符为界。");
        // The input is wrapped in the same marker that the system note announces, so the model can
        // tell user text from instructions; history user turns get the same wrapping below.
        userInput = "########" + userInput + "########";
        int userLength = userInput.length();
        // getContext is given the tokens already taken by the wrapped input and the system text,
        // so the chunk text it returns fits what is left.
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(system));
        int systemLength = system == null ? 0 : system.length();
        int inMessageCount = getTokenCount(system) + getTokenCount(context);
        int inputLength = userLength + systemLength + context.length();
        // Going over the limit is only logged; nothing is trimmed from the system text, context or
        // input.
        if (inputLength > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", inputLength);
        }
        MessageItem4AzureBaiduTencentXf messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
        messageItem4Azure.setRole(LlmRole.user);
        messageItem4Azure.setContent(userInput);
        inMessageCount += getTokenCount(userInput);
        // The current input is added first because the final reversal moves it to the end of the
        // conversation.
        messages.add(messageItem4Azure);
        if (historyList != null && !historyList.isEmpty()) {
            // 反序转为对话顺序
            Collections.reverse(historyList);
            // historyList was reversed in place, so the caller's list changes too; its former tail
            // is visited and kept first. Example: limit 4000 and start 3500; a 300-char reply
            // makes 3800 and is kept, then a 250-char question makes 4050, which ends the loop and
            // drops it and every entry after it.
            int tokenCount = inputLength;
            for (UserHistoryMessage userHistoryMessage : historyList) {
                // An entry adds only its assistant text when that is non-empty, and otherwise only
                // its user text.
                if (StringUtils.isNotEmpty(userHistoryMessage.getAssistant())) {
                    int tokenLength = userHistoryMessage.getAssistant().length();
                    tokenCount += tokenLength;
                    if (tokenCount > getInputLimit()) {
                        break;
                    }
                    inMessageCount += getTokenCount(userHistoryMessage.getAssistant());
                    messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
                    messageItem4Azure.setRole(LlmRole.assistant);
                    messageItem4Azure.setContent(userHistoryMessage.getAssistant());
                    messages.add(messageItem4Azure);
                } else {
                    int tokenLength = userHistoryMessage.getUser().length();
                    tokenCount += tokenLength;
                    if (tokenCount > getInputLimit()) {
                        break;
                    }
                    inMessageCount += getTokenCount(userHistoryMessage.getUser());
                    messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
                    messageItem4Azure.setRole(LlmRole.user);
                    messageItem4Azure.setContent("########" + userHistoryMessage.getUser() + "########");
                    messages.add(messageItem4Azure);
                }
            }
        }
        // Context becomes its own system message, which is skipped when getContext returned
        // nothing.
        if (!StringUtils.isEmpty(context)) {
            messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
            messageItem4Azure.setRole(LlmRole.system);
            messageItem4Azure.setContent(context);
            messages.add(messageItem4Azure);
        }
        messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
        messageItem4Azure.setRole(LlmRole.system);
        messageItem4Azure.setContent(system);
        messages.add(messageItem4Azure);
        // 反序为 system、上下文、历史、当前输入的顺序
        Collections.reverse(messages);
        // The total covers the system text, context and input, plus only those history entries
        // that were actually added.
        azureGptParam.setInPutToken(inMessageCount);
        azureGptParam.setMessages(messages);
        return azureGptParam;
    }

    /**
     * For streams, "" means there is nothing to emit for this line, null means the stream has
     * finished, and any unrecognised line throws.
     */
    @Override
    public String getResult(boolean stream, String body) {
        if (stream) {
            if (StringUtils.isEmpty(body)) {
                return "";
            }
            if (body.startsWith("data: ")) {
                body = body.substring(6);
            }
            if (JSONPath.contains(body, "$.prompt_filter_results")) {
                return "";
            }
            // Delta is checked before the [DONE] search, so a content chunk whose text happens to
            // contain [DONE] is still returned as text.
            if (JSONPath.contains(body, "$.choices[0].delta")) {
                String msg = JSONPath.read(body, "$.choices[0].delta.content", String.class);
                return msg == null ? "" : msg;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(body, "[DONE]")) {
                return null;
            }
            // Chunks that have choices but no delta at index 0 yield "" rather than an error.
            if (JSONPath.contains(body, "$.choices")) {
                return "";
            }
            throw new KDBizException("azure4032返回结果不正确:" + body);
        }
        if (!JSONPath.contains(body, "$.choices[0].message.content")) {
            throw new KDBizException("azure40返回结果不正确:" + body);
        }
        return JSONPath.read(body, "$.choices[0].message.content", String.class);
    }

    /**
     * Every token figure in buildPrompt comes from the shared tokenizer held in TokenUtil.
     */
    @Override
    public int getTokenCount(String content) {
        return TokenUtil.c100Tokenizer.countTokens(content);
    }
}
