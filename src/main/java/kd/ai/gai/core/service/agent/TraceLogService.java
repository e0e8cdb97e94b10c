/*
 * Passes agent step logs, event logs and trace step batches on to MonitorServiceHelper. Single
 * logs get a generated chat session id when theirs is empty, and their result is wrapped in a
 * BaseResult.
 */
package kd.ai.gai.core.service.agent;

import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class TraceLogService {

    private static final Log logger = LogFactory.getLog(TraceLogService.class);

    /**
     * A log without a chat session id is modified in place before saving. It is given "AGENT" plus
     * the 32 hex characters of a random UUID with hyphens removed, so each such log gets its own
     * session id.
     */
    public static BaseResult saveStepLog(StepLog log) {

        if (StringUtils.isEmpty(log.getChatSessionId())) {
            log.setChatSessionId(String.format("AGENT%s", UUID.randomUUID().toString()
                    .replaceAll("-", "")));
        }

        StepLogResult stepLogResult = MonitorServiceHelper.saveAgentStepLog(log);
        return new BaseResult(stepLogResult);
    }

    public static BaseResult saveEventLog(EventLog log) {

        // Same session-id default as saveStepLog.
        if (StringUtils.isEmpty(log.getChatSessionId())) {
            log.setChatSessionId(String.format("AGENT%s", UUID.randomUUID().toString()
                    .replaceAll("-", "")));
        }
        EventLogResult eventLogResult = MonitorServiceHelper.saveAgentEventLog(log);
        return new BaseResult(eventLogResult);
    }

    public static void saveTraceSteps(long sessionId, long traceId, List<StepLog> logs) {

        // Passed through with no checks or defaults, so session ids inside the step logs are not
        // filled in here.
        MonitorServiceHelper.saveTraceSteps(sessionId, traceId, logs);
    }
}
