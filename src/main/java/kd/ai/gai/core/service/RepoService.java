/*
 * Reads and maintains knowledge-repository data: repo headers in gai_repo_info with their
 * doc_manage file entries, text chunks in gai_text_chunk, and the chunk vectors held through
 * MilvusService. Lookups turn repo ids, chunk ids or entry ids into RepoFileVO objects, either
 * through the ORM helpers or through raw SQL on the aidb route against t_gai_repo_doc_manage.
 * Progress is a ratio of rows with status "C". updateRepoDocStatus writes chunk progress into one
 * file entry and then calls updateRepoStatus, which marks the repo "C" once no entry has any other
 * status. checkRepoTaskTime closes a repo as done, or as failed after two hours.
 */
package kd.ai.gai.core.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoOcrAsyncVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.ChunkRule;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class RepoService {
    private static Log log = LogFactory.getLog(RepoService.class);
    private static final String DB_KEY = "aidb";
    /**
     * Dotted paths into the doc_manage entry, used as select fields by delRepoByIds.
     */
    private static final String repos_file_parh = "doc_manage.file_path";
    private static final String repos_file_status = "doc_manage.file_status";

    /**
     * Builds one RepoFileVO per doc_manage entry, in entry order. The index_method value picks the
     * LLM that later selects the Milvus executor. Null when no repo has this id.
     */
    public static RepoVO getRepoInfo(long repoId) {
        DynamicObject repoObj = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        if (repoObj == null) {
            return null;
        }
        String name = repoObj.getString("name");
        String number = repoObj.getString("number");
        String status = repoObj.getString("status");
        String indexMethod = repoObj.getString("index_method");
        String type = repoObj.getString("type");
        LLM llm = LLM.parse(indexMethod);
        RepoVO repo = new RepoVO(number, name, status, type, llm);
        DynamicObjectCollection files = repoObj.getDynamicObjectCollection("doc_manage");
        List<RepoFileVO> fileVOList = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            String fileName = file.getString("file_name");
            String fileStatus = file.getString("file_status");
            String filePath = file.getString("file_path");
            String fileSource = file.getString("file_source");
            String url = file.getString("url");
            String title = file.getString("title");
            RepoFileVO repoFileVO = new RepoFileVO(fileName, fileStatus, filePath, fileSource, url, title);
            fileVOList.add(repoFileVO);
        }
        repo.setFiles(fileVOList);
        return repo;
    }

    /**
     * Two-step lookup: the chunk row supplies fileid, which is the fentryid of the doc_manage row
     * read by the SQL. Returns null when no entry row has that id.
     */
    public static RepoFileVO getFileByChunkId(long chunkId) {
        DynamicObject gaiChunk = QueryServiceHelper.queryOne("gai_text_chunk", "fileid", new QFilter[]{new QFilter("id", "=", chunkId)});
        long fileId = gaiChunk.getLong("fileid");
        String sql = "select ffilename,ffilesource,ftitle,furl,ffilepath,ffilestatus from t_gai_repo_doc_manage  where fentryid=? ";
        RepoFileVO fileVO = DB.query(DBRoute.of("aidb"), sql, new Object[]{fileId}, resultSet -> {
            if (resultSet.next()) {
                String filename = resultSet.getString("ffilename");
                String filesource = resultSet.getString("ffilesource");
                String title = resultSet.getString("ftitle");
                String url = resultSet.getString("furl");
                String filepath = resultSet.getString("ffilepath");
                String filestatus = resultSet.getString("ffilestatus");
                return new RepoFileVO(filename, filestatus, filepath, filesource, url, title);
            }
            return null;
        });
        return fileVO;
    }

    /**
     * Chunk ids are first reduced to a set of distinct file ids, so chunks 11 and 12 of file 5
     * plus chunk 13 of file 7 give ids {5, 7} and the SQL "in (?,?)". Results follow the
     * database's row order, not the order of chunkIds, and an empty list comes back when no chunk
     * matches.
     */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        DynamicObjectCollection fileIds = QueryServiceHelper.query("gai_text_chunk", "fileid", new QFilter[]{new QFilter("id", "in", chunkIds)});
        if (fileIds != null && fileIds.size() > 0) {
            Set<Long> ids = new HashSet();
            for (DynamicObject fileId : fileIds) {
                long id = fileId.getLong("fileid");
                ids.add(id);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
            sql.append("where fentryid in (");
            // One placeholder per set element; the same set's toArray supplies the bound values,
            // so the counts always agree.
            sql.append(String.join(",", Collections.nCopies(ids.size(), "?")));
            sql.append(')');
            List<RepoFileVO> fileVOs = (List) DB.query(DBRoute.of("aidb"), sql.toString(), ids.toArray(), (resultSet) -> {
                List<RepoFileVO> repoFileVOS = new ArrayList(fileIds.size());

                while (resultSet.next()) {
                    String filename = resultSet.getString("ffilename");
                    String filesource = resultSet.getString("ffilesource");
                    String url = resultSet.getString("furl");
                    String title = resultSet.getString("ftitle");
                    String filepath = resultSet.getString("ffilepath");
                    String filestatus = resultSet.getString("ffilestatus");
                    long fileId1 = resultSet.getLong("fentryid");
                    RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, fileId1);
                    repoFileVOS.add(repoFileVO);
                }

                return repoFileVOS;
            });
            return fileVOs;
        } else {
            return new ArrayList(1);
        }
    }

    /**
     * Same query as getFilesByChunkIds but keyed directly by entry ids; duplicates are not
     * removed, and a null or empty list returns an empty list without touching the database.
     */
    public static List<RepoFileVO> getFilesByFileIds(List<Long> fileIds) {
        if (fileIds != null && fileIds.size() != 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
            sql.append("where fentryid in (");
            sql.append(String.join(",", Collections.nCopies(fileIds.size(), "?")));
            sql.append(')');
            return (List) DB.query(DBRoute.of("aidb"), sql.toString(), fileIds.toArray(), (resultSet) -> {
                List<RepoFileVO> repoFileVOS = new ArrayList(fileIds.size());

                while (resultSet.next()) {
                    String filename = resultSet.getString("ffilename");
                    String filesource = resultSet.getString("ffilesource");
                    String url = resultSet.getString("furl");
                    String title = resultSet.getString("ftitle");
                    String filepath = resultSet.getString("ffilepath");
                    String filestatus = resultSet.getString("ffilestatus");
                    long fileId = resultSet.getLong("fentryid");
                    RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, fileId);
                    repoFileVOS.add(repoFileVO);
                }

                return repoFileVOS;
            });
        } else {
            return new ArrayList(1);
        }
    }

    /**
     * Deletes with delFile set to true, so stored attachments are removed as well.
     */
    public static void delRepoByIds(Object[] repoIds) {
        delRepoByIds(repoIds, true);
    }

    /**
     * For each selected row: optionally deletes the attachment at the entry's file path, then
     * gathers the repo's chunk ids and removes their vectors through the executor chosen by that
     * repo's index_method. The chunk rows themselves are deleted in one pass after the loop.
     */
    public static void delRepoByIds(Object[] repoIds, boolean delFile) {
        String selectFields = String.join(",", "id", "index_method", repos_file_parh, repos_file_status);
        DynamicObjectCollection repos = QueryServiceHelper.query("gai_repo_info", selectFields, new QFilter[]{new QFilter("id", "in", repoIds)});

        for (DynamicObject repo : repos) {
            String path = repo.getString(repos_file_parh);
            Object repoId = repo.get("id");
            String indexMethod = repo.getString("index_method");
            LLM llm = LLM.parse(indexMethod);
            if (delFile && StringUtils.isNotEmpty(path)) {
                FileServiceFactory.getAttachmentFileService().delete(path);
            }

            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)});
            List<Long> ids = (List) dids.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            // A repo without chunks skips the vector call and is only logged.
            if (ids != null && ids.size() > 0) {
                MilvusService.getExecutor(llm).delByIdList(ids);
            } else {
                log.info("知识库[{}]文本块数为0", repoId);
            }
        }
        // Must run after the loop, because the per-repo chunk id queries above read these rows;
        // deleting them first would leave the vectors in place.
        DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{new QFilter("repoid", "in", repoIds)});
    }

    /**
     * Takes the larger of the stored entry progress and the freshly counted chunk progress, so
     * progress never moves backwards. Example: stored 0.40 and 3 of 5 chunks done gives 0.6,
     * written with status "F" and log "running"; at 1.0 the entry becomes "C" with "success". The
     * repo status is rechecked afterwards.
     */
    public static void updateRepoDocStatus(long repoId, long fileId) {
        String fileIdFiled = String.format("%s.%s", "doc_manage", "id");
        String fileProcessFiled = String.format("%s.%s", "doc_manage", "progress");
        DynamicObject repoInfo = QueryServiceHelper.queryOne("gai_repo_info", fileProcessFiled, new QFilter[]{(new QFilter("id", "=", repoId)).and(fileIdFiled, "=", fileId)});
        BigDecimal fileProcess = repoInfo.getBigDecimal(fileProcessFiled);
        float process = algoRepoTaskFileProcess(fileId);
        float lastProcess = Math.max(fileProcess.floatValue(), process);
        if (lastProcess < 1.0F) {
            // The status guard keeps entries already in "G" or "C" from being reset to running;
            // "G" is set by checkRepoTaskTime on timeout.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=? and ffilestatus not in (?,?)", new Object[]{"F", lastProcess, "running", fileId, "G", "C"});
            log.info("【知识库-Embedding】知识库:{},fileId:{}文件未完成向量化，进度：{}% ", repoId, fileId, lastProcess * 100.0F);
        } else {
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=?", new Object[]{"C", 1.0F, "success", fileId});
            log.info("【知识库-Embedding】知识库:{},fileId:{} 文件完成 ", repoId, fileId);
        }

        updateRepoStatus(repoId);
    }

    /**
     * The exists query matches when any doc_manage entry of the repo has a file_status other than
     * "C"; only when none does is the repo set to "C" with a new modify time.
     */
    public static void updateRepoStatus(long repoId) {
        boolean noSuccess = QueryServiceHelper.exists("gai_repo_info", new QFilter[]{(new QFilter("id", "=", repoId)).and(String.format("%s.%s", "doc_manage", "file_status"), "!=", "C")});
        if (noSuccess) {
            log.info(String.format("【知识库-Embedding】知识库:%s,文件未全完成，待下次更新知识库状态 ", repoId));
        } else {
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{"C", new Timestamp(System.currentTimeMillis()), repoId});
            log.info(String.format("【知识库-Embedding】知识库:%s,完成 ", repoId));
        }

    }

    /**
     * Counts the repo's entries (fid links an entry to its repo), then counts those with status
     * "C", and rounds the ratio to two decimals. Example: 2 of 3 gives 66.67, rounded to 67,
     * returned as 0.67. A repo with no entries returns 0.
     */
    public static float algoRepoTaskProcess(long repoId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_repo_doc_manage ");
        sql.append("where fid = ? ");
        String totalCountSql = sql.toString();
        int totalCount = DB.query(DBRoute.of("aidb"), totalCountSql, new Object[]{repoId}, (resultSet) -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        float process = 0.0F;
        if (totalCount != 0) {
            // Appended to the same builder, so the second query is the first plus the status
            // clause, binding the id and then "C".
            sql.append("and ffilestatus = ? ;");
            String countSql = sql.toString();
            int sucessCount = DB.query(DBRoute.of("aidb"), countSql, new Object[]{repoId, "C"}, (resultSet) -> {
                resultSet.next();
                return resultSet.getInt(1);
            });
            process = (float) Math.round((float) sucessCount * 100.0F / (float) totalCount) / 100.0F;
        }

        return process;
    }

    /**
     * Same calculation over the chunks of one file, using the chunk status. Example: 3 of 8 chunks
     * done gives 37.5, rounded to 38, returned as 0.38; a file with no chunks returns 0.
     */
    public static float algoRepoTaskFileProcess(long fileId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_text_chunk ");
        sql.append("where ffileid = ? ");
        String totalCountSql = sql.toString();
        int totalCount = DB.query(DBRoute.of("aidb"), totalCountSql, new Object[]{fileId}, (resultSet) -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        float process = 0.0F;
        if (totalCount != 0) {
            sql.append("and fstatus = ? ;");
            String countSql = sql.toString();
            int sucessCount = DB.query(DBRoute.of("aidb"), countSql, new Object[]{fileId, "C"}, (resultSet) -> {
                resultSet.next();
                return resultSet.getInt(1);
            });
            process = (float) Math.round((float) sucessCount * 100.0F / (float) totalCount) / 100.0F;
        }

        return process;
    }

    /**
     * modiftTime is in epoch milliseconds. At progress 1 the repo becomes "C". Otherwise, once
     * 7,200,000 ms (two hours) have passed since modiftTime, the repo becomes "D", entries in "B"
     * become "D" and entries in "F" become "G", all with the retry message. Below both limits
     * nothing is written.
     */
    public static void checkRepoTaskTime(long repoId, float process, long modiftTime) {
        long currentTime = System.currentTimeMillis();
        if (process >= 1.0F) {
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? ,fmodifytime=?  where fid=?", new Object[]{"C", new Timestamp(currentTime), repoId});
            log.info("【GPT-知识库】repoId:{},任务完成，更新知识库状态为可用", repoId);
        } else if (currentTime - modiftTime >= 7200000L) {
            log.info("【GPT-知识库】repoId:{},任务执行超时，更新知识库状态为失败", repoId);
            String logMsg = "任务执行超时，请重新执行【文档处理】执行任务";
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fid=? and ffilestatus=?", new Object[]{"D", logMsg, repoId, "B"});
            // Moving "F" entries to "G" stops later updateRepoDocStatus calls from setting them
            // back to running.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fid=? and ffilestatus=?", new Object[]{"G", logMsg, repoId, "F"});
        }

    }

    /**
     * Finds the repo that owns the given doc_manage entry and bundles its id, the LLM parsed from
     * index_method and the parsed chunk strategy.
     */
    public static RepoOcrAsyncVO getRepoInfoByFileId(long fileId) {
        String selectFields = String.join(",", "id", "index_method", "chunk_strategy");
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", selectFields, new QFilter[]{new QFilter("doc_manage.id", "=", fileId)});
        String indexMethod = repo.getString("index_method");
        Long repoId = repo.getLong("id");
        LLM llm = LLM.parse(indexMethod);
        String chunkStrategy = repo.getString("chunk_strategy");
        ChunkRule.ChunkStrategy strategy = ChunkRule.ChunkStrategy.parse(chunkStrategy);
        RepoOcrAsyncVO repoOcrAsyncVO = new RepoOcrAsyncVO(repoId, llm, strategy);
        return repoOcrAsyncVO;
    }
}
