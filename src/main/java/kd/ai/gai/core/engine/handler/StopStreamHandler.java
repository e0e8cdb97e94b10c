/*
 * Stops a running answer: it marks the session's user messages as cancelled, stops the model task
 * and, when a flow is named, flags and ends that flow. The flags live in app caches, where
 * MessageSplitHandler and isStopped read them.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;

/**
 * 停止流消息的处理
 *
 */
public class StopStreamHandler implements IMessageHandler<StopStreamMessage> {

  @Override
  public Result process(Context context, StopStreamMessage message) {
    // 更新所有消息为中断 LLM
    MessageService.updateUserMessage2Cancelled(context.getChatSessionId());
    if (StringUtils.isNotEmpty(message.getTaskId())) {
      stopTask(message.getTaskId());
    }
    // 更新流程状态为停止流程 END_FLOW
    if (message.getFlowId() != 0) {
      IAppCache sessionCache = EngineCache.getAppCache(context.getChatSessionId());
      sessionCache.put(getFlowStopFlagKey(message.getFlowId()), "TRUE");
      return FlowNextHandler.endFlow(context, message.getFlowId(), false, null);
    }
    return new Result(Errors.OK);
  }

  private static String getFlowStopFlagKey(long flowId) {
    return "F_STOP_" + flowId;
  }

  /**
   * Sets the stop_stream flag that MessageSplitHandler checks, then stops the model call; taskId
   * must parse as a long.
   */
  public static void stopTask(String taskId) {
    IAppCache taskCache = EngineCache.getAppCache(taskId);
    taskCache.put("stop_stream" + taskId, "TRUE");
    LlmService.stopGpt(Long.parseLong(taskId));
  }

  /**
   * Only the exact value "TRUE" counts as stopped; a missing key returns false.
   */
  public static boolean isStopped(String chatSessionId, long flowId) {
    IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
    return "TRUE".equals(sessionCache.get(getFlowStopFlagKey(flowId), String.class));
  }

  /**
   * 清空停止标识。
   * @param chatSessionId chatSessionId
   * @param flowId flowId
   */
  public static void removeStopFlag(String chatSessionId, long flowId) {
    IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
    sessionCache.remove(getFlowStopFlagKey(flowId));
  }
}
