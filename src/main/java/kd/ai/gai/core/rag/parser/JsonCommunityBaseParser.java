/*
 * Turns one JSON community article into chunks. The body text is cut into fixed-length pieces, and
 * each entry of table_list becomes one chunk or, when too long, several line-based chunks. Every
 * chunk text starts with the classify-and-title prefix, and the orders run on from the content
 * chunks into the table chunks. After insertion, the article's title and url are written to the
 * document row of the file.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.SentenceSplitter;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class JsonCommunityBaseParser extends AbstractParser {
    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath());
        String text=null;
        try (InputStream in1 = in) {
            text = IOUtils.toString(in1, "UTF-8");
        }

        JSONObject chunkJson =  JSON.parseObject(text);
        String title = chunkJson.getString("title");
        // fastjson's getString gives null for a missing key, so a missing classify or title
        // appears in the prefix as the text null.
        String pre = chunkJson.getString("classify")+" "+title;
        String content = chunkJson.getString("content");
        JSONArray tableList = chunkJson.getJSONArray("table_list");
        if (tableList == null) {
            tableList = new JSONArray();
        }
        String url = chunkJson.getString("url");
        // Rejects the file when url is empty, or when there is neither body text nor any table.
        if(StringUtils.isEmpty(url)||(StringUtils.isEmpty(content)&&tableList.isEmpty())){
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_ERR));
        }
        List<Chunk> result = new ArrayList<>(10);
        // json content
        content  = SentenceSplitter.textDataPreprocess(content);
        int startIndex = 0;
        int length = content.length();
        // Must be positive for startIndex to advance. With 2500 characters and a length of 1000,
        // the loop cuts [0,1000), [1000,2000) and [2000,2500) as orders 1 to 3. The prefix is
        // added on top, so a stored chunk can be longer than this length.
        int maxLength = file.getChunkConfig().getLength();
        int i = 0;
        while (startIndex < length) {
            int endIndex = Math.min(startIndex + maxLength, length);
            String subtext = content.substring(startIndex, endIndex);
            subtext  = SentenceSplitter.chunkTextPreprocess(subtext);
            Chunk chunk = new Chunk(file, 1);
            i+=1;
            chunk.setOrder(i);
            chunk.setChunk(pre+subtext);
            result.add(chunk);
            startIndex = endIndex;
        }
        // json tableList
        for (int j = 0; j < tableList.size(); j++) {
            // Each entry is measured by its string form without the prefix, and only entries
            // longer than maxLength are split.
            String mdStr = tableList.get(j)+"";
            int mdlength = mdStr.length();
            if(mdlength>maxLength){
               List<String> mds =  splitMarkdown(pre,mdStr,maxLength);
               for (String md : mds){
                   Chunk chunk = new Chunk(file, 1);
                   i+=1;
                   chunk.setOrder(i);
                   chunk.setChunk(md);
                   result.add(chunk);
               }
            }else{
                Chunk chunk = new Chunk(file, 1);
                i+=1;
                chunk.setOrder(i);
                chunk.setChunk(pre+tableList.get(j));
                result.add(chunk);
            }

        }
        ChunkService.batchInsert(result);
        // insert href title
        DB.update(DBRoute.of("aidb"),
                "update t_gai_repo_doc_manage set ftitle=?,furl=? where fentryid=?",
                new Object[]{title,url, file.getFileId()});
        return true;
    }

    /**
     * Groups lines into blocks that each begin with pre, with a newline after every line. Before
     * adding a line, a block is flushed if it already holds a line and its length plus that line
     * exceeds chunkLength; this check leaves out the newline. With a 10-character pre, a limit of
     * 50 and 15-character lines, a block grows to 26, then 42, and the third line starts a new
     * block. A single over-long line still forms one block.
     */
    private static List<String> splitMarkdown(String pre,String text, int chunkLength) {
        String[] lines = text.split("\n");
        List<String> blocks = new ArrayList<>();
        StringBuilder block = new StringBuilder(pre);
        for (String line : lines) {
            if (block.length() > pre.length() && block.length() + line.length() > chunkLength) {
                blocks.add(block.toString());
                block.setLength(0);
                block.append(pre);
            }
            block.append(line).append('\n');
        }
        // Keeps the last block only when it is longer than pre plus one character, so a block
        // holding just one empty line is dropped.
        if(block.length()-(pre.length()+1)>0){
            blocks.add(block.toString());
        }
        return blocks;
    }
}
