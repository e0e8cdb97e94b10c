/*
 * Extracts the text of a PDF page by page, splits each page into sentences and merges them into
 * chunks up to the configured length. The last chunk of one page may be carried into the next
 * page's merge. All chunks are gathered in one list that goes to batchInsert after the last page.
 * One sentence splitter is created per parser instance and used for every file.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.repo.SpliteType;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.SplitConfig;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.rag.split.SplitFactory;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * pdf 按页拆分 基于句子
 */
public class PdfBaseParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(PdfBaseParser.class);

    private AbstractSplitter splitter;

    public PdfBaseParser(){
        splitter = SplitFactory.getSplit(SpliteType.SENTENCE);
    }

    @Override
    public boolean opreate(ChunkInput file) throws IOException {

        List<Chunk> pdfAllChunks = new LinkedList<>();

        try (PDDocument document = PDDocument.load(FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath()))) {
            PDFTextStripper pdfStripper = new PDFTextStripper();
            //只保留正常顺序
            pdfStripper.setSortByPosition(true);
            //split分段长度
            int maxChunkLen = file.getChunkConfig().getLength();
            //知识库id
            long repositoryId = file.getRepositoryId();
            //知识库下文件id
            long fileId = file.getFileId();
            //循环每个页码
            for (int page = 1; page <= document.getNumberOfPages(); ++page) {
                // Setting the start and end to the same page makes getText return only that page's
                // text, which split then receives together with the page number.
                pdfStripper.setStartPage(page);
                pdfStripper.setEndPage(page);
                String pageContent = pdfStripper.getText(document);
                //pdf读取内容不为空
                if (StringUtils.isNotEmpty(pageContent)) {
                    // Stays 1 unless this page takes over the previous last chunk; in that case
                    // the order of that chunk is used.
                    int startChunkOrder = 1;
                    ArrayList<Sentence> sentences  = splitter.split(page,pageContent);
                    //如果前一页文本chunk未抽取完 或前一页文本最后1段chunk + 下一页首段chunk 如果小于maxChunkLen 则合并
                    if(!pdfAllChunks.isEmpty() && !sentences.isEmpty()){
                        int perPageLastChunkIndex = pdfAllChunks.size()-1;
                        Chunk perPageLastChunk = pdfAllChunks.get(perPageLastChunkIndex);
                        // Merges when the previous chunk is marked incomplete, or when it plus
                        // this page's first sentence fits the limit. With a limit of 500, a
                        // complete 300-character chunk merges with a 150-character sentence (450)
                        // but not with a 250-character one (550).
                        boolean mergeChunk = !perPageLastChunk.isChunkComplete() ||
                                ((perPageLastChunk.getChunk()+sentences.get(0).getContent()).length()<=maxChunkLen);
                        if(mergeChunk){
                            startChunkOrder=perPageLastChunk.getOrder();
                            // The removed chunk comes back as the first sentence, keeping its page
                            // and completeness flag, so merge rebuilds it together with this
                            // page's text.
                            Sentence sentence = new Sentence(perPageLastChunk.getPage(),perPageLastChunk.getChunk(),perPageLastChunk.isChunkComplete());
                            sentences.add(0,sentence);
                            pdfAllChunks.remove(perPageLastChunkIndex);
                            ChunkService.batchConditionInsert(pdfAllChunks);
                        }
                    }
                    if(!sentences.isEmpty()){
                        SplitConfig splitConfig = new SplitConfig(repositoryId,fileId,startChunkOrder,maxChunkLen);
                        LinkedList<Chunk> currenPageChunks = splitter.merge(splitConfig,sentences);
                        pdfAllChunks.addAll(currenPageChunks);
                    }

                }else{
                    // Skips pages with no text; the next page that has text can still merge with
                    // the last chunk from before them.
                    LOGGER.info("file:{} ,第{}页非可解析内容，读取为空",file.getFilePath(),page);
                }

            }
            //保存chunk
            ChunkService.batchInsert(pdfAllChunks);
        }

        LOGGER.info("file:{}文件chunk处理完成,共{}chunk",file.getFilePath(),pdfAllChunks.size());

        return true;
    }

}
