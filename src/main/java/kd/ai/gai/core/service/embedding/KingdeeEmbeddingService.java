/*
 * Turns this model's embedding reply into vectors, and implements text search by embedding the
 * single query text and then running the base vector search. The reply's "data" array holds one
 * object per input text, and each object's "embedding" field is a JSON number array.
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

public class KingdeeEmbeddingService extends EmbeddingService {

    private final static Log logger = LogFactory.getLog(KingdeeEmbeddingService.class);
    public KingdeeEmbeddingService(LLM llm, int dimension){
        super(llm, dimension);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {

        String content = result2User.getContent();

        JSONObject contentJson = JSON.parseObject(content);

        JSONArray jsonArray = contentJson.getJSONArray("data");

        // The dimension only sets the initial capacity; the list receives one entry per element of
        // "data", not one per dimension.
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            // The array is read back as JSON text and then parsed into a List<Float>.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            vectorList.add(vectors);
        }

        return new Result4Embedding(result2User, vectorList, 0);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {

        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));

        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }

        // Index 0 is the vector of the single input text; this overload searches with the default
        // top-K of 5 through the base class.
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));

        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }

        // Same steps as the two-argument overload, but the caller's topK is passed through.
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
