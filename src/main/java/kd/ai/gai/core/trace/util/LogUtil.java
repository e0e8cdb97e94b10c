/*
 * Turns trace, step and event log objects into rows of the gai_log bill. A trace row comes from
 * createTraceEntity or getExistTraceEntity. Step rows are added to it by createStepEntityByStep or
 * createStepAndEventEntity, and event rows to a step by createEventEntity; getExistStepEntity
 * finds a step already stored. Each row is added to the collection of the object passed in, so a
 * step or event is kept only if that trace is saved afterwards. newStep and setText hold the field
 * filling that steps and events share.
 */
package kd.ai.gai.core.trace.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.constant.Constant.Event;
import kd.ai.gai.core.trace.constant.Constant.Session;
import kd.ai.gai.core.trace.constant.Constant.Step;
import kd.ai.gai.core.trace.constant.Constant.Trace;
import kd.ai.gai.core.trace.entity.BaseLog;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the gai_log records: one record per trace, its steps in entryentity and each step's
 * events in entryentity.subentryentity. Nothing is saved here; the caller saves the trace.
 */
public class LogUtil {

    // Plain text fields hold the start of the text (their column size); the *_tag field holds all.
    private static final int PLAIN_TEXT_LENGTH = 4000;

    /**
     * All four kinds of id come from the same ID.genLongId call; the separate methods only name
     * what the id is for.
     */
    public static long genSessionId() {
        return ID.genLongId();
    }

    public static long genTraceId() {
        return ID.genLongId();
    }

    public static long genStepId() {
        return ID.genLongId();
    }

    public static long genEventId() {
        return ID.genLongId();
    }

    /**
     * A new trace record from the log's ids and origin. The user is the log's user, else the
     * current one; the organisations are the current one.
     */
    public static DynamicObject createTraceEntity(BaseLog log) {
        // Without a request context the current user is 0 and the organisation fields are left
        // unset.
        RequestContext rc = RequestContext.get();
        long currUserId = rc == null ? 0L : rc.getCurrUserId();
        // A null or zero log user falls back to the current user; for example, log user null and
        // current user 1001 gives 1001, while log user 2002 gives 2002 whatever the context.
        long userId = log.getUserId() != null && log.getUserId() != 0 ? log.getUserId() : currUserId;
        Date now = new Date();

        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject(Constant.GAI_LOG_BILL_FORM_ID);
        // The bill number is the trace id as text, so a trace id of 42 gives the number "42".
        trace.set(Trace.BASEDATA_NUMBER, String.valueOf(log.getTraceId()));
        trace.set(Trace.BASEDATA_STATUS, Constant.BillStatus.AUDIT.getStatus());
        trace.set(Trace.BASEDATA_ENABLE, Constant.Enable.ENABLE.getEnable());
        trace.set(Trace.TRACE_ID, log.getTraceId());
        trace.set(Session.SESSION_ID, log.getSessionId());
        trace.set(Session.CHAT_SESSION_ID, log.getChatSessionId());
        trace.set(Trace.CLOUD_ID, log.getCloudId());
        trace.set(Trace.APP_ID, log.getAppId());
        if (rc != null && rc.getOrgId() != 0) {
            trace.set(Trace.ORG, rc.getOrgId());
            trace.set(Trace.BASEDATA_CREATEORG, rc.getOrgId());
            trace.set(Trace.BASEDATA_USEORG, rc.getOrgId());
        }
        if (userId != 0) {
            trace.set(Trace.USER_ID, userId);
            // The name is read back from the user reference just set. rc is non-null when the
            // fallback runs, because userId == currUserId with userId non-zero means currUserId
            // came from a context.
            DynamicObject user = trace.getDynamicObject(Trace.USER_ID);
            String userName = user == null ? null : user.getString(Constant.ENTITY_NAME);
            if (StringUtils.isEmpty(userName) && userId == currUserId) {
                userName = rc.getUserName();
            }
            trace.set(Trace.USER_NAME, userName);
        }
        // Creator and modifier are always the current user, even when the trace is logged for
        // another user.
        if (currUserId != 0) {
            trace.set(Trace.CREATOR, currUserId);
            trace.set(Trace.MODIFIER, currUserId);
        }
        // The creation time may come from the log, but the modification time is always now.
        trace.set(Trace.CREATE_TIME, log.getCreateTime() != null ? log.getCreateTime() : now);
        trace.set(Trace.MODIFY_TIME, now);
        return trace;
    }

    /**
     * Adds a step row for the step log to the trace.
     */
    public static DynamicObject createStepEntityByStep(DynamicObject trace, StepLog log, long stepId) {
        DynamicObject step = newStep(trace, log, stepId);
        step.set(Step.PARENT_STEP_ID, log.getParentStepId());
        setText(step, Step.STEP_INPUT, Step.STEP_INPUT_TAG, log.getStepInput());
        setText(step, Step.STEP_OUTPUT, Step.STEP_OUTPUT_TAG, log.getStepOutput());
        step.set(Step.STEP_BEGIN_TIME, log.getStepBeginTime());
        step.set(Step.STEP_FINISH_TIME, log.getStepFinishTime());
        step.set(Step.LATENCY, log.getLatency());
        return step;
    }

    /**
     * The trace holding the step with this step id ("trace") and that step row ("step"); both
     * null when there is none.
     */
    public static Map<String, DynamicObject> getExistStepEntity(Long stepId) {
        Map<String, DynamicObject> map = new HashMap<>(2);
        // The trace is found by a filter on its step rows' ids; its rows are then scanned to get
        // the matching step row.
        DynamicObject trace = BusinessDataServiceHelper.loadSingle(Constant.GAI_LOG_BILL_FORM_ID,
                new QFilter(Trace.ENTRYENTITY_STEP_ID, "=", stepId).toArray());
        DynamicObject step = null;
        if (trace != null) {
            for (DynamicObject row : trace.getDynamicObjectCollection(Trace.ENTRYENTITY)) {
                if (row.getLong(Step.STEP_ID) == stepId) {
                    step = row;
                    break;
                }
            }
        }
        // The trace is returned only together with its step, so callers see both set or both null.
        map.put("trace", step == null ? null : trace);
        map.put("step", step);
        return map;
    }

    public static DynamicObject getExistTraceEntity(Long traceId) {
        return BusinessDataServiceHelper.loadSingle(Constant.GAI_LOG_BILL_FORM_ID,
                new QFilter(Trace.TRACE_ID, "=", traceId).toArray());
    }

    /**
     * Adds an event row for the event log to the step.
     */
    public static DynamicObject createEventEntity(DynamicObject step, EventLog log, long eventId) {
        // addNew puts the event into the step's own sub-entry collection, so it is stored only
        // when the trace owning this step is saved.
        DynamicObject event = step.getDynamicObjectCollection(Step.SUBENTRYENTITY).addNew();
        // The event's step id comes from the step row, not from the log.
        event.set(Event.STEP_ID, step.getLong(Step.STEP_ID));
        event.set(Event.EVENT_ID, eventId);
        event.set(Event.EVENT_NAME, log.getEventName());
        event.set(Event.STEP_TYPE, log.getStepType());
        setText(event, Event.EVENT_INPUT, Event.EVENT_INPUT_TAG, log.getEventInput());
        setText(event, Event.EVENT_OUTPUT, Event.EVENT_OUTPUT_TAG, log.getEventOutput());
        event.set(Event.GPT_PROCESS_ID, log.getGptProcessId());
        event.set(Event.GPT_PROCESS_NODE_ID, log.getGptProcessNodeId());
        event.set(Event.MODEL_NAME, log.getModelName());
        event.set(Event.TAGS, log.getTags());
        setText(event, Event.METADATA, Event.METADATA_TAG, log.getMetadata());
        // A missing token count is stored as 0 rather than null.
        event.set(Event.TOTAL_TOKEN, log.getTotalToken() == null ? 0 : log.getTotalToken());
        Date now = new Date();
        // The log's event time is kept when given; the creation time is always now.
        event.set(Event.EVENT_TIME, log.getEventTime() != null ? log.getEventTime() : now);
        event.set(Event.CREATE_TIME, now);
        return event;
    }

    /**
     * Adds a step (id log.getStepId()) for the event to the trace, and the event under it. The
     * step shows the event's input and output and happens at the event's time.
     */
    public static DynamicObject createStepAndEventEntity(DynamicObject trace, EventLog log, long eventId) {
        // The log's step id is used when given; otherwise a new one is generated.
        long stepId = log.getStepId() == null ? genStepId() : log.getStepId();
        DynamicObject step = newStep(trace, log, stepId);
        setText(step, Step.STEP_INPUT, Step.STEP_INPUT_TAG, log.getEventInput());
        setText(step, Step.STEP_OUTPUT, Step.STEP_OUTPUT_TAG, log.getEventOutput());
        // One instant serves as both begin and finish, so the step spans no time; latency is not
        // set here.
        Date time = log.getEventTime() != null ? log.getEventTime() : new Date();
        step.set(Step.STEP_BEGIN_TIME, time);
        step.set(Step.STEP_FINISH_TIME, time);
        createEventEntity(step, log, eventId);
        return step;
    }

    // a step row with the fields every log has
    private static DynamicObject newStep(DynamicObject trace, BaseLog log, long stepId) {
        // The row is added to the trace's entryentity, which ties its life to that trace.
        DynamicObject step = trace.getDynamicObjectCollection(Trace.ENTRYENTITY).addNew();
        step.set(Step.STEP_ID, stepId);
        // A null or zero trace id in the log falls back to the trace row's own id.
        step.set(Step.TRACE_ID, log.getTraceId() != null && log.getTraceId() != 0
                ? log.getTraceId() : trace.getLong(Trace.TRACE_ID));
        String stepType = log.getStepType();
        step.set(Step.STEP_TYPE, stepType);
        step.set(Step.STEP_TYPE_NAME, Constant.StepType.getStepTypeName(stepType));
        Long processId = log.getGptProcessId();
        // The process reference is set only for a non-zero id; its name and number are copied only
        // when the reference reads back as an object.
        if (processId != null && processId != 0) {
            step.set(Step.GPT_PROCESS_ID, processId);
            DynamicObject process = step.getDynamicObject(Step.GPT_PROCESS_ID);
            if (process != null) {
                step.set(Step.GPT_PROCESS_NAME, process.getString(Constant.ENTITY_NAME));
                step.set(Step.GPT_PROCESS_NUMBER, process.getString(Constant.ENTITY_NUMBER));
            }
        }
        step.set(Step.GPT_PROCESS_NODE_ID, log.getGptProcessNodeId());
        step.set(Step.MODEL_NAME, log.getModelName());
        step.set(Step.TAGS, log.getTags());
        setText(step, Step.METADATA, Step.METADATA_TAG, log.getMetadata());
        step.set(Step.TOTAL_TOKEN, log.getTotalToken() == null ? 0 : log.getTotalToken());
        step.set(Step.CREATE_TIME, log.getCreateTime() != null ? log.getCreateTime() : new Date());
        return step;
    }

    private static void setText(DynamicObject obj, String plainKey, String tagKey, String text) {
        // StringUtils.left keeps null as null; a 5000-character text puts its first 4000
        // characters in the plain field and all 5000 in the tag field.
        obj.set(plainKey, StringUtils.left(text, PLAIN_TEXT_LENGTH));
        obj.set(tagKey, text);
    }
}
