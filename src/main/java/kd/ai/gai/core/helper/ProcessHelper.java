/*
 * Runs a flow process synchronously for an API caller. callProcess starts the flow through
 * HandlerFactory. If the flow is still running, it blocks on ClusterWaiter until the result is
 * published in FlowCacheData under the session id, "_" and the process id, then reads and clears
 * that entry.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.handler.FlowNextHandler;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProcessHelper {

    private ProcessHelper() {
    }

    private final static Log logger = LogFactory.getLog(ProcessHelper.class);

    public static Result callProcess(long processId, String userInput, Map<String, String> params) {

        Context context = Context.create4API();
        String chatSessionId = context.getChatSessionId();
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        startFlowMessage.setProcessId(processId);
        startFlowMessage.setChatSessionId(chatSessionId);
        startFlowMessage.setInParams(params);
        startFlowMessage.setUserInput(userInput);
        Result result = new Result();
        // A failure while starting becomes an ended result carrying the error code derived from
        // the exception, so the caller gets a Result rather than an exception.
        try {
            result = HandlerFactory.runHandler(context, startFlowMessage);
        } catch (Exception exp) {
            logger.error(exp.getMessage(), exp);
            ErrorCode errorCode = FlowNextHandler.getErrorCode(exp);
            result.setErrorCode(errorCode);
            result.setStatus(Result.Status.END);
        }

        // The waiter is removed in finally, even after an interrupt. An interrupted wait restores
        // the thread's flag and still checks the cache, and a missing cached value becomes a
        // timeout error.
        if (result.getStatus() == Result.Status.RUNNING) {
            String key = String.format("%s_%s", chatSessionId, processId);
            try {
                ClusterWaiter.waiting(chatSessionId, key);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
            } finally {
                ClusterWaiter.remove(key);
            }

            String resultStr = FlowCacheData.getCache(chatSessionId, key);
            if (resultStr == null) {
                result = new Result(Errors.FLOW_RUN_TIMEOUT);
            } else {
                FlowCacheData.clearCache(chatSessionId, key);
                result = JSON.parseObject(resultStr, Result.class);
                // The error code is rebuilt from the raw JSON's code and message fields and set on
                // the parsed result.
                JSONObject jsonObject = JSON.parseObject(resultStr);
                JSONObject errorCodeObj = jsonObject.getJSONObject("errorCode");
                if (errorCodeObj != null) {
                    result.setErrorCode(new ErrorCode(errorCodeObj.getString("code"), errorCodeObj.getString("message")));
                }
            }
        }
        return result;
    }
}
