/*
 * Keeps one outbound WebSocket connection per chat session to the agent server's msgwatch endpoint
 * and processes whatever arrives on it. sendMsg serialises a WsRequestParams, lets connectWs open
 * the connection if needed, and sends. When connectWs opens a connection for a request, it starts
 * a worker thread running onMessageQueue. The inner client only puts incoming text, binary frames
 * and error strings on the shared messageQueue. The worker drains that queue: it runs request
 * handlers for text and saves binary frames as files. It stops on an error, on an end run status,
 * or after 30 idle minutes. closeWs then drops the client, removes the session from the shared
 * registry and expires its runs.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.java_websocket.client.WebSocketClient;
import com.alipay.api.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.api.websocket.query.GaiRequestContext;
import kd.ai.gai.core.api.websocket.query.RequiredParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.agent.handler.AgentHandlerFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.util.AgentThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AgentMsgWatchWebSocketService {

    private static final Log log = LogFactory.getLog(AgentMsgWatchWebSocketService.class);

    /**
     * Thirty minutes in milliseconds (1,800,000). This is an idle limit, not a total one, because
     * onMessageQueue resets startTime on every message.
     */
    private static final int MAX_TIME_OUT = 30 * 60 * 1000;

    private AgentMsgWatchWebSocketClient agentMsgWatchWebSocketClient;

    /**
     * Shared with the client: the client's callbacks produce entries and onMessageQueue consumes
     * them. Entries are either a String (server text or an ERROR_FLAG string) or a ByteBuffer.
     */
    BlockingQueue<Object> messageQueue = new LinkedBlockingQueue<>();

    private void onMessageQueue(WsRequestParams wsRequestParams) {
        // Read from the client's URI path, so the client must exist before this runs. connectWs
        // assigns it before starting the worker.
        String chatSessionId = getChatSessionId();

        RequiredParams requiredParams = wsRequestParams.getRequiredParams();
        // The id of the request that started this worker. It is used only to log the elapsed time
        // when a response with the same id arrives.
        String requestId = requiredParams.getRequestId();


        long startTime = KDDateUtils.now().getTime();
        // The outer loop waits up to 100 ms per poll and repeats until no message has arrived for
        // MAX_TIME_OUT.
        while (KDDateUtils.now().getTime() - startTime < MAX_TIME_OUT) {
            WsRequestParams processWsRequestParams = null;
            try {
                Object obj = messageQueue.poll(100, TimeUnit.MILLISECONDS);
                boolean toBreak = false;
                // Drains messages back to back. It leaves only after a 100 ms poll comes back
                // empty. Setting toBreak does not stop the drain, so messages queued after an end
                // marker are still processed.
                while (obj != null) {
                    processWsRequestParams = null;
                    // Resetting here both extends the idle limit and makes the logged cost the
                    // time spent on this message alone. For example, a response taken at 10:00:00
                    // and matched at 10:00:03 logs cost 3s.
                    startTime = KDDateUtils.now().getTime();
                    String responeRequestId = "";
                    if (obj instanceof String) {
                        String text = (String) obj;
                        // Error strings come from the client's onError. The worker stops once the
                        // queue is drained.
                        if (StringUtils.startsWith(text, AgentMsgWatchWebSocketClient.ERROR_FLAG)) {
                            log.error("chatSessionId:{} agentMsgWatch error: {}", chatSessionId, text);
                            toBreak = true;
                        } else {
                            processWsRequestParams = processText(chatSessionId, text);
                        }
                        if (processWsRequestParams != null) {
                            if (webSocketMsgIsEnd(processWsRequestParams)) {
                                toBreak = true;
                            }
                            // Only a response contributes a request id. Otherwise responeRequestId
                            // stays "", which never equals a non-empty requestId.
                            if (processWsRequestParams.isResponse()) {
                                responeRequestId = processWsRequestParams.getRequiredParams().getRequestId();
                            }
                        }
                    }
                    else {
                        // Anything that is not a String is cast to ByteBuffer, because the client
                        // only offers these two types.
                        ByteBuffer byteBuffer = (ByteBuffer) obj;
                        responeRequestId = processBinary(byteBuffer);
                    }

                    //判断requestId
                    if (StringUtils.equalsIgnoreCase(requestId, responeRequestId)) {
                        Date endDate = KDDateUtils.now();
                        log.info("【type:{}】, requestId:{} receive response with [{}, {}](cost:{}s)", requiredParams.getType(), requiredParams.getRequestId(),
                                KDDateFormatUtils.getDateTimeFormat().format(new Date(startTime)),
                                KDDateFormatUtils.getDateTimeFormat().format(endDate),
                                (endDate.getTime()-startTime) / 1000);
                    }
                    obj = messageQueue.poll(100, TimeUnit.MILLISECONDS);
                }
                // Checked only after the inner drain ends. processWsRequestParams then holds the
                // result of the last message processed.
                if (toBreak) {
                    if (processWsRequestParams != null) {
                        log.info("toBreak {} with processWsRequestParams: {}", chatSessionId, JSONObject.toJSONString(processWsRequestParams));
                    } else {
                        log.info("toBreak {} with processWsRequestParams: null", chatSessionId);
                    }
                    break;
                }
            } catch (Exception e) {
                // An exception is logged and reported back, and polling continues. If it was
                // thrown before processWsRequestParams was set, as with a parse failure,
                // sendExceptionMsg does nothing.
                log.error(String.format("【type:%s】, requestId:%s onMessage error : %s", requiredParams.getType(), requiredParams.getRequestId(), e.getMessage()), e);
                sendExceptionMsg(processWsRequestParams, chatSessionId, e.getMessage());
            }
        }

        // Reached either through break or through the idle timeout. The connection is closed in
        // both cases.
        closeWs(chatSessionId);
    }

    /**
     * Turns a failed request into a failure response for the server. Nothing is sent when there
     * are no parsed params.
     */
    private void sendExceptionMsg(WsRequestParams wsRequestParams, String chatSessionId, String errMsg) {
        if (wsRequestParams != null) {
            RequiredParams requiredParams = wsRequestParams.getRequiredParams();
            String type = requiredParams.getType();
            // Every occurrence of REQUEST_PREFIX in the type is replaced by RESPONSE_PREFIX, so
            // the server receives the matching response type.
            String responseType = StringUtils.replace(type, WsRequestParams.REQUEST_PREFIX, WsRequestParams.RESPONSE_PREFIX);
            errMsg = String.format("执行接口异常：%s - %s", responseType, errMsg);

            requiredParams.setType(responseType);

            //给予新的requestContext
            requiredParams.setGaiRequestContext(new GaiRequestContext(RequestContext.get()));
            wsRequestParams.setRequiredParams(requiredParams);

            // The failure message replaces whatever business params the message held.
            wsRequestParams.setBizParams(BaseResult.fail(errMsg));
            // Looks up the service registered for the session rather than using this instance.
            // After closeWs has removed the entry, the error is dropped.
            AgentMsgWatchWebSocketService agentMsgwatchWebSocketService = AgentConstants.agentMsgWatchWebSocketServiceMap.get(chatSessionId);
            if (agentMsgwatchWebSocketService != null) {
                agentMsgwatchWebSocketService.sendMsg(chatSessionId, wsRequestParams);
            }
        }
    }

    private WsRequestParams processText(String chatSessionId, String text) {
        log.info("Received WsMessage.text: {}", text);
        // Request messages go to AgentHandlerFactory, whose returned params replace the parsed
        // ones. Responses are returned as parsed.
        WsRequestParams wsRequestParams = JSON.parseObject(text, WsRequestParams.class);
        RequiredParams requiredParams = wsRequestParams.getRequiredParams();
        log.info("Received WsMessage: {} - {}", requiredParams.getType(), text);

        if (wsRequestParams.isRequest()) {
            wsRequestParams = AgentHandlerFactory.runHandler(chatSessionId, wsRequestParams);
        }
        return wsRequestParams;
    }

    private boolean webSocketMsgIsEnd(WsRequestParams wsRequestParams) {
        if (wsRequestParams != null && wsRequestParams.isResponse()) {
            RequiredParams requiredParams = wsRequestParams.getRequiredParams();
            String type = requiredParams.getType();
            // Only a "response.session.run.save" message can end the loop, and only when the
            // runStatus in its data is an end status per RunStepStatusEnum. bizParams is cast to
            // BaseResult here.
            if (StringUtils.equalsIgnoreCase(type, "response.session.run.save")) {
                BaseResult baseResult = (BaseResult) wsRequestParams.getBizParams();
                JSONObject dataJo = baseResult.getDataAsJSONObject();
                String runStatus = dataJo.getString("runStatus");
                if (RunStepStatusEnum.isEndStatus(runStatus)) {
                    //说明是最近一个需要返回的消息
                    return true;
                }
            }
        }
        return false;
    }

    private String processBinary(ByteBuffer byteBuffer) {
        String chatSessionId = getChatSessionId();
        // The cache key is "tempFile_" plus the session id. Its entry must hold FileInfo JSON
        // written before the binary frame arrives, because the requestId comes from it.
        String tempFileCacheKey = String.format("%s_%s", "tempFile", chatSessionId);

        String fileInfoStr = SessionCache.get().get(tempFileCacheKey);
        FileInfo fileInfo = JSONObject.parseObject(fileInfoStr, FileInfo.class);
        String requestId = fileInfo.getRequestId();

        log.info("processBinary: tempFileCacheKey:{}, requestId:{}, fileInfo:{}", tempFileCacheKey, requestId, fileInfoStr);

        //1、将websocket发送的二进制数据转成inputStream
        InputStream inputStream = byteBufferToInputStream(byteBuffer);

        //2、save文件数据
        fileInfo.setInputStream(inputStream);
        fileInfo = FileService.save(fileInfo);

        //3、返回save结果
        fileInfo.setInputStream(null);
        SessionCache.get().remove(tempFileCacheKey);

        String type = "response.file.metadata.save";
        WsRequestParams wsRequestParams = new WsRequestParams(type, requestId, new BaseResult(fileInfo));
        AgentMsgWatchWebSocketService agentMsgwatchWebSocketService = AgentConstants.agentMsgWatchWebSocketServiceMap.get(chatSessionId);
        // The reply goes out through the registered service. The returned requestId lets
        // onMessageQueue match it against the request it waits for.
        agentMsgwatchWebSocketService.sendMsg(chatSessionId, wsRequestParams);
        return requestId;
    }

    private InputStream byteBufferToInputStream(ByteBuffer byteBuffer) {
        // Copies the bytes from the buffer's position up to its limit, advancing the position.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);

        // 使用ByteArrayInputStream将字节数组转换为InputStream
        return new ByteArrayInputStream(bytes);
    }

    @NotNull
    private String getChatSessionId() {
        String path = agentMsgWatchWebSocketClient.getURI().getPath();

        // Takes the last path segment. For a URI built as ".../agent/msgwatch/abc", this yields
        // "abc".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /*
    维护websocket的连接，如果没有可用的,则重新连接
     */
    private synchronized void connectWs(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            if (agentMsgWatchWebSocketClient == null || agentMsgWatchWebSocketClient.isClosed()) {
                // The server URL comes from the "gai_agent" service record. If there is no such
                // record, the call on the null config throws and is caught below.
                AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
                String wsUri = String.format("%s/agent/msgwatch/%s", aiccAgentConfig.getServerUrl(), chatSessionId);

                agentMsgWatchWebSocketClient = new AgentMsgWatchWebSocketClient(new URI(wsUri), messageQueue, chatSessionId);
                // Waits up to 10 seconds for the handshake. If it is not done by then, no worker
                // is started.
                boolean succ = agentMsgWatchWebSocketClient.connectBlocking(10, TimeUnit.SECONDS);
                if (succ) {
                    log.info("chatSessionId {} create connect success", chatSessionId);
                    if (wsRequestParams.isRequest()) {
                        // 监听消息队列, 请求才有
                        log.info("requiredParams.type {} : {} start onMessageQueue", chatSessionId, wsRequestParams.getRequiredParams().getType());
                        // The worker tracks this message's request id for its response-time log.
                        AgentThreadUtils.execute(() -> onMessageQueue(wsRequestParams));
                    }
                }
            }
            else {
                log.info("chatSessionId {} connect existed and avail.", chatSessionId);
            }
        } catch (Throwable e) {
            log.error(String.format("error : %s", e.getMessage()), e);
        }
    }

    private void closeWs(String chatSessionId) {
        // The client is closed only when it is still open. The finally block always unregisters the
        // session and expires its runs, also if closeBlocking throws.
        try {
            if (agentMsgWatchWebSocketClient != null && agentMsgWatchWebSocketClient.isOpen()) {
                log.info("closeWs chatSessionId:{}", chatSessionId);
                agentMsgWatchWebSocketClient.closeBlocking();
            }
        } catch (Exception e) {
            log.error(String.format("error : %s", e.getMessage()), e);
        }
        finally {
            log.info("remove agentWebSocketRunner chatSessionId:{}", chatSessionId);
            // Clearing the field makes the next sendMsg open a fresh connection through connectWs.
            agentMsgWatchWebSocketClient = null;
            //走到这里，说明已经退出了
            AgentConstants.agentMsgWatchWebSocketServiceMap.remove(chatSessionId);

            RunService.expiredRunOrRunStep(chatSessionId);
        }
    }

    /**
     * The public entry point: it serialises first, then ensures a connection, then sends. Any
     * error is logged and swallowed, so callers get no failure signal.
     */
    public void sendMsg(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            String msg = wsRequestParams.toJSONString();
            log.info("chatSessionId:{}, sendMsg: {}", chatSessionId, msg);

            connectWs(chatSessionId, wsRequestParams);
            agentMsgWatchWebSocketClient.send(msg);
        } catch (Throwable e) {
            log.error(String.format("sendMsg error : %s", e.getMessage()), e);
        }
    }

    /**
     * Every callback forwards its event to the shared queue or only logs it. No message processing
     * happens on the socket's thread.
     */
    static class AgentMsgWatchWebSocketClient extends WebSocketClient {

        private static final Log log = LogFactory.getLog(AgentMsgWatchWebSocketClient.class);

        /**
         * This prefix marks queued error entries so that onMessageQueue can tell them apart from
         * server text.
         */
        private static final String ERROR_FLAG = "ERROR:";

        BlockingQueue<Object> messageQueue;

        String chatSessionId;
        public AgentMsgWatchWebSocketClient(URI serverUri, BlockingQueue<Object> messageQueue, String chatSessionId) {
            super(serverUri);
            this.messageQueue = messageQueue;
            this.chatSessionId = chatSessionId;
        }

        @Override
        public void onMessage(String text) {
            // The queue is unbounded, so offer returns false only when it is at capacity.
            boolean b = messageQueue.offer(text);
            if (!b) {
                log.warn("chatSessionId:{} offer message: {} error", chatSessionId, text);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            boolean b = messageQueue.offer(bytes);
            if (!b) {
                log.warn("chatSessionId:{} offer message: bytes error", chatSessionId);
            }
        }

        @Override
        public void onError(Exception e) {
            // The entry is "ERROR:" followed by the exception message. With a null message it
            // becomes "ERROR:null".
            boolean b = messageQueue.offer(ERROR_FLAG + e.getMessage());
            if (!b) {
                log.warn("chatSessionId:{} offer error to queue ", chatSessionId);
            }
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            log.warn("chatSessionId:{} agentMsgWatch onOpen ", chatSessionId);
        }

        @Override
        public void onClose(int code, String status, boolean b) {
            log.warn("chatSessionId:{} agentMsgWatch onClose ", chatSessionId);
        }
    }
}
