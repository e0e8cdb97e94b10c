/*
 * Checks that checkAgentVersion brings preset agents in line with the agent server's version, at
 * most once per session id. Each step sets the server version, calls the check with a session id,
 * and reloads the GAI_PRESET_COMMON agent to see what was stored.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.agent.AgentServerStandIn;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AgentServiceSyncTest {

    @AfterEach
    void restoreServerVersion() {
        // The server version is static state, so it is put back after each test.
        AgentServerStandIn.setVersion("1.0.2");
    }

    private static DynamicObject preset() {
        // Loads the preset afresh on each call, so every assertion reads the stored values.
        return BusinessDataServiceHelper.loadSingle("gai_agent", new QFilter("number", "=", "GAI_PRESET_COMMON").toArray());
    }

    @Test
    void presetAgentsFollowTheServerVersionOncePerSession() {
        HostTestSupport.boot();
        GaiHost.startServers();
        String first = "sync-" + System.nanoTime();
        // A version unique to this run, so the first check sees a version not yet stored.
        AgentServerStandIn.setVersion("v-" + first);
        AgentService.checkAgentVersion(first);
        assertEquals("v-" + first, preset().getString("version"));
        assertEquals("preset", preset().getString("type"));

        // the created agent reads back with the platform's save fields and its stored picture
        Agent created = AgentService.getAgent((Long) preset().getPkValue(), true);
        assertEquals("GAI_PRESET_COMMON", created.getNumber());
        assertNotNull(created.getModifyTime());
        assertTrue(created.getPicture().contains("/images/kingdee/gai/images/"), created.getPicture());

        // a local change survives a sync of the same version
        DynamicObject agent = preset();
        agent.set("name", "renamed here");
        SaveServiceHelper.save(new DynamicObject[]{agent});
        // A new session id with an unchanged version leaves the local rename in place.
        AgentService.checkAgentVersion(first + "-b");
        assertEquals("renamed here", preset().getString("name"));

        // a new version: the session that checked already does not check again; a new one updates
        AgentServerStandIn.setVersion("v2-" + first);
        // The session that already checked skips the check, so the rename still stands.
        AgentService.checkAgentVersion(first);
        assertEquals("renamed here", preset().getString("name"));
        AgentService.checkAgentVersion(first + "-c");
        // A new session applies the new version, putting back the server's name and its two start
        // entries.
        assertEquals("General agent", preset().getString("name"));
        assertEquals("v2-" + first, preset().getString("version"));
        assertEquals(2, preset().getDynamicObjectCollection("gai_agent_start").size());
    }
}
