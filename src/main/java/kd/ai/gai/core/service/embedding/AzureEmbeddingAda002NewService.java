/*
 * Turns an embedding endpoint's JSON reply into one float vector per entry of its data array, and
 * embeds search text to run vector search over repositories. resultParse reads the token count and
 * the vectors. Both search overloads embed the text through the inherited embedding method and
 * turn a non-OK code into a KDBizException. They then hand the first vector to the vector-taking
 * search.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AzureEmbeddingAda002NewService extends EmbeddingService {

    private final static Log logger = LogFactory.getLog(AzureEmbeddingAda002NewService.class);

    public AzureEmbeddingAda002NewService(LLM llm, int dimension) {
        super(llm, dimension);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // A reply without a usage object fails here with a NullPointerException, since
        // getJSONObject returns null for a missing key.
        Integer usedToken = contentJson.getJSONObject("usage").getInteger("total_tokens");
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // getDimension only sets the initial capacity. The list holds one entry per data element
        // whatever their count; for example, a data array of two embeddings gives two vectors.
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            // getString re-serialises the embedding array to JSON text, which is then parsed into
            // List<Float>; for example, [0.1,0.2] becomes two floats.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectors =  JSON.parseObject(embeddingString, new TypeReference<List<Float>>(){});
            vectorList.add(vectors);
        }
        return new Result4Embedding(result2User,vectorList,usedToken);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())){
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }

        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())){
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }

        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
