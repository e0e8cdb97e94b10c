/*
 * Sends a request to the agent service over a WebSocket and waits for the matching response.
 * sendMsg calls connect to replace the client, sends the JSON, then blocks in onMessage. The
 * nested client pushes received text, and errors prefixed with a flag, into a queue it shares with
 * the outer singleton. onMessage drains that queue and hands each entry to processMessage,
 * stopping once a response carries the same requestId or sixty seconds pass. processMessage parses
 * each response and, for the agent list type, syncs preset agents when the version has changed.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.java_websocket.client.WebSocketClient;
import com.alipay.api.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.api.websocket.query.RequiredParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

public class AgentServicesWebSocketService {

    private static final Log log = LogFactory.getLog(AgentServicesWebSocketService.class);

    /**
     * Sixty seconds in milliseconds; the upper bound on how long onMessage waits for a matching
     * response.
     */
    private static final int MAX_TIME_OUT = 60 * 1000;


    private AgentServicesWebSocketService () {}

    /**
     * Single shared instance; the private constructor keeps callers on this one object and its one
     * queue.
     */
    public static final AgentServicesWebSocketService agentServicesWebSocketService = new AgentServicesWebSocketService();

    /**
     * Passed to every client created in connect, so unread entries from an earlier connection stay
     * here and are read by later waits.
     */
    BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();

    private AgentServicesWebSocketClient agentServicesWebSocketClient;

    /**
     * Acts only on requests. It blocks the caller, polling in 100 ms steps, until a response with
     * the same requestId (compared case-insensitively) arrives or MAX_TIME_OUT elapses. Entries
     * that do not match are consumed and discarded.
     */
    public void onMessage(WsRequestParams wsRequestParams) {
        if(wsRequestParams.isRequest()) {
            RequiredParams requiredParams = wsRequestParams.getRequiredParams();
            String requestId = requiredParams.getRequestId();
            long startTime = KDDateUtils.now().getTime();
            while (KDDateUtils.now().getTime() - startTime < MAX_TIME_OUT) {
                try {
                    String message = messageQueue.poll(100, TimeUnit.MILLISECONDS);
                    boolean isOk = false;
                    // Keeps draining while messages keep arriving, even after a match, so the
                    // method returns only once the queue stays empty for 100 ms.
                    while (message != null) {
                        String responeRequestId;
                        try {
                            responeRequestId = processMessage(message);
                        } catch (Exception e) {
                            log.error(String.format("【type:%s】, requestId:%s processMessage error : %s", requiredParams.getType(), requiredParams.getRequestId(), e.getMessage()), e);
                            // A message that cannot be processed is treated as a non-match and
                            // does not end the wait.
                            responeRequestId = StringUtils.EMPTY;
                        }
                        if (StringUtils.equalsIgnoreCase(requestId, responeRequestId)) {
                            Date now = KDDateUtils.now();
                            log.info("【type:{}】, requestId:{} receive response with [{}, {}](cost:{}s)",
                                    requiredParams.getType(),
                                    requiredParams.getRequestId(),
                                    KDDateFormatUtils.getDateTimeFormat().format(new Date(startTime)),
                                    KDDateFormatUtils.getDateTimeFormat().format(new Date()),
                                    (now.getTime() - startTime) / 1000L
                            );
                            isOk = true;
                        }
                        message = messageQueue.poll(100, TimeUnit.MILLISECONDS);
                    }
                    if (isOk) {
                        return;
                    }
                } catch (Exception e) {
                    log.error(String.format("【type:%s】, requestId:%s onMessage error : %s", requiredParams.getType(), requiredParams.getRequestId(), e.getMessage()), e);
                }
            }
            // Reached on timeout; the caller gets no signal that no response came.
            return;
        }
    }

    /**
     * Returns the requestId of a response, or an empty string for anything that is not a response,
     * so onMessage can match replies to its request.
     */
    public String processMessage(String message) {
        log.info("processMessage: {}", message);
        String requestId = StringUtils.EMPTY;
        WsRequestParams wsRequestParams = JSON.parseObject(message, WsRequestParams.class);
        RequiredParams requiredParams = wsRequestParams.getRequiredParams();
        String newVersion = requiredParams.getVersion();
        log.info("agentService newVersion:{}", newVersion);
        JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
        if (wsRequestParams.isResponse()) {
            BaseResult baseResult =  JSONObject.toJavaObject(bizParams, BaseResult.class);
            String type = requiredParams.getType();
            switch (type) {
                case "response.agent.list.all" :
                    // Presets are synced only when agentVersionHasChange reports a change for this
                    // version, so a repeated list with the same version does no work.
                    boolean versionHasChange = AgentServiceService.agentVersionHasChange("gai_agent", newVersion);
                    log.info("agentService versionHasChange:{}", versionHasChange);
                    if (versionHasChange) {
                        JSONObject dataJo = baseResult.getDataAsJSONObject();
                        AgentService.syncPresetAgent(dataJo);
                    }
                    break;
                default:
                    break;
            }
            requestId = wsRequestParams.getRequiredParams().getRequestId();
        }
        return requestId;
    }

    /**
     * Each call replaces the client. Any old one is closed, then a new one connects to serverUrl
     * plus "/agent/services" and waits up to 10 seconds. Failures are logged, not thrown.
     */
    public void connect() {
        try {
            // Agent服务地址
            AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
            String serverUrl = aiccAgentConfig.getServerUrl();
            String wsUri = String.format("%s/agent/services", serverUrl);
            // 创建并连接WebSocket客户端
            if (agentServicesWebSocketClient != null) {
                agentServicesWebSocketClient.close();
            }
            agentServicesWebSocketClient = new AgentServicesWebSocketClient(messageQueue, new URI(wsUri));
            boolean succ = agentServicesWebSocketClient.connectBlocking(10, TimeUnit.SECONDS);
            if (succ) {
                log.info("connect success : ");
            }
        } catch (Throwable e) {
            log.error(String.format("error : %s", e.getMessage()), e);
        }
    }

    /**
     * Synchronized so that only one request at a time reconnects, sends and waits on the shared
     * queue; without it, one caller could consume another's response.
     */
    public synchronized void sendMsg(WsRequestParams wsRequestParams) {
        try {
            String msg = wsRequestParams.toJSONString();
            log.info("sendMsg: {}", msg);
            this.connect();
            agentServicesWebSocketClient.send(msg);
            onMessage(wsRequestParams);
        } catch (Throwable e) {
            log.error(String.format("error : %s", e.getMessage()), e);
        }
    }

    /**
     * Bridges the socket callbacks into the shared queue that the outer onMessage polls.
     */
    static class AgentServicesWebSocketClient extends WebSocketClient {

        private static final Log log = LogFactory.getLog(AgentServicesWebSocketClient.class);

        private static final String ERROR_FLAG = "ERROR:";

        BlockingQueue<String> messageQueue;

        public AgentServicesWebSocketClient(BlockingQueue<String> messageQueue, URI serverUri) {
            super(serverUri);
            this.messageQueue = messageQueue;
        }

        public void onMessage(String text) {
            boolean b = messageQueue.offer(text);
            if (!b) {
                log.warn("offer message: {} error", text);
            }
        }

        public void onError(Exception e) {
            // Errors are put into the same queue as text starting with ERROR_FLAG, so the waiting
            // loop sees them instead of idling.
            boolean b = messageQueue.offer(ERROR_FLAG + e.getMessage());
            if (!b) {
                log.warn("offer error to queue ");
            }
        }

        public void onOpen(ServerHandshake serverHandshake) {
            log.warn("agentServices onOpen ");
        }

        public void onClose(int code, String status, boolean b) {
            log.warn("agentServices onClose ");
        }
    }

}
