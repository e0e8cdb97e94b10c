// Stand-in for the host platform: the start. Boots the stand-ins, registers the services and runs one job per typed command.
package host;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import kd.ai.agent.AgentServerStandIn;
import kd.ai.aicc.AiccServiceStandIn;
import kd.ai.gai.core.api.mservice.GaiCallBackService;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.PrivacyAgreementService;
import kd.ai.milvus.MilvusStandIn;
import kd.biz.caller.PromptResultServiceStandIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class GaiHost {

    public interface Job {
        Object run(String[] args) throws Exception;
    }

    private static final Map<String, Job> JOBS = new LinkedHashMap<>();

    private static HttpServer images;

    static {
        JOBS.put("seed", a -> seed(new String(Files.readAllBytes(Paths.get(a[0])), StandardCharsets.UTF_8)));
        JOBS.put("user", a -> login(Long.parseLong(a[0])));
        // J15 privacy agreements
        JOBS.put("privacy-sign", a -> "tenant".equals(a[0])
                ? PrivacyAgreementService.signTenantPrivacyAgreement(RequestContext.get().getTenantId(),
                RequestContext.get().getCurrUserId(), Boolean.parseBoolean(a[1]))
                : PrivacyAgreementService.signUserPrivacyPolicy(RequestContext.get().getCurrUserId(), Boolean.parseBoolean(a[1])));
        JOBS.put("privacy-records", a -> JSON.toJSONString("tenant".equals(a[0])
                ? PrivacyAgreementService.getTenantPrivacyAgreeRecords()
                : PrivacyAgreementService.getUserPolicyAgreeRecords(RequestContext.get().getCurrUserId())));
        JOBS.put("privacy-check", a -> {
            GptPrivacyHelper.checkCurrUserPrivacy();
            return "agreed";
        });
        // J16 licence gate
        JOBS.put("licence", a -> GPTLicenseHelper.checkLic(a[0], Long.parseLong(a[1])));
        JOBS.put("licence-ids", a -> GPTLicenseHelper.getUseBizIds(a[0],
                new java.util.TreeSet<>(Arrays.stream(a).skip(1).map(Long::valueOf).toList())));
        LlmJobs.register(JOBS);
        TrustJobs.register(JOBS);
        ApiJobs.register(JOBS);
        FlowJobs.register(JOBS);
        ChatJobs.register(JOBS);
        RagJobs.register(JOBS);
        AgentJobs.register(JOBS);
        AgentDataJobs.register(JOBS);
        ToolJobs.register(JOBS);
    }

    public static void main(String[] args) throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if ("quit".equals(line)) {
                break;
            }
            System.out.println("$ " + line);
            System.out.println("=> " + run(line));
        }
        System.exit(0);
    }

    /** The data folder, the file database in it, and the current user from the settings. */
    public static void boot() {
        String dataDir = SystemPropertyUtils.getProperty("gai.data.dir", "data");
        System.setProperty("gai.data.dir", dataDir);
        if (System.getProperty("gai.db.url") == null) {
            System.setProperty("gai.db.url", "jdbc:h2:file:" + new File(dataDir, "gai").getAbsolutePath());
        }
        DB.boot();
        registerServices();
        startServers();
        RequestContext rc = RequestContext.get();
        rc.setTenantId(SystemPropertyUtils.getProperty("host.tenantId", "tenant"));
        rc.setTenantCode(SystemPropertyUtils.getProperty("host.tenantCode", "tenant"));
        rc.setAccountId(SystemPropertyUtils.getProperty("host.accountId", "1"));
        rc.setOrgId(100000L);
        login(Long.parseLong(SystemPropertyUtils.getProperty("host.userId", "1")));
    }

    /** The project's microservices and the outside stand-ins, as the host's service registry holds them. */
    public static void registerServices() {
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccServiceStandIn());
        DispatchServiceHelper.register("ai", "gai", "GaiCallBackService", new GaiCallBackService());
        DispatchServiceHelper.register("ai", "gai", "IGPTService", new kd.biz.gpt.IGPTServiceStandIn());
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new kd.ai.cvp.OcrServiceStandIn());
        DispatchServiceHelper.register("caller", "PromptResultService", new PromptResultServiceStandIn());
    }

    /**
     * The outside servers' stand-ins on this machine, at the ports the settings give (milvus.port, agentserver.port),
     * and the platform's image server at domain.contextUrl.
     */
    public static synchronized void startServers() {
        try {
            MilvusStandIn.start(Integer.parseInt(SystemPropertyUtils.getProperty("milvus.port")));
            if (images == null) {
                images = serveImages(URI.create(SystemPropertyUtils.getProperty("domain.contextUrl")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AgentServerStandIn.start(Integer.parseInt(SystemPropertyUtils.getProperty("agentserver.port")));
    }

    /** The platform's web server: a blank placeholder PNG for each of its images (paths under /kingdee/). */
    private static HttpServer serveImages(URI contextUrl) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(contextUrl.getHost(), contextUrl.getPort()), 0);
        server.createContext(contextUrl.getPath().replaceAll("/$", "") + "/kingdee/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String run(String line) {
        String[] words = line.split("\\s+");
        Job job = JOBS.get(words[0]);
        if (job == null) {
            return "unknown command; commands: " + JOBS.keySet();
        }
        try {
            Object result = job.run(Arrays.copyOfRange(words, 1, words.length));
            return result instanceof String ? (String) result : JSON.toJSONString(result);
        } catch (KDException e) {
            return "error " + e.getErrorCode().getCode() + ": " + e.getMessage();
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    /** A context for a page of the environment, as its plug-in makes it (root page "root-page", biz page "biz-page"). */
    static Context context(SLIDEENV env, String chatSessionId, long agentId) {
        return Context.create(env, chatSessionId, "root-page", agentId, env.name().toLowerCase() + "-page", "biz-page", null);
    }

    /** The words from `from` on, joined by spaces: the text a command ends in. */
    static String text(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    /** The name=value words from `from` on (up to the first other word or one starting with "{"), then the user input. */
    record Input(Map<String, String> params, String text) {
    }

    static Input input(String[] a, int from) {
        int i = from;
        Map<String, String> params = new LinkedHashMap<>();
        for (; i < a.length && a[i].contains("=") && !a[i].startsWith("{"); i++) {
            params.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
        }
        return new Input(params, text(a, i));
    }

    static String login(long userId) {
        RequestContext.get().setUserId(String.valueOf(userId));
        return "user " + userId;
    }

    /** Imports rows as the host's forms would save them, keeping the modify times given: {"entity": [{field: value, entry: [{...}]}]}. */
    public static String seed(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        int count = 0;
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            for (Object row : (JSONArray) entity.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(obj, (JSONObject) row);
                OrmEngine.save(new DynamicObject[]{obj}, true);
                count++;
            }
        }
        return count + " rows";
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> field : row.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(field.getKey());
                for (Object entry : (JSONArray) field.getValue()) {
                    fill(entries.addNew(), (JSONObject) entry);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
    }
}
