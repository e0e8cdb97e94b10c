/*
 * Calls prompt 601 through GPTPromptService.syncCall in two sessions. The first is made by
 * Context.create4API for a new user who has signed the privacy terms, and the licence refuses the
 * call. The second is an agent session, which gets an answer. The prompt is rebuilt before each
 * test with an empty variable map.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.trace.entity.BaseResult;

class GPTPromptServiceTest {

    private GptPrompt prompt;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        prompt = new GptPrompt();
        prompt.setPromptId(601L);
        prompt.setInput("What is the capital of France?");
        prompt.setVarParams(Collections.emptyMap());
    }

    @Test
    void microserviceCallIsRefusedByTheLicence() {
        HostTestSupport.newUser();
        HostTestSupport.signPrivacy();
        BaseResult result = GPTPromptService.syncCall(prompt, Context.create4API().getChatSessionId());
        // The refusal comes back as a result, with errCode 1, status false and the licence
        // message, not as an exception.
        assertEquals("1", result.getErrCode());
        assertEquals(false, result.getStatus());
        assertEquals("没有AI相关许可，请联系管理员。", result.getErrMsg());
    }

    @Test
    void agentToolCallAnswersWithTheLlmValueOnly() {
        BaseResult result = GPTPromptService.syncCall(prompt, HostTestSupport.context(SLIDEENV.AGENT).getChatSessionId());
        assertEquals("0", result.getErrCode());
        JSONObject data = (JSONObject) result.getData();
        // In the agent session the data holds llmValue and nothing else; here that value equals
        // the input question.
        assertEquals("What is the capital of France?", data.getString("llmValue"));
        assertEquals(1, data.size());
    }
}
