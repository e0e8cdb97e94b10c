/*
 * Checks knowledge retrieval over repositories 17001 and 17002, which RagTestSupport builds before
 * each test. It is used first through RetrievalService.retrieval in an agent session, then through
 * prompt 17101 in the assistant side panel, where repository 17001 is attached. The second part
 * checks that the answer cites the chunk it used with a numbered superscript, and that
 * referenceInfos holds that article's title and URL.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.Retrieval;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.rag.RagTestSupport;
import kd.ai.gai.core.trace.entity.BaseResult;

class RetrievalServiceTest {

    @BeforeEach
    void boot() throws Exception {
        RagTestSupport.boot();
        RagTestSupport.build(17001);
        RagTestSupport.build(17002);
    }

    @Test
    void searchFindsTheNearestChunksAndAPromptWithTheRepoCitesTheOneItUsed() {
        Context agent = HostTestSupport.context(SLIDEENV.AGENT);
        // Three repository ids with a top of 2 yield exactly two chunks in all, and the second one
        // comes from 17002.
        BaseResult found = RetrievalService.retrieval(new Retrieval("忘记登录密码怎么重置", List.of(17002L, 39999L, 17001L), 2), agent.getChatSessionId());
        JSONArray chunks = ((JSONObject) found.getData()).getJSONArray("chunkList");
        // repo by repo, cut to top: the FAQ's nearest line first; 39999 is no repo and gives nothing
        assertEquals(2, chunks.size());
        assertTrue(chunks.getJSONObject(0).getString("chunk").startsWith("忘记登录密码时"));
        assertEquals(17002L, chunks.getJSONObject(1).getLongValue("repositoryId"));

        // prompt 17101 has repo 17001 attached (side panel, sync)
        Map<String, String> data = HostTestSupport.prompt(HostTestSupport.context(SLIDEENV.ASSISTANT), 17101, true, false,
                "凭证号断号了怎么重排？").getData();
        // The answer starts with the cited article's text and ends with a [1] marker in sup tags,
        // which points to the first entry of referenceInfos.
        assertTrue(data.get("llmValue").startsWith("总账 如何设置凭证自动编号"), data.get("llmValue"));
        assertTrue(data.get("llmValue").endsWith("<sup>[1]</sup>"), data.get("llmValue"));
        JSONObject reference = JSON.parseArray(data.get("referenceInfos")).getJSONObject(0);
        assertEquals("如何设置凭证自动编号", reference.getString("title"));
        assertEquals("http://127.0.0.1:8080/ierp/community/article/1001", reference.getString("url"));
    }
}
