/*
 * Loads user-supplied chunks from a UTF-8 file that holds one JSON object per line. Each line is
 * checked and stored as a chunk whose order is its line number. A line with a missing field or
 * over-long text stops the whole file with a KDBizException before the final batchInsert. When
 * every line passes, the chunks are inserted and the file source on the document row is set to
 * doc.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.CustomChunk;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 自定义分块
 */
public class TextCustomizeChunkParser extends AbstractParser {



    private static Log LOGGER = LogFactory.getLog(TextCustomizeChunkParser.class);

    @Override
    public boolean opreate(ChunkInput chunkInput) throws IOException {

        try (BufferedReader br = new BufferedReader(new InputStreamReader(FileServiceFactory.getAttachmentFileService().getInputStream(chunkInput.getFilePath()),StandardCharsets.UTF_8))) {
            long repositoryId = chunkInput.getRepositoryId();
            long fileId = chunkInput.getFileId();
            int maxLength = chunkInput.getChunkConfig().getLength();
            List<Chunk> chunks = new ArrayList<>(10);
            String linJson;
            int linIndex=0;
            while ((linJson = br.readLine()) != null) {
                CustomChunk customChunk = JSON.parseObject(linJson, CustomChunk.class);
                // Counted after parsing, so a line that is not valid JSON throws before it is
                // counted. Lines that parse to null are skipped but still counted, which leaves a
                // gap in the orders.
                linIndex+=1;
                if(customChunk==null ){
                    LOGGER.warn("自定义分块【{}】行内容存在为空,忽略该行数据",linIndex);
                    continue;
                }
                Long businessId = customChunk.getBusinessId();
                String title = customChunk.getTitle();
                String url = customChunk.getUrl();
                String source = customChunk.getSource();
                String chunkContent=customChunk.getChunk();

                // chunkContent may be empty but not null, while title, url and source must all be
                // non-empty.
                if(businessId==null||StringUtils.isEmpty(title)||StringUtils.isEmpty(url)||StringUtils.isEmpty(source)||chunkContent==null){
                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FILE_CUSTOM_ERR,String.format("JSON 属性内容存在为空，请检查【%s】行",linIndex));
                    throw new KDBizException(errorCode);
                }

                int length = chunkContent.length();
                // A length equal to maxLength is allowed. With a limit of 500, a 501-character
                // chunk fails, and the message carries 501 and 500.
                if(length>maxLength){
                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FILE_CUSTOM_ERR,String.format("块内容字符长度【%s】超出【%s】字符长度限制",length,maxLength));
                    throw new KDBizException(errorCode);
                }

                chunks.add(new Chunk(repositoryId, fileId,1,linIndex,source,businessId,title,url, chunkContent));
                // Called after each added chunk, with the whole list so far.
                ChunkService.batchConditionInsert(chunks);
            }
            ChunkService.batchInsert(chunks);
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_doc_manage set ffilesource=? where fentryid=?",
                    new Object[]{"doc", chunkInput.getFileId()});
        }

        return true;
    }
}
