package kd.ai.gai.core.rag.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.RagJobs;
import kd.ai.gai.core.domain.dto.ChunkConfig;
import kd.ai.gai.core.enuz.repo.ChunkRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.RagTestSupport;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.bos.exception.KDBizException;

/** Each parser's limits, as FileParserFactory picks it for the repo's strategy and the file's source type. */
class ParserChunkingTest {

    private static long nextFile = 17900;

    @BeforeEach
    void boot() throws Exception {
        RagTestSupport.boot();
    }

    /** Stores the file, runs the parser the factory picks, gives back the file's chunks. */
    private static List<String[]> parse(ChunkRule rule, RepoSourceType type, int length, byte[] file) throws Exception {
        long fileId = nextFile++;
        String path = "/rag/parser/" + fileId;
        RagJobs.upload(path, file);
        ChunkInput input = new ChunkInput(17900, fileId, path, type.getFileType(), new ChunkConfig(rule, type, length));
        assertTrue(FileParserFactory.getService(input.getChunkConfig()).opreate(input));
        return RagTestSupport.chunks(fileId);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void textChunksStayWithinTheLimitAndEndAtTheBestBreak() throws Exception {
        String sentence = "报销单须在出差结束后十个工作日内提交。";
        List<String[]> chunks = parse(ChunkRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_TEXT, 50, utf8(sentence.repeat(7)));
        // whole sentences, as many as fit
        assertEquals(List.of(2, 2, 2, 1), chunks.stream().map(c -> c[3].length() / sentence.length()).toList());
        assertEquals(List.of("1", "2", "3", "4"), chunks.stream().map(c -> c[2]).toList());

        // no sentence end within the limit: a semicolon beats a later comma, and a hard cut comes last
        String run = "甲".repeat(20) + "；" + "乙".repeat(20) + "，" + "丙".repeat(60);
        chunks = parse(ChunkRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_TEXT, 50, utf8(run));
        assertEquals("甲".repeat(20) + "；", chunks.get(0)[3]);
        assertEquals("乙".repeat(20) + "，", chunks.get(1)[3]);
        assertEquals("丙".repeat(50), chunks.get(2)[3]);
        assertEquals("丙".repeat(10), chunks.get(3)[3]);

        // a paragraph ending mid-sentence runs on into the next one, once
        chunks = parse(ChunkRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_TEXT, 50, utf8("第一章 差旅\n\n\n出差须先申请。"));
        assertEquals(List.of("第一章 差旅出差须先申请。"), chunks.stream().map(c -> c[3]).toList());
    }

    @Test
    void pdfMergesAnUnfinishedLastChunkWithTheNextPage() throws Exception {
        byte[] pdf = RagJobs.pdf(new String[][]{{"Wear a helmet in the loading zone"}, {"and safety shoes too!"}, {"Exit through the gate!"}});
        List<String[]> chunks = parse(ChunkRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_PDF, 60, pdf);
        assertEquals(2, chunks.size());
        assertEquals("1", chunks.get(0)[1]);
        // each page's text is trimmed, so the pages join with nothing between them
        assertEquals("Wear a helmet in the loading zoneand safety shoes too!", chunks.get(0)[3]);
        // page 3 starts its own order
        assertEquals("3", chunks.get(1)[1]);
        assertEquals("1", chunks.get(1)[2]);
    }

    @Test
    void communityContentIsSlicedAndLongTablesSplitByLine() throws Exception {
        String content = "凭".repeat(25);
        String table = "| a | b |\n" + "| 1 | 2 |\n".repeat(4);
        String json = "{\"title\":\"凭证\",\"classify\":\"总账\",\"content\":\"" + content + "\",\"table_list\":[\""
                + table.replace("\n", "\\n") + "\"],\"url\":\"{domainContextUrl}/a/1\"}";
        List<String[]> chunks = parse(ChunkRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_COMMUNITY, 20, utf8(json));
        // content in fixed slices behind "classify title", then the table in blocks of lines, orders running on
        assertEquals("总账 凭证" + "凭".repeat(20), chunks.get(0)[3]);
        assertEquals("总账 凭证" + "凭".repeat(5), chunks.get(1)[3]);
        assertTrue(chunks.size() > 3);
        for (int i = 2; i < chunks.size(); i++) {
            assertTrue(chunks.get(i)[3].startsWith("总账 凭证|"), chunks.get(i)[3]);
            assertEquals(String.valueOf(i + 1), chunks.get(i)[2]);
        }
        assertEquals(table, String.join("", chunks.subList(2, chunks.size()).stream().map(c -> c[3].substring("总账 凭证".length())).toList()));

        // an article without table_list is its content alone
        chunks = parse(ChunkRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_COMMUNITY, 20, utf8("{\"title\":\"凭证\",\"classify\":\"总账\",\"content\":\"凭证\",\"url\":\"u\"}"));
        assertEquals(List.of("总账 凭证凭证"), chunks.stream().map(c -> c[3]).toList());
    }

    @Test
    void customisedLinesAreWrittenOnceEachAndRefusedWhenTooLongOrIncomplete() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 1200; i++) {
            lines.append("{\"businessId\":").append(i).append(",\"title\":\"t").append(i)
                    .append("\",\"url\":\"https://faq/").append(i).append("\",\"source\":\"faq\",\"chunk\":\"问题").append(i).append("\"}\n");
        }
        // the parser hands its growing list to batchConditionInsert after every line: past the threshold it is written and cleared
        List<String[]> chunks = parse(ChunkRule.KINGDEE_CUSTOMIZE, RepoSourceType.QA_TEXT, 350, utf8(lines.toString()));
        assertEquals(1200, chunks.size());
        assertEquals("问题1200", chunks.get(1199)[3]);
        assertEquals("t7", chunks.get(6)[5]);

        String tooLong = "{\"businessId\":1,\"title\":\"t\",\"url\":\"u\",\"source\":\"faq\",\"chunk\":\"" + "长".repeat(351) + "\"}";
        assertThrows(KDBizException.class, () -> parse(ChunkRule.KINGDEE_CUSTOMIZE, RepoSourceType.QA_TEXT, 350, utf8(tooLong)));
        String noUrl = "{\"businessId\":1,\"title\":\"t\",\"source\":\"faq\",\"chunk\":\"c\"}";
        assertThrows(KDBizException.class, () -> parse(ChunkRule.KINGDEE_CUSTOMIZE, RepoSourceType.QA_TEXT, 350, utf8(noUrl)));
    }
}
