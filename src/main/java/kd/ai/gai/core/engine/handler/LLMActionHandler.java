/*
 * Bridges a flow node to the large language model and turns the model's asynchronous replies back
 * into flow progress. process packs the node's input into an LLMMessage that carries a prepared
 * callback message, runs it, and flags the Result as a callback. callback later receives that
 * callback message, possibly many times for a streamed reply. It pushes chunks to the page, stores
 * the finished reply and its citations as a chat message and as the node's output, and then hands
 * control to FlowNextHandler. On failure it raises a FlowErrorMessage instead. sendChatBottomMsg
 * turns knowledge citations into a stored process message and a page push.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 调用大模型
 */
public class LLMActionHandler implements IMessageHandler<LLMActionMessage>, IActionCallBack<LLMActionCallbackMessage> {
    private static final Log log = LogFactory.getLog(LLMActionHandler.class);

    /**
     * Copies the flow, node, page and session identifiers into the callback message up front,
     * because callback rebuilds its state only from that message and the context cached under the
     * chat session id.
     */
    @Override
    public Result process(Context context, LLMActionMessage message) {
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setParseOutput(true);
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setPageId(context.getAssistantPageId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(message.getPromptId());
        llmMessage.setRepoIdList(message.getRepoIdList());
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(message.getParams());
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // Marks the result as a callback so the flow expects the reply later through callback
        // rather than as this return value.
        result.setCallback(true);
        return result;
    }

    /**
     * May run once per streamed chunk and once more with isEnd set; every branch reads only the
     * callback message and the cached context.
     */
    @Override
    public void callback(LLMActionCallbackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        // 错误状态
        String errCode = callbackMessage.getErrCode();
        // Only a non-empty code equal to Errors.OK counts as success; an empty code falls into the
        // error branch below.
        if (!StringUtils.isEmpty(errCode) && errCode.equals(Errors.OK.getCode())) {
            String llmValue = callbackMessage.getLlmValue();
            // A streamed chunk that is not the last is only pushed to the page. A non-streamed
            // callback without isEnd matches neither branch and does nothing.
            if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
                WebSocketService.pushStreamChat(null,
                        callbackMessage.getPageId(), context.getRootPageId(),
                        context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                        callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard());
            } else if (callbackMessage.isEnd()) {
                // For a non-streamed reply this block is skipped, so no chat message is inserted
                // here and llmValue is stored as it arrived.
                if (callbackMessage.isStream()) {
                    if (StringUtils.isNotEmpty(llmValue)) {
                        WebSocketService.pushStreamChat(null,
                                callbackMessage.getPageId(), context.getRootPageId(),
                                context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                                callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard());
                    }
                    SLIDEENV slideenv = context.getSlideenv();

                    // With concatLast true, the stored message is tagged to join the previous
                    // message card, following the node's mergeLastMessageCard setting.
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", callbackMessage.isMergeLastMessageCard());

                    IAppCache appCache = EngineCache.getAppCache(chatSessionId);
                    // The full text is the buffered stream under "streamBuffer" plus the task id,
                    // followed by the final chunk; with buffer "Hel" and final chunk "lo" the
                    // message becomes "Hello". Either part may be null and is treated as empty.
                    String msgContent = appCache.get("streamBuffer" + callbackMessage.getTaskId(), String.class);
                    msgContent = msgContent == null ? "" : msgContent;
                    msgContent += llmValue == null ? "" : llmValue;
                    // Overwrites llmValue with the full text so the node output and trace log
                    // below see the whole reply, not just the last chunk.
                    callbackMessage.setLlmValue(msgContent);

                    // The message is enabled only when the session runs in the MAIN slide
                    // environment; its id is then sent with the stream-done push.
                    Message message = MessageService.insertMessage(context.getChatSessionId(), msgContent, JSON.toJSONString(tagMap), context.getCurrentSkill(),
                            ChatMessageTypeEnum.ASSISTANT, slideenv == SLIDEENV.MAIN ? EnableEnum.YES : EnableEnum.NO);
                    // 完成
                    WebSocketService.pushStreamDown(null,
                            callbackMessage.getPageId(), context.getRootPageId(),
                            context.getGlobalSessionId(), chatSessionId, callbackMessage.getTaskId(),
                            callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(message.getMessageId()));
                    // 知识库引用信息
                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    // Citations go out after the stream is closed, as a separate bottom card
                    // titled "参考文件"; nothing is sent when there are none.
                    sendChatBottomMsg(context, null,
                            callbackMessage.getPageId(), context.getRootPageId(),
                            context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(),
                            callbackMessage.getFlowId() + "",
                            "参考文件",
                            citationInfos);
                }

                // 存储节点输出：有结构化结果时存结构化结果，否则存大模型输出和引用信息
                if (callbackMessage.getJsonValue() != null && !callbackMessage.getJsonValue().isEmpty()) {
                    // A non-empty structured result replaces the plain text output entirely, so
                    // downstream nodes see either the JSON value or the
                    // prompt_output/reference_output pair, never both.
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(),
                            callbackMessage.getFlowId(), callbackMessage.getNodeId(),
                            callbackMessage.getJsonValue());
                } else {
                    // prompt_output holds the full reply; for a streamed reply this is the buffered
                    // text built above. It is null when a non-streamed model returned no value.
                    Map<String, String> data = new HashMap<>();
                    data.put("prompt_output", callbackMessage.getLlmValue());
                    // Citations are serialized to a JSON string so the output map holds only
                    // strings.
                    data.put("reference_output", JsonUtil.toJson(callbackMessage.getCitationInfos()));
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(),
                            callbackMessage.getFlowId(), callbackMessage.getNodeId(),
                            data);
                }
                // The trace log is written before moving on, so it records the final llmValue
                // built above.
                TraceUtil.saveAsyncLLMLog(context, callbackMessage);

                // Runs last, after the node output is cached, so the next node can read it.
                FlowNextHandler.callBack(callbackMessage);
            }

        } else {
            // A failed callback with no code is reported as a general LLM error.
            if (StringUtils.isEmpty(errCode)) {
                errCode = Errors.LLM_ERROR.getCode();
            }
            log.error("回调错误", callbackMessage);

            FlowErrorMessage message = new FlowErrorMessage();
            // The error text prefixes the model's own message; a null errMsg is concatenated as
            // the text "null".
            message.setErrorCode(new ErrorCode(errCode,"大语言模型出错：" + callbackMessage.getErrMsg()));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());

            // Dispatches the error with the context re-read from the cache, and the flow's error
            // handling takes over from here.
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);

            // 异步写llm日志
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);

        }
    }

    /**
     * Builds one bottom card from all citations and records it as a PROCESS chat message before
     * pushing it. The key, page and session arguments are passed straight through to the push.
     */
    public static void sendChatBottomMsg(Context context, String key, String pageId, String rootPageId, String globalSessionId, String chatSessionId, String taskId, String flowId, String title, List<KnowledgeCitationData> knowledgeCitationData) {

        // Null or empty citations produce no message and no push.
        if (knowledgeCitationData == null || knowledgeCitationData.isEmpty()) {
            return;
        }

        // Collects a marker per citation with its file id, for example
        // "[gairepodoc]42[/gairepodoc]", as the stored message text; the card items themselves are
        // pushed only through the web socket.
        StringBuilder logMsgBuilder = new StringBuilder();
        List<ContextData.Item> webItems = new ArrayList<>(knowledgeCitationData.size());
        ContextData contextData = null;
        ContextData.Item item = null;

        for (KnowledgeCitationData citationData : knowledgeCitationData) {
            String citationTitle = citationData.getTitle();
            String source = citationData.getSource();
            String linkUrl = citationData.getLinkUrl();
            long fileId = citationData.getFileId();
            int order = citationData.getOrder();

            logMsgBuilder.append("[gairepodoc]");
            logMsgBuilder.append(fileId);
            logMsgBuilder.append("[/gairepodoc]");

            /**
             * 判断类型
             */
            RequestContext rc = RequestContext.get();

            // The source field chooses the item type: "doc" and "code" use a preview URL, and any
            // other value is treated as a knowledge link.
            if ("doc".equals(source)) {
                // 文档类型
                // 获取文件预览地址
                String previewPath = FilePreviewService.getPreviewUrl(linkUrl);
                // Appends the current account id as the kdcdc query parameter, using "&" when the
                // preview path already has a query and "?" otherwise; "p?a=1" becomes
                // "p?a=1&kdcdc=" followed by the id.
                previewPath = String.format("%s%s%s", previewPath, previewPath.contains("?") ? "&kdcdc=" : "?kdcdc=", rc.getAccountId());
                item = new ContextData.Item(AttType.document, citationTitle, previewPath, order);
            } else if ("code".equals(source)) {
                // 代码类型
                String previewPath = FilePreviewService.getPreviewUrl(linkUrl);
                previewPath = String.format("%s%s%s", previewPath, previewPath.contains("?") ? "&kdcdc=" : "?kdcdc=", rc.getAccountId());
                item = new ContextData.Item(AttType.code, citationTitle, previewPath, order);
            } else {
                // 知识库类型，替换域名占位符
                String url = linkUrl;
                // Only a link that begins with the placeholder is rewritten; other links are used
                // unchanged.
                boolean isNextCloud = url.startsWith("{domainContextUrl}");
                if (isNextCloud) {
                    String domainContextUrl = UrlService.getDomainContextUrl();
                   // The braces are escaped because replaceFirst treats its first argument as a
                   // regular expression.
                   url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
                }
                item = new ContextData.Item(AttType.knowledge, citationTitle, url, order);
            }
            webItems.add(item);
        }
        // The card carries the session, task and flow ids so the page can attach it to the right
        // reply.
        contextData = new ContextData(chatSessionId, taskId, flowId + "", title, webItems);

        Assistant assistant = context.getAssistant();
        Long assistantId = context.getAssistant() == null ? 0L : assistant.getId();
        SLIDEENV assistantDevice = context.getSlideenv();

        // Stored as a PROCESS message and enabled only in the MAIN slide environment, the same
        // rule as the assistant reply.
        Message message = MessageService.insertMessage(chatSessionId, logMsgBuilder.toString(), null, context.getCurrentSkill(),
                ChatMessageTypeEnum.PROCESS, assistantDevice == SLIDEENV.MAIN ? EnableEnum.YES : EnableEnum.NO);
        // The message id is set before the push so the page receives the id of the stored record.
        contextData.setMessageId(StrUtils.longAsString(message.getMessageId()));

        WebSocketService.pushChatBottom(key, pageId, rootPageId, globalSessionId, contextData);
    }
}
