/*
 * Builds Baidu ERNIE chat requests and pulls the result text from its responses. No system-role
 * message is sent: the filled system prompt, the retrieved context and a closing question label
 * are prepended to the current user message. History is filtered so that roles strictly alternate
 * and the conversation opens with a user turn; the list is built backwards and reversed once.
 * Token size is estimated from word and character counts rather than a tokenizer, and buildPrompt
 * records no input token total.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.BaiduLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@SuppressWarnings("unchecked")
public class BaiduErnieService extends LlmService<BaiduLlmParam> {
    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);

    public BaiduErnieService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * The character budget from getInputLimit covers the merged system text, the input and the
     * history; exceeding it with system and input alone is only logged.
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
        BaiduLlmParam baiduLlmParam = new BaiduLlmParam(llmStyle);
        baiduLlmParam.setStream(stream);
        baiduLlmParam.setUser_id(user);
        List<MessageItem4AzureBaiduTencentXf> messages = new ArrayList<>(16);
        if (fieldValues == null) {
            fieldValues = new HashMap<>();
        }
        String system = fillVariable(systemPrompt, chunkList, fieldValues);
        // The budget passed to getContext uses the raw input and the filled system text before
        // context and the label are joined to it.
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(system));

        // Because the label is always appended, system is never empty, so the prepend step further
        // down always runs.
        system = system + context + "\n#用户问题：";
        int systemLength = system.length();
        int inputLength = userInput.length() + systemLength;
        if (inputLength > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", inputLength);
        }
        MessageItem4AzureBaiduTencentXf messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
        messageItem4Azure.setRole(LlmRole.user);
        messageItem4Azure.setContent(userInput);
        // The current input is placed first and ends up last after the reversal.
        messages.add(messageItem4Azure);

        if (historyList != null && !historyList.isEmpty()) {
            // 反序转为对话顺序
            Collections.reverse(historyList);
            // 历史条数为奇数时丢弃最后一条
            if (historyList.size() % 2 != 0) {
                // After the reversal this removes the entry that came first in the list as passed
                // in, leaving an even count.
                historyList.remove(historyList.size() - 1);
            }
            // As with the input, entries are counted in characters, and the first entry that
            // pushes the total past the limit stops the loop.
            int tokenCount = inputLength;
            for (UserHistoryMessage userHistoryMessage : historyList) {
                // 角色不交替的消息直接过滤
                if (StringUtils.isNotEmpty(userHistoryMessage.getAssistant()) && (messages.isEmpty() || messages.get(messages.size() - 1).getRole() == LlmRole.user)) {
                    int tokenLength = userHistoryMessage.getAssistant().length();
                    tokenCount += tokenLength;
                    if (tokenCount > getInputLimit()) {
                        break;
                    }
                    messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
                    messageItem4Azure.setRole(LlmRole.assistant);
                    messageItem4Azure.setContent(userHistoryMessage.getAssistant());
                    messages.add(messageItem4Azure);
                }
                // An entry can add both its reply and its question in one pass, the question only
                // after an assistant message.
                if (StringUtils.isNotEmpty(userHistoryMessage.getUser()) && !messages.isEmpty() && messages.get(messages.size() - 1).getRole() == LlmRole.assistant) {
                    int tokenLength = userHistoryMessage.getUser().length();
                    tokenCount += tokenLength;
                    if (tokenCount > getInputLimit()) {
                        break;
                    }
                    messageItem4Azure = new MessageItem4AzureBaiduTencentXf();
                    messageItem4Azure.setRole(LlmRole.user);
                    messageItem4Azure.setContent(userHistoryMessage.getUser());
                    messages.add(messageItem4Azure);
                }
            }
        }
        //丢弃最后一条assistant
        if (!messages.isEmpty()) {
            // The last element here becomes the first after reversal, so dropping a trailing
            // assistant makes the conversation start with a user turn.
            int lastIndex = messages.size() - 1;
            MessageItem4AzureBaiduTencentXf baidu = messages.get(lastIndex);
            if (baidu.getRole() == LlmRole.assistant) {
                messages.remove(lastIndex);
            }
        }
        if (StringUtils.isNotEmpty(system)) {
            // Index 0 is still the current input at this point, so the prompt text lands at the
            // start of the final user message, separated by a space.
            MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXfFirst = messages.get(0);
            messageItem4AzureBaiduTencentXfFirst.setContent(system + " " + messageItem4AzureBaiduTencentXfFirst.getContent());
        }

        // 反序为对话顺序，当前输入在最后
        Collections.reverse(messages);
        baiduLlmParam.setMessages(messages);
        return baiduLlmParam;
    }


    /**
     * Stream lines return "" for a result that is null, null at [DONE], and throw on anything
     * else; errors name the model by its LLM number.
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
            // Streamed chunks carry text in a top-level result field, with no choices or delta
            // nesting.
            if (JSONPath.contains(body, "$.result")) {
                String msg = JSONPath.read(body, "$.result", String.class);
                return msg == null ? "" : msg;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(body, "[DONE]")) {
                return null;
            }
            throw new KDBizException(this.getLlm().getNumber() + "返回结果不正确:" + body);
        }
        // A full body must contain result, or the call fails with the body in the message.
        if (JSONPath.contains(body, "$.result")) {
            return JSONPath.read(body, "$.result", String.class);
        }
        throw new KDBizException(this.getLlm().getNumber() + "返回结果不正确:" + body);
    }

    @Override
    public int getTokenCount(String content) {
        // English words count as 1.3 tokens each, rounded up, and Chinese characters count as one
        // each. For example, 3 words and 2 characters give ceil(3.9) + 2 = 6.
        return (int) Math.ceil((GaiUtils.countEnglishWords(content) * 1.3)) + (GaiUtils.countChineseCharacters(content));
    }

}
