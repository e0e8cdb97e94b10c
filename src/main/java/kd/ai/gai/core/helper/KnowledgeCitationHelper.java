/*
 * Turns chunk identifiers that a model writes into its answer into numbered superscript citations,
 * and tracks the cited sources for each chat session and task. getSupKnowledgeIndex splits the
 * answer into segments. useCitationChunk finds the ids each segment cites in reading order, and
 * getSupOrder gives each distinct title and URL one number. The number map is read from and
 * written back to the session's app cache under "usedKnowledge" plus the task id, so numbers stay
 * stable across segments and later calls for the same task. getCitationInfo and
 * boxCitationInfoToAPIService turn that map into reference entries, while getFileIndex keeps a
 * separate per-task file list under "usedFileIds".
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

import org.jetbrains.annotations.NotNull;

public class KnowledgeCitationHelper {

    private final static Log logger = LogFactory.getLog(KnowledgeCitationHelper.class);

    /**
     * Without candidate chunk ids the text comes back untouched; otherwise each
     * "########"-separated segment is rewritten on its own and the results are joined with the
     * separator dropped.
     */
    public static String getSupKnowledgeIndex(String chatSessionId, String taskId, List<Long> chunkIdList, String targetContent) {
        if (chunkIdList == null || chunkIdList.isEmpty()) {
            return targetContent;
        }
        StringBuilder supMsgBuild = new StringBuilder();
        String[] contents = targetContent.split("########");
        for (String content : contents) {
            String contentSupMsg = getSupKnowledgeIndexByIdentifier(chatSessionId, taskId, chunkIdList, content);
            supMsgBuild.append(contentSupMsg);
        }
        logger.info("知识引用转换前：{},转换后信息：{}", targetContent, supMsgBuild.toString());
        return supMsgBuild.toString();
    }

    /**
     * Returns "" for an empty segment, and the segment unchanged when it cites no known chunk or
     * none of the cited chunks load. Example: "A101,102B" with chunks 101 and 102 from one
     * document and an empty cache gives 101 order 1, so it becomes "<sup>[1]</sup>". Chunk 102
     * maps to the same order, so its id is erased, and stripping the comma yields
     * "A<sup>[1]</sup>B".
     */
    private static String getSupKnowledgeIndexByIdentifier(String chatSessionId, String taskId, List<Long> chunkIdList, String content) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        //返回的是排序过了
        ArrayList<Long> citationChunkIds = useCitationChunk(chunkIdList, content);
        if (citationChunkIds.isEmpty()) {
            return content;
        }
        logger.info("真实引用的块信息：{}。", JSON.toJSON(citationChunkIds));

        Map<Integer, KnowledgeCitationData> citationInfo = getStreamCitationInfoByCache(chatSessionId, taskId);
        List<Chunk> chunks = ChunkService.getByList(citationChunkIds);
        if (chunks == null || chunks.isEmpty()) {
            return content;
        }
        // Holds the orders already written in this segment, so a second chunk of the same source
        // has its id erased instead of getting a duplicate superscript.
        Set<Integer> orderSet = new HashSet<>();

        for (Long chunkId : citationChunkIds) {
            for (Chunk chunk : chunks) {
                if (chunkId != chunk.getId()) {
                    continue;
                }
                long repositoryId = chunk.getRepositoryId();

                String title = chunk.getTitle();
                String url = chunk.getUrl();
                long fileId = chunk.getFileId();
                int order;
                // The chunk's own title and URL are used when both are set; otherwise they come
                // from the repository file, which falls back to its name and path when it has no
                // title.
                if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(url)) {
                    String source = chunk.getSource();
                    order = getSupOrder(citationInfo, repositoryId, fileId, source, title, url);
                } else {
                    RepoFileVO repoFileVO = RepoService.getFileByChunkId(chunkId);
                    String source = repoFileVO.getSource();
                    title = repoFileVO.getTitle();
                    url = repoFileVO.getUrl();
                    if (StringUtils.isEmpty(title)) {
                        title = repoFileVO.getName();
                        url = repoFileVO.getPath();
                    }

                    order = getSupOrder(citationInfo, repositoryId, fileId, source, title, url);
                }
                boolean addStatus = orderSet.add(order);
                if (addStatus) {
                    String supMsg = "<sup>[" + order + "]</sup>";
                    content = content.replaceAll(chunkId + "", supMsg);
                } else {
                    // 该序号已标注过，去掉重复的块标识
                    content = content.replaceAll(chunkId + "", "");
                }
                break;
            }

        }
        orderSet.clear();
        // Commas, full-width commas and spaces are stripped from the whole segment, not only
        // around the ids.
        content = content.replaceAll(",", "").replaceAll("，", "").replaceAll(" ", "");
        // Saving the updated map lets the next segment and getCitationInfo see the numbers
        // assigned here.
        EngineCache.getAppCache(chatSessionId).put("usedKnowledge" + taskId, JSON.toJSONString(citationInfo));
        return content;
    }

    /**
     * Keys each found id by its first position in the text, so the result follows reading order
     * rather than input order. If two ids first match at the same position, as 12 and 123 do in
     * "123", the one later in chunkIdList replaces the earlier one.
     */
    @NotNull
    public static ArrayList<Long> useCitationChunk(List<Long> chunkIdList, String streamRepoBuffer) {
        //过滤真实引用的块
        TreeMap<Integer, Long> chunkIds = new TreeMap<>();
        for (Long chunkId : chunkIdList) {
            int index = streamRepoBuffer.indexOf(chunkId + "");
            if (index >= 0) {
                chunkIds.put(index, chunkId);
            }
        }
        return new ArrayList<>(chunkIds.values());
    }

    /**
     * Returns an empty map when nothing is cached or the cached JSON fails to parse, and logs the
     * failure. Parsing into a LinkedHashMap keeps entries in their stored order, which is the
     * order getCitationInfo lists them in.
     */
    @NotNull
    public static Map<Integer, KnowledgeCitationData> getStreamCitationInfoByCache(String chatSessionId, String taskId) {
        Map<Integer, KnowledgeCitationData> quoteInfo = new LinkedHashMap<>(16);
        String usedChunkStr = EngineCache.getAppCache(chatSessionId).get("usedKnowledge" + taskId, String.class);

        if (StringUtils.isNotEmpty(usedChunkStr)) {
            try {
                quoteInfo = JSON.parseObject(usedChunkStr, new TypeReference<LinkedHashMap<Integer, KnowledgeCitationData>>() {
                });
            } catch (Exception e) {
                logger.error("错误定位，usedChunkInfos:{}", usedChunkStr, e);
            }
        }
        return quoteInfo;
    }


    /**
     * A source is identified by the hash of its trimmed title plus trimmed URL. An existing entry
     * returns its order; a new one is added to the given map with size plus one. Example: with two
     * sources stored, a new pair gets 3, and asking for it again also returns 3. Title and url
     * must be non-null because both are trimmed.
     */
    public static int getSupOrder(Map<Integer, KnowledgeCitationData> quoteInfo, long repoId, long fileId, String source, String title, String url) {
        int order = quoteInfo.size();
        int titleUrlHash = (title.trim() + url.trim()).hashCode();
        boolean exit = quoteInfo.containsKey(titleUrlHash);
        if (exit) {
            KnowledgeCitationData item = quoteInfo.get(titleUrlHash);
            order = item.getOrder();
        } else {
            order = order + 1;
            KnowledgeCitationData citationData = new KnowledgeCitationData(repoId, fileId, title, url, source, order);
            quoteInfo.put(titleUrlHash, citationData);
        }
        return order;
    }

    public static List<KnowledgeCitationData> getCitationInfo(String chatSessionId, String taskId) {
        Map<Integer, KnowledgeCitationData> quoteInfo = getStreamCitationInfoByCache(chatSessionId, taskId);
        return new ArrayList<>(quoteInfo.values());
    }

    /**
     * 根据引用数据赋值组装为API返回的对象
     */
    public static List<APIReferenceData> boxCitationInfoToAPIService(List<KnowledgeCitationData> citationDatas) {
        // Null or empty input gives an immutable empty list; otherwise one entry is built per
        // citation in list order. "doc" and "code" sources link to a file preview URL. Other
        // sources use the stored link, with a leading "{domainContextUrl}" replaced by the current
        // domain context URL, so "{domainContextUrl}/x" becomes that URL followed by "/x".
        if (citationDatas == null || citationDatas.isEmpty()) {
            return Collections.emptyList();
        }
        List<APIReferenceData> webItems = new ArrayList<>(citationDatas.size());
        for (KnowledgeCitationData citationData : citationDatas) {
            Long repoId = citationData.getRepoId();
            String title = citationData.getTitle();
            String source = citationData.getSource();
            String linkUrl = citationData.getLinkUrl();
            int order = citationData.getOrder();

            APIReferenceData mSkcDta;
            if ("doc".equals(source) || "code".equals(source)) {
                String previewPath = FilePreviewService.getPreviewUrl(linkUrl);
                mSkcDta = new APIReferenceData(repoId, title, previewPath, order);
            } else {
                String url = linkUrl;
                boolean isNextCloud = url.startsWith("{domainContextUrl}");
                if (isNextCloud) {
                    String domainContextUrl = UrlService.getDomainContextUrl();
                    url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
                }
                mSkcDta = new APIReferenceData(repoId, title, url, order);
            }
            webItems.add(mSkcDta);
        }
        return webItems;
    }

    /**
     * The first id in chunkIdList order that appears anywhere in the buffer decides the file; if
     * none appears the result is null. The return value is the file's 1-based position in the
     * task's cached list, and a new file is appended and saved first. Example: with [7, 9] cached,
     * file 9 gives 2, while file 4 makes the list [7, 9, 4] and gives 3.
     */
    public static Integer getFileIndex(String chatSessionId, String taskId, List<Long> chunkIdList, String streamRepoBuffer) {

        Long thisChunkId = null;
        for (Long chunkId : chunkIdList) {
            if (streamRepoBuffer.contains(chunkId + "")) {
                thisChunkId = chunkId;
                break;
            }
        }
        if (null == thisChunkId) {
            return null;
        }
        Long fileId = ChunkService.getFileIdByChunkId(thisChunkId);
        List<Long> fileIdList = new ArrayList<>();
        String usedFileIds = EngineCache.getAppCache(chatSessionId).get("usedFileIds" + taskId, String.class);
        if (StringUtils.isNotEmpty(usedFileIds)) {
            fileIdList = JSON.parseArray(usedFileIds, Long.class);
        }
        int fileIdIndex = fileIdList.indexOf(fileId);
        if (fileIdIndex != -1) {
            return fileIdIndex + 1;
        } else {
            fileIdList.add(fileId);
            logger.info("错误定位，thisChunk:{},fileId:{} ", thisChunkId, fileId, JSON.toJSON(fileIdList));
            EngineCache.getAppCache(chatSessionId).put("usedFileIds" + taskId, JSON.toJSONString(fileIdList));
            return fileIdList.size();
        }
    }

}
