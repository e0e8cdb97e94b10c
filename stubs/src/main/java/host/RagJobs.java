// Stand-in for the host platform: the start's commands for the knowledge-base jobs (repo files, dispatch, status, search, queries, delete).
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.ai.gai.core.domain.dto.agent.Retrieval;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.agent.RetrievalService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class RagJobs {

    static void register(Map<String, GaiHost.Job> jobs) {
        // The files of the seeded repos, as the repo form would have uploaded them: repo-files
        jobs.put("repo-files", a -> uploadFiles());
        // J18 build a knowledge base: repo-dispatch <repoId>, then repo-wait <repoId> (or repo-status <repoId>)
        jobs.put("repo-dispatch", a -> RepoDispatchService.dispatchTask(Long.parseLong(a[0])));
        jobs.put("repo-wait", a -> waitDone(Long.parseLong(a[0]), 20000L));
        jobs.put("repo-status", a -> status(Long.parseLong(a[0])));
        // J19 knowledge search, as an agent's retrieval tool asks it: repo-search <repoId[,repoId]> <top> <text...>
        jobs.put("repo-search", a -> {
            List<Long> repoIds = Arrays.stream(a[0].split(",")).map(Long::valueOf).toList();
            Context context = GaiHost.context(SLIDEENV.AGENT, "rag-search", 0L);
            return RetrievalService.retrieval(new Retrieval(GaiHost.text(a, 2), repoIds, Integer.parseInt(a[1])), context.getChatSessionId());
        });
        // J20 repo and file queries: repo-info <repoId>, repo-file-query <repoId>; delete: repo-delete <repoId>
        jobs.put("repo-info", a -> RepoService.getRepoInfo(Long.parseLong(a[0])));
        jobs.put("repo-file-query", a -> fileQueries(Long.parseLong(a[0])));
        jobs.put("repo-delete", a -> {
            long repoId = Long.parseLong(a[0]);
            RepoService.delRepoByIds(new Object[]{repoId});
            return status(repoId);
        });
    }

    // ---- the repo files -----------------------------------------------------------------------

    static final String TEXT = "员工手册：差旅与报销。\n"
            + "员工出差前需要在系统中提交出差申请，经直属上级审批后方可出行。出差期间的交通费、住宿费和伙食补助按公司标准报销。"
            + "国内出差住宿标准为一线城市每晚六百元，其他城市每晚四百元；超出标准的部分由员工自行承担。"
            + "乘坐飞机须选择经济舱，乘坐高铁须选择二等座，特殊情况需事先说明原因。"
            + "出差结束后十个工作日内，员工应在费用报销单中填写行程、附上发票并提交审批。"
            + "报销单经部门负责人和财务审核通过后，款项将在五个工作日内打入员工工资卡。\n\n\n"
            + "员工手册：年假与请假。\n"
            + "员工入职满一年后可享受带薪年假，工作满一年不满十年的年假为五天，满十年不满二十年的年假为十天，满二十年的年假为十五天。"
            + "年假应在当年度内休完，因工作原因未休完的，可顺延至次年第一季度。"
            + "请病假须提供医院出具的病假证明，病假期间按工资的百分之八十发放。"
            + "事假为无薪假，每次请假不超过三天，须提前一个工作日在系统中提交请假单。"
            + "婚假为十天，产假为一百五十八天，陪产假为十五天，均为带薪假期。"
            + "所有请假申请都需要直属上级审批，三天以上的请假还需人力资源部备案。\n\n\n"
            + "员工手册：办公设备。\n"
            + "新员工入职当天由行政部发放笔记本电脑和门禁卡。电脑出现故障时，请在服务台提交维修工单，信息技术部会在一个工作日内响应。"
            + "离职时须归还全部办公设备，设备完好后方可办理离职手续。\n\n\n"
            + "员工手册：考勤与加班。\n"
            + "公司实行弹性工作制，核心工作时间为上午十点至下午四点，每天工作满八小时即可。"
            + "员工须在上下班时通过手机应用打卡，忘记打卡的应在三个工作日内提交补卡申请。"
            + "每月迟到超过三次的，扣除当月全勤奖。工作日加班按小时累计，可以在三个月内调休；"
            + "法定节假日加班按三倍工资支付，不再安排调休。加班须事先在系统中提交加班申请并经上级批准，未经批准的加班不计入考勤。\n\n\n"
            + "员工手册：培训与晋升。\n"
            + "新员工入职后一周内须参加入职培训，内容包括公司文化、信息安全和业务流程。"
            + "每位员工每年至少完成四十学时的专业培训，培训记录作为年度考核的依据之一。"
            + "晋升评审每年进行两次，分别在四月和十月。员工在现岗位工作满一年且年度考核为良好以上，可以由上级推荐参加晋升评审。"
            + "评审结果将在评审结束后两周内通过邮件通知本人。\n\n\n"
            + "员工手册：信息安全。\n"
            + "员工不得将公司文件上传到个人网盘，也不得通过私人邮箱发送客户资料。"
            + "电脑离开座位时须锁屏，密码至少每九十天更换一次。发现可疑邮件或病毒时，应立即断开网络并报告信息技术部。";

    static final String[][] PDF_PAGES = {
            {"Warehouse safety guide, page one.",
                    "Forklifts may only be driven by trained operators who hold a valid licence,",
                    "and the speed limit inside the warehouse is eight kilometres per hour.",
                    "Pallets must not be stacked higher than three levels in the aisle area,",
                    "and heavy goods always go on the lowest level of the rack."},
            {"Warehouse safety guide, page two.",
                    "Every employee must wear a helmet and safety shoes in the loading zone,",
                    "and high visibility vests are required after sunset.",
                    "In case of fire, press the nearest alarm button, leave through the marked exits",
                    "and gather at the assembly point next to the main gate!"}
    };

    static final String COMMUNITY = "{\"title\":\"如何设置凭证自动编号\",\"classify\":\"总账\","
            + "\"content\":\"在总账参数中开启凭证自动编号后，系统会在保存凭证时按凭证字和期间自动生成连续的凭证号。"
            + "如果需要断号重排，可以在凭证整理功能中选择期间和凭证字，执行整理后凭证号将重新连续。"
            + "已审核的凭证也可以参与整理，但已过账的凭证需要先反过账。\","
            + "\"table_list\":[\"| 参数 | 说明 |\\n| 凭证号规则 | 按期间连续 |\\n| 断号处理 | 凭证整理 |\"],"
            + "\"url\":\"{domainContextUrl}/community/article/1001\"}";

    static final String CODE = "{\"source\":\"kd_code_gen\",\"codes\":["
            + "{\"annotation\":\"查询物料列表，按编码过滤\",\"content\":\"QFilter f = new QFilter(\\\"number\\\", \\\"=\\\", number);\\nDynamicObject[] rows = BusinessDataServiceHelper.load(\\\"bd_material\\\", \\\"id,number,name\\\", new QFilter[]{f});\"},"
            + "{\"annotation\":\"保存单据并返回保存结果\",\"content\":\"OperationResult r = SaveServiceHelper.saveOperate(\\\"sm_salorder\\\", new DynamicObject[]{bill}, OperateOption.create());\"}]}";

    static final String CUSTOM = "{\"businessId\":9001,\"title\":\"密码重置\",\"url\":\"https://help.example.com/faq/9001\",\"source\":\"faq\",\"chunk\":\"忘记登录密码时，在登录页点击忘记密码，输入手机号收到验证码后即可重置密码。\"}\n"
            + "{\"businessId\":9002,\"title\":\"发票抬头修改\",\"url\":\"https://help.example.com/faq/9002\",\"source\":\"faq\",\"chunk\":\"发票开具前可以在订单详情中修改发票抬头，开具后需要联系客服作废重开。\"}\n"
            + "{\"businessId\":9003,\"title\":\"账号注销\",\"url\":\"https://help.example.com/faq/9003\",\"source\":\"faq\",\"chunk\":\"注销账号需要先结清所有订单和余额，然后在账号安全页面提交注销申请，七天后生效。\"}\n";

    // A code file that is not a kd_code_gen export: the code parser refuses it.
    static final String BAD_CODE = "{\"source\":\"github\",\"codes\":[{\"annotation\":\"hello\",\"content\":\"print('hi')\"}]}";

    /** Puts the seeded repos' files (examples/seed-rag.json) into the file service (the data folder). */
    public static List<String> uploadFiles() throws Exception {
        List<String> paths = new ArrayList<>();
        paths.add(upload("/rag/17001/handbook.txt", TEXT.getBytes(StandardCharsets.UTF_8)));
        paths.add(upload("/rag/17001/warehouse-safety.pdf", pdf(PDF_PAGES)));
        paths.add(upload("/rag/17001/voucher-number.json", COMMUNITY.getBytes(StandardCharsets.UTF_8)));
        paths.add(upload("/rag/17001/code-samples.json", CODE.getBytes(StandardCharsets.UTF_8)));
        paths.add(upload("/rag/17002/faq.jsonl", CUSTOM.getBytes(StandardCharsets.UTF_8)));
        paths.add(upload("/rag/17003/handbook.txt", TEXT.getBytes(StandardCharsets.UTF_8)));
        paths.add(upload("/rag/17003/not-kd-code.json", BAD_CODE.getBytes(StandardCharsets.UTF_8)));
        return paths;
    }

    public static String upload(String path, byte[] bytes) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(path.lastIndexOf('/') + 1),
                path, new ByteArrayInputStream(bytes)));
    }

    /** A PDF with one page per array, one text line per string (Helvetica, so Latin text only). */
    public static byte[] pdf(String[][] pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 11);
                    content.newLineAtOffset(50, 720);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -16);
                    }
                    content.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    // ---- status and queries -------------------------------------------------------------------

    /** Waits until no file of the repo is new, chunking or embedding (A, B, F), at most the given ms. */
    public static Map<String, Object> waitDone(long repoId, long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until && DB.query(DBRoute.of("aidb"),
                "select count(1) from t_gai_repo_doc_manage where fid = ? and ffilestatus in ('A','B','F')",
                new Object[]{repoId}, rs -> rs.next() ? rs.getInt(1) : 0) > 0) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return status(repoId);
    }

    /** The repo's status, each file's status, progress, log and chunks by status, and the vectors Milvus holds for it. */
    public static Map<String, Object> status(long repoId) {
        Map<String, Object> out = new LinkedHashMap<>();
        String[] repo = DB.query(DBRoute.of("aidb"), "select fstatus,findexmethod from t_gai_repo_info where fid = ?",
                new Object[]{repoId}, rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
        out.put("repo", repoId);
        out.put("status", repo[0]);
        List<Map<String, Object>> files = DB.query(DBRoute.of("aidb"),
                "select fentryid,ffilename,ffilestatus,fprogress,flog from t_gai_repo_doc_manage where fid = ? order by fseq",
                new Object[]{repoId}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> file = new LinkedHashMap<>();
                        file.put("id", rs.getLong(1));
                        file.put("name", rs.getString(2));
                        file.put("status", rs.getString(3));
                        file.put("progress", rs.getBigDecimal(4) == null ? null : rs.getBigDecimal(4).floatValue());
                        file.put("log", rs.getString(5));
                        list.add(file);
                    }
                    return list;
                });
        for (Map<String, Object> file : files) {
            file.put("chunks", DB.query(DBRoute.of("aidb"),
                    "select fstatus,count(1) from t_gai_text_chunk where ffileid = ? group by fstatus order by fstatus",
                    new Object[]{file.get("id")}, rs -> {
                        Map<String, Integer> counts = new LinkedHashMap<>();
                        while (rs.next()) {
                            counts.put(rs.getString(1), rs.getInt(2));
                        }
                        return counts;
                    }));
        }
        out.put("files", files);
        out.put("vectors", vectors(repoId, LLM.parse(repo[1])));
        return out;
    }

    /** How many vectors of the repo a Milvus search finds (top 20). */
    static Object vectors(long repoId, LLM llm) {
        try {
            List<Float> zero = new ArrayList<>(Collections.nCopies(EmbeddingServiceFactory.getExecutor(llm).getDimension(), 0f));
            List<Long> ids = MilvusService.getExecutor(llm).searchIds(zero, Collections.singletonList(repoId), 20);
            return ids == null ? "search failed" : ids.size();
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    /** The file queries the citations and annotations use: by chunk ids, by file ids, and the file of one chunk. */
    public static Map<String, Object> fileQueries(long repoId) {
        List<Long> chunkIds = ids("select fid from t_gai_text_chunk where frepoid = ? order by fid", repoId);
        List<Long> fileIds = ids("select fentryid from t_gai_repo_doc_manage where fid = ? order by fseq", repoId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("filesByFileIds", RepoService.getFilesByFileIds(fileIds));
        out.put("filesByChunkIds", chunkIds.isEmpty() ? Collections.emptyList() : RepoService.getFilesByChunkIds(chunkIds));
        out.put("fileOfFirstChunk", chunkIds.isEmpty() ? null : RepoService.getFileByChunkId(chunkIds.get(0)));
        return out;
    }

    private static List<Long> ids(String sql, long repoId) {
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{repoId}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
