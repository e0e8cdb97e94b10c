/*
 * Prepares chat requests whose replies arrive in a completion/choices JSON layout, and reads those
 * replies. buildPrompt wraps the current and past user inputs in ######## markers and tells the
 * model so in the system text. It sizes retrieved context by tokens, adds history under a
 * character limit, and records a running token total as the request's input tokens. The message
 * list is built back to front and reversed, so the system prompt leads and the current input ends
 * it.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.XmindAiLlmParam;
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

public class XmindAiGpt40Service extends LlmService<XmindAiLlmParam>  {

    private static final Log logger = LogFactory.getLog(XmindAiGpt40Service.class);



    public XmindAiGpt40Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Sets the end user and a millisecond timestamp on the request alongside the stream flag.
     * history is reversed in place, so the caller's list changes.
     */
    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        XmindAiLlmParam xmindAiLlmParam = new XmindAiLlmParam(llmStyle);
        xmindAiLlmParam.setStream(stream);
        xmindAiLlmParam.setEndUser(user);
        xmindAiLlmParam.setTimeStamp(System.currentTimeMillis());
        xmindAiLlmParam.setModel(5);

        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        // 替换系统提示词的变量
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // The marker note is appended before any token counting, so the context budget below
        // already includes it.
        systemContent = systemContent + "\r\n用户输入的内容将以########字符为界。";
        // 用户输入用########包裹
        userInput = "########"+ userInput + "########";

        // 计算上下文,输入的system和user占的最大token数
        String context = getContext(chunkList, this.getTokenCount(userInput) + this.getTokenCount(systemContent));

        // tokenCount sums what is actually sent. It starts with the system text and context, then
        // adds the wrapped input and each history message as it is added. The final sum becomes
        // the request's input token figure.
        int tokenCount = this.getTokenCount(systemContent)+ this.getTokenCount(context);

        // This check uses characters rather than tokens and includes the context, which is sent
        // here as its own message. Exceeding it only logs.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount = tokenCount + this.getTokenCount(userInput);

        list.add(messageItem4AzureBaiduTencentXf);
        if (history != null && !history.isEmpty()) {
            // 数据库除读的规则是最新的在前面，但是构建提示需要在后面，因此需要反转顺序
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                // Each item contributes one message: its assistant text when non-empty, otherwise
                // its user text. An item with both therefore keeps only the answer, and no pairing
                // or alternation check is made.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount = tokenCount + this.getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    // 历史中的用户输入同样用########包裹
                    total += item.getUser().length();
                    // The limit counts the unwrapped user text, while the token count below
                    // includes the markers. getUser() must be non-null here because its length is
                    // taken.
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount = tokenCount + this.getTokenCount("########" + item.getUser() + "########");
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent("########" + item.getUser() + "########");
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        // Context becomes a separate system message only when non-empty. For example, [user, a1,
        // context, system] reverses to [system, context, a1, user].
        if (!StringUtils.isEmpty(context)){
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }

        // The main system prompt is always added, last, so the reversal makes it the first
        // message. It is never empty because it always carries the marker note.
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        Collections.reverse(list);
        xmindAiLlmParam.setInPutToken(tokenCount);
        xmindAiLlmParam.setMessages(list);
        return xmindAiLlmParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }
            if (result.startsWith("data: ")) {
                result = result.substring(6);
            }if (JSONPath.contains(result, "$.prompt_filter_results")){
                return "";
            }

            // A chunk with a delta returns its content, or an empty string when the delta has
            // none.
            if (JSONPath.contains(result, "$.completion.choices[0].delta")){
                String msg =  JSONPath.read(result, "$.completion.choices[0].delta.content", String.class);
                return msg == null ? "" : msg;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return null;
            }

            // A chunk that has choices but no delta yields an empty string rather than throwing.
            if(JSONPath.contains(result, "$.completion.choices")){
                return "";
            }
            // Any other chunk throws, naming getLlm() and including the raw body.
            throw new KDBizException(getLlm() + "返回结果不正确:" + result);
        } else {
            // A non-stream reply must carry completion.choices[0].message.content, or it throws
            // the same way.
            if(!JSONPath.contains(result, "$.completion.choices[0].message.content")){
                throw new KDBizException(getLlm() + "返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.completion.choices[0].message.content", String.class);
        }
    }

    /**
     * Delegates to TokenUtil's shared c100Tokenizer, so the context budget and the input token
     * figure both come from one counter.
     */
    @Override
    public int getTokenCount(String text) {
        return TokenUtil.c100Tokenizer.countTokens(text);
    }
}
