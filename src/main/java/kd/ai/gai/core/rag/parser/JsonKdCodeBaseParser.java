/*
 * Reads a kd_code_gen JSON export and stores one chunk per entry of its codes array, numbered from
 * 1 in array order. The annotation becomes the chunk text and the content becomes the kd code. The
 * file is rejected unless source is exactly kd_code_gen and codes has at least one entry.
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
import kd.ai.gai.core.service.ChunkService;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.IOUtils;

/**
 * KD_CODE_GEN本地化导出数据
 */
public class JsonKdCodeBaseParser extends AbstractParser {
    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath());
        String text=null;
        try (InputStream in1 = in) {
            text = IOUtils.toString(in1, "UTF-8");
        }

        JSONObject chunkJson =  JSON.parseObject(text);
        String source  = chunkJson.getString("source");
        JSONArray codes = chunkJson.getJSONArray("codes");

        if(!"kd_code_gen".equals(source)||codes == null||codes.isEmpty()){
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_KDCODE_ERR));
        }
        List<Chunk> result = new ArrayList<>(10);
        for (int i = 0; i < codes.size(); i++) {
            // Each entry must be a JSON object, or the cast throws ClassCastException. A missing
            // annotation or content is stored as null.
            JSONObject code = (JSONObject) codes.get(i);
            String annotation = code.getString("annotation");
            //kd_code
            String content = code.getString("content");
            Chunk chunk = new Chunk(file, 1);
            chunk.setOrder(i+1);
            chunk.setChunk(annotation);
            chunk.setKdCode(content);
            result.add(chunk);
            // Runs after every add with the growing list, and batchInsert then receives the full
            // list once more after the loop.
            ChunkService.batchConditionInsert(result);
        }
        ChunkService.batchInsert(result);
        return true;
    }
}
