// Stand-in for the host platform: the start's commands for task flows (design, run, API call), the process, skill and prompt catalogue, operation actions and trace logs.
package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registers named commands in the given job map; each command takes its string arguments and calls
 * the gai services directly, returning their result or a text summary. flow-design builds a Flow
 * with the design API, through cityGuide or singleOperation, and saveFlow stores it Base64-encoded
 * in the gai_process record's flow field. The flow, flow-result and trace commands all read the
 * shared LlmJobs.session, so they act on whichever chat session was set last, for example by
 * ChatJobs.open. http-serve and image create test inputs: a local HTTP page and an uploaded white
 * PNG.
 */
public class FlowJobs {

    static void register(Map<String, GaiHost.Job> jobs) {
        // J9 flow design: flow-design <processId> city | flow-design <processId> op <operationId> <in,..> <out,..>
        jobs.put("flow-design", a -> {
            List<String> log = new ArrayList<>();
            Flow flow = "city".equals(a[1]) ? cityGuide(log)
                    : singleOperation(Long.parseLong(a[2]), a[3].split(","), a[4].split(","), log);
            saveFlow(Long.parseLong(a[0]), flow);
            return String.join("\n   ", log);
        });
        // J2 run a flow from the side panel: flow <processId> [name=value ...] [user input...]
        jobs.put("flow", a -> {
            Context context = GaiHost.context(SLIDEENV.ASSISTANT, LlmJobs.session, 0L);
            GaiHost.Input input = GaiHost.input(a, 1);
            StartFlowMessage message = new StartFlowMessage();
            message.setChatSessionId(context.getChatSessionId());
            message.setProcessId(Long.parseLong(a[0]));
            message.setInParams(input.params());
            message.setUserInput(input.text());
            return HandlerFactory.runHandler(context, message);
        });
        // J2 the flow's result as cached for its caller: flow-result <processId>
        jobs.put("flow-result", a -> FlowCacheData.getCache(LlmJobs.session, LlmJobs.session + "_" + a[0]));
        // J3 call a flow and wait for its result, as an API caller: call-process <processId> [name=value ...] [input...]
        jobs.put("call-process", a -> {
            GaiHost.Input input = GaiHost.input(a, 1);
            return ProcessHelper.callProcess(Long.parseLong(a[0]), input.text(), input.params());
        });
        // J10 catalogue
        jobs.put("processes", a -> names(ProcessService.getProcessListData(true, a.length == 0 ? null : Arrays.asList(a))));
        jobs.put("processes-app", a -> names(ProcessService.getProcessListDataByAppid(a[0], Arrays.asList(a).subList(1, a.length))));
        jobs.put("process", a -> {
            Process p = a[0].matches("\\d+") ? ProcessService.getProcessById(Long.parseLong(a[0])) : ProcessService.getProcessByNumber(a[0]);
            return p == null ? "none" : p.getId() + " " + p.getNumber() + " " + p.getName() + " | " + p.getServiceDesc()
                    + " | blgids " + p.getBlgs() + " | flow " + (p.getFlow() == null ? "none" : p.getFlow().length() + " chars");
        });
        jobs.put("skills-save", a -> {
            List<Skill> skills = new ArrayList<>();
            for (int i = 0; i < a.length; i++) {
                Skill skill = new Skill();
                skill.setId(a[i]);
                skill.setType(Skill.Type.PROCESS);
                skill.setOrder(i + 1);
                skill.setServiceDes("skill " + (i + 1));
                skills.add(skill);
            }
            SkillService.clearAndSaveList(skills);
            return skills.size() + " skills saved";
        });
        jobs.put("skills", a -> SkillService.getList(a.length == 0 ? null : a[0], null).stream()
                .map(s -> s.getOrder() + ". " + s.getId() + " " + s.getType() + " " + s.getNumber() + " " + s.getName()
                        + " | " + s.getServiceDes() + " | asks " + (s.getSuggestedAsks() == null ? 0 : s.getSuggestedAsks().size()))
                .collect(Collectors.joining("; ")));
        jobs.put("prompt-get", a -> {
            Prompt p = PromptService.getById(Long.parseLong(a[0]));
            return p == null ? "none" : p.getId() + " " + p.getNumber() + " | llm " + p.getLlm()
                    + " | service " + p.getServiceNumber() + " | remember " + p.getRemembercount() + " | out vars "
                    + (p.getPromptOutVarList() == null ? "[]" : p.getPromptOutVarList().stream().map(v -> v.getVar()).collect(Collectors.toList()));
        });
        // J11 helpers: a web page on 127.0.0.1 for the link reader, an image file for the OCR action
        jobs.put("http-serve", a -> {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
            byte[] body = GaiHost.text(a, 1).getBytes(StandardCharsets.UTF_8);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return "serving http://127.0.0.1:" + a[0] + "/";
        });
        jobs.put("image", a -> {
            BufferedImage image = new BufferedImage(Integer.parseInt(a[1]), Integer.parseInt(a[2]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return FileServiceFactory.getImageFileService().upload(new FileItem(a[0], a[0], new ByteArrayInputStream(png.toByteArray())))
                    + " (" + png.size() + " bytes)";
        });
        // J17 the trace of the session's flows: trace
        jobs.put("trace", a -> traceSummary(LlmJobs.session));
    }

    /** Saves the flow into the process, as the designer does. */
    public static void saveFlow(long processId, Flow flow) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle(processId, "gai_process");
        process.set("flow", JsonUtil.toBase64String(flow));
        SaveServiceHelper.save(new DynamicObject[]{process});
    }

    /**
     * J2's flow: start (input ids) -> prompt 603 (out var city) -> if city == "Paris": "Welcome to" city -> split ids
     * (DyRepo) -> end; else "No guide for" city -> end. Built, moved and trimmed with the design API.
     */
    public static Flow cityGuide(List<String> log) {
        Flow flow = new Flow().initNewFlow();
        flow.getStart().setName("Start");
        flow.getStart().setInputVars(List.of(var("ids", null, false)));
        flow.getEnd().setName("End");
        LLMAction llm = flow.appendLLMAction();
        name(llm, "Find the city", "2");
        llm.setLlmPromptId(603);
        llm.setStream(true);
        JavaPluginAction split = flow.appendJavaPluginAction();
        name(split, "Split ids", "3");
        split.setActionId(16101);
        split.setInParamMap(List.of(mapper("ids", flow.getStart().getId(), "ids")));
        MessageAction welcome = flow.insertMessageAction(split);
        name(welcome, "Welcome", "5");
        welcome.setVarList(List.of(var(null, "Welcome to", true), var("city", null, false)));
        welcome.setInParamMap(List.of(mapper("city", llm.getId(), "city")));
        MessageAction note = flow.appendMessageAction();
        name(note, "Note", "5");
        log.add("built: " + chain(flow));
        flow.upNode(split.getId());
        log.add("split up: " + chain(flow));
        flow.downNode(split.getId());
        log.add("split down: " + chain(flow));
        flow.deleteNode(note.getId());
        log.add("note deleted: " + chain(flow));
        MessageAction other = new MessageAction();
        flow.createAction(other);
        name(other, "No guide", "5");
        other.setVarList(List.of(var(null, "No guide for", true), var("city", null, false)));
        other.setInParamMap(List.of(mapper("city", llm.getId(), "city")));
        flow.newBranchAction(other, llm, flow.getEnd());
        Condition.Row row = new Condition.Row();
        row.setLeftNodeId(llm.getId());
        row.setLeftVarName("city");
        row.setOperator(Condition.Operator.EQ);
        row.setValueType(Condition.ValueType.TEXT);
        row.setText("Paris");
        Condition condition = new Condition();
        condition.setName("city is Paris");
        condition.setConditionRows(List.of(row));
        flow.firstOutTransfer(llm).setCondition(condition);
        log.add("branch: " + llm.getName() + " -[city == \"Paris\"]-> " + welcome.getName() + ", else -> " + other.getName());
        flow.getEnd().setOutParamMap(List.of(mapper("city", llm.getId(), "city"),
                mapper("ids1", split.getId(), "ids1"), mapper("ids2", split.getId(), "ids2")));
        log.add("upstream of " + split.getName() + ": " + upstream(flow, split.getId()));
        log.add("downstream of " + llm.getName() + ": " + flow.getAllChildNodes(llm.getId()).stream()
                .map(Node::getName).collect(Collectors.toList()));
        return flow;
    }

    /** start (inputs) -> one operation node -> end (outputs). */
    public static Flow singleOperation(long operationId, String[] inputs, String[] outputs, List<String> log) {
        Flow flow = new Flow().initNewFlow();
        flow.getStart().setName("Start");
        flow.getEnd().setName("End");
        JavaPluginAction op = flow.appendJavaPluginAction();
        name(op, "Operation " + operationId, "3");
        op.setActionId(operationId);
        List<Var> vars = new ArrayList<>();
        List<VarMapper> in = new ArrayList<>();
        for (String input : inputs) {
            vars.add(var(input, null, false));
            in.add(mapper(input, flow.getStart().getId(), input));
        }
        flow.getStart().setInputVars(vars);
        op.setInParamMap(in);
        List<VarMapper> out = new ArrayList<>();
        for (String output : outputs) {
            out.add(mapper(output, op.getId(), output));
        }
        flow.getEnd().setOutParamMap(out);
        log.add("built: " + chain(flow));
        log.add("upstream of End: " + upstream(flow, flow.getEnd().getId()));
        return flow;
    }

    private static void name(Action action, String name, String type) {
        action.setName(name);
        action.setType(type);
    }

    private static Var var(String name, String literal, boolean input) {
        Var var = new Var();
        var.setName(name);
        var.setType(MessageType.Text.getValue());
        var.setValue(literal);
        var.setInput(input);
        return var;
    }

    private static VarMapper mapper(String inVar, int outNodeId, String outVar) {
        VarMapper mapper = new VarMapper();
        mapper.setInVarName(inVar);
        mapper.setOutNodeId(outNodeId);
        mapper.setOutVarName(outVar);
        return mapper;
    }

    private static String chain(Flow flow) {
        return "Start -> " + flow.actionList().stream().map(n -> n.getName() + "#" + n.getId()).collect(Collectors.joining(" -> ")) + " -> End";
    }

    /** The nodes above a node, and the variables the start node offers them. */
    private static String upstream(Flow flow, int nodeId) {
        String nodes = flow.allUpProcessNodes(nodeId).stream().map(p -> p.getName() + "#" + p.getId() + "(type " + p.getType() + ")")
                .collect(Collectors.joining(", "));
        List<String> startVars = new ArrayList<>();
        startVars.add("user_input");
        if (flow.getStart().getInputVars() != null) {
            flow.getStart().getInputVars().forEach(v -> startVars.add(v.getName()));
        }
        return nodes + "; start variables " + startVars;
    }

    private static String names(List<Skill> skills) {
        return skills.stream().map(s -> s.getId() + " " + s.getName()).collect(Collectors.joining("; "));
    }

    /** Each trace of the chat session and its steps, as the trace queries give them back. */
    public static String traceSummary(String chatSessionId) {
        JSONObject logs = MonitorServiceHelper.queryStepLogsByChatSessionId(chatSessionId);
        JSONArray traces = logs.getJSONArray("traces");
        if (traces == null) {
            return "no trace";
        }
        StringBuilder out = new StringBuilder("session " + logs.get("sessionid") + ", " + traces.size() + " trace(s)");
        for (int i = 0; i < traces.size(); i++) {
            long traceId = traces.getJSONObject(i).getLongValue("traceid");
            out.append("\n   trace ").append(traceId).append(":");
            // each stored step of the trace, titled as the trace preview gives it
            Map<String, String> titles = new HashMap<>();
            JSONArray preview = MonitorServiceHelper.queryTraceLogs(traceId).getJSONArray("list");
            for (int j = 0; j < preview.size(); j++) {
                titles.put(preview.getJSONObject(j).getString("stepId"), preview.getJSONObject(j).getString("title"));
            }
            for (Object o : traces.getJSONObject(i).getJSONArray("steps")) {
                JSONObject step = (JSONObject) o;
                out.append("\n     ").append(titles.getOrDefault(step.getString("stepid"), step.getString("steptype"))).append(" [")
                        .append(step.getString("gptprocessnodename")).append(", ").append(step.get("latency")).append(" ms")
                        .append(step.getString("modelname") == null ? "" : ", " + step.getString("modelname")).append("] in: ")
                        .append(cut(step.getString("stepinput"))).append(" out: ").append(cut(step.getString("stepoutput")));
            }
        }
        JSONObject session = SessionLogUtil.querySessionDetail(logs.getLongValue("sessionid"));
        out.append("\n   session detail: ").append(session.get("tracenum")).append(" trace(s)");
        return out.toString();
    }

    private static String cut(String text) {
        if (text == null) {
            return "null";
        }
        String flat = text.replaceAll("\\s+", " ");
        return flat.length() > 70 ? flat.substring(0, 70) + "..." : flat;
    }
}
