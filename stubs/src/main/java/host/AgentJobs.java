// Stand-in for the host platform: the start's commands for the agent jobs (preset-agent sync, agent chat, cancel).
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.agent.AgentServerStandIn;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class AgentJobs {

    /** The chat session and run of the last agent chat, for agent-wait and agent-cancel. */
    static String session;
    static long runId;
    private static int count;

    static void register(Map<String, GaiHost.Job> jobs) {
        // J22 preset-agent sync, as a chat session's first check does it: agent-sync <chatSessionId>
        jobs.put("agent-sync", a -> {
            Map<String, String> before = presetAgents();
            AgentService.checkAgentVersion(a[0]);
            Map<String, String> after = presetAgents();
            List<String> changed = new ArrayList<>();
            for (Map.Entry<String, String> e : after.entrySet()) {
                if (!e.getValue().equals(before.get(e.getKey()))) {
                    changed.add((before.containsKey(e.getKey()) ? "updated " : "created ") + e.getValue());
                }
            }
            DynamicObject service = BusinessDataServiceHelper.loadSingle("aicc_agent_service", new QFilter("number", "=", "gai_agent").toArray());
            return "agentversion " + service.getString("agentversion") + "; " + (changed.isEmpty() ? "agents left alone" : String.join("; ", changed));
        });
        // The agent server's preset-agent version (its data file's version is the start): agent-server-version <version>
        jobs.put("agent-server-version", a -> "agent server version " + AgentServerStandIn.setVersion(a[0]));
        // J23 agent chat from the agent page: agent-chat <agentId> <input...>
        jobs.put("agent-chat", a -> {
            Result result = startChat(Long.parseLong(a[0]), GaiHost.text(a, 1));
            return "session " + session + " run " + runId + " result " + result.getErrorCode().getCode()
                    + (result.getTaskId() == null ? "" : " task " + result.getTaskId());
        });
        // Waits for the watch of the last agent chat to close (the run ended): agent-wait
        jobs.put("agent-wait", a -> waitForEnd());
        // J24 cancel the last agent chat once its answer is being pushed: agent-cancel
        jobs.put("agent-cancel", a -> {
            long deadline = System.currentTimeMillis() + 60_000;
            while (!answerPushed() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            ChatService.agentCancel(session, runId);
            return "cancel sent; " + waitForEnd();
        });
    }

    /** The page's part: a context for the agent page, the user's message (its run), then the start. */
    static Result startChat(long agentId, String input) {
        session = "agent-chat-" + System.currentTimeMillis() + "-" + (++count);
        Context context = GaiHost.context(SLIDEENV.AGENT, session, agentId);
        Skill skill = new Skill();
        skill.setId(String.valueOf(agentId));
        skill.setType(Skill.Type.AGENT);
        skill.setSkillSrc(SkillSrcEnum.USER);
        JSONObject config = new JSONObject().fluentPut("slideEnv", SLIDEENV.AGENT.name()).fluentPut("needPushMsg", true);
        Message userMessage = MessageService.insertMessage(session, input, config.toJSONString(), skill,
                ChatMessageTypeEnum.USER, EnableEnum.YES);
        runId = userMessage.getRunId();
        return ChatService.startAgentChat(context, userMessage, null);
    }

    /** Waits up to 60 s for the session's watch to close, then gives the run's status and the stored answer. */
    static String waitForEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (AgentConstants.agentMsgWatchWebSocketServiceMap.containsKey(session) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        boolean closed = !AgentConstants.agentMsgWatchWebSocketServiceMap.containsKey(session);
        // Closing the watch expires the session's runs still in progress, right after it leaves the map.
        Run run = RunService.getRunById(runId);
        for (int i = 0; i < 100 && closed && "in_progress".equals(run.getRunStatus()); i++) {
            Thread.sleep(20);
            run = RunService.getRunById(runId);
        }
        Message user = MessageService.getMessageById(run.getMessageId());
        DynamicObject answer = BusinessDataServiceHelper.loadSingle("gai_chat_message",
                new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId()).toArray());
        return "watch " + (closed ? "closed" : "still open") + "; run " + run.getRunStatus() + "; user message "
                + user.getMsgStatus() + "; answer " + (answer == null ? "none" : "\"" + answer.getString("content_tag") + "\"");
    }

    /** True once a piece of the last run's answer was pushed to the page. */
    private static boolean answerPushed() {
        for (PushMessage m : PushServiceHelper.getPushed()) {
            String content = String.valueOf(m.getContent());
            if (content.contains("\"runId\":\"" + runId + "\"") && content.contains("\"type\":\"chat\"")) {
                return true;
            }
        }
        return false;
    }

    /** The synced preset agents by number: number, version, enable, start questions. */
    private static Map<String, String> presetAgents() {
        Map<String, String> agents = new LinkedHashMap<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load("gai_agent", "id,number,version,enable,gai_agent_start",
                new QFilter("type", "=", "preset").toArray(), "number");
        for (DynamicObject row : rows) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "gai_agent");
            agents.put(full.getString("number"), full.getString("number") + " v" + full.getString("version") + " enable="
                    + full.getString("enable") + " questions=" + full.getDynamicObjectCollection("gai_agent_start").size());
        }
        return agents;
    }
}
