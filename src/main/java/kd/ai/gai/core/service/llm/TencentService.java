/*
 * Builds Tencent-style chat requests for the shared LlmService flow and reads the replies.
 * buildPrompt fills the system template and appends retrieved context, which is sized by the
 * weighted token estimate. It then collects messages backward from the current user input through
 * alternating history under a character limit. Finally it reverses the list so the system message
 * leads. getResult pulls text from streamed or whole JSON replies, and filterContext maps cited
 * chunks to file ids unless the reply is a short refusal.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.TencentLlmV3Param;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Tencent;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class TencentService extends LlmService<TencentLlmV3Param> {

    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);



    public TencentService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Returns a TencentLlmV3Param whose messages run: the system message if it is non-blank, then
     * history, then userInput last. userInput must be non-null because its length is read. history
     * is reversed and trimmed in place, so the caller's list changes.
     */
    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        TencentLlmV3Param tencentLlmV3Param = new TencentLlmV3Param(llmStyle);
        tencentLlmV3Param.setStream(stream);

        List<MessageItem4Tencent> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        // 替换系统提示词的变量
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // 计算上下文,输入的system和user占的最大token数
        String context = getContext(chunkList, this.getTokenCount(userInput) + this.getTokenCount(systemContent));

        // The context is folded into the system text rather than sent as its own message, so every
        // later length check counts both.
        systemContent = systemContent + context;

        // This check counts characters, not tokens. Going over only logs here, while the same
        // running total later stops history from being added.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // The current input goes in first because the list is built back to front and reversed at
        // the end, which puts it last.
        MessageItem4Tencent messageItem4Tencent = new MessageItem4Tencent();
        messageItem4Tencent.setRole(LlmRole.user);
        messageItem4Tencent.setContent(userInput);
        list.add(messageItem4Tencent);
        if (history != null && !history.isEmpty()) {
            // 数据库除读的规则是最新的在前面，但是构建提示需要在后面，因此需要反转顺序
            Collections.reverse(history);
            // 按道理要保证成对出现
            if (history.size() % 2 != 0) {
                // This runs after the reversal, so it drops the final entry of the reversed list;
                // five entries become four.
                history.remove(history.size() - 1);
            }
            for (UserHistoryMessage item : history) {
                // 有 assistant，并且 list 为空或者最后一条是 user 而时候才加入到列表中，确保完整的问答顺序
                if (StringUtils.isNotEmpty(item.getAssistant()) && (list.isEmpty() || list.get(list.size() - 1).getRole() == LlmRole.user)) {
                    // Each added message grows the character total, and the first one that would
                    // pass the limit ends the loop. For example, with a limit of 110 and a base of
                    // 102, a 5-character answer makes 107 and is kept; a following 5-character
                    // question makes 112 and stops.
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    messageItem4Tencent = new MessageItem4Tencent();
                    messageItem4Tencent.setRole(LlmRole.assistant);
                    messageItem4Tencent.setContent(item.getAssistant());
                    list.add(messageItem4Tencent);
                }
                // 有 user, 并且 list 不为空并且最后一条是 assistant 而时候才加入到列表中，确保完整的问答顺序
                if (StringUtils.isNotEmpty(item.getUser()) && !list.isEmpty() && list.get(list.size() - 1).getRole() == LlmRole.assistant) {
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }

                    messageItem4Tencent = new MessageItem4Tencent();
                    messageItem4Tencent.setRole(LlmRole.user);
                    messageItem4Tencent.setContent(item.getUser());
                    list.add(messageItem4Tencent);
                }
            }
        }
        // 末尾是 assistant 时去掉，保证问答成对
        if (!list.isEmpty()) {
            // An answer is only ever added right after a user message. Removing a trailing answer
            // therefore leaves a user message last, which becomes the first history turn after the
            // reversal.
            int lastIndex = list.size() - 1;
            MessageItem4Tencent tencent = list.get(lastIndex);
            if (tencent.getRole() == LlmRole.assistant) {
                list.remove(lastIndex);
            }
        }
        // Blank system text sends no system message. When present it is appended last, so it
        // becomes the first message after the reversal.
        if (StringUtils.isNotEmpty(systemContent.trim())) {
            MessageItem4Tencent messageItem4TencentLast = new MessageItem4Tencent();
            messageItem4TencentLast.setRole(LlmRole.system);
            messageItem4TencentLast.setContent(systemContent);
            list.add(messageItem4TencentLast);
        }

        Collections.reverse(list);
        tencentLlmV3Param.setMessages(list);
        return tencentLlmV3Param;
    }

    /**
     * In stream mode this returns the delta text of one chunk, or an empty string for empty input
     * or a null delta. The [DONE] chunk returns null, which is distinct from an empty piece, and
     * any other chunk throws KDBizException.
     */
    @Override
    public String getResult(boolean stream, String result) {
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                return "";
            }
            // Strips the six-character "data: " prefix of a server-sent event so the rest parses
            // as JSON.
            if (result.startsWith("data: ")) {
                result = result.substring(6);
            }
            if (JSONPath.contains(result, "$.Choices[0].Delta.Content")){
                String msg =  JSONPath.read(result, "$.Choices[0].Delta.Content", String.class);
                return msg == null ? "" : msg;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return null;
            } else {
                throw new KDBizException("Tencent(stream)返回结果不正确:" + result);
            }
        } else {
            // A non-stream reply must carry Response.Choices[0].Message.Content, or a
            // KDBizException with the raw body is thrown.
            if(!JSONPath.contains(result, "$.Response.Choices[0].Message.Content")){
                throw new KDBizException("Tencent(no-stream) 返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.Response.Choices[0].Message.Content", String.class);
        }
    }

    /**
     * A reply of at most ten characters that contains 很抱歉 or 不知道 gets no file ids; a bare 不知道 is
     * three characters, so it returns an empty list. A longer reply with the same words still
     * keeps its references, each chunk id mapped to its file id through RepoService.
     */
    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg)
                && allMsg.length() <= 10
                && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        } else {
            List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
            return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
        }
    }

    /**
     * 按中英文字符数估算Token个数
     *
     * @param text 要计算的文本
     * @return Token个数
     */
    @Override
    public int getTokenCount(String text) {
        // Each weight is characters per token, and characters neither helper counts add nothing.
        // For example, 9 Chinese characters and 6 English letters give 9/1.8 + 6/3.0 = 5 + 2 = 7
        // tokens, and 10 Chinese characters give 5.56, rounded up to 6.
        double chineseWeight = 1.8;  // 中文字符的权重
        double englishWeight = 3.0;  // 英文字符的权重
        int chineseCount = GaiUtils.countChineseCharacters(text);
        int englishCount = GaiUtils.countEnglishLetters(text);
        double totalWeight = (chineseCount / chineseWeight) + (englishCount / englishWeight);
        return (int) Math.ceil(totalWeight);
    }

}
