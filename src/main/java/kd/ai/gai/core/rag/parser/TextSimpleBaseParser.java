/*
 * Reads a stored attachment as UTF-8 text, splits it into sentences with the shared sentence
 * splitter, and has the splitter merge those sentences into chunks and write them to the database,
 * returning the write's result.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kd.ai.gai.core.enuz.repo.SpliteType;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.SplitConfig;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.rag.split.SplitFactory;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.IOUtils;

public class TextSimpleBaseParser extends AbstractParser {



    /**
     * One sentence-type splitter is created per parser instance and used for both the split and
     * the database merge.
     */
    private AbstractSplitter splitter =
            SplitFactory.getSplit(SpliteType.SENTENCE);

    @Override
    public boolean opreate(ChunkInput files) throws IOException {
        String content = null;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(files.getFilePath())) {
            content = IOUtils.toString(in, "UTF-8");

        }
        // Plain text has no pages, so the whole content is split as page 1 and chunk numbering
        // starts at 1; the chunk length limit comes from the input's chunk configuration.
        int startChunkCount = 1;
        int page = 1;
        int maxChunkLen = files.getChunkConfig().getLength();
        SplitConfig splitConfig = new SplitConfig(files.getRepositoryId(), files.getFileId(), startChunkCount, maxChunkLen);

        ArrayList<Sentence> sentences =splitter.split( page,content);

        return splitter.mergeToDB(splitConfig,sentences);
    }


}
