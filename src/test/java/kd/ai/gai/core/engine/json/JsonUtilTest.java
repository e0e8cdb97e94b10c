package kd.ai.gai.core.engine.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;

class JsonUtilTest {

    @Test
    void flowSurvivesBase64RoundTripWithActionClasses() {
        Flow flow = new Flow().initNewFlow();
        flow.setName("demo");
        LLMAction llm = flow.appendLLMAction();
        llm.setLlmPromptId(42L);
        MessageAction msg = flow.appendMessageAction();

        Flow back = JsonUtil.fromBase64String(JsonUtil.toBase64String(flow));

        assertEquals("demo", back.getName());
        assertEquals(flow.getMaxNodeId(), back.getMaxNodeId());
        assertEquals(2, back.getActions().size());
        assertTrue(back.findActionById(llm.getId()) instanceof LLMAction);
        assertEquals(42L, ((LLMAction) back.findActionById(llm.getId())).getLlmPromptId());
        assertTrue(back.findActionById(msg.getId()) instanceof MessageAction);
        assertEquals(flow.getTransfers().size(), back.getTransfers().size());
    }
}
