/*
 * Searches one or more knowledge repositories for text and returns the matching chunks as a JSON
 * list. A license check runs first when the session's context requires one. Each repository is
 * searched with the embedding executor for its own model, and all results go into one list. That
 * list is cut to the requested top count and mapped to plain JSON objects under "chunkList".
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Retrieval;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RetrievalService {

    private static final Log logger = LogFactory.getLog(RetrievalService.class);

    /**
     * A failed license check returns a failed BaseResult with the error code's message, so no
     * search runs.
     */
    public static BaseResult retrieval(Retrieval retrieval, String chatSessionId) {
        logger.info(String.format("知识库检索Request:%s", JSONObject.toJSONString(retrieval)));
        List<Long> repoIdList = retrieval.getRepoIdList();

        //需要先判断License
        Context context = FlowCacheData.getContext(chatSessionId);
        if (Context.needCheckLicense(context)) {
            try {
                GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
            } catch (KDBizException e) {
                logger.error(e.getMessage(), e);
                return BaseResult.fail(e.getErrorCode().getMessage());
            }
        }

        String text = retrieval.getText();
        int top = retrieval.getTop();
        List<Chunk> chunks = new ArrayList<>();
        // A null or empty repo list skips searching and yields an empty chunkList.
        if (repoIdList != null && !repoIdList.isEmpty()) {
            repoIdList.stream().forEach(new Consumer<Long>() {
                @Override
                public void accept(Long repoId) {
                    // Repositories with no info are skipped; each existing one is searched alone
                    // so its own embedding model is used.
                    RepoVO repoInfo = RepoService.getRepoInfo(repoId);
                    if (repoInfo != null) {
                        LLM embeddingModel = repoInfo.getLlm();
                        List<Long> repos = Collections.singletonList(repoId);
                        List<Chunk> list = EmbeddingServiceFactory.getExecutor(embeddingModel).search(repos, text);
                        logger.info(String.format("从知识库{%s}中共检索到{%s}个文本块", repoId, list.size()));
                        chunks.addAll(list);
                    }
                }
            });
        }
        List<Chunk> resChunks;
        // Results are joined in repo order without reranking across repos. For example, two repos
        // returning 5 chunks each with top 4 give only the first repo's first 4 chunks.
        if (chunks.size() <= top) {
            resChunks = chunks;
        } else {
            resChunks = chunks.subList(0, top);
        }
        logger.info(String.format("知识库检索Response:%s", JSONObject.toJSONString(resChunks)));
        JSONObject dataJo = new JSONObject();
        dataJo.put("chunkList", handlerResult(resChunks));
        return new BaseResult(dataJo);
    }

    /**
     * Copies six fields of each chunk into a JSONObject, keeping list order; null or empty input
     * gives an empty array.
     */
    private static JSONArray handlerResult(List<Chunk> resChunks) {
        JSONArray res = new JSONArray();
        if (resChunks != null && !resChunks.isEmpty()) {
            for (Chunk chunk : resChunks) {
                JSONObject ck = new JSONObject();
                ck.put("id", chunk.getId());
                ck.put("repositoryId", chunk.getRepositoryId());
                ck.put("fileId", chunk.getFileId());
                ck.put("page", chunk.getPage());
                ck.put("order", chunk.getOrder());
                ck.put("chunk", chunk.getChunk());
                res.add(ck);
            }
        }
        return res;
    }
}
