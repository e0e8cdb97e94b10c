// Stand-in for the agent server: a WebSocket server on 127.0.0.1 with /agent/services (preset agents) and /agent/msgwatch/{chatSessionId} (plays a short agent run).
package kd.ai.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alipay.api.java_websocket.WebSocket;
import com.alipay.api.java_websocket.handshake.ClientHandshake;
import com.alipay.api.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * start(port) binds 127.0.0.1 (0 = any free port) and gives back the bound port; the plug-in reaches it at
 * ws://127.0.0.1:port (aicc_agent_service "gai_agent" serverurl, no trailing slash).
 * Messages are {"requiredParams":{type, requestId, version}, "bizParams":...}; a reply keeps the requestId and
 * swaps "request." for "response.". A run sends its requests one at a time and waits for each reply.
 */
public class AgentServerStandIn {

    private static final String MSGWATCH = "/agent/msgwatch/";
    private static final long REPLY_TIMEOUT_MS = 60 * 1000;

    private static final JSONObject PRESET = loadPreset();

    private static Server server;

    private AgentServerStandIn() {
    }

    public static synchronized int start(int port) {
        if (server == null) {
            Server s = new Server(port);
            s.start();
            try {
                if (!s.started.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("agent server did not start on port " + port);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            server = s;
            System.out.println("[agent-server] listening on ws://127.0.0.1:" + s.getPort());
        }
        return server.getPort();
    }

    /** Sets the version the server gives its preset agents (the data file's is the first); gives it back. */
    public static synchronized String setVersion(String version) {
        PRESET.put("version", version);
        for (JSONObject agent : list(PRESET, "list")) {
            agent.put("version", version);
        }
        return version;
    }

    private static JSONObject loadPreset() {
        try (InputStream in = AgentServerStandIn.class.getResourceAsStream("/agent/preset-agents.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("agent/preset-agents.json not readable", e);
        }
    }

    // ---- the socket server ------------------------------------------------------------------------

    private static class Server extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);

        Server(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            if (path.startsWith(MSGWATCH)) {
                conn.setAttachment(new Watch(conn, path.substring(MSGWATCH.length())));
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JSONObject msg = JSON.parseObject(text);
            JSONObject required = msg.getJSONObject("requiredParams");
            String type = required.getString("type");
            String requestId = required.getString("requestId");
            Object bizParams = msg.get("bizParams");
            System.out.println("[agent-server] << " + type + " " + shortId(requestId) + " " + brief(bizParams));

            Watch watch = conn.getAttachment();
            if ("request.agent.list.all".equals(type)) {
                send(conn, response(type), requestId, ok(new JSONObject().fluentPut("list", PRESET.getJSONArray("list"))));
            } else if (type.startsWith("response.")) {
                watch.replied(requestId, (JSONObject) bizParams);
            } else if ("request.agent.start".equals(type)) {
                send(conn, response(type), requestId, ok(null));
                Thread t = new Thread(() -> watch.play((JSONObject) bizParams), "agent-run-" + watch.chatSessionId);
                t.setDaemon(true);
                t.start();
            } else if ("request.agent.cancel".equals(type)) {
                send(conn, response(type), requestId, ok(null));
                watch.cancel(((JSONObject) bizParams).getLong("runId"));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Watch watch = conn.getAttachment();
            if (watch != null) {
                System.out.println("[agent-server] msgwatch " + watch.chatSessionId + " closed (" + code + ")");
                watch.wake();
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            System.out.println("[agent-server] error: " + e);
        }
    }

    // ---- one msgwatch socket ----------------------------------------------------------------------

    private static class Watch {
        final WebSocket conn;
        final String chatSessionId;
        final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
        volatile Long activeRunId;
        volatile boolean cancelled;

        Watch(WebSocket conn, String chatSessionId) {
            this.conn = conn;
            this.chatSessionId = chatSessionId;
        }

        void replied(String requestId, JSONObject bizParams) {
            CompletableFuture<JSONObject> f = pending.get(requestId);
            if (f != null) {
                f.complete(bizParams == null ? new JSONObject() : bizParams);
            }
        }

        void wake() {
            for (CompletableFuture<JSONObject> f : pending.values()) {
                f.complete(null);
            }
        }

        // Stops the socket's run at its next request or reply: it ends as cancelled.
        void cancel(Long runId) {
            if (runId != null && runId.equals(activeRunId)) {
                cancelled = true;
                wake();
            }
        }

        // Sends one request and waits for the reply with its requestId; gives back the reply's bizParams.
        JSONObject call(String type, Object bizParams, boolean stopOnCancel) {
            return call(type, bizParams, null, stopOnCancel);
        }

        // As above; a binary frame follows the request when given (the file upload), and the reply answers both.
        JSONObject call(String type, Object bizParams, byte[] binary, boolean stopOnCancel) {
            if (stopOnCancel && cancelled) {
                throw new RunStop("cancelled", null);
            }
            String requestId = UUID.randomUUID().toString();
            CompletableFuture<JSONObject> f = new CompletableFuture<>();
            pending.put(requestId, f);
            try {
                send(conn, type, requestId, bizParams);
                if (binary != null) {
                    System.out.println("[agent-server] >> binary " + binary.length + " bytes");
                    conn.send(binary);
                }
                JSONObject reply = f.get(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (stopOnCancel && cancelled) {
                    throw new RunStop("cancelled", null);
                }
                if (reply == null) {
                    throw new RunStop("failed", "socket closed while waiting for " + response(type));
                }
                return reply;
            } catch (TimeoutException e) {
                throw new RunStop("failed", "no " + response(type) + " within " + REPLY_TIMEOUT_MS / 1000 + "s");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RunStop("failed", "interrupted");
            } catch (ExecutionException e) {
                throw new RunStop("failed", e.getMessage());
            } finally {
                pending.remove(requestId);
            }
        }

        // The reply's data; a failed reply stops the run when it is needed to go on.
        JSONObject data(JSONObject reply, String what) {
            if (!"0".equals(reply.getString("errCode"))) {
                throw new RunStop("failed", what + " failed: " + reply.getString("errMsg"));
            }
            Object data = reply.get("data");
            return data instanceof JSONObject ? (JSONObject) data : new JSONObject().fluentPut("value", data);
        }

        void play(JSONObject start) {
            JSONObject run = new JSONObject()
                    .fluentPut("runId", start.getLong("runId"))
                    .fluentPut("sessionId", start.getLong("sessionId"))
                    .fluentPut("messageId", start.getLong("messageId"));
            activeRunId = start.getLong("runId");
            cancelled = false;
            String input = start.getString("input");
            try {
                JSONObject first = copy(run).fluentPut("runStatus", "in_progress")
                        .fluentPut("startedAt", System.currentTimeMillis());
                call("request.session.run.save", first, true);

                JSONObject assistant = start.getJSONObject("assistant");
                Long assistantId = assistant == null ? null : assistant.getLong("assistantId");
                JSONObject agent = data(call("request.assistant.detail",
                        new JSONObject().fluentPut("assistantId", assistantId), true), "assistant detail");

                // Each tool's detail; a third-party OpenAPI or platform action tool is called with the user's input.
                List<Long> toolIds = new ArrayList<>();
                for (JSONObject tool : list(agent, "toolList")) {
                    Long toolId = tool.getLong("id");
                    toolIds.add(toolId);
                    JSONObject detail = data(call("request.tool.detail", new JSONObject().fluentPut("toolId", toolId), true),
                            "tool detail " + toolId);
                    String type = detail.getString("type");
                    if ("third_openapi".equals(type)) {
                        call("request.tool.third_openapi", new JSONObject().fluentPut("toolId", toolId)
                                .fluentPut("toolParams", openApiParams(detail, input)), true);
                    } else if ("cosmic_action".equals(type)) {
                        call("request.tool.cosmic_action", new JSONObject().fluentPut("toolId", toolId)
                                .fluentPut("toolParams", actionParams(detail, input)), true);
                    } else if ("entity_metadata".equals(detail.getString("number"))) {
                        // The preset entity-metadata tool asks for the fields of the entity ids the input names.
                        List<String> entityIds = new ArrayList<>();
                        for (String word : input.split("[^a-z0-9_]+")) {
                            if (word.contains("_")) {
                                entityIds.add(word);
                            }
                        }
                        if (!entityIds.isEmpty()) {
                            call("request.tool.entity.metadata", new JSONObject().fluentPut("entityIdList", entityIds), true);
                        }
                    }
                }
                // An agent with knowledge bases searches them with the user's input.
                List<Long> repoIds = new ArrayList<>();
                for (JSONObject repo : list(agent, "repoList")) {
                    repoIds.add(repo.getLong("id"));
                }
                if (!repoIds.isEmpty()) {
                    call("request.tool.retrieval", new JSONObject().fluentPut("text", input)
                            .fluentPut("repoIdList", repoIds).fluentPut("top", 3), true);
                }
                List<Long> promptIds = new ArrayList<>();
                for (JSONObject prompt : list(agent, "promptList")) {
                    promptIds.add(prompt.getLong("id"));
                    JSONObject vars = new JSONObject();
                    for (JSONObject var : list(prompt, "varParams")) {
                        vars.put(var.getString("key"), input);
                    }
                    call("request.tool.gpt_prompt", new JSONObject().fluentPut("promptId", prompt.getLong("id"))
                            .fluentPut("input", input).fluentPut("varParams", vars), true);
                }

                // One step of the run (the tool calls, with its step message), then the session's messages.
                long stepAt = System.currentTimeMillis();
                JSONObject stepMessage = new JSONObject().fluentPut("runId", run.getLong("runId"))
                        .fluentPut("sessionId", run.getLong("sessionId")).fluentPut("type", 2L).fluentPut("assistantId", assistantId)
                        .fluentPut("contentTag", "Called " + toolIds.size() + " tool(s) and " + promptIds.size() + " prompt(s).");
                call("request.session.run.step.save", new JSONObject().fluentPut("runId", run.getLong("runId"))
                        .fluentPut("type", "tool_calls").fluentPut("stepStatus", "completed").fluentPut("stepStartedAt", stepAt)
                        .fluentPut("stepCompletedAt", System.currentTimeMillis()).fluentPut("message", stepMessage), true);
                call("request.session.message.list.all", new JSONObject().fluentPut("sessionId", run.getLong("sessionId")), true);

                JSONArray messages = new JSONArray();
                if (agent.getString("roleDescTag") != null && !agent.getString("roleDescTag").isEmpty()) {
                    messages.add(new JSONObject().fluentPut("role", "system").fluentPut("content", agent.getString("roleDescTag")));
                }
                messages.add(new JSONObject().fluentPut("role", "user").fluentPut("content", input));
                JSONObject llmReply = call("request.llm.completion", new JSONObject().fluentPut("llm", agent.getString("llm"))
                        .fluentPut("llmParam", new JSONObject().fluentPut("messages", messages)), true);
                String answer = answerOf(data(llmReply, "llm completion").get("value"));
                // The trace of the llm step, one event of it, and a line for the server log.
                JSONObject stepLog = data(call("request.log.step.save", new JSONObject().fluentPut("chatSessionId", chatSessionId)
                        .fluentPut("sessionId", 0L).fluentPut("traceId", 0L).fluentPut("stepType", "llm")
                        .fluentPut("modelName", agent.getString("llm")).fluentPut("stepInput", input).fluentPut("stepOutput", answer)
                        .fluentPut("stepBeginTime", stepAt).fluentPut("stepFinishTime", System.currentTimeMillis()), true), "step log");
                call("request.log.event.save", new JSONObject().fluentPut("chatSessionId", chatSessionId)
                        .fluentPut("sessionId", stepLog.getLong("sessionId")).fluentPut("traceId", stepLog.getLong("traceId"))
                        .fluentPut("stepId", stepLog.getLong("stepId")).fluentPut("eventName", "answer").fluentPut("eventInput", input)
                        .fluentPut("eventOutput", answer).fluentPut("eventTime", System.currentTimeMillis()), true);
                call("request.monitor.log.save", new JSONObject().fluentPut("level", "info")
                        .fluentPut("msg", "run " + run.getLong("runId") + " answered"), true);

                JSONObject message = new JSONObject()
                        .fluentPut("runId", run.getLong("runId"))
                        .fluentPut("sessionId", run.getLong("sessionId"))
                        .fluentPut("assistantId", assistantId)
                        .fluentPut("type", 1L)
                        .fluentPut("contentTag", answer);
                JSONObject saved = data(call("request.session.message.save", message, true), "message save");

                // The answer as a file: its metadata, then its bytes in a binary frame; then its detail.
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                JSONObject file = data(call("request.file.metadata.save", new JSONObject().fluentPut("name", "answer.txt")
                        .fluentPut("fileType", "txt").fluentPut("fileSize", bytes.length).fluentPut("description", "The run's answer")
                        .fluentPut("source", "agent").fluentPut("sourceId", run.getLong("runId")), bytes, true), "file save");
                call("request.file.detail", new JSONObject().fluentPut("fileId", file.getLong("id")), true);

                JSONObject end = copy(run)
                        .fluentPut("assistantMessageId", saved.getLong("messageId"))
                        .fluentPut("llm", agent.getString("llm"))
                        .fluentPut("toolIds", join(toolIds))
                        .fluentPut("promptIds", join(promptIds))
                        .fluentPut("fileIds", String.valueOf(file.getLong("id")));
                endRun(end, "completed", null, null);
            } catch (RunStop e) {
                if (conn.isOpen()) {
                    endRun(copy(run), e.status, e.status.equals("failed") ? "1" : null, e.getMessage());
                }
            } catch (RuntimeException e) {
                System.out.println("[agent-server] run " + run.getLong("runId") + " error: " + e);
                if (conn.isOpen()) {
                    endRun(copy(run), "failed", "1", String.valueOf(e.getMessage()));
                }
            } finally {
                activeRunId = null;
            }
        }

        // The end-status run save: the plug-in's reply to it ends its watch and it closes the socket.
        void endRun(JSONObject run, String status, String errorCode, String errorMsg) {
            activeRunId = null;
            JSONObject end = copy(run).fluentPut("runStatus", status)
                    .fluentPut(status + "At", System.currentTimeMillis());
            if (errorMsg != null) {
                end.put("errorCode", errorCode);
                end.put("errorMsgTag", errorMsg);
            }
            try {
                call("request.session.run.save", end, false);
            } catch (RunStop e) {
                System.out.println("[agent-server] run " + run.getLong("runId") + " end not confirmed: " + e.getMessage());
            }
        }
    }

    private static class RunStop extends RuntimeException {
        final String status;

        RunStop(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---- request building -------------------------------------------------------------------------

    // {operationId, parameters:[{name, value}], requestBody} for the first operation of the tool's swaggerSchema.
    private static JSONObject openApiParams(JSONObject detail, String input) {
        JSONObject paths = JSON.parseObject(detail.getString("config")).getJSONObject("swaggerSchema").getJSONObject("paths");
        for (String path : paths.keySet()) {
            for (Object op : paths.getJSONObject(path).values()) {
                if (!(op instanceof JSONObject) || ((JSONObject) op).getString("operationId") == null) {
                    continue;
                }
                JSONObject operation = (JSONObject) op;
                JSONArray parameters = new JSONArray();
                for (JSONObject p : list(operation, "parameters")) {
                    parameters.add(new JSONObject().fluentPut("name", p.getString("name")).fluentPut("value", input));
                }
                JSONObject params = new JSONObject().fluentPut("operationId", operation.getString("operationId"))
                        .fluentPut("parameters", parameters);
                JSONObject body = operation.getJSONObject("requestBody");
                JSONObject json = body == null ? null : body.getJSONObject("content").getJSONObject("application/json");
                if (json != null) {
                    JSONObject value = new JSONObject();
                    for (String key : json.getJSONObject("schema").getJSONObject("properties").keySet()) {
                        value.put(key, input);
                    }
                    params.put("requestBody", new JSONObject().fluentPut("contentType", "application/json")
                            .fluentPut("body", value.toJSONString()));
                }
                return params;
            }
        }
        return new JSONObject();
    }

    // {inputParams:[{paramName, paramValue}]}, one per input parameter of the action, each given the user's input.
    private static JSONObject actionParams(JSONObject detail, String input) {
        JSONArray inputParams = new JSONArray();
        JSONObject configTag = detail.getJSONObject("configTag");
        for (JSONObject p : list(configTag, "inputParams")) {
            inputParams.add(new JSONObject().fluentPut("paramName", p.getString("paramName")).fluentPut("paramValue", input));
        }
        return new JSONObject().fluentPut("inputParams", inputParams);
    }

    // The answer text in the reply the llm completion gives back: the AICC stand-in's OpenAI shape for the agents' model.
    private static String answerOf(Object result) {
        String text = String.valueOf(result);
        try {
            return JSON.parseObject(text).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        } catch (RuntimeException e) {
            return text;
        }
    }

    // ---- plumbing ---------------------------------------------------------------------------------

    private static List<JSONObject> list(JSONObject obj, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = obj == null ? null : obj.getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                items.add(array.getJSONObject(i));
            }
        }
        return items;
    }

    private static JSONObject copy(JSONObject obj) {
        return new JSONObject(new LinkedHashMap<>(obj));
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("errCode", "0").fluentPut("errMsg", "ok").fluentPut("status", true).fluentPut("data", data);
    }

    private static String response(String type) {
        return type.replaceFirst("^request\\.", "response.");
    }

    private static void send(WebSocket conn, String type, String requestId, Object bizParams) {
        JSONObject required = new JSONObject().fluentPut("type", type).fluentPut("requestId", requestId)
                .fluentPut("version", PRESET.getString("version"));
        JSONObject msg = new JSONObject().fluentPut("requiredParams", required).fluentPut("bizParams", bizParams);
        System.out.println("[agent-server] >> " + type + " " + shortId(requestId) + " " + brief(bizParams));
        conn.send(JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue));
    }

    private static String shortId(String requestId) {
        return requestId == null ? "-" : requestId.substring(0, Math.min(8, requestId.length()));
    }

    private static String brief(Object bizParams) {
        String s = bizParams == null ? "null" : JSON.toJSONString(bizParams).replaceAll("\\s+", " ");
        return s.length() > 120 ? s.substring(0, 117) + "..." : s;
    }
}
