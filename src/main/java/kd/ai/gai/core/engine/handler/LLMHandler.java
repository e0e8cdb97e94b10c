/*
 * Runs a prompt against a large language model and turns the model's answers into parsed messages
 * for the engine. process takes or loads the prompt and checks licences when the context asks for
 * it. It then loads chat history and either calls the model synchronously, returning the answer
 * with citation data, or starts an asynchronous call and caches what the later callback needs.
 * callback handles each asynchronous result or stream fragment: it rebuilds the cached parsed
 * message, buffers stream text per task, rewrites citation markers, optionally maps JSON output to
 * prompt output variables and hands the message to HandlerFactory.callback. process must have
 * cached "llmTask"+taskId and "prompt"+taskId before callback runs for that task.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LLMHandler implements IMessageHandler<LLMMessage>, IActionCallBack<LLMRawMessage> {


    private static final Log logger = LogFactory.getLog(LLMHandler.class);

    /**
     * Runs once per asynchronous result, and in stream mode once per fragment. A stop, an empty
     * fragment or a held-back citation fragment returns without calling HandlerFactory.callback,
     * and a missing cached message throws. Every other path ends in exactly one
     * HandlerFactory.callback call, including the error paths.
     */
    @Override
    public void callback(LLMRawMessage result) {
        String taskId = String.valueOf(result.getId());
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        // The task counts as stopped if the task cache flag "stop_stream"+taskId holds "TRUE" or
        // if the result itself reports "stopped". This check runs before any parsing, so a stopped
        // task forwards nothing more.
        String stopStreamStr = taskCache.get("stop_stream" + taskId, String.class);
        if("TRUE".equals(stopStreamStr) || "stopped".equals(result.getStatus())){
            logger.info("task : {} is stopped.",taskId);
            return;
        }
        // process's asynchronous branch writes this JSON. If it is empty, the callback has no
        // message to route and fails with KDBizException.
        String llmParsedMessageString = taskCache.get("llmTask" + taskId,String.class);

        logger.info("GAI 异步调用回调缓存获取，taskId({}),content：{}", taskId, llmParsedMessageString);

        if (StringUtils.isEmpty(llmParsedMessageString)) {
            throw new KDBizException("GAI 异步调用回调缓存获取失败。");
        }
        LLMParsedMessage llmParsedMessage = JsonUtil.fromJson(llmParsedMessageString, LLMParsedMessage.class);
        String chatSessionId = llmParsedMessage.getChatSessionId();
        // A flow id of 0 skips the flow-level stop check. For a stopped flow, the task is passed
        // to StopStreamHandler.stopTask before returning.
        if(llmParsedMessage.getFlowId() != 0 && StopStreamHandler.isStopped(chatSessionId,llmParsedMessage.getFlowId())){
            logger.warn("flow {} is stopped.", llmParsedMessage.getFlowId());
            StopStreamHandler.stopTask(taskId);
            return;
        }
        logger.info("AICC 回调 LLMHandler {}",JSON.toJSON(result));
        // Session-level cache that holds the prompt stored by process under "prompt"+taskId and
        // this task's stream buffers.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);

        llmParsedMessage.setTaskId(taskId);
        llmParsedMessage.setErrCode(result.getErrCode());
        llmParsedMessage.setErrMsg(result.getErrMsg());
        //防止异步大模型调用失败后，流式回调拼接失败结果问题。
        if (!Errors.OK.getCode().equals(result.getErrCode())) {
            HandlerFactory.callback(llmParsedMessage);
            logger.info("task : {} is error {} -- {}.",taskId,result.getErrCode(),result.getErrMsg());
            return;
        }

        try {
            String msg;
            // If the prompt entry is missing, prompt is null and the next line throws; the catch
            // below turns that into LLM_ERROR.
            Prompt prompt = appCache.get("prompt" + taskId,Prompt.class);
            LLM llm = prompt.getLlm();
            boolean stream = result.isStream();

            // The executor is picked by model and stream mode and is only needed when the result
            // has not already been parsed.
            LlmService helper = LlmServiceFactory.getExecutor(llm, stream);

            boolean end;
            if (stream) {
                if (result.isParsedResult()) {
                    msg = result.getLlmValue();
                } else {
                    msg = helper.getResult(stream, result.getResult());
                }
                // In stream mode an empty string is a fragment with nothing to forward and is
                // dropped, while null marks the end of the stream.
                if(msg != null && msg.equals("")){
                    return;
                }
                if (msg == null) {
                    end = true;
                    // The full answer is the forwarded stream text plus any citation text still
                    // held back. For example, streamBuffer "Hello " with a null streamRepoBuffer
                    // gives "Hello ".
                    String streamBuffer = appCache.get("streamBuffer" + taskId, String.class);
                    String streamRepoBuffer = appCache.get("streamRepoBuffer" + taskId, String.class);
                    String allChatMsg = (streamBuffer == null ? "" : streamBuffer) + (streamRepoBuffer != null ? streamRepoBuffer : "");

                    // The whole streamed answer is saved to history as a single item of type 1,
                    // the same type process uses for model answers.
                    ChatHistoryService.save(chatSessionId, prompt.getId(),
                            Collections.singletonList(
                                    new ChatItem(1, allChatMsg)
                            )
                    );
                    // Earlier fragments were already forwarded one by one, so the closing message
                    // carries only the held-back citation text, rewritten by getSupKnowledgeIndex.
                    // With nothing held back it is empty.
                    if (StringUtils.isNotEmpty(streamRepoBuffer)) {
                        msg = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, prompt.getChunkIdList(), streamRepoBuffer);
                    } else {
                        msg = "";
                    }

                    llmParsedMessage.setSeqNo(result.getStreamSeqNO());
                    List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);
                    logger.info("【流】大模型流式消息汇总：{}。\r\n。搜索出的chunkIds：{} 。使用的知识库引用信息为{}", allChatMsg,JSON.toJSON(prompt.getChunkIdList()),JSON.toJSON(citationInfos));
                    llmParsedMessage.setCitationInfos(citationInfos);

                    // Output parsing runs on the whole answer. If no JSON object can be read, the
                    // raw answer goes under the GPT_OUTPUT variable; otherwise getPromptJsonMap
                    // maps the fields to the prompt's output variables.
                    if(llmParsedMessage.isParseOutput()){
                        JSONObject jsonObject = GaiUtils.toJson(allChatMsg);
                        if(jsonObject.isEmpty()){
                            logger.error("json解析异常：{}",allChatMsg);
                        }
                        Map<String, String> outMap = jsonObject.isEmpty() ?
                                Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), allChatMsg) :
                                getPromptJsonMap(allChatMsg, jsonObject, prompt.getPromptOutVarList());
                        llmParsedMessage.setJsonValue(outMap);
                    }
                } else {
                    end = false;
                    List<Long> chunkIdList = prompt.getChunkIdList();
                    if (null != chunkIdList && !chunkIdList.isEmpty()) {
                        // 含引用标记的片段先缓冲，凑齐后再替换引用序号
                        String streamRepoBuffer = appCache.get("streamRepoBuffer" + taskId, String.class);
                        // Text is held back from the first fragment containing "########" up to
                        // and including the next one, then rewritten in one piece. For example,
                        // fragments "A", "B ########", "C", "D ########" forward "A", hold the
                        // next two, then forward the rewritten "B ########CD ########".
                        if (StringUtils.isNotEmpty(streamRepoBuffer)) {
                            if (!msg.contains("########")) {
                                appCache.put("streamRepoBuffer" + taskId, streamRepoBuffer + msg);
                                return;
                            } else {
                                msg = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, chunkIdList, streamRepoBuffer + msg);
                                // Clearing to an empty string makes the isNotEmpty check above
                                // treat the next marker as the start of a new held-back section.
                                appCache.put("streamRepoBuffer" + taskId, "");
                            }
                        } else {
                            if (msg.contains("########")) {
                                appCache.put("streamRepoBuffer" + taskId, msg);
                                return;
                            }
                        }
                    }
                    // streamBuffer collects every forwarded, already rewritten fragment so that
                    // the end-of-stream branch can save the full answer. Held-back text reaches it
                    // only once released.
                    String streamBuffer = appCache.get("streamBuffer" + taskId, String.class);
                    streamBuffer = null == streamBuffer ? "" : streamBuffer;
                    appCache.put("streamBuffer" + taskId, streamBuffer + msg);
                    llmParsedMessage.setSeqNo(result.getStreamSeqNO());
                }
            } else {
                // A non-stream result holds the whole answer at once, so it is final. It is saved
                // to history before citation markers are rewritten.
                end = true;
                if (result.isParsedResult()) {
                    msg = result.getLlmValue();
                } else {
                    msg = helper.getResult(stream, result.getResult());
                }

                ChatHistoryService.save(chatSessionId, prompt.getId(),
                        Collections.singletonList(
                                new ChatItem(1, msg)
                        )
                );
                List<Long> chunkIdList = prompt.getChunkIdList();
                // 过滤掉不相关的上下文，默认过滤掉
                chunkIdList = LlmServiceFactory.getExecutor(LLM.BAIDU_ERNIE_BOT, true).filterContext(msg, chunkIdList);

                logger.info("【非流】使用的知识库块信息：{}。", JSON.toJSON(chunkIdList));
                msg = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, chunkIdList, msg);//非流模式和流模式都追上了引用标记问题。
                List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);
                llmParsedMessage.setCitationInfos(citationInfos);

                if(llmParsedMessage.isParseOutput()){
                    JSONObject jsonObject = GaiUtils.toJson(msg);
                    if(jsonObject.isEmpty()){
                        logger.error("json解析异常：{}",msg);
                    }
                    Map<String, String> outMap = jsonObject.isEmpty() ?
                            Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), msg) :
                            getPromptJsonMap(msg, jsonObject, prompt.getPromptOutVarList());
                    llmParsedMessage.setJsonValue(outMap);
                }
            }

            // These fields are set only on success; after an exception only the error code and
            // text are added to the cached message.
            llmParsedMessage.setStream(stream);
            llmParsedMessage.setEnd(end);
            llmParsedMessage.setLlmValue(msg);
        } catch (Exception e) {
            logger.error("gai LLM callback 异步调用出错。", e);
            // A KDBizException keeps its own error code, falling back to LLM_ERROR when that code
            // is empty; any other exception maps to LLM_ERROR. The message is still forwarded
            // below so the failure reaches the flow.
            if (e instanceof KDBizException) {
                String errCode = ((KDBizException) e).getErrorCode().getCode();
                errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
                llmParsedMessage.setErrCode(errCode);
            } else {
                llmParsedMessage.setErrCode(Errors.LLM_ERROR.getCode());
            }

            llmParsedMessage.setErrMsg(e.getMessage());
        }
        HandlerFactory.callback(llmParsedMessage);

    }

    @Override
    public Result process(Context context, LLMMessage message) {
        logger.info("gai耗时记录 1.process ");
        String chatSessionId = context.getChatSessionId();

        Prompt prompt = message.getPrompt();
        Result result = new Result();
        // When only a prompt id is given, the stored prompt is loaded and the message's repository
        // ids are merged in through a set, so duplicates drop and order is not kept. For example,
        // [1,2] and [2,3] give the three ids 1, 2 and 3. A prompt passed in directly is used
        // without merging.
        if (message.getPrompt() == null) {
            long promptId = message.getPromptId();
            prompt = PromptService.getById(promptId);
            if(message.getRepoIdList() != null && !message.getRepoIdList().isEmpty()){
                Set<Long> allRepoSet = new HashSet<>(message.getRepoIdList());
                if(prompt.getRepoIds() != null){
                    allRepoSet.addAll(prompt.getRepoIds());
                }
                //合并知识库
                logger.info("合并知识库，原来：{}，传递{},结果{}",prompt.getRepoIds(),message.getRepoIdList(),allRepoSet);
                prompt.setRepoIds(new ArrayList<>(allRepoSet));
            }
        }
        // A licence failure returns at once with only its error code, before any history load or
        // model call. The repository licence is checked only when the prompt has repository ids.
        if (Context.needCheckLicense(context)) {
            try {
                GPTLicenseHelper.checkLic("gai_prompt", prompt.getId());
                if(prompt.getRepoIds() != null && prompt.getRepoIds().size() > 0){
                    GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
                }
            } catch (KDBizException e) {
                logger.error(e.getMessage(), e);
                result.setErrorCode(e.getErrorCode());
                return result;
            }
        }

        Decrypt.decrypt(prompt);
        //加载历史对话
        List<UserHistoryMessage> history = ChatHistoryService.getPromptHistory(chatSessionId, prompt.getRemembercount(), prompt.getId());

        boolean sync = message.isSync();
        Result2User result2User;
        long start = System.currentTimeMillis();
        // traceId ties together this call's retrieval, prompt and model logs.
        long traceId = TraceUtil.buildTraceId(context, message);
        if (sync) {
            // The sync path saves the user input as item type 0 and the answer as type 1. Citation
            // markers are rewritten only after saving, so history keeps the unrewritten answer.
            result2User = LlmService.syncGpt(prompt, message.getParamMap(), history, message.getUserInput(), chatSessionId, traceId, message.getUseKnowledgeTopK());
            long end = System.currentTimeMillis();
            String content = result2User.getContent();

            //保存用户的询问数据
            ChatHistoryService.save(chatSessionId, prompt.getId(),
                    Collections.singletonList(
                            new ChatItem(0, message.getUserInput())));
            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, content)));
            String taskId = result2User.getTaskId();

            content = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, prompt.getChunkIdList(), content);

            List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);
            List<APIReferenceData> apiReferenceData = KnowledgeCitationHelper.boxCitationInfoToAPIService(citationInfos);
            // The response data has the keys taskId, llmValue (the rewritten answer) and
            // referenceInfos (the citation data as JSON).
            Map<String, String> data = new HashMap<>(2);
            data.put("taskId", taskId);
            data.put("llmValue", content);
            data.put("referenceInfos", SerializationUtils.toJsonString(apiReferenceData));
            result.setData(data);
            TraceUtil.saveSyncLLMLog(result2User.getTaskId(), context, message, content, prompt, traceId, start, end, result2User.getCode());
        } else {
            // In the async path the callback message goes to the task cache under "llmTask"+taskId
            // and the prompt to the session cache under "prompt"+taskId. callback reads both back,
            // so every task that will call back needs these entries. Only the user input is saved
            // to history here; callback saves the answer.
            result2User = LlmService.doAsyncGpt(message.isStream(), prompt, message.getParamMap(),
                    history, message.getUserInput(), chatSessionId, message.getCallbackMessage(), traceId, message.getUseKnowledgeTopK());

            String taskId = result2User.getTaskId();
            LLMParsedMessage callbackMessage = message.getCallbackMessage();
            callbackMessage.setChatSessionId(chatSessionId);

            IAppCache taskCache = EngineCache.getAppCache(taskId);
            taskCache.put("llmTask" + taskId,JsonUtil.messageToJson(callbackMessage));
            taskCache.put("MsgSplit.LLM" + taskId,prompt.getLlm().getNumber());//记录大模型id
            logger.info("GAI 异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(callbackMessage));
            EngineCache.getAppCache(chatSessionId).put("prompt"+taskId,prompt);
            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, message.getUserInput())));

            TrustLayerContext trustLayerContext = result2User.getTrustLayerContext();
            // The masking context and the "MsgSplit.Enable" flag are cached only when the trust
            // layer reports at least one masking entry.
            if (trustLayerContext != null && trustLayerContext.getMaskingInfoList() != null && !trustLayerContext.getMaskingInfoList().isEmpty()) {
                taskCache.put("TrustLayer.MaskingContext" + taskId, JSON.toJSONString(trustLayerContext));
                taskCache.put("MsgSplit.Enable" + taskId, "true");
            }
            List<Chunk> chunkList = result2User.getChunkList();
            long beforeChunk = result2User.getBeforeChunk();
            long endChunk = result2User.getEndChunk();
            // The retrieved chunks, the before and end chunk values and the model parameters are
            // logged under traceId, then the model log for this task is ended with the current
            // time.
            VectorRetrieverLog vectorRetrieverLog = new VectorRetrieverLog(chatSessionId, traceId, message.getUserInput(), JSON.toJSONString(chunkList), callbackMessage, prompt, beforeChunk, endChunk);
            LLM llm = prompt.getLlm();
            String llmNumber = llm.getNumber();
            String llmParamString = result2User.getLlmParamString();

            PromptLog promptLog = new PromptLog(taskId, chatSessionId, traceId, llmNumber, JSON.toJSONString(chunkList), llmParamString, callbackMessage, prompt, endChunk, System.currentTimeMillis());
            TraceUtil.saveTraceVectorAndPromptLog(chatSessionId, traceId, vectorRetrieverLog, promptLog);
            TraceUtil.endLLMLog(taskId, traceId, System.currentTimeMillis());

            result.setTaskId(taskId);
        }
        // Both branches report the model call's code and message as the result's error code.
        result.setErrorCode(new ErrorCode(result2User.getCode(), result2User.getErrMsg()));
        logger.info("gai耗时记录 2.process done ");

        return result;
    }

    /**
     * Builds the output variable map. The GPT_OUTPUT variable gets the whole JSON text when its
     * jsonAnalysis flag is set, otherwise the original answer; every other variable gets the
     * same-named JSON field. A null or empty variable list throws. For example, GPT_OUTPUT without
     * analysis plus "title" with {"title":"Q3"} give the original text and "Q3".
     */
    private static Map<String, String> getPromptJsonMap(String origin, JSONObject jsonObject, List<PromptOutVar> promptOutVarList) {
        Map<String, String> result = new HashMap<>();
        if (promptOutVarList != null && !promptOutVarList.isEmpty()) {
            for (PromptOutVar promptOutVar : promptOutVarList) {
                if (promptOutVar.getVar().equals(OutPreVar.GPT_OUTPUT.getVar())) {
                    if (promptOutVar.getJsonAnalysis()) {
                        if (jsonObject.isEmpty()) {
                            throw new KDBizException("json提取异常：" + origin);
                        }
                        result.put(OutPreVar.GPT_OUTPUT.getVar(), jsonObject.toJSONString());
                    } else {
                        //这里应该保留原来的结果。
                        result.put(OutPreVar.GPT_OUTPUT.getVar(), origin);
                    }
                    continue;
                }
                // A variable missing from the JSON gets null, because fastjson's getString returns
                // null for an absent key.
                result.put(promptOutVar.getVar(), jsonObject.getString(promptOutVar.getVar()));
            }
        } else {
            throw new KDBizException("请检查prompt中提示输出参数配置.");
        }

        return result;
    }
}
