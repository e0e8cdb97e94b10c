/*
 * Post-processes model output for one task before it reaches the next handler, restoring masked
 * text and, for streams, regrouping fragments at sentence punctuation. callback reads per-task
 * flags from the task's app cache. When splitting is disabled, the task is stopped, or no masking
 * is configured, it forwards the message unchanged through pass. Otherwise the text is extracted
 * with the model-specific LlmService, unmasked, and sent through toNext, and each sent message
 * takes the next number from a sequence counter kept in the cache. Stream fragments that lack
 * closing punctuation wait in a cache buffer until a later fragment or the tail flushes them.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageSplitHandler implements IActionCallBack<LLMSplitMessage> {
    private static final Log logger = LogFactory.getLog(MessageSplitHandler.class);

    @Override
    public void callback(LLMSplitMessage result) {
        // The cache is fetched per task id and every key also appends the task id, so split state,
        // buffer and counter are kept separately for each task.
        String taskId = String.valueOf(result.getId());
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        String enable = taskCache.get("MsgSplit.Enable" + taskId, String.class);
        // Only the exact string "true" enables splitting; a missing value or any other text
        // forwards the raw message, and -1 tells pass to keep the incoming sequence number.
        if (!"true".equals(enable)) {
            pass(result, -1);
            return;
        }

        String stopStreamStr = taskCache.get("stop_stream" + taskId, String.class);
        // The "TRUE" flag written by StopStreamHandler.stopTask, or a "stopped" status on the
        // message itself, drops the message without forwarding anything.
        if ("TRUE".equals(stopStreamStr) || "stopped".equals(result.getStatus())) {
            logger.info("task : {} is stopped.", taskId);
            return;
        }

        // 读取上下文，判断是否开启了脱敏功能
        String maskingContextStr = taskCache.get("TrustLayer.MaskingContext" + taskId, String.class);

        TrustLayerContext tlCtx = null;
        if (!StringUtils.isEmpty(maskingContextStr)) {
            // A context that fails to parse is ignored, which leaves tlCtx null and sends the
            // message through unchanged below.
            try {
                tlCtx = JSON.parseObject(maskingContextStr, TrustLayerContext.class);
            } catch (Exception ignored) {
            }
        }

        if (tlCtx == null || !tlCtx.isEnableMasking() || tlCtx.getMaskingInfoList() == null || tlCtx.getMaskingInfoList().isEmpty()) {
            // 未开启脱敏功能，直接传递
            pass(result, -1);
            return;
        }

        // The counter persists across callbacks so that messages of one task get consecutive
        // numbers; the stored value must parse as an int, and it is parsed before the try block.
        String seqNoStr = taskCache.get("MsgSplit.seqNo" + taskId, String.class);
        AtomicInteger seqNo = new AtomicInteger(0);
        if (!StringUtils.isEmpty(seqNoStr)) {
            seqNo.set(Integer.parseInt(seqNoStr));
        }
        // olsSeqNo keeps the starting value so that the finally block writes the counter back only
        // when at least one message was numbered.
        int olsSeqNo = seqNo.get();

        try {
            // 根据LLM 区分处理方式
            String llmNumber = taskCache.get("MsgSplit.LLM" + taskId, String.class);
            LLM llm = LLM.parse(llmNumber);
            // An unknown model number still forwards the raw message, but it consumes a sequence
            // number so that later messages are numbered after it.
            if (llm == null) {
                logger.info(String.format("未找到llmNumber=%s 的LLM枚举。llm is null", llmNumber));
                pass(result, seqNo.getAndIncrement());
                return;
            }
            boolean stream = result.isStream();
            LlmService helper = LlmServiceFactory.getExecutor(llm, stream);

            String msg = helper.getResult(stream, result.getResult());
            if (stream) {
                // 如果是空字符串，结束不渲染了。
                if ("".equals(msg)) {
                    // An empty extracted fragment is dropped without consuming a sequence number.
                    return;
                }
                // A null result is handled as the tail: any buffered remainder is unmasked and
                // sent, then a message with a null value follows. For example, with buffer "abc"
                // and counter n, the messages are numbered n and n+1.
                if (msg == null) {
                    // 处理尾部
                    String streamBuffer = taskCache.get("MsgSplit.streamBuffer" + taskId, String.class);
                    if (!StringUtils.isEmpty(streamBuffer)) {
                        // 先反脱敏
                        streamBuffer = deMasking(streamBuffer, tlCtx);
                        toNext(result, streamBuffer, seqNo);
                    }
                    toNext(result, null, seqNo);
                } else {
                    // splitList ends up with at most one element, which holds all complete
                    // sentences, and unmasking runs on that joined text rather than on the raw
                    // fragment.
                    List<String> splitList = new ArrayList<>();
                    splitMsg(taskId, taskCache, msg, splitList);
                    for (String splitMsg : splitList) {
                        // 先反脱敏
                        splitMsg = deMasking(splitMsg, tlCtx);
                        toNext(result, splitMsg, seqNo);
                    }
                }
                return;
            }
            // 非流式先反脱敏
            msg = deMasking(msg, tlCtx);
            toNext(result, msg, seqNo);
        } finally {
            // Runs on every exit from the try, including the early returns, so numbers taken by
            // pass or toNext are saved for the next callback.
            if (olsSeqNo != seqNo.get()) {
                taskCache.put("MsgSplit.seqNo" + taskId, seqNo.get() + "");
            }
        }
    }

    /**
     * 脱敏还原
     */
    private String deMasking(String llmRespLine, TrustLayerContext tlCtx) {
        return TrustLayerService.deMasking(llmRespLine, tlCtx);
    }

    /**
     * Prepends the buffered remainder to msg and cuts after each full-width punctuation mark or
     * newline, or after an ASCII , . ? ! when the next character within msg is a space. All cut
     * pieces are joined back into one entry, and the unfinished tail becomes the new buffer.
     * Example: buffer "Hi" and msg "，ok。go" give one entry "Hi，ok。" and buffer "go". An ASCII
     * period that ends msg does not cut, because its following space is not in this fragment.
     */
    private void splitMsg(String taskId, IAppCache taskCache, String msg, List<String> splitList) {
        String streamBuffer = taskCache.get("MsgSplit.streamBuffer" + taskId, String.class);
        streamBuffer = streamBuffer == null ? "" : streamBuffer;
        StringBuilder sb = new StringBuilder(streamBuffer);

        int len = msg.length();
        for (int i = 0; i < len; i++) {
            char ch = msg.charAt(i);
            sb.append(ch);
            if (ch == '，' || ch == '。' || ch == '？' || ch == '！' || ch == '：'
                    || ch == '；' || ch == '\n'
                    || ((ch == ',' || ch == '.' || ch == '?' || ch == '!')
                        && (i < (len -1) && msg.charAt(i +1) == ' '))) {
                splitList.add(sb.toString());
                sb = new StringBuilder();
            }
        }
        if (!splitList.isEmpty()) {
            String one = String.join("", splitList);
            splitList.clear();
            splitList.add(one);
        }

        // The buffer is overwritten even when nothing was cut, so unpunctuated text keeps
        // accumulating here.
        taskCache.put("MsgSplit.streamBuffer" + taskId, sb.toString());
    }

    private boolean handleRepo(LLMSplitMessage result, String taskId, IAppCache taskCache, AtomicInteger seqNo, String msg, TrustLayerContext context) {
        String state = taskCache.get("MsgSplit.State" + taskId, String.class);
        if (StringUtils.isEmpty(state) && msg.contains("########")) {
            String streamBuffer = taskCache.get("MsgSplit.streamBuffer" + taskId, String.class);
            if (!StringUtils.isEmpty(streamBuffer)) {
                // 先反脱敏
                streamBuffer = deMasking(streamBuffer, context);
                toNext(result, streamBuffer, seqNo);
                taskCache.put("MsgSplit.streamBuffer" + taskId, "");
            }
            taskCache.put("MsgSplit.State" + taskId, "Repo");

            toNext(result, msg, seqNo);
            return true;
        }
        if ("Repo".equals(state)) {
            if (msg.contains("########")) {
                taskCache.put("MsgSplit.State" + taskId, "");
            }
            toNext(result, msg, seqNo);
            return true;
        }
        return false;
    }

    /**
     * Forwards the original raw result unchanged; a streamSeqNO of -1 keeps the incoming sequence
     * number, and any other value replaces it.
     */
    private void pass(LLMSplitMessage result, int streamSeqNO) {
        LLMRawMessage llmRawMessage = new LLMRawMessage();
        llmRawMessage.setId(result.getId());
        llmRawMessage.setStatus(result.getStatus());
        llmRawMessage.setResult(result.getResult());
        llmRawMessage.setErrCode(result.getErrCode());
        llmRawMessage.setErrMsg(result.getErrMsg());
        llmRawMessage.setStream(result.isStream());
        if (streamSeqNO == -1) {
            llmRawMessage.setStreamSeqNO(result.getStreamSeqNO());
        } else {
            llmRawMessage.setStreamSeqNO(streamSeqNO);
        }
        HandlerFactory.callback(llmRawMessage);
    }

    /**
     * Sends already-extracted text: the raw result is cleared, the text travels in llmValue with
     * parsedResult set to true, and the next counter value is taken. msg is null for the tail
     * marker.
     */
    private void toNext(LLMSplitMessage result, String msg, AtomicInteger seqNo) {
        LLMRawMessage llmRawMessage = new LLMRawMessage();
        llmRawMessage.setId(result.getId());
        llmRawMessage.setStatus(result.getStatus());
        llmRawMessage.setResult(null);
        llmRawMessage.setErrCode(result.getErrCode());
        llmRawMessage.setErrMsg(result.getErrMsg());
        llmRawMessage.setStream(result.isStream());
        llmRawMessage.setStreamSeqNO(seqNo.getAndIncrement());
        llmRawMessage.setParsedResult(true);
        llmRawMessage.setLlmValue(msg);
        HandlerFactory.callback(llmRawMessage);
    }

}
