/*
 * Base for model-specific LLM adapters, plus static entry points that carry one prompt through
 * knowledge retrieval, a sensitive-word check, prompt building, masking and a call to the AICC
 * service. addChunkId runs a vector search and records the chunk ids on the prompt.
 * TrustLayerService.check can end the flow early with a FAKE_OK result. Otherwise the subclass
 * picked by LlmServiceFactory builds an LlmParam, which is masked between startMasking and
 * endMasking before being serialized. The sync paths parse the answer with getResult and demask
 * it; doAsyncGpt returns the raw AICC response with the masking context attached. filterContext
 * later narrows which references are shown with an answer.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * T is the concrete LlmParam type of a subclass, which parseLLMParam recovers by reflection; each
 * instance is tied to one model and one input token budget.
 */
public abstract class LlmService<T extends LlmParam> {

    private static final Log logger = LogFactory.getLog(LlmService.class);
    /**
     * Same eight-hash delimiter that the knowledge prompts in getContext ask the model to place
     * around each cited doc_id.
     */
    public static final String splitUserContent = "########";
    private LLM llm;
    /**
     * Token budget that chunkList2LLMList compares against running totals built with
     * getTokenCount.
     */
    private int inputLimit;

    public LlmService(int inputLimit, LLM llm) {
        this.inputLimit = inputLimit;
        this.llm = llm;
    }

    /**
     * Implemented per model; the static callers never pass an empty preTxt, because a blank
     * template is replaced by a single space first.
     */
    public abstract LlmParam buildPrompt(String userId, boolean stream, LlmStyle llmStyle, String preTxt, Map<String, String> variableValueMap, List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput);

    /**
     * Turns the raw AICC result string into answer text; the sync paths call it with stream false,
     * and only after AICC reports OK.
     */
    public abstract String getResult(boolean stream, String response);

    /**
     * 根据chunk获取上下文, 有代码知识的话返回空串
     */
    protected String getContext(List<Chunk> chunkList, int systemAndInputLen) {
        // Knowledge text is built only when chunks exist and the first one has no kdCode; in the
        // code-knowledge case fillVariable exposes the chunks as _sys_code_chunk instead. Only the
        // first chunk is checked.
        if (chunkList != null && !chunkList.isEmpty() && !StringUtils.isNotEmpty(chunkList.get(0).getKdCode())) {
            StringBuilder context = new StringBuilder();
            // The GPT-4 family, Claude, GPT-3.5 and ERNIE cases pair a localized instruction text
            // with a JSON array of chunk items trimmed to the token budget; any other model gets
            // plain text listing every chunk, with no trimming.
            switch (getLlm()) {
                case AZURE_GPT_40:
                case AZURE_GPT_40_32:
                case XMINDAI_GPT_40:
                case AWS_ANTHROPIC_CLAUDE_MESSAGES:
                    String txt1 = ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。\n#知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。知识的格式示例如下：\n[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n#你的回复主要包含回复文本和参考的知识ID。请你一句一句的回复，如果你回复中的某句话是参考某个知识而得出的，请你在这句话最后加上知识的doc_id，并在doc_id前后拼接“########”。\n#完整示例如下：\n提供的知识是[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n用户问题是“甲方和乙方联系人分别是谁？”\n给出回复：甲方联系人是张三 ########111######## ，乙方联系人是李四########222######## 。\n#知识\n",
                            "gai.core.doc.gpt4.start", "ai-gai-core");
                    context.append(txt1);
                             // systemAndInputLen is the token count already used by the system
                             // prompt and user input, so the chunks only get the remaining budget.
                             List<Chunks4LLMItem>   resultList  = this.chunkList2LLMList(chunkList,systemAndInputLen );

                             context.append(JSON.toJSON(resultList));

                    break;
                case AZURE_GPT_35:
                case AZURE_GPT_35_16:
                    String txt3 = ResManager.loadKDString("#你是一个知识问答助手，根据提供的知识准确、简洁地回答问题。在答复的每一句后边给出内容的出处，前后使“########”包裹引用到的doc_id。\n\n#例子\n知识：\n[{\"doc_id\":111,\"content\":\"\n甲方联系人张三\n\"},{\"doc_id\":222,\"content\":\"\n乙方联系人李四\n\"}]\n问题：甲乙方联系人分别是谁？\n回复：甲方联系人是张三########111########，乙方联系人是李四########222########。\n知识\n",
                            "gai.core.doc.gpt35.start", "ai-gai-core");
                    context.append(txt3);
                    resultList = this.chunkList2LLMList(chunkList,systemAndInputLen);
                    context.append(JSON.toJSON(resultList));
                    break;
                case BAIDU_ERNIE_BOT_PRO:
                    String txt = ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。\n#知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。\n#你的回复需要遵循以下要求：1、在回复的末尾添加“########”。 2、依次添加回复所参考知识的doc_id\n#完整示例如下：\n提供的知识是：[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n用户问题是：“甲方和乙方联系人分别是谁？”\n给出回复：甲方联系人是张三，乙方联系人是李四。########111,222\n知识\n",
                            "gai.core.doc.ernie.pro.start", "ai-gai-core");
                    context.append(txt);
                    resultList =   this.chunkList2LLMList(chunkList,systemAndInputLen);
                    context.append(JSON.toJSON(resultList));

                    break;
                default:
                    // Each chunk appears as "<id> text" on its own CRLF-terminated line, and the
                    // model is told not to echo the angle-bracketed numbers.
                    context.append("#你是一个文档问答助手，根据相关文档内容准确、简洁地回答问题。只回复内容，不要回复 <>包裹的数字序号");
                    context.append("#如果相关文档内容没有答案，就回答\"不知道\"，不要编造。\r\n");
                    context.append("#如果相关文档内容没有答案，就回答\"不知道\"，不要编造。\r\n");
                    context.append("#相关文档：\r\n");
                    for (Chunk chunk : chunkList) {
                        context.append('<').append(chunk.getId()).append('>').append(' ').append(chunk.getChunk()).append("\r\n");
                    }
                    break;
            }

            return context.toString();
        } else {
            return "";
        }
    }


     /**
      * Keeps chunks in their given order and stops at the first one that would push the total to
      * the limit or past it. Example: limit 1000, systemInputLen 700, chunk sizes 200, 150, 50 →
      * 900 keeps the first; 1050 stops; the 50-token chunk is dropped although it would fit. An
      * empty list gives an empty result.
      */
     public   List<Chunks4LLMItem>   chunkList2LLMList(List<Chunk> chunkList , int  systemInputLen ){

         // 逐行加进去. 看是否超过了模型的Token数量 . 取前面的n行
         List<Chunks4LLMItem> resultList = new ArrayList<>(chunkList.size());

         Chunk chunk;
         for (Iterator iterator = chunkList.iterator(); iterator.hasNext(); ) {
             chunk = (Chunk)iterator.next();

               // The budget comparison is strict, so a total exactly equal to inputLimit also
               // stops the loop.
               systemInputLen  =  systemInputLen + this.getTokenCount(chunk.getChunk());
           if ( this.getInputLimit() > systemInputLen ) {
           }else {
               break ;
           }

                 Chunks4LLMItem chunks4LLMItem  = new Chunks4LLMItem(chunk.getId() , chunk.getChunk());
                 resultList.add(chunks4LLMItem);



         }
         return resultList ;
     }
    /**
     * Replaces every "{{key}}" in the template with its value from the map; an empty template
     * returns "" and a null map is treated as empty. Example: "Hi {{name}}" with name→Bob gives
     * "Hi Bob". Replacements follow HashMap order, so a value that itself contains a placeholder
     * may or may not be expanded.
     */
    public static String fillVariable(String preTxtTemplate, List<Chunk> chunkList, Map<String, String> variableValueMap) {
        if (StringUtils.isEmpty(preTxtTemplate)) {
            return "";
        }
        if (null == variableValueMap) {
            variableValueMap = new HashMap<>();
        }
        // When the first chunk has code, every chunk becomes a {Q: chunk text, A: kdCode} pair.
        // The JSON is written into the caller's own map when one was given, so the caller sees
        // _sys_code_chunk afterwards.
        if (chunkList != null && !chunkList.isEmpty() && StringUtils.isNotEmpty(chunkList.get(0).getKdCode())) {
            // 有代码知识
            List<Map<String, String>> codeList = new ArrayList<>(16);
            for (Chunk chunk : chunkList) {
                Map<String, String> map = new HashMap<>();
                map.put("Q", chunk.getChunk());
                map.put("A", chunk.getKdCode());
                codeList.add(map);
            }
            variableValueMap.put("_sys_code_chunk", JSON.toJSONString(codeList));
        }
        // 填充变量并返回
        Iterator<Map.Entry<String, String>> iterator = variableValueMap.entrySet().iterator();
        // Keys are stored already wrapped in double braces so they can be matched directly against
        // the template.
        HashMap<String, String> dataMap = new HashMap<>();
        while (iterator.hasNext()) {
            Map.Entry<String, String> item = iterator.next();
            dataMap.put("{{" + item.getKey() + "}}", item.getValue());
        }
        for (Map.Entry<String, String> item : dataMap.entrySet()) {
            preTxtTemplate = StringUtils.replace(preTxtTemplate, item.getKey(), item.getValue());
        }
        return preTxtTemplate;
    }

    /**
     * 同步调用gpt
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableValueMap, List<UserHistoryMessage> history, String userInput, int useKnowledgeTopK) {
        LLM llm = prompt.getLlm();

        // Retrieval runs before the trust check so the retrieved chunk text is checked along with
        // the history and the user input.
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableValueMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        // A blocked request never reaches the model: the block message is returned as both the
        // message and the answer, with FAKE_OK and task id "100".
        if (null != trustLayerResult.getErrorCode()) {
            // 敏感词被拦截，就假装给用户回复结果
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }

        String userId = RequestContext.get().getCurrUserId() + "";
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        // A blank prompt becomes a single space, so buildPrompt never receives an empty template.
        String preTxtTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        LlmParam llmParam = helper.buildPrompt(userId, false, prompt.getLlmStyle(), preTxtTemplate, variableValueMap, history, chunkList, userInput);

        // Masking must come after buildPrompt and before serialization so that paramStr carries
        // masked values; the returned context is the only way to demask the answer.
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        String paramStr = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> context = new HashMap<>();
        context.put("stream", "false");
        context.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        // AICC syncService is reached through the dispatch helper; its reply map is read for id,
        // message, errorCode and, on success, result.
        Map<String, String> result1 = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai",
                "aicc", "AiccService", "syncService",
                new Object[]{context, prompt.getServiceNumber(), paramStr});
        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result1), System.currentTimeMillis() - start);

        String answer = "";
        String taskId = result1.get("id");
        String errMessage = result1.get("message");
        String errorCode = result1.get("errorCode");

        // Only an OK code is parsed and demasked; otherwise the answer stays "" and AICC's code
        // and message go back to the caller unchanged.
        if (Errors.OK.getCode().equals(errorCode)) {
            String result2 = result1.get("result");
            answer = helper.getResult(false, result2);
            answer = TrustLayerService.deMasking(answer, trustLayerContext);
        }
        return new Result2User(errorCode, errMessage, taskId, answer);
    }

    /**
     * Same flow as the other syncGpt, plus timestamps and trace logs tied to the chat session and
     * trace id.
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableValueMap, List<UserHistoryMessage> history, String userInput, String chatSessionId, long traceId, int useKnowledgeTopK) {
        LLM llm = prompt.getLlm();
        // beforeChunk and endChunk span both retrieval and the trust check, and they feed the
        // VectorRetrieverLog.
        long beforeChunk = System.currentTimeMillis();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableValueMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        if (null != trustLayerResult.getErrorCode()) {
            // 敏感词被拦截，就假装给用户回复结果
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }
        long endChunk = System.currentTimeMillis();

        String userId = RequestContext.get().getCurrUserId() + "";
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        String preTxtTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        // beforePrompt and start span prompt building and masking, and both are recorded in the
        // PromptLog.
        long beforePrompt = System.currentTimeMillis();
        LlmParam llmParam = helper.buildPrompt(userId, false, prompt.getLlmStyle(), preTxtTemplate, variableValueMap, history, chunkList, userInput);

        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        String paramStr = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> context = new HashMap<>();
        context.put("stream", "false");
        context.put("isEncrypt", String.valueOf(prompt.isEncrypt()));

        String llmNumber = llm.getNumber();

        Map<String, String> result1 = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai",
                "aicc", "AiccService", "syncService",
                new Object[]{context, prompt.getServiceNumber(), paramStr});
        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result1), System.currentTimeMillis() - start);

        String answer = "";
        String taskId = result1.get("id");
        String errMessage = result1.get("message");
        String errorCode = result1.get("errorCode");

        // The logs are saved before errorCode is checked, so failed calls are traced as well,
        // using the masked paramStr.
        VectorRetrieverLog vectorRetrieverLog = new VectorRetrieverLog(chatSessionId, traceId, userInput, JSONObject.toJSONString(chunkList)
                , 0L, 0L, prompt
                , beforeChunk, endChunk);
        PromptLog promptLog = new PromptLog(taskId, chatSessionId, traceId, llmNumber, JSONObject.toJSONString(chunkList), paramStr, 0L, 0L
                , prompt, beforePrompt, start);

        TraceUtil.saveTraceVectorAndPromptLog(chatSessionId, traceId, vectorRetrieverLog, promptLog);

        if (Errors.OK.getCode().equals(errorCode)) {
            String result2 = result1.get("result");
            answer = helper.getResult(false, result2);
            answer = TrustLayerService.deMasking(answer, trustLayerContext);
        }

        return new Result2User(errorCode, errMessage, taskId, answer);
    }

    /**
     * 真正执行异步调用gpt
     *
     * @param stream 是否流式调用gpt
     * @param prompt 提示词
     */
    public static Result2User doAsyncGpt(boolean stream, Prompt prompt, Map<String, String> variableValueMap, List<UserHistoryMessage> history,
                                         String userInput, String chatSessionId, LLMParsedMessage callbackMessage,
                                         long traceId, int useKnowledgeTopK) {
        // A prompt is required; a null input becomes "", which also makes addChunkId skip
        // retrieval.
        GaiExceptionUtil.checkCondition(prompt != null, GaiErrorCode.NO_PROMPT);
        if (userInput == null) {
            userInput = "";
        }
        LLM llm = prompt.getLlm();
        String preTxtTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        LlmStyle llmStyle = prompt.getLlmStyle();

        String userId = RequestContext.get().getCurrUserId() + "";
        // The executor is chosen by the stream flag, unlike the sync paths, which always request a
        // non-streaming one.
        LlmService helper = LlmServiceFactory.getExecutor(llm, stream);
        long beforeChunk = System.currentTimeMillis();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);

        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableValueMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        if (null != trustLayerResult.getErrorCode()) {
            // 敏感词被拦截，就假装给用户回复结果
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }
        long endChunk = System.currentTimeMillis();

        LlmParam llmParam = helper.buildPrompt(userId, stream, llmStyle, preTxtTemplate, variableValueMap, history, chunkList, userInput);

        // 开始脱敏
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        String paramStr = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> context = new HashMap<>();
        // 阿里接口不支持参数中设置流式
        String stringStream = LLM.ALI_GPT_QWEN == llm ? "false" : String.valueOf(stream);
        context.put("stream", stringStream);
        // These notify_ms_* entries name the ai/gai GaiCallBackService.llmNotify service method as
        // the notification target for the async task.
        context.put("notify_ms_cloudid", "ai");
        context.put("notify_ms_appid", "gai");
        context.put("notify_ms_service_name", "GaiCallBackService");
        context.put("notify_ms_method_name", "llmNotify");
        context.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        Map<String, String> result1 = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai",
                "aicc", "AiccService", "asyncService",
                new Object[]{context, prompt.getServiceNumber(), paramStr});
        logger.info("用户({})调用AICC {} 异步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result1), System.currentTimeMillis() - start);

        String errCode = result1.get("errorCode");
        String errMsg = result1.get("message");
        // Unlike the sync paths, a non-OK reply here throws a KDBizException instead of being
        // returned as a result.
        if (!Errors.OK.getCode().equals(errCode)) {
            throw new KDBizException(new ErrorCode(errCode, "AICC服务调用失败。" + errMsg));
        }

        String taskId = result1.get("id");
        String content = result1.get("result");

        // 返回值加上脱敏上下文
        Result2User result2User = new Result2User(errCode, errMsg, taskId, content);
        result2User.setTrustLayerContext(trustLayerContext);
        result2User.setLlmParamString(paramStr);
        result2User.setChunkList(chunkList);
        result2User.setBeforeChunk(beforeChunk);
        result2User.setEndChunk(endChunk);
        return result2User;
    }

    /**
     * 停止ai对话
     */
    public static void stopGpt(Long taskId) {
        // A null or zero task id is ignored; any other id is passed to AICC stopStream.
        if (null == taskId || taskId == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("ai",
                "aicc", "AiccService", "stopStream",
                new Object[]{taskId});
    }

    /**
     * 过滤引用
     * 场景1：回复中没有 “不知道”
     * 场景2：回复中有 “不知道” 全dropout
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // Empty chunk ids give no references. A reply of 15 characters or fewer containing 很抱歉 or
        // 不知道 also drops all of them; "不知道" alone is 3 characters and is filtered. Longer replies
        // keep their references even if they contain these phrases.
        if (null == chunkIdList || chunkIdList.isEmpty()) {
            return new ArrayList<>();
        }
        if (!StringUtils.isEmpty(allMsg) && allMsg.length() <= 15 && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        switch (getLlm()) {
            // The GPT and ERNIE models listed here return fileIdList as given; any other model
            // maps the chunk ids to their files through RepoService.
            case AZURE_GPT_40:
            case AZURE_GPT_40_32:
            case XMINDAI_GPT_40:
            case AZURE_GPT_35:
            case AZURE_GPT_35_16:
            case BAIDU_ERNIE_BOT_PRO:
                return fileIdList;
            default:
                List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
                return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
        }
    }

    /**
     * Same empty-list and short-refusal checks as the three-argument version, but otherwise the
     * chunk ids are returned unchanged.
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList) {
        if (null == chunkIdList || chunkIdList.isEmpty()) {
            return new ArrayList<>();
        }
        if (!StringUtils.isEmpty(allMsg) && allMsg.length() <= 15 && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        return chunkIdList;
    }

    /**
     * Token estimate is the sum of the Chinese character count and the English word count from
     * GaiUtils, not a tokenizer count.
     */
    public int getTokenCount(String msg) {
        return GaiUtils.countChineseCharacters(msg) + GaiUtils.countEnglishWords(msg);
    }

    /**
     * 对用户输入进行向量检索, 从知识库中找知识
     */
    private static List<Chunk> addChunkId(Prompt prompt, String userInput, int useKnowledgeTopK) {
        // Returns an empty list when the prompt has no repositories or the input is empty. The
        // embedding model comes from the first repository only, but the search covers every listed
        // repository.
        List<Chunk> chunkList = new ArrayList<>();
        List<Long> repoIdList = prompt.getRepoIds();
        logger.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        if (repoIdList == null || repoIdList.isEmpty() || StringUtils.isEmpty(userInput)) {
            return chunkList;
        }
        RepoVO repoInfo = RepoService.getRepoInfo(repoIdList.get(0));
        LLM embeddingModel = repoInfo.getLlm();
        // TopK rules: zero or less uses the executor's default search, anything above 20 is capped
        // at 20, and any other value is used as given. For example, 50 becomes 20 and 5 stays 5.
        if (useKnowledgeTopK <= 0) {
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel).search(repoIdList, userInput);
        } else if (useKnowledgeTopK > 20) {  // TopK 最多取20
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel).search(repoIdList, userInput, 20);

        } else {
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel).search(repoIdList, userInput, useKnowledgeTopK);

        }
        logger.info("上下文chunkIdList:{}", JSON.toJSON(chunkList));
        // Chunk ids are written to the prompt only when something was found, so an empty search
        // leaves any ids already on the prompt in place.
        if (chunkList != null && !chunkList.isEmpty()) {
            List<Long> chunkIdList = chunkList.stream().map(Chunk::getId).collect(Collectors.toList());
            prompt.setChunkIdList(chunkIdList);
        }
        return chunkList;
    }

    public int getInputLimit() {
        return inputLimit;
    }

    /**
     * Changing this immediately changes how many chunks chunkList2LLMList keeps on later calls.
     */
    public void setInputLimit(int inputLimit) {
        this.inputLimit = inputLimit;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Reads the type arguments of the direct generic superclass and converts the JSON to the first
     * one that is an LlmParam type. It returns null when the runtime class does not extend a
     * parameterized LlmService directly, for example a subclass of a subclass, or when no such
     * argument exists.
     */
    public T parseLLMParam(JSONObject jsonLLMParam) {
        Type genericSuperclass = this.getClass().getGenericSuperclass();
        if (genericSuperclass instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) genericSuperclass).getActualTypeArguments();
            if (typeArguments.length > 0) {
                // 遍历父类的所有类型参数
                for (Type typeArgument : typeArguments) {
                    if (LlmParam.class.isAssignableFrom((Class<?>) typeArgument)) {
                        return jsonLLMParam.toJavaObject(typeArgument);
                    }
                }
            }
        }
        return null;
    }
}
