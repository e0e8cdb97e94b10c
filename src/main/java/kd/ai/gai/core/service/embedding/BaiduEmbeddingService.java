/*
 * Parses an embedding endpoint's JSON reply into one float vector per data entry plus a token
 * count, and embeds search text for repository vector search. resultParse first rejects replies
 * lacking usage with a KDBizException holding the raw content. Each search overload embeds the
 * text via the inherited embedding method and raises a KDBizException on a non-OK code. It then
 * searches with the first vector.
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

public class BaiduEmbeddingService extends EmbeddingService {

    private final static Log logger = LogFactory.getLog(BaiduEmbeddingService.class);

    public BaiduEmbeddingService(LLM llm, int dimension) {
        super(llm, dimension);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // Any reply without usage counts as a failed call, so its full text is put in the
        // exception message.
        if (!contentJson.containsKey("usage")){
            throw new KDBizException("embedding调用错误：" + content);
        }

        Integer usedToken = contentJson.getJSONObject("usage").getInteger("total_tokens");
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // 384 is only the initial capacity. The list grows to hold one vector per data element, so
        // three entries give three vectors.
        List<List<Float>> vectorList = new ArrayList<>(384);
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectors =  JSON.parseObject(embeddingString, new TypeReference<List<Float>>(){});
            vectorList.add(vectors);
        }
        return new Result4Embedding(result2User, vectorList,usedToken);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())){
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }

        // get(0) is the vector of the single text passed to embedding.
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
