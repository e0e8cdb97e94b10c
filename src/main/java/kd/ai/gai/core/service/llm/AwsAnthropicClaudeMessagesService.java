/*
 * Builds a Claude Messages request for AWS Bedrock and reads text out of its replies. The filled
 * system prompt plus chunk context goes in the system field. Stored history is walked from the end
 * of the caller's list, becomes alternating assistant and user messages until the role repeats or
 * the character budget runs out, and is reversed back, with the current input appended as the last
 * user message. getResult decodes streaming events whose base64 "bytes" payload is JSON and keeps
 * only delta text; for non-streaming replies it reads the first content block.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AwsAnthropicClaudeMessagesParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Claude3;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AwsAnthropicClaudeMessagesService extends LlmService<AwsAnthropicClaudeMessagesParam> {


    private final static Log logger = LogFactory.getLog(AwsAnthropicClaudeMessagesService.class);

    public AwsAnthropicClaudeMessagesService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user,boolean stream, LlmStyle llmStyle,
                                String systemPromptTemplate, Map<String, String> variableMap,
                                List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {

        logger.info("构建提示，其中历史记录{}条，上下文{}条",history==null?0:history.size(),chunkList==null?0:chunkList.size());
        AwsAnthropicClaudeMessagesParam awsAnthropicClaudeMessagesParam = new AwsAnthropicClaudeMessagesParam(llmStyle);

        // The capacity of 1 is only initial sizing; history messages and the current input are all
        // appended.
        List<MessageItem4Claude3> list = new ArrayList<>(1);

        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        systemContent = systemContent + context;

        // A character count that later also absorbs the length of each history message added.
        int total = (userInput.length() + systemContent.length() );
        if (total > getInputLimit()) {
            //需要对输入条数进行限制；
            logger.info("输入可能超长,请关注：{}", total);
        }
        awsAnthropicClaudeMessagesParam.setSystem(systemContent);

        if (history != null && !history.isEmpty()) {
            // Reverses the caller's list in place, so iteration starts at its last element and the
            // caller sees the reversed order afterwards.
            Collections.reverse(history);
            ListIterator<UserHistoryMessage> listIterator = history.listIterator();
            boolean bFindFirstAssistantRoleMessage = false;
            LlmRole lastRole = null;

            int i = 0;
            while (listIterator.hasNext()) {
                UserHistoryMessage historyMessage = listIterator.next();
                ++i;
                logger.info(String.format("History[%s]\nAssistant=%s\nUser=%s",
                        i,
                        StringUtils.isEmpty(historyMessage.getAssistant()) ? "" : historyMessage.getAssistant(),
                        StringUtils.isEmpty(historyMessage.getUser())?"":historyMessage.getUser()
                        ));

                // Entries are skipped until the first one with assistant text; from then on each
                // entry yields one message.
                if(!bFindFirstAssistantRoleMessage) bFindFirstAssistantRoleMessage = StringUtils.isNotEmpty(historyMessage.getAssistant());
                if(!bFindFirstAssistantRoleMessage) continue; //历史消息，查找出第一条assistant消息，其后为需要的历史消息

                LlmRole role = null;
                // An entry that has assistant text becomes an assistant message and its user text
                // is dropped; otherwise its user text becomes a user message.
                String text = historyMessage.getAssistant();
                if(StringUtils.isNotEmpty(text))
                    role = LlmRole.assistant;
                else
                {
                    role = LlmRole.user;
                    text = historyMessage.getUser();
                }

                // Stops at the first repeated role; for example, two assistant-only entries in a
                // row keep only the first.
                if (role == lastRole) break; //防止两条相同的role连续出现，后续连接在一起，影响模型输出质量

                total += text.length();
                // Once the running character total passes the limit, this entry and all older ones
                // are left out.
                if (total > getInputLimit()) break;

                MessageItem4Claude3 messageItem4Claude3 = new MessageItem4Claude3();
                messageItem4Claude3.setRole(role);
                messageItem4Claude3.setContent(Collections.singletonList(
                        new MessageItem4Claude3.Claude3Item(text)
                ));
                list.add(messageItem4Claude3);
                lastRole = role;
            }

            // The last element is the oldest message kept. It is dropped when it is not a user
            // message, so the request starts with a user turn; only one element is removed.
            if(!list.isEmpty() && list.get(list.size() -1).getRole() != LlmRole.user)
            {
                list.remove(list.size() - 1);
            }

            // Restores chronological order. Example: collected [assistant, user, assistant] loses
            // its final assistant, becomes [user, assistant] after reversal, and then gets the
            // current user input appended.
            Collections.reverse(list);
        }

        MessageItem4Claude3 messageItem4Claude3 = new MessageItem4Claude3();
        messageItem4Claude3.setRole(LlmRole.user);
        messageItem4Claude3.setContent(Collections.singletonList(
                new MessageItem4Claude3.Claude3Item(userInput)
        ));
        list.add(messageItem4Claude3);

        awsAnthropicClaudeMessagesParam.setMessages(list);

        return awsAnthropicClaudeMessagesParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        if (stream) {
            // The end marker returns null, which signals the end of the stream.
            if ("data: [DONE]".equals(result))
                return null;

            JSONObject json = GaiUtils.toJson(result);
            logger.info("aws bedrock 原始内容：{} json处理结果：{}",result,json);

            // An empty parse result yields no text rather than an error.
            if(json.isEmpty())
            {
                return "";
            }

            if (!json.containsKey("bytes")) {
                throw new KDBizException("claude2 stream 返回结果不正确:" + result);
            } else {

                String base64String = json.getString("bytes");
                // The "bytes" field is a base64 encoding of a UTF-8 JSON event.
                String resultJsonString = new String(Base64.getDecoder().decode(base64String), StandardCharsets.UTF_8);
                if(kd.bos.dataentity.utils.StringUtils.isEmpty(resultJsonString))
                {
                    return resultJsonString;
                }
                JSONObject resultJson = JSON.parseObject(resultJsonString);
                // Only content_block_delta events carry text; every other event type yields an
                // empty string.
                if(resultJson.getString("type").equals("content_block_delta"))
                {
                    return resultJson.getJSONObject("delta").getString("text");
                }
                else
                {
                    return "";
                }
            }
        } else {
            // A non-streaming reply is expected to hold the answer in the first content block.
            if (!JSONPath.contains(result, "$.content[0].text")) {
                throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
            }

            return JSONPath.read(result, "$.content[0].text", String.class);
        }
    }

    /**
     * Example: if countEnglishWords returns 2 and countChineseCharacters returns 2, the result is
     * ceil(2.6) + 2 = 5.
     */
    @Override
    public int getTokenCount(String text) {
        //Rough estimate (words*1.3)+Chinese characters
        return ((int) Math.ceil(GaiUtils.countEnglishWords(text) * 1.3)) + GaiUtils.countChineseCharacters(text);
    }
}
