/*
 * Writes trace, step and event log records to the gai_log entity and reads them back as JSON for
 * previews. The single-record writers reuse each id the caller gives unless it is null or 0,
 * generate the rest through LogUtil, then either add a child to a stored trace or step or build a
 * new trace, saving the whole trace object each time. saveTraceSteps does its writing on a
 * ThreadUtils task, and saveStepLog calls ThreadUtils.awaitQueued before its own lookup. All
 * writers catch and log database errors instead of throwing, so the returning ones still hand back
 * their computed ids. Readers go through SessionLogUtil, and queryTraceLogs reshapes one trace's
 * steps into a list of input/output pairs.
 */
package kd.ai.gai.core.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.core.trace.util.CommonUtil;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class MonitorServiceHelper {

    private static final Log logger = LogFactory.getLog(MonitorServiceHelper.class);

    /**
     * Returns at once; the lookup and save run later on a ThreadUtils task, so the caller never
     * sees a failure and cannot rely on the rows existing on return. sessionId is only logged
     * here.
     */
    public static void saveTraceSteps(long sessionId, long traceId, List<StepLog> logs) {
        logger.info("sessionId:{}",sessionId);
        //记录db
        ThreadUtils.execute(() -> {
            try {
                QFilter filter = new QFilter("traceid", "=", traceId);
                QFilter[] filters = new QFilter[]{filter};
                DynamicObject traceObject = BusinessDataServiceHelper.loadSingle("gai_log", filters);
                //新建
                if (traceObject == null) {
                    logger.info("trace is not exist,traceId({})", traceId);
                    // A new trace takes its fields from the first step, so logs must be non-empty;
                    // an empty list throws here inside the task, where the catch below logs it.
                    StepLog traceLog = logs.get(0);
                    DynamicObject trace = LogUtil.createTraceEntity(traceLog);
                    for (StepLog step : logs) {
                        // A fresh id is generated for every step, and none of these ids is
                        // returned to the caller.
                        long tempStepId = LogUtil.genStepId();
                        LogUtil.createStepEntityByStep(trace, step,tempStepId);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{trace});
                }
                // 更新
                else {
                    for (StepLog step : logs) {
                        long tempStepId = LogUtil.genStepId();
                        LogUtil.createStepEntityByStep(traceObject, step,tempStepId);
                    }
                    // Steps are added to the stored trace after whatever it already holds, in list
                    // order.
                    SaveServiceHelper.save(new DynamicObject[]{traceObject});
                }
            } catch (Exception e) {
                // Errors stop here: the task ends and nothing is retried or reported back.
                logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
            }
        });
    }

    public static StepLogResult saveStepLog(StepLog log) {
        logger.info(String.format("保存Step日志参数 : %s", JSONObject.toJSONString(log)));
        logger.info("save step db origin sessionId({}),traceId({})", log.getSessionId(), log.getTraceId());
        // 获得sessionId、traceId、stepId
        long sessionId = log.getSessionId()!=null && log.getSessionId()!=0?log.getSessionId(): LogUtil.genSessionId();
        long traceId = log.getTraceId()!=null && log.getTraceId()!=0?log.getTraceId(): LogUtil.genTraceId();

        // A new step id is generated on every call, so saving the same log twice adds two steps.
        long stepId = LogUtil.genStepId();
        logger.info("save step db final sessionId({}),traceId({}),stepId({})", sessionId, traceId, stepId);

        // The result is fixed before the save and returned even if the save fails.
        StepLogResult result = new StepLogResult(sessionId, traceId, stepId);
        // The caller's log is changed in place so the entity builders below read the resolved ids
        // and the caller sees them afterwards.
        log.setSessionId(sessionId);
        log.setTraceId(traceId);
        // Steps handed to saveTraceSteps before this one are written first, so the trace is found and keeps its step order.
        ThreadUtils.awaitQueued();

        //记录db
            try {
                QFilter filter = new QFilter("traceid", "=", traceId);
                QFilter[] filters = new QFilter[]{filter};
                DynamicObject traceObject = BusinessDataServiceHelper.loadSingle("gai_log", filters);
                //新建
                if (traceObject == null) {
                    logger.info("trace is not exist,traceId({})", traceId);
                    // A new trace takes its header fields from this step log.
                    DynamicObject trace = LogUtil.createTraceEntity(log);
                    LogUtil.createStepEntityByStep(trace, log,stepId);
                    SaveServiceHelper.save(new DynamicObject[]{trace});
                }
                // 更新
                else {
                    LogUtil.createStepEntityByStep(traceObject, log,stepId);
                    SaveServiceHelper.save(new DynamicObject[]{traceObject});
                }
            } catch (Exception e) {
                // The error is only logged; the returned ids may then name records that were never
                // stored.
                logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
            }
        logger.info(String.format("save step log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * This does the same as saveStepLog, treating null or zero as an absent id.
     */
    public static StepLogResult saveAgentStepLog(StepLog log) {
        logger.info(String.format("保存Step日志参数 : %s", JSONObject.toJSONString(log)));
        logger.info("save step db origin sessionId({}),traceId({})", log.getSessionId(), log.getTraceId());
        // 获得sessionId、traceId、stepId
        long sessionId = log.getSessionId() == null || log.getSessionId() == 0 ? LogUtil.genSessionId() : log.getSessionId();
        long traceId = log.getTraceId() == null || log.getTraceId() == 0 ? LogUtil.genTraceId() : log.getTraceId();

        long stepId = LogUtil.genStepId();
        logger.info("save step db final sessionId({}),traceId({}),stepId({})", sessionId, traceId, stepId);

        // Unlike saveStepLog, no ThreadUtils.awaitQueued call happens before the lookup, so steps
        // still queued by saveTraceSteps are not waited for.
        StepLogResult result = new StepLogResult(sessionId, traceId, stepId);
        log.setSessionId(sessionId);
        log.setTraceId(traceId);

        //记录db
        try {
            QFilter filter = new QFilter("traceid", "=", traceId);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject traceObject = BusinessDataServiceHelper.loadSingle("gai_log", filters);
            //新建
            if (traceObject == null) {
                logger.info("trace is not exist,traceId({})", traceId);
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepEntityByStep(trace, log,stepId);
                SaveServiceHelper.save(new DynamicObject[]{trace});
            }
            // 更新
            else {
                logger.info("trace is exist,create step,traceId({}),stepId({})", traceId,stepId);
                LogUtil.createStepEntityByStep(traceObject, log,stepId);
                SaveServiceHelper.save(new DynamicObject[]{traceObject});
            }
        } catch (Exception e) {
            logger.error(String.format("save step log error : %s", CommonUtil.getStackTrace(e)));
        }
        logger.info(String.format("save step log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * Files one event under the closest stored parent: an existing step, else an existing trace
     * with a new step, else a new trace and step.
     */
    public static EventLogResult saveEventLog(EventLog log) {
        logger.info(String.format("保存Event日志参数 : %s", JSONObject.toJSONString(log)));
        // 获得sessionId、traceId、stepId、eventId
        long sessionId = log.getSessionId()!=null && log.getSessionId()!=0?log.getSessionId(): LogUtil.genSessionId();
        long traceId = log.getTraceId()!=null && log.getTraceId()!=0?log.getTraceId(): LogUtil.genTraceId();
        // A given stepId is kept even if no such step is stored; stepId 9 with no stored step 9
        // leaves stepId at 9, which is set on the log for the new step and returned.
        long stepId = log.getStepId()!=null && log.getStepId()!=0?log.getStepId(): LogUtil.genStepId();
        // The event id is always generated; an event id on the log is not read here.
        long eventId = LogUtil.genEventId();

        //记录db
        try {
            // Only the session id is written back now; the existence checks below must see the
            // caller's original trace and step ids, which are set only in the branches that create
            // records.
            log.setSessionId(sessionId);
            DynamicObject dbTraceEntity = null;
            DynamicObject dbStepTraceEntity = null;
            DynamicObject dbStepEntity = null;
            // 是否存在step
            Boolean existStep;
            if (log.getStepId() == null || log.getStepId() == 0) {
                existStep = Boolean.FALSE;
            } else {
                // The "step" entry decides whether the step exists, and the "trace" entry is the
                // stored trace that holds it, which is what gets saved.
                Map<String, DynamicObject> map = LogUtil.getExistStepEntity(log.getStepId());
                dbStepTraceEntity = map.get("trace");
                dbStepEntity = map.get("step");
                existStep = dbStepEntity == null ? Boolean.FALSE : Boolean.TRUE;
            }
            // 是否存在trace
            Boolean existTrace;
            if (log.getTraceId() == null || log.getTraceId() == 0) {
                existTrace = Boolean.FALSE;
            } else {
                // The trace is looked up even when the step exists, though only the step branch
                // then runs.
                dbTraceEntity = LogUtil.getExistTraceEntity(log.getTraceId());
                existTrace = dbTraceEntity == null ? Boolean.FALSE : Boolean.TRUE;
            }

            //存在Step，新建Event
            if (existStep) {
                LogUtil.createEventEntity(dbStepEntity, log, eventId);
                // The step's own parent trace is saved, not dbTraceEntity, since the new event
                // sits under a step inside it.
                SaveServiceHelper.save(new DynamicObject[]{dbStepTraceEntity});
            }
            // 存在Trace，新建Step和Event
            else if (existTrace) {
                // stepId here is either the caller's id that matched no stored step or a generated
                // one.
                log.setStepId(stepId);
                LogUtil.createStepAndEventEntity(dbTraceEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[]{dbTraceEntity});
            }
            // 新建Trace、新建Step和Event
            else {
                // Example: traceId 0 and stepId 0 both get generated ids and a brand-new trace is
                // built carrying them.
                log.setTraceId(traceId);
                log.setStepId(stepId);
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepAndEventEntity(trace, log, eventId);
                SaveServiceHelper.save(new DynamicObject[]{trace});
            }
        } catch (Exception e) {
            logger.error(String.format("save event log error : %s", CommonUtil.getStackTrace(e)));
        }
        // Built from the resolved ids whichever branch ran, and also when saving failed.
        EventLogResult result = new EventLogResult(sessionId, traceId, stepId, eventId);
        logger.info(String.format("save event log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * This has the same flow as saveEventLog, with null or zero counting as an absent id.
     */
    public static EventLogResult saveAgentEventLog(EventLog log) {
        logger.info(String.format("保存Event日志参数 : %s", JSONObject.toJSONString(log)));
        // 获得sessionId、traceId、stepId、eventId
        long sessionId = log.getSessionId() == null || log.getSessionId() == 0 ? LogUtil.genSessionId() : log.getSessionId();
        // Same rule as saveEventLog: null or 0 generates an id, any other value is kept.
        long traceId = log.getTraceId() == null || log.getTraceId()== 0 ? LogUtil.genTraceId() :log.getTraceId();
        long stepId = log.getStepId() == null || log.getStepId()==0? LogUtil.genStepId() : log.getStepId();
        long eventId = LogUtil.genEventId();

        //记录db
        try {
            log.setSessionId(sessionId);
            DynamicObject dbTraceEntity = null;
            DynamicObject dbStepTraceEntity = null;
            DynamicObject dbStepEntity = null;
            // 是否存在step
            Boolean existStep;
            if (log.getStepId() == null || log.getStepId() == 0) {
                existStep = Boolean.FALSE;
            } else {
                Map<String, DynamicObject> map = LogUtil.getExistStepEntity(log.getStepId());
                dbStepTraceEntity = map.get("trace");
                dbStepEntity = map.get("step");
                existStep = dbStepEntity == null ? Boolean.FALSE : Boolean.TRUE;
            }
            // 是否存在trace
            Boolean existTrace;
            if (log.getTraceId() == null || log.getTraceId() == 0) {
                existTrace = Boolean.FALSE;
            } else {
                dbTraceEntity = LogUtil.getExistTraceEntity(log.getTraceId());
                existTrace = dbTraceEntity == null ? Boolean.FALSE : Boolean.TRUE;
            }

            //存在Step，新建Event
            if (existStep) {
                LogUtil.createEventEntity(dbStepEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[]{dbStepTraceEntity});
            }
            // 存在Trace，新建Step和Event
            else if (existTrace) {
                log.setStepId(stepId);
                LogUtil.createStepAndEventEntity(dbTraceEntity, log, eventId);
                SaveServiceHelper.save(new DynamicObject[]{dbTraceEntity});
            }
            // 新建Trace、新建Step和Event
            else {
                log.setTraceId(traceId);
                log.setStepId(stepId);
                DynamicObject trace = LogUtil.createTraceEntity(log);
                LogUtil.createStepAndEventEntity(trace, log, eventId);
                SaveServiceHelper.save(new DynamicObject[]{trace});
            }
        } catch (Exception e) {
            logger.error(String.format("save event log error : %s", CommonUtil.getStackTrace(e)));
        }
        EventLogResult result = new EventLogResult(sessionId, traceId, stepId, eventId);
        logger.info(String.format("save event log return : %s", JSONObject.toJSONString(result)));
        return result;
    }

    /**
     * Returns an empty object when no trace is found; otherwise traceid plus a list where each
     * step carries stepId, title, date and a two-entry logs array.
     */
    public static JSONObject queryTraceLogs(long  traceId){
        logger.info("Agent日志预览，traceId:{}",traceId);
        JSONObject trace = SessionLogUtil.querySingleTraceDetail(traceId);
        JSONObject data=new JSONObject();
        if(trace!=null){
            // Ids go out as text, so a JSON client that reads numbers as doubles cannot round a
            // long id above 2^53.
            data.put("traceid", String.valueOf(trace.getLong("traceid")));
            JSONArray steps=new JSONArray();
            // The array goes into data before it is filled; the steps added below land in this
            // same object.
            data.put("list",steps);
            JSONArray stepArray=trace.getJSONArray("steps");
            if(stepArray!=null && !stepArray.isEmpty()){
                for(int i=0;i<stepArray.size();i++){
                    JSONObject step=stepArray.getJSONObject(i);
                    JSONObject stepData=new JSONObject();
                    // String.valueOf gives the text "null" when a step has no stepid.
                    stepData.put("stepId",String.valueOf(step.get("stepid")));
                    stepData.put("title", step.getString("steptype_name"));
                    Date date=step.getDate("step_createtime");
                    // Formatted to the second, 24-hour, in the JVM's default time zone.
                    String dateTime= DateFormatUtils.format(date,"yyyy-MM-dd HH:mm:ss");
                    stepData.put("date",dateTime);
                    JSONObject traceInputObj = new JSONObject();
                    traceInputObj.put("role", "input");
                    traceInputObj.put("content", step.getString("stepinput"));

                    JSONObject traceOutputObj = new JSONObject();
                    traceOutputObj.put("role", "output");
                    traceOutputObj.put("content", step.getString("stepoutput"));

                    JSONArray logs=new JSONArray();
                    // Input is always first and output second, each content possibly null when the
                    // step has none.
                    logs.add(traceInputObj);
                    logs.add(traceOutputObj);

                    stepData.put("logs",logs);

                    steps.add(stepData);
                }
            }

        }
        logger.info("Agent日志预览，返回data:{}",JSONObject.toJSONString(data));
        return data;
    }

    /**
     * The chat session id is matched exactly as text; the list is turned into the array form
     * queryLogs takes.
     */
    public static JSONObject queryStepLogsByChatSessionId(String chatSessionId){
        QFilter chatSessionFilter = new QFilter("chatsessionid", "=", chatSessionId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(chatSessionFilter);
        return SessionLogUtil.queryLogs(filters.toArray(new QFilter[filters.size()]));
    }
    /**
     * Matches on the numeric session id rather than the chat session text.
     */
    public static JSONObject queryStepLogsBySessionId(long sessionId){
        QFilter sessionFilter = new QFilter("sessionid", "=", sessionId);
        QFilter[] filters=new QFilter[]{sessionFilter};
        return SessionLogUtil.queryLogs(filters);
    }
}
