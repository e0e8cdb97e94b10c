package kd.ai.gai.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ChatJobs;
import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;

class GaiUtilsTest {

    /**
     * Filled again before each test from the statics ChatJobs.open sets, so each test starts on a
     * new panel and chat session.
     */
    private RecordingFormView panel;
    private String cs;
    private Context context;

    @BeforeEach
    void open() {
        HostTestSupport.boot();
        ChatJobs.open("ASSISTANT", "travel_trip");
        panel = ChatJobs.panel;
        cs = ChatJobs.chatSessionId;
        context = FlowCacheData.getContext(cs);
    }

    private Map<String, String> flowResult() throws InterruptedException {
        // The cache key is the chat session id plus "_" plus the process id. Clearing it means a
        // later call in the same test cannot read this run's data again.
        Map<String, String> data = HostTestSupport.flowResult(cs, 16201).getData();
        FlowCacheData.clearCache(cs, cs + "_16201");
        return data;
    }

    @Test
    void sidePanelGetsItsContextConfigAndSkillsStartsProcessesAndOpensAppsAndBills() throws InterruptedException {
        assertEquals(cs, panel.getPageCache().get(GaiUtils.CHAT_SESSION_ID));
        assertEquals(SLIDEENV.ASSISTANT, context.getSlideenv());
        assertTrue(context.getSkillList().stream().anyMatch(s -> "16201".equals(s.getId()) && s.getType() == Skill.Type.PROCESS));
        GaiInitConfig config = GaiUtils.getInitGaiConfig(null, panel, cs);
        assertEquals("General assistant", config.getAssistantName());
        assertEquals("10000", config.getAssistantId());
        // The expected text holds only 16201, so buildSkillList must drop id 99999.
        assertEquals("16201 PROCESS City guide", GaiHost.run("panel-skills 16201 99999"));

        GaiUtils.startProcess(16201L, context, Map.of("ids", "11,22"), "{\"city\": \"Paris\"}");
        assertEquals("Paris", flowResult().get("city"));
        GaiUtils.startProcess("P_CITY", context, Map.of(), "{\"city\": \"Rome\"}");
        // Map equality also proves that the empty params add nothing to the result data.
        assertEquals(Map.of("city", "Rome"), flowResult());

        GaiUtils.openApp(panel, "Travel", "travel", "gai", "travel_trip", "{\"switchSide\":\"true\"}");
        assertEquals("pc_main_console", last().getFormId());
        assertEquals(Map.of("switchSide", "true"), FlowCacheData.getContextByRootPageId("16002").getData());
        GaiUtils.showBillForm(panel, "travel", "travel_trip", "42", null);
        assertEquals("travel_trip", last().getFormId());
        assertEquals("42", last().getCustomParam("pkId"));
    }

    @Test
    void aProcessByNumberOutsideTheSkillListIsRefused() {
        // The assertion message shows the actual text if it fails.
        KDBizException e = assertThrows(KDBizException.class, () -> GaiUtils.startProcess("P_LINK", context, Map.of(), null));
        assertTrue(e.getMessage().contains("P_LINK"), e.getMessage());
    }

    private FormShowParameter last() {
        // Throws IndexOutOfBoundsException if the panel has shown no form yet.
        return panel.getShownForms().get(panel.getShownForms().size() - 1);
    }
}
