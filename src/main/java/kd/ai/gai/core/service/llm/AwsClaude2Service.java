/*
 * Turns a system prompt template, retrieved chunks, chat history and the latest user input into
 * one Claude 2 text prompt made of alternating Human and Assistant turns. It also pulls the
 * completion text out of streamed or whole responses. buildPrompt collects turns newest first and
 * trims history to a character budget from getInputLimit. It then folds the system text into the
 * final human turn and reverses the list, so the prompt reads oldest to newest and ends with an
 * open Assistant turn.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AwsClaude2Param;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AwsClaude2Service extends LlmService<AwsClaude2Param> {
    private final static Log logger = LogFactory.getLog(AwsClaude2Service.class);
    /**
     * Turn prefixes; the history loop tests kept entries with startsWith on these to keep roles
     * strictly alternating.
     */
    private final static String humanPre = "\n\nHuman:";
    private final static String assistantPre = "\n\nAssistant:";

    public AwsClaude2Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle, String systemPromptTemplate
            , Map<String, String> variableMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        AwsClaude2Param awsClaude2Param = new AwsClaude2Param(llmStyle);
        List<String> promptList = new ArrayList<>();
        int tokenCount = 0;
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // getContext receives the token count of the input plus the filled system text, counted
        // with the getTokenCount that this class does not override.
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // The chunk context is appended directly to the system text, so it later lands inside the
        // final human turn rather than in a turn of its own.
        systemContent += context;
        tokenCount = getTokenCount(systemContent);

        // The budget checks below use character lengths, not tokens: total starts at input plus
        // system length, and going over here is only logged.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // messages are collected newest first and reversed at the end
        String userLastInput = humanPre + userInput + assistantPre;
        promptList.add(userLastInput);
        tokenCount += getTokenCount(userInput);
        List<String> histroyList = new ArrayList<>();
        if (history != null && !history.isEmpty()) {
            // Reversing reorders the caller's own list so the newest message comes first; with an
            // odd count, the last entry after reversal, the oldest, is dropped.
            Collections.reverse(history);
            if (history.size() % 2 != 0) {
                history.remove(history.size() - 1);
            }
            for (UserHistoryMessage item : history) {
                // History text is added with its role prefix, so these checks test the role of the
                // previously kept message.
                if (StringUtils.isNotEmpty(item.getAssistant()) && (histroyList.isEmpty() || histroyList.get(histroyList.size() - 1).startsWith(humanPre))) {
                    // The first message over the budget stops the loop, so it and every older
                    // message are left out.
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    histroyList.add(assistantPre + item.getAssistant());
                }
                if (StringUtils.isNotEmpty(item.getUser()) && !histroyList.isEmpty() && histroyList.get(histroyList.size() - 1).startsWith(assistantPre)) {
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    histroyList.add(humanPre + item.getUser());
                }
            }
        }
        // histroyList runs newest to oldest, so its last entry becomes the first turn once
        // reversed; an Assistant entry there is removed so the prompt opens with a Human turn.
        if (!histroyList.isEmpty()) {
            int lastIndex = histroyList.size() - 1;
            String lastMsg = histroyList.get(lastIndex);
            if (lastMsg.startsWith(assistantPre)) {
                histroyList.remove(lastIndex);
            }
        }
        // Example: with userInput "Hi" the entry is "\n\nHuman:Hi\n\nAssistant:", splitting on the
        // Human prefix gives ["", "Hi\n\nAssistant:"], and the entry becomes the Human prefix plus
        // systemContent plus "Hi\n\nAssistant:".
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(systemContent)) {
            String firstMsg = promptList.get(promptList.size() - 1);
            String[] split = firstMsg.split(humanPre);
            if (split.length >= 2) {
                firstMsg = split[1];
            }
            promptList.set(promptList.size() - 1, humanPre + systemContent + firstMsg);
        }
        promptList.addAll(histroyList);
        // promptList holds the final turn followed by history newest first; reversing gives
        // history oldest first, then the final human turn, joined with only the prefixes between
        // them.
        Collections.reverse(promptList);
        StringBuilder promptString = new StringBuilder();
        for (String item : promptList) {
            promptString.append(item);
        }
        awsClaude2Param.setPrompt(promptString.toString());
        return awsClaude2Param;
    }

    @Override
    public String getResult(boolean stream, String result) {
        // The literal "data: [DONE]" returns null to end the stream; other events go through
        // GaiUtils.toJson, and an empty object yields an empty string.
        if (stream) {
            if ("data: [DONE]".equals(result)) {
                return null;
            }
            JSONObject json = GaiUtils.toJson(result);
            logger.info("aws claude2 原始内容：{} json处理结果：{}", result, json);
            if (json.isEmpty()) {
                return "";
            }
            if (!json.containsKey("bytes")) {
                throw new KDBizException("claude2 stream 返回结果不正确:" + result);
            }
            // The bytes field is Base64 text whose UTF-8 decoding is a JSON document; its
            // completion field is the text returned for this event.
            String base64String = json.getString("bytes");
            String resultJson = new String(Base64.getDecoder().decode(base64String), StandardCharsets.UTF_8);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(resultJson)) {
                return resultJson;
            }
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(resultJson)) {
                return "";
            }
            return JSONPath.read(resultJson, "$.completion", String.class);
        }
        // A whole response must be non-empty and carry a top-level completion field, otherwise a
        // KDBizException holding the raw response is thrown.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(result) || !JSONPath.contains(result, "$.completion")) {
            throw new KDBizException("claude2 no stream 返回结果不正确:" + result);
        }
        return JSONPath.read(result, "$.completion", String.class);
    }


}
