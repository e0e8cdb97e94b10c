/*
 * Reads a single vector from an embedding endpoint's JSON reply and uses it for repository vector
 * search. resultParse pulls the first data entry's embedding and the total token count by
 * JSONPath. Both search overloads embed one text and throw a KDBizException carrying the returned
 * code and message when it is not OK. They then pass the sole vector to the vector-taking search.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.TypeReference;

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

public class AzureEmbeddingAda002Service extends EmbeddingService {

    private final static Log logger = LogFactory.getLog(AzureEmbeddingAda002Service.class);

    public AzureEmbeddingAda002Service(LLM llm, int dimension) {
        super(llm, dimension);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        // Only data[0] is read, so a reply holding several embeddings still yields one vector.
        List<Object> list = JSONPath.read(content, "$.data[0].embedding", List.class);
        Integer usedToken = (Integer) JSONPath.read(content, "$.usage.total_tokens", Integer.class);
        // Round-trips through JSON text to convert the parsed numbers into Floats. For example, a
        // reply with data [{embedding [0.5, 0.25]}] and usage total_tokens 3 gives the vector
        // [0.5, 0.25] and usedToken 3.
        List<Float> vectorList =  JSON.parseObject(JSON.toJSONString(list), new TypeReference<List<Float>>() {});
        return new Result4Embedding(result2User, Collections.singletonList(vectorList), usedToken);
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
