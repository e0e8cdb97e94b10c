/*
 * Reads AI trace logs from the gai_log entity and turns them into JSON views at four levels: a
 * whole session, a flat log list, one trace with its steps, and one step. Each trace record holds
 * its steps as rows of the entryentity collection. Every query builds a comma-joined property list
 * with buildProperties, buildTraceProperties or a local list, loads records through
 * BusinessDataServiceHelper, then copies fields into fastjson objects, summing latency and token
 * counts along the way. Steps that belong to a GPT process also load that process and decode its
 * flow to look up the node name through parseProcessNodeName.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.trace.constant.Constant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and no mutable state, so every call is independent and reloads its
 * data from storage.
 */
public class SessionLogUtil {

    /**
     * Entity key for the trace log records; all loads in this class query this entity.
     */
    private static final String LOG = "gai_log";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String TRACE_ID = "traceid";
    private static final String SESSION_ID = "sessionid";
    private static final String CHAT_SESSION_ID = "chatsessionid";
    private static final String APP_ID = "appid";
    private static final String CLOUD_ID = "cloudid";
    private static final String CREATE_ORG = "createorg";
    private static final String CREATE_ORG_NAME = "createorg_name";
    private static final String USER_ID = "userid";
    private static final String USER_NAME = "username";
    private static final String AVATAR = "avatar";
    private static final String PICTURE = "picture";
    private static final String CREATE_TIME = "createtime";
    private static final String TRACES = "traces";
    private static final String TRACE_NUM = "tracenum";
    private static final String TRACE_INPUT = "traceinput";
    private static final String TRACE_OUTPUT = "traceoutput";
    private static final String STEPS = "steps";
    /**
     * Name of the step collection under each trace record; step fields are addressed as
     * entryentity.field in property lists, filters and sort strings.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String STEP_ID = "stepid";
    private static final String STEP_TYPE = "steptype";
    private static final String STEP_TYPE_NAME = "steptype_name";
    private static final String TOTAL_TOKEN = "totaltoken";
    private static final String LATENCY = "latency";
    /**
     * Stored step input and output are read from these tag fields, but the JSON results publish
     * them under the STEP_INPUT and STEP_OUTPUT keys.
     */
    private static final String STEP_INPUT_TAG = "stepinput_tag";
    private static final String STEP_OUTPUT_TAG = "stepoutput_tag";
    private static final String STEP_INPUT = "stepinput";
    private static final String STEP_OUTPUT = "stepoutput";
    private static final String STEP_CREATE_TIME = "step_createtime";
    private static final String GPT_PROCESSID = "gptprocessid";
    private static final String GPT_PROCESSNAME = "gptprocessname";
    private static final String GPT_PROCESSNUMBER = "gptprocessnumber";
    private static final String GPT_PROCESSNODE_ID = "gptprocessnodeid";
    private static final String GPT_PROCESSNODE_NAME = "gptprocessnodename";
    private static final String TAGS = "tags";
    private static final String MODELNAME = "modelname";
    private static final String METADATA_TAG = "metadata_tag";

    /**
     * Builds the session summary by filtering on the sessionid field and delegating to the
     * filter-based overload.
     */
    public static JSONObject querySessionDetail(long sessionId) {
        QFilter[] filters = new QFilter[]{new QFilter(SESSION_ID, "=", sessionId)};
        return querySessionDetail(filters);
    }

    /**
     * 查询所有日志
     */
    public static JSONObject queryLogs(QFilter[] filters) {
        // Loads every matching trace with all trace and step fields, oldest first by createtime,
        // so the traces array is built in chronological order.
        String properties = buildProperties();
        DynamicObject[] tracesObjects = BusinessDataServiceHelper.load(LOG, properties, filters, String.format("%s asc", CREATE_TIME));
        JSONObject data = new JSONObject();
        // When nothing matches, the result is an empty object with no traces key, so callers must
        // not assume the array exists.
        if (tracesObjects != null && tracesObjects.length > 0) {
            JSONArray traces = new JSONArray();
            data.put(TRACES, traces);
            Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    JSONObject trace = new JSONObject();
                    String chatSessionId = dynamicObject.getString(CHAT_SESSION_ID);
                    long sessionId = dynamicObject.getLong(SESSION_ID);
                    long traceId = dynamicObject.getLong(TRACE_ID);
                    String cloudId = dynamicObject.getString(CLOUD_ID);
                    String appId = dynamicObject.getString(APP_ID);
                    // These session-level keys sit on the shared data object and are written again
                    // for each trace; the values from the last trace processed remain, and empty
                    // cloud or app ids never overwrite an earlier value.
                    if (!StringUtils.isEmpty(cloudId)) {
                        data.put(CLOUD_ID, cloudId);
                    }
                    if (!StringUtils.isEmpty(appId)) {
                        data.put(APP_ID, appId);
                    }
                    DynamicObject createOrg = dynamicObject.getDynamicObject(CREATE_ORG);
                    if (createOrg != null) {
                        // Only the primary key of the org and user references is stored here,
                        // unlike the session detail, which resolves names.
                        data.put(CREATE_ORG, createOrg.getPkValue());
                    }
                    DynamicObject user = dynamicObject.getDynamicObject(USER_ID);
                    if (user != null) {
                        data.put(USER_ID, user.getPkValue());
                    }
                    data.put(CHAT_SESSION_ID, chatSessionId);
                    data.put(SESSION_ID, sessionId);
                    trace.put(TRACE_ID, traceId);
                    trace.put(CREATE_TIME, dynamicObject.getDate(CREATE_TIME));
                    //排序
                    DynamicObjectCollection stepsCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                    // Sorts the loaded step collection in place by entry row id, so steps appear
                    // in the order their rows were stored.
                    stepsCollection.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return Long.compare(o1.getLong(ID), o2.getLong(ID));
                        }
                    });
                    JSONArray steps = new JSONArray();
                    trace.put(STEPS, steps);
                    for (DynamicObject stepDynamicObject : stepsCollection) {
                        JSONObject step = new JSONObject();
                        BigDecimal time = stepDynamicObject.getBigDecimal(LATENCY);
                        step.put(LATENCY, time);
                        long id = stepDynamicObject.getLong(STEP_ID);
                        int token = stepDynamicObject.getInt(TOTAL_TOKEN);
                        step.put(TOTAL_TOKEN, token);
                        String input = stepDynamicObject.getString(STEP_INPUT_TAG);
                        String output = stepDynamicObject.getString(STEP_OUTPUT_TAG);
                        step.put(STEP_ID, id);
                        step.put(STEP_INPUT, input);
                        step.put(STEP_OUTPUT, output);
                        String stepType = stepDynamicObject.getString(STEP_TYPE);
                        step.put(STEP_TYPE, stepType);
                        // A step tied to a GPT process gets its id, name and number; the node id
                        // and name are added only if the process record itself can be loaded.
                        DynamicObject gptProcess = stepDynamicObject.getDynamicObject(GPT_PROCESSID);
                        if (gptProcess != null) {
                            step.put(GPT_PROCESSID, gptProcess.getPkValue());
                            step.put(GPT_PROCESSNAME, gptProcess.getString("name"));
                            step.put(GPT_PROCESSNUMBER, gptProcess.getString("number"));

                            //解析流程图确定节点名称
                            DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(), "gai_process");
                            if (process != null) {
                                String flowJson = process.getString("flow");
                                long nodeId = stepDynamicObject.getLong(GPT_PROCESSNODE_ID);
                                String gptNodeName = parseProcessNodeName(nodeId, flowJson);
                                step.put(GPT_PROCESSNODE_ID, nodeId);
                                step.put(GPT_PROCESSNODE_NAME, gptNodeName);

                            }
                        } else {
                            // A node id of 0 marks a step that has no GPT process.
                            step.put(GPT_PROCESSNODE_ID, 0);
                        }
                        step.put(MODELNAME, stepDynamicObject.getString(MODELNAME));
                        // The step's createtime key is filled from the step_createtime field, not
                        // from the trace's createtime.
                        step.put(CREATE_TIME, stepDynamicObject.getDate(STEP_CREATE_TIME));

                        steps.add(step);
                    }
                    traces.add(trace);
                }
            });

        }

        return data;
    }

    /**
     * Builds a session view: one entry per trace with its derived input, its output and its
     * totals, plus session-wide totals, trace count, org name and user profile data.
     */
    public static JSONObject querySessionDetail(QFilter[] filters) {

        String properties = buildProperties();

        DynamicObject[] tracesObjects = BusinessDataServiceHelper.load(LOG, properties, filters, String.format("%s asc", CREATE_TIME));
        JSONObject data = new JSONObject();
        if (tracesObjects != null && tracesObjects.length > 0) {
            // The number of loaded trace records, written before any trace is processed.
            data.put(TRACE_NUM, tracesObjects.length);
            //统计总消耗token和时间
            int[] totalToken = new int[]{0};
            BigDecimal[] totalTime = new BigDecimal[]{new BigDecimal(0)};

            JSONArray traces = new JSONArray();
            data.put(TRACES, traces);
            Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    // Session and trace ids are emitted as strings here, while queryLogs and
                    // querySingleTraceDetail emit numbers, so clients see different JSON types for
                    // the same keys.
                    String sessionId = String.valueOf(dynamicObject.getLong(SESSION_ID));
                    String traceId = String.valueOf(dynamicObject.getLong(TRACE_ID));
                    String cloudId = dynamicObject.getString(CLOUD_ID);
                    String appId = dynamicObject.getString(APP_ID);
                    if (!StringUtils.isEmpty(cloudId)) {
                        data.put(CLOUD_ID, cloudId);
                    }
                    if (!StringUtils.isEmpty(appId)) {
                        data.put(APP_ID, appId);
                    }
                    DynamicObject createOrg = dynamicObject.getDynamicObject(CREATE_ORG);
                    if (createOrg != null) {
                        data.put(CREATE_ORG_NAME, createOrg.getString("name"));
                    }
                    DynamicObject user = dynamicObject.getDynamicObject(USER_ID);
                    if (user != null) {
                        Object uid = user.getPkValue();
                        // Loads the user's id, name and picture from bos_user once per trace, even
                        // when every trace has the same user.
                        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user", "id,name,picturefield");
                        if (bosUser != null) {
                            data.put(USER_NAME, bosUser.getString("name"));
                            RequestContext rc = RequestContext.get();
                            String accountId = rc.getAccountId();
                            // The avatar is the picture path with the current request's account id
                            // appended as the kdcdc query parameter; a null picture field yields
                            // the text "null" before the question mark.
                            data.put(AVATAR, String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
                            data.put(PICTURE, bosUser.getString("picturefield"));
                        }
                    }
                    data.put(SESSION_ID, sessionId);
                    JSONObject trace = new JSONObject();
                    traces.add(trace);
                    trace.put(TRACE_ID, traceId);
                    trace.put(CREATE_TIME, dynamicObject.getDate(CREATE_TIME));
                    // The session createtime is overwritten by each trace, so it ends as the
                    // createtime of the last trace processed, which with the ascending sort is the
                    // newest.
                    data.put(CREATE_TIME, dynamicObject.getDate(CREATE_TIME));
                    //排序
                    DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                    steps.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return Long.compare(o1.getLong(ID), o2.getLong(ID));
                        }
                    });
                    // LinkedHashMap keeps step types in the order each type first appears, which
                    // the input and output selection below depends on.
                    Map<String, List<String>> inputsMap = new LinkedHashMap<>();
                    Map<String, List<String>> outputsMap = new LinkedHashMap<>();
                    // All step inputs and outputs in id order, used as the fallback when the typed
                    // maps give nothing.
                    LinkedList<String> stepInputs = new LinkedList<>();
                    LinkedList<String> stepOutputs = new LinkedList<>();
                    // Per-trace totals start at zero for each trace, while totalTime and
                    // totalToken keep adding up across the session.
                    BigDecimal[] traceTotalTime = new BigDecimal[]{new BigDecimal(0)};
                    int[] traceTotalToken = new int[]{0};
                    for (DynamicObject step : steps) {

                        BigDecimal time = step.getBigDecimal(LATENCY);
                        // Steps with no latency are skipped in the time sums but still count
                        // toward tokens.
                        if (time != null) {
                            totalTime[0] = totalTime[0].add(time);
                            traceTotalTime[0] = traceTotalTime[0].add(time);
                        }

                        int token = step.getInt(TOTAL_TOKEN);
                        totalToken[0] += token;
                        traceTotalToken[0] += token;

                        //统计各类型的输入输出
                        String stepType = step.getString(STEP_TYPE);
                        stepInputs.add(step.getString(STEP_INPUT_TAG));
                        stepOutputs.add(step.getString(STEP_OUTPUT_TAG));

                        // Only vector retriever, prompt and generation steps feed the typed maps;
                        // step types are compared case-insensitively.
                        if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType()) ||
                                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType()) ||
                                StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
                            if (!inputsMap.containsKey(stepType)) {
                                List<String> inputs = new ArrayList<>();
                                inputs.add(step.getString(STEP_INPUT_TAG));
                                inputsMap.put(stepType, inputs);
                            } else {
                                List<String> inputs = inputsMap.get(stepType);
                                inputs.add(step.getString(STEP_INPUT_TAG));
                                inputsMap.put(stepType, inputs);
                            }

                            if (!outputsMap.containsKey(stepType)) {
                                List<String> outputs = new ArrayList<>();
                                outputs.add(step.getString(STEP_OUTPUT_TAG));
                                outputsMap.put(stepType, outputs);
                            } else {
                                List<String> outputs = outputsMap.get(stepType);
                                outputs.add(step.getString(STEP_OUTPUT_TAG));
                                outputsMap.put(stepType, outputs);
                            }
                        }

                    }

                    String traceInput = "";
                    String traceOutpt = "";
                    // The trace input is the first input of the first typed step type seen.
                    // Example: steps with types other, prompt (input p1), generation (output o1),
                    // prompt (output p2) give keys prompt then generation, so the input is p1.
                    if (!inputsMap.isEmpty()) {
                        List<String> types = new ArrayList<>(inputsMap.keySet());
                        List<String> inputs = inputsMap.get(types.get(0));
                        if (inputs != null && !inputs.isEmpty()) {
                            traceInput = inputs.get(0);
                        }
                    }
                    // The output takes the type whose key came last in first-seen order, then its
                    // last output. In the example above the last key is generation, so the output
                    // is o1, even though the final step was a prompt.
                    if (!outputsMap.isEmpty()) {
                        List<String> types = new ArrayList<>(outputsMap.keySet());
                        List<String> outputs = outputsMap.get(types.get(types.size() - 1));
                        if (outputs != null && !outputs.isEmpty()) {
                            traceOutpt = outputs.get(outputs.size() - 1);
                        }
                    }
                    // An empty or null typed result falls back to the first input and last output
                    // among all steps, whatever their type; in the example, an empty p1 would be
                    // replaced by the input of the first step.
                    if (StringUtils.isEmpty(traceInput) && !stepInputs.isEmpty()) {
                        traceInput = stepInputs.get(0);
                    }
                    if (StringUtils.isEmpty(traceOutpt) && !stepOutputs.isEmpty()) {
                        traceOutpt = stepOutputs.get(stepOutputs.size() - 1);
                    }
                    trace.put(TRACE_INPUT, traceInput);
                    trace.put(TRACE_OUTPUT, traceOutpt);
                    trace.put(LATENCY, traceTotalTime[0]);
                    trace.put(TOTAL_TOKEN, traceTotalToken[0]);


                }
            });
            // Session totals are written only after every trace has added to them.
            data.put(TOTAL_TOKEN, totalToken[0]);
            data.put(LATENCY, totalTime[0]);

        }

        return data;

    }

    /**
     * Finds the trace's session and returns the full session detail for it, so the result covers
     * all traces in that session, not just this one; an unknown trace id gives an empty object.
     */
    public static JSONObject queryTraceDetail(long traceId) {
        QFilter[] filters = new QFilter[]{new QFilter(TRACE_ID, "=", traceId)};
        DynamicObject trace = queryTraceDetail(filters);
        if (trace == null) {
            return new JSONObject();
        }
        long sessionId = trace.getLong(SESSION_ID);
        return querySessionDetail(sessionId);

    }

    /**
     * Loads a single trace with trace-level fields only; its step rows are not loaded, so the
     * result holds no step data.
     */
    public static DynamicObject queryTraceDetail(QFilter[] filters) {
        String properties = buildTraceProperties();
        DynamicObject trace = BusinessDataServiceHelper.loadSingle(LOG, properties, filters);
        return trace;

    }


    /**
     * Filters on a step field, which selects each trace record whose steps include the id; the
     * whole trace is loaded and the loop below picks out the matching step.
     */
    public static JSONObject queryStepDetail(long stepId) {
        QFilter[] filters = new QFilter[]{new QFilter(String.format("%s.%s", ENTRY_ENTITY, STEP_ID), "=", stepId)};
        String properties = buildProperties();

        // The sort uses the step create time path on the entry collection.
        DynamicObject[] tracesObjects = BusinessDataServiceHelper.load(LOG, properties, filters, String.format("%s.%s asc", ENTRY_ENTITY, STEP_CREATE_TIME));
        JSONObject data = new JSONObject();
        if (tracesObjects != null && tracesObjects.length > 0) {
            //统计总消耗token和时间
            int[] totalToken = new int[]{0};
            BigDecimal[] totalTime = new BigDecimal[]{new BigDecimal(0)};


            // Fields are written flat onto one object; if several traces matched, later ones
            // overwrite earlier values while the totals keep adding up.
            Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    String sessionId = String.valueOf(dynamicObject.getLong(SESSION_ID));
                    String traceId = String.valueOf(dynamicObject.getLong(TRACE_ID));
                    String cloudId = dynamicObject.getString(CLOUD_ID);
                    String appId = dynamicObject.getString(APP_ID);
                    if (!StringUtils.isEmpty(cloudId)) {
                        data.put(CLOUD_ID, cloudId);
                    }
                    if (!StringUtils.isEmpty(appId)) {
                        data.put(APP_ID, appId);
                    }
                    DynamicObject createOrg = dynamicObject.getDynamicObject(CREATE_ORG);
                    if (createOrg != null) {
                        data.put(CREATE_ORG_NAME, createOrg.getString("name"));
                    }
                    DynamicObject user = dynamicObject.getDynamicObject(USER_ID);
                    if (user != null) {
                        Object uid = user.getPkValue();
                        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user", "id,name,picturefield");
                        if (bosUser != null) {
                            data.put(USER_NAME, bosUser.getString("name"));
                        }
                    }
                    data.put(SESSION_ID, sessionId);
                    data.put(TRACE_ID, traceId);
                    data.put(CREATE_TIME, dynamicObject.getDate(CREATE_TIME));

                    DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);

                    for (DynamicObject step : steps) {
                        long id = step.getLong(STEP_ID);
                        // Rows for other steps of the same trace are skipped, so the totals cover
                        // only the requested step.
                        if (id != stepId) {
                            continue;
                        }
                        BigDecimal time = step.getBigDecimal(LATENCY);
                        if (time != null) {
                            totalTime[0] = totalTime[0].add(time);
                        }

                        int token = step.getInt(TOTAL_TOKEN);
                        totalToken[0] += token;


                        String input = step.getString(STEP_INPUT_TAG);
                        String output = step.getString(STEP_OUTPUT_TAG);
                        data.put(STEP_ID, id);
                        data.put(STEP_INPUT, input);
                        data.put(STEP_OUTPUT, output);
                        String stepType = step.getString(STEP_TYPE);
                        data.put(STEP_TYPE, stepType);
                        // Adds the display name for the step type, which queryLogs does not
                        // include.
                        data.put(STEP_TYPE_NAME, Constant.StepType.getStepTypeName(stepType));

                        DynamicObject gptProcess = step.getDynamicObject(GPT_PROCESSID);
                        if (gptProcess != null) {
                            data.put(GPT_PROCESSID, gptProcess.getPkValue());
                            data.put(GPT_PROCESSNAME, gptProcess.getString("name"));
                            data.put(GPT_PROCESSNUMBER, gptProcess.getString("number"));

                            //解析流程图确定节点名称
                            DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(), "gai_process");
                            if (process != null) {
                                String flowJson = process.getString("flow");
                                long nodeId = step.getLong(GPT_PROCESSNODE_ID);
                                String gptNodeName = parseProcessNodeName(nodeId, flowJson);
                                data.put(GPT_PROCESSNODE_ID, nodeId);
                                data.put(GPT_PROCESSNODE_NAME, gptNodeName);

                            }
                        } else {
                            // As in the other views, 0 marks that the step has no GPT process.
                            data.put(GPT_PROCESSNODE_ID, 0);
                        }
                        data.put(MODELNAME, step.getString(MODELNAME));
                        data.put(METADATA_TAG, step.getString(METADATA_TAG));
                        data.put(TAGS, step.getString(TAGS));
                        data.put(STEP_CREATE_TIME, step.getDate(STEP_CREATE_TIME));

                    }
                }
            });
            // With one matching step, these totals equal that step's own token count and latency;
            // latency stays 0 if the step had none.
            data.put(TOTAL_TOKEN, totalToken[0]);
            data.put(LATENCY, totalTime[0]);
        }

        return data;

    }

    /**
     * Builds one trace with all its steps and totals; unlike queryTraceDetail, it does not expand
     * to the whole session, and an unknown id gives an empty object.
     */
    public static JSONObject querySingleTraceDetail(long traceId) {
        QFilter[] filters = new QFilter[]{new QFilter(TRACE_ID, "=", traceId)};
        String properties = buildProperties();
        // loadSingle returns one record for the trace id filter; the steps come from that record's
        // entry collection.
        DynamicObject tracesObject = BusinessDataServiceHelper.loadSingle(LOG, properties, filters);
        JSONObject trace = new JSONObject();
        if (tracesObject != null) {
            //统计总消耗token和时间
            int[] totalToken = new int[]{0};
            BigDecimal[] totalTime = new BigDecimal[]{new BigDecimal(0)};
            // The session id is a string here, while the trace id below is stored as the numeric
            // argument.
            String sessionId = String.valueOf(tracesObject.getLong(SESSION_ID));
            String cloudId = tracesObject.getString(CLOUD_ID);
            String appId = tracesObject.getString(APP_ID);
            if (!StringUtils.isEmpty(cloudId)) {
                trace.put(CLOUD_ID, cloudId);
            }
            if (!StringUtils.isEmpty(appId)) {
                trace.put(APP_ID, appId);
            }
            DynamicObject createOrg = tracesObject.getDynamicObject(CREATE_ORG);
            if (createOrg != null) {
                trace.put(CREATE_ORG_NAME, createOrg.getString("name"));
            }
            DynamicObject user = tracesObject.getDynamicObject(USER_ID);
            if (user != null) {
                Object uid = user.getPkValue();
                DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user", "id,name,picturefield");
                if (bosUser != null) {
                    trace.put(USER_NAME, bosUser.getString("name"));
                    RequestContext rc = RequestContext.get();
                    String accountId = rc.getAccountId();
                    trace.put(AVATAR, String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
                    trace.put(PICTURE, bosUser.getString("picturefield"));
                }
            }
            trace.put(SESSION_ID, sessionId);
            trace.put(TRACE_ID, traceId);
            trace.put(CREATE_TIME, tracesObject.getDate(CREATE_TIME));

            //排序
            DynamicObjectCollection steps = tracesObject.getDynamicObjectCollection(ENTRY_ENTITY);
            // Sorts steps in place by entry row id before building the array, matching the order
            // used by the session and log views.
            steps.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return Long.compare(o1.getLong(ID), o2.getLong(ID));
                }
            });

            // The array is pre-sized to the step count, one JSON object per step.
            JSONArray stepsArray = new JSONArray(steps.size());
            for (DynamicObject step : steps) {
                BigDecimal time = step.getBigDecimal(LATENCY);
                if (time != null) {
                    totalTime[0] = totalTime[0].add(time);
                }

                int token = step.getInt(TOTAL_TOKEN);
                totalToken[0] += token;

                JSONObject stepData = new JSONObject();
                String stepType = step.getString(STEP_TYPE);
                stepData.put(STEP_ID, step.getLong(STEP_ID));
                // Stores the raw latency, which may be null, even though null is left out of the
                // totals.
                stepData.put(LATENCY, time);
                stepData.put(TOTAL_TOKEN, token);
                stepData.put(STEP_CREATE_TIME, step.getDate(STEP_CREATE_TIME));
                stepData.put(STEP_TYPE, stepType);
                stepData.put(STEP_INPUT, step.getString(STEP_INPUT_TAG));
                stepData.put(STEP_OUTPUT, step.getString(STEP_OUTPUT_TAG));
                stepData.put(STEP_TYPE_NAME, Constant.StepType.getStepTypeName(stepType));
                DynamicObject gptProcess = step.getDynamicObject(GPT_PROCESSID);
                if (gptProcess != null) {
                    stepData.put(GPT_PROCESSID, gptProcess.getPkValue());
                    stepData.put(GPT_PROCESSNAME, gptProcess.getString("name"));
                    stepData.put(GPT_PROCESSNUMBER, gptProcess.getString("number"));

                    //解析流程图确定节点名称
                    DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(), "gai_process");
                    if (process != null) {
                        String flowJson = process.getString("flow");
                        long nodeId = step.getLong(GPT_PROCESSNODE_ID);
                        String gptNodeName = parseProcessNodeName(nodeId, flowJson);
                        stepData.put(GPT_PROCESSNODE_ID, nodeId);
                        stepData.put(GPT_PROCESSNODE_NAME, gptNodeName);

                    }
                } else {
                    stepData.put(GPT_PROCESSNODE_ID, 0);
                }
                stepData.put(MODELNAME, step.getString(MODELNAME));
                stepData.put(METADATA_TAG, step.getString(METADATA_TAG));
                stepData.put(TAGS, step.getString(TAGS));
                stepsArray.add(stepData);
            }


            trace.put(TOTAL_TOKEN, totalToken[0]);
            trace.put(LATENCY, totalTime[0]);
            trace.put(STEPS, stepsArray);
        }

        return trace;

    }

    /**
     * Returns the name of the first flow action whose id equals nodeId, or an empty string when
     * the flow cannot be decoded or no action matches.
     */
    private static String parseProcessNodeName(long nodeId, String flowJson) {
        // The stored flow is decoded from a Base64 string into a Flow; a null result means nothing
        // could be decoded.
        Flow flow = JsonUtil.fromBase64String(flowJson);
        if (flow == null) return "";
        List<Action> actions = flow.getActions();
        String nodeName = "";
        for (Action action : actions) {
            int id = action.getId();
            // The int action id widens to long for the comparison, so ids must match exactly in
            // value.
            if (nodeId == id) {
                nodeName = action.getName();
                break;
            }
        }
        return nodeName;
    }


    /**
     * Loads traces with only their ids, number, chat session id and the step id and type, a
     * lighter query for callers that need only the structure of a session.
     */
    public static DynamicObject[] querySessionTraces(QFilter[] filters) {
        String traceProperties = StringUtils.join(new String[]{ID, NUMBER, TRACE_ID, SESSION_ID, CHAT_SESSION_ID}, ",");
        String stepProperties = StringUtils.join(new String[]{String.format("%s.%s", ENTRY_ENTITY, ID),
                String.format("%s.%s", ENTRY_ENTITY, STEP_ID),
                String.format("%s.%s", ENTRY_ENTITY, STEP_TYPE),
        }, ",");
        String properties = StringUtils.join(new String[]{traceProperties, stepProperties}, ",");
        DynamicObject[] tracesObjects = BusinessDataServiceHelper.load(LOG, properties, filters, String.format("%s asc", CREATE_TIME));
        return tracesObjects;
    }


    /**
     * Joins the trace-level and step-level lists with a comma, giving the property string for
     * loads that need both record and step fields.
     */
    public static String buildProperties() {
        String traceProperties = buildTraceProperties();
        String stepProperties = buildStepProperties();

        return StringUtils.join(new String[]{traceProperties, stepProperties}, ",");

    }

    /**
     * Top-level fields of a trace record, joined by commas; no step fields are included.
     */
    public static String buildTraceProperties() {
        String traceProperties = StringUtils.join(new String[]{ID, NUMBER, TRACE_ID, SESSION_ID, CHAT_SESSION_ID,
                APP_ID, CLOUD_ID, CREATE_ORG, USER_ID, CREATE_TIME}, ",");
        return traceProperties;
    }

    /**
     * Step fields prefixed with the entry entity name, such as entryentity.stepid; the trailing
     * comma in the array literal adds no element.
     */
    public static String buildStepProperties() {
        String stepProperties = StringUtils.join(new String[]{
                String.format("%s.%s", ENTRY_ENTITY, ID),
                String.format("%s.%s", ENTRY_ENTITY, STEP_ID),
                String.format("%s.%s", ENTRY_ENTITY, STEP_TYPE),
                String.format("%s.%s", ENTRY_ENTITY, TOTAL_TOKEN),
                String.format("%s.%s", ENTRY_ENTITY, LATENCY),
                String.format("%s.%s", ENTRY_ENTITY, STEP_INPUT_TAG),
                String.format("%s.%s", ENTRY_ENTITY, STEP_OUTPUT_TAG),
                String.format("%s.%s", ENTRY_ENTITY, STEP_CREATE_TIME),
                String.format("%s.%s", ENTRY_ENTITY, GPT_PROCESSID),
                String.format("%s.%s", ENTRY_ENTITY, GPT_PROCESSNODE_ID),
                String.format("%s.%s", ENTRY_ENTITY, TAGS),
                String.format("%s.%s", ENTRY_ENTITY, MODELNAME),
                String.format("%s.%s", ENTRY_ENTITY, METADATA_TAG),

        }, ",");
        return stepProperties;
    }

}
