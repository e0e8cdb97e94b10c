/*
 * Builds XunFeiLlmParam chat requests and passes replies through almost untouched. buildPrompt
 * fills the system template, appends token-budgeted context, and collects alternating history
 * behind the current input under a running limit. Instead of sending a system message, it prefixes
 * the system text onto the current user message. It then reverses the list so that message comes
 * last, and filterContext drops references after a short refusal-style reply.
 */
package kd.ai.gai.core.service.llm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.XunFeiLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class XunFeiService extends LlmService<XunFeiLlmParam>{

    private static final Log logger = LogFactory.getLog(BaiduErnieService.class);


    public XunFeiService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }





    /**
     * userInput must be non-null. history is reversed and, if odd-sized, trimmed in place, so the
     * caller's list changes.
     */
    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate, Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        XunFeiLlmParam xunFeiLlmParam = new XunFeiLlmParam(llmStyle);


        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        // 替换系统提示词的变量
        String systemContent = fillVariable(systemPromptTemplate,chunkList,variableMap);
        // 计算上下文,输入的system和user占的最大token数
        String context = getContext(chunkList, this.getTokenCount(userInput) + this.getTokenCount(systemContent));

        systemContent = systemContent + context;

        // The running total starts in tokens, but the history loop below adds character lengths to
        // it before each comparison with getInputLimit(). Going over here only logs.
        int total = getTokenCount(userInput) + getTokenCount(systemContent);
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if (history != null && !history.isEmpty()) {
            // 数据库除读的规则是最新的在前面，但是构建提示需要在后面，因此需要反转顺序
            Collections.reverse(history);
            // 按道理要保证成对出现
            if (history.size() % 2 != 0) {
                // This runs after the reversal, so it removes the final entry and leaves an even
                // count.
                history.remove(history.size() - 1);
            }
            for (UserHistoryMessage item : history) {
                // 有 assistant，并且 list 为空或者最后一条是 user 而时候才加入到列表中，确保完整的问答顺序
                if (StringUtils.isNotEmpty(item.getAssistant()) && (list.isEmpty() || list.get(list.size() - 1).getRole() == LlmRole.user)) {
                    // An answer is added only right after a user message, and a question only
                    // right after an answer. The first message that would pass the limit ends the
                    // loop.
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
                // 有 user, 并且 list 不为空并且最后一条是 assistant 而时候才加入到列表中，确保完整的问答顺序
                if (StringUtils.isNotEmpty(item.getUser()) && !list.isEmpty() && list.get(list.size() - 1).getRole() == LlmRole.assistant) {
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }

                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        // Dropping a trailing answer leaves a user message last, which becomes the first history
        // turn after the reversal.
        if (!list.isEmpty()) {
            int lastIndex = list.size() - 1;
            MessageItem4AzureBaiduTencentXf baidu = list.get(lastIndex);
            if (baidu.getRole() == LlmRole.assistant) {
                list.remove(lastIndex);
            }
        }

        // 系统提示内容拼接到当前用户输入之前
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(systemContent)){
            // list.get(0) is always the current input, since it is added first and never removed.
            // The system text and context therefore go in front of it, joined by one space: "S"
            // and "Q" give "S Q".
            MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXfFirst = list.get(0);
            messageItem4AzureBaiduTencentXfFirst.setContent(systemContent + " " + messageItem4AzureBaiduTencentXfFirst.getContent());
        }

        // The reversal puts that merged user message last, with the history before it.
        Collections.reverse(list);
        xunFeiLlmParam.setMessages(list);
        return xunFeiLlmParam;
    }

    /**
     * Any text except the exact line "data: [DONE]" is returned unchanged in both modes, and that
     * line yields null. A done marker with different spacing would be returned as text.
     */
    @Override
    public String getResult(boolean stream, String result) {
        if("data: [DONE]".equals(result)){
            return null;
        }
        return result;
    }

    /**
     * This uses the same rule as TencentService. A reply of at most ten characters containing 很抱歉
     * or 不知道 gets no file ids; for example, 很抱歉，我不知道 is eight characters. Any other reply maps
     * each chunk id to its file id through RepoService.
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
}
