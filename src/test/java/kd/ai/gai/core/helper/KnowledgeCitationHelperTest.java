/*
 * Seeds one knowledge repo with a plain text file and a titled html article, and stores four
 * chunks once for the whole class. Two chunks come from the file, one from the article, and one
 * from file 17063 carries its own title and url. The first test feeds texts to
 * getSupKnowledgeIndex by session and task. The second reads the citations recorded for a task
 * with getCitationInfo and turns them into API references.
 */
package kd.ai.gai.core.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.service.ChunkService;

/** The citation rewriting: ########doc_id######## to numbered marks, one number per source, and the references built from them. */
class KnowledgeCitationHelperTest {

    /**
     * Static and filled on the first boot only, so every test reuses the same chunk ids, and
     * ids.get(i) follows the order in which the chunks were added.
     */
    private static List<Long> ids;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        if (ids == null) {
            GaiHost.seed("{\"gai_repo_info\":[{\"id\":17006,\"name\":\"cite\",\"status\":\"C\",\"index_method\":\"KINGDEE_EMBEDDING\","
                    + "\"chunk_strategy\":\"base\",\"doc_manage\":["
                    + "{\"id\":17061,\"file_name\":\"guide.txt\",\"file_status\":\"C\",\"file_path\":\"/rag/17006/guide.txt\",\"file_source\":\"doc\",\"file_type\":\"text\"},"
                    + "{\"id\":17062,\"file_name\":\"a.json\",\"file_status\":\"C\",\"file_path\":\"/rag/17006/a.json\",\"file_source\":\"html\",\"file_type\":\"json\","
                    + "\"title\":\"Article\",\"url\":\"{domainContextUrl}/a/1\"}]}]}");
            List<Chunk> chunks = new ArrayList<>();
            chunks.add(new Chunk(17006, 17061, 1, 1, "guide one", true));
            chunks.add(new Chunk(17006, 17061, 1, 2, "guide two", true));
            chunks.add(new Chunk(17006, 17062, 1, 1, "article", true));
            // This chunk carries its own title and url, and no file 17063 is seeded, so it is
            // cited by those values.
            chunks.add(new Chunk(17006, 17063, 1, 1, "faq", 9L, "FAQ", "https://faq/9", "faq text"));
            // batchInsert gives each chunk its id, which is read back on the next line.
            ChunkService.batchInsert(chunks);
            ids = chunks.stream().map(Chunk::getId).toList();
        }
    }

    @Test
    void idsBecomeOneNumberPerSourceAndTheNumberingRunsOnWithinTheTask() {
        String session = "cite-" + System.nanoTime();
        String text = "A########" + ids.get(0) + "########B########" + ids.get(1) + "########C########" + ids.get(2) + "########";
        // ids 0 and 1 both come from guide.txt, so both become [1], and the article's chunk is the
        // second source, [2].
        assertEquals("A<sup>[1]</sup>B<sup>[1]</sup>C<sup>[2]</sup>", KnowledgeCitationHelper.getSupKnowledgeIndex(session, "t1", ids, text));
        // the ERNIE-PRO form lists ids after one mark; a second id of a source already marked in it is dropped
        assertEquals("D<sup>[1]</sup><sup>[3]</sup>", KnowledgeCitationHelper.getSupKnowledgeIndex(session, "t1", ids,
                "D########" + ids.get(0) + "," + ids.get(1) + "," + ids.get(3)));
        // a number the search did not return loses only its marks; another task numbers from 1
        assertEquals("E42", KnowledgeCitationHelper.getSupKnowledgeIndex(session, "t2", ids, "E########42########"));
        // In t1 the comma form kept one [1] for ids 0 and 1, and the FAQ chunk took [3] after the
        // earlier [1] and [2]. In t2 the same chunk is the first source, so it is [1].
        assertEquals("F<sup>[1]</sup>", KnowledgeCitationHelper.getSupKnowledgeIndex(session, "t2", ids, "F########" + ids.get(3) + "########"));
    }

    @Test
    void citationsCarryTheirSourceAndTheReferencesItsLink() {
        String session = "cite-" + System.nanoTime();
        // Cites the guide, the article and the FAQ in that order, and the citation list follows
        // that order of first appearance.
        KnowledgeCitationHelper.getSupKnowledgeIndex(session, "t1", ids,
                "A########" + ids.get(0) + "########B########" + ids.get(2) + "########C########" + ids.get(3) + "########");
        List<KnowledgeCitationData> infos = KnowledgeCitationHelper.getCitationInfo(session, "t1");
        // a file without a title is cited by its name and path; a chunk with its own title and url by those
        assertEquals(List.of("guide.txt", "Article", "FAQ"), infos.stream().map(KnowledgeCitationData::getTitle).toList());
        assertEquals(List.of("/rag/17006/guide.txt", "{domainContextUrl}/a/1", "https://faq/9"), infos.stream().map(KnowledgeCitationData::getLinkUrl).toList());
        assertEquals(List.of(17061L, 17062L, 17063L), infos.stream().map(KnowledgeCitationData::getFileId).toList());

        // A file path becomes an attachment preview link with the path URL-encoded,
        // {domainContextUrl} is replaced by the host's base address, and an absolute url stays as
        // it is.
        List<APIReferenceData> refs = KnowledgeCitationHelper.boxCitationInfoToAPIService(infos);
        assertEquals(List.of("http://127.0.0.1:8080/ierp/attachment/preview.do?path=%2Frag%2F17006%2Fguide.txt",
                "http://127.0.0.1:8080/ierp/a/1", "https://faq/9"), refs.stream().map(APIReferenceData::getUrl).toList());
        // The order numbers the references from 1 in citation order.
        assertEquals(List.of(1, 2, 3), refs.stream().map(APIReferenceData::getOrder).toList());
    }
}
