/*
 * Builds the request for this model and extracts the text from its reply. The filled system prompt
 * and the retrieved chunk context are sent as a first history turn, as user text paired with a
 * fixed assistant acknowledgement, and the current input goes in as the prompt. buildPrompt does
 * not read the history or stream arguments. Only non-streaming replies are accepted.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AliLlmParam;
import kd.ai.gai.core.domain.llm.base.AliHistory;
import kd.ai.gai.core.domain.llm.base.AliLlmParamInput;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class AliQWService extends LlmService<AliLlmParam> {

    /**
     * Fixed assistant reply paired with the system text in the first history turn.
     */
    private String botEnsure = "我会确保首先严格遵守以上提示。";

    public AliQWService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle,
                                String systemPromptTemplate, Map<String, String> variableMap,
                                List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput) {
        // A null map is replaced so that fillVariable always receives a map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // getContext is given the tokens already used by the user input and the filled system
        // prompt.
        String context = getContext(chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        systemContent = systemContent + context;

        AliLlmParam aliLlmParam = new AliLlmParam();
        AliLlmParamInput aliLlmParamInput = new AliLlmParamInput();
        aliLlmParamInput.setDebug(false);

        List<AliHistory> histories = new ArrayList<>();
        // With empty system text no history turn is added, and an empty history list is sent.
        if (!StringUtils.isEmpty(systemContent)) {
            AliHistory aliHistory = new AliHistory();
            aliHistory.setUser(systemContent);
            aliHistory.setBot(botEnsure);
            histories.add(aliHistory);
        }
        aliLlmParamInput.setHistory(histories);
        aliLlmParamInput.setPrompt(userInput);
        aliLlmParam.setInput(aliLlmParamInput);

        // This total counts characters rather than tokens.
        int total = (userInput.length() + systemContent.length() + botEnsure.length());
        if (total > getInputLimit()) {
            //需要对输入条数进行限制；
        }

        return aliLlmParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        // Any streaming reply is rejected, with the raw chunk included in the message.
        if (stream)
            throw new KDBizException("AliQWen暂不支持流式返回:" + result);
        else {
            // {"output":{"text":"您好，亲爱的。今天天气很好，如果您需要，我可以帮您查一下相关天气信息。您也可以问我一些深奥的问题，比如科学技术上的问题，文化历史上的问题。"},"usage":{"total_tokens":82,"output_tokens":55,"input_tokens":27},"request_id":"cf4a4257-5fd1-9f29-b6c9-8c4b14fc5b8b"}
            if (!JSONPath.contains(result, "$.output.text")) {
                // The path is checked first so that a missing field raises a business error
                // containing the raw reply.
                throw new KDBizException(" AliQ 返回结果不正确:" + result);
            }
            return JSONPath.read(result, "$.output.text", String.class);

        }
    }
}
