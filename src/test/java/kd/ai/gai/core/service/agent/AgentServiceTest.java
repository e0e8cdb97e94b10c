/*
 * Exercises AgentService reads over agents 19001 to 19004. It covers full detail with repos,
 * tools, prompts and processes, and the fallback to the agent service's own model. It also covers
 * list filtering by app and by the list's third argument, paging of samples backwards by modify
 * time from the last id seen, and the id-keyed sample map.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;

class AgentServiceTest {

    /**
     * The ids handed to the list and page queries; 19004 comes back from none of them.
     */
    private static final List<Long> MINE = Arrays.asList(19001L, 19002L, 19003L, 19004L);

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    @Test
    void agentDetailHasItsReposToolsInSeqOrderPromptsAndProcesses() {
        Agent agent = AgentService.getAgent(19001L, true);
        assertEquals("BAIDU_ERNIE_BOT", agent.getLlmNumber());
        assertEquals("Alice", agent.getModifierName());
        assertEquals(2, agent.getQuestionList().size());
        assertEquals("Expense rules", agent.getRepoList().get(0).getName());
        // Tools come in their seq order, so 19203 leads though its id is the largest.
        assertEquals(Arrays.asList(19203L, 19201L, 19202L), agent.getToolList().stream().map(t -> t.getId()).collect(Collectors.toList()));
        assertEquals("kd.biz.gpt.OpenBill", agent.getToolList().get(1).getConfigTag().getString("action"));
        // The third tool's config carries a swagger schema whose openapi field is read here.
        assertEquals("3.0.0", agent.getToolList().get(2).getConfigTag().getJSONObject("swaggerSchema").getString("openapi"));
        assertEquals("amount", agent.getPromptList().get(1).getVarParams().get(0).getKey());
        assertEquals("Reads a web page", agent.getProcessList().get(1).getDescription());
        // without detail only the start questions come
        assertNull(AgentService.getAgent(19001L, false).getToolList());
    }

    @Test
    void agentWithoutItsOwnModelTakesTheAgentServiceModel() {
        Agent agent = AgentService.getAgent(19003L, true);
        // With no model of its own, 19003 takes both the model id and the model number of the
        // agent service.
        assertEquals("svc_azure", agent.getLlm());
        assertEquals("AZURE_GPT_35", agent.getLlmNumber());
    }

    @Test
    void listsKeepEnabledAgentsOfTheAppOrOfNoApp() {
        // With no app only 19001 and 19003 come back, and an unknown app gives the same two.
        assertEquals(Arrays.asList("19001", "19003"), ids(AgentService.getAgentListByIdList(MINE, null, false)));
        // The travel app adds 19002.
        assertEquals(Arrays.asList("19001", "19002", "19003"), ids(AgentService.getAgentListByIdList(MINE, "travel", false)));
        assertEquals(Arrays.asList("19001", "19003"), ids(AgentService.getAgentListByIdList(MINE, "nosuchapp", false)));
        // With the third argument true, 19002 comes back even with no app.
        assertEquals(Arrays.asList("19001", "19002", "19003"), ids(AgentService.getAgentListByIdList(MINE, null, true)));
    }

    @Test
    void samplePageGoesBackInModifyTimeFromTheLastAgentSeen() {
        PageQuery query = new PageQuery();
        query.setIdList(MINE);
        query.setPageSize(2);
        // A page of two from the newest gives 19001 then 19002, with more behind.
        PageResult<AgentSample> first = AgentService.getAgentSamplePage(query);
        assertEquals(Arrays.asList("19001", "19002"), first.getList().stream().map(AgentSample::getAssistantId).collect(Collectors.toList()));
        assertTrue(first.getHasMore());
        // Starting after 19002 gives 19003 alone, and nothing more.
        query.setLastId(19002L);
        PageResult<AgentSample> second = AgentService.getAgentSamplePage(query);
        assertEquals("19003", second.getList().get(0).getAssistantId());
        assertEquals(1, second.getList().size());
        assertFalse(second.getHasMore());

        // agents saved at the same time: the next page holds the rest of them
        GaiHost.seed("{\"gai_agent\":[{\"id\":19501,\"name\":\"Same A\",\"enable\":\"1\",\"modifytime\":\"2024-07-01 09:00:00\"},"
                + "{\"id\":19502,\"name\":\"Same B\",\"enable\":\"1\",\"modifytime\":\"2024-07-01 09:00:00\"}]}");
        query.setIdList(Arrays.asList(19501L, 19502L));
        query.setPageSize(1);
        // The two agents share one modify time, yet after 19502 the one-item page still gives
        // 19501, so equal times do not end paging.
        query.setLastId(19502L);
        assertEquals("19501", AgentService.getAgentSamplePage(query).getList().get(0).getAssistantId());
    }

    @Test
    void agentMapIsKeyedByIdWithFormattedTimes() {
        // The repeated 19001 collapses to one entry.
        Map<String, AgentSample> map = AgentService.getAgentMap(Arrays.asList(19001L, 19002L, 19001L));
        assertEquals(2, map.size());
        assertEquals("2024-05-03 09:00:00", map.get("19001").getModifyTime());
    }

    private static List<String> ids(List<AgentSample> list) {
        // Sorted so the list checks do not depend on query order.
        return list.stream().map(AgentSample::getAssistantId).sorted().collect(Collectors.toList());
    }
}
