/*
 * Holds one piece of a knowledge file as it is created and stored: where it sits (repository,
 * file, page and order), its text, an optional embedding vector and optional business metadata.
 * Each of the many constructors fills a different subset of fields for a different caller. Any
 * field a constructor leaves out keeps its default: 0 for the ids and positions, null for the
 * strings, the vector and businessId, and false for chunkComplete. The getters and setters pass
 * the stored references through unchanged, so the vector list is the same object the caller
 * supplied.
 */
package kd.ai.gai.core.domain.dto;

import java.util.List;

import kd.ai.gai.core.rag.chunk.ChunkInput;

/**
 * @Description 知识创建的分片类
 */
public class Chunk {

    private long id;

    private long repositoryId;

    private long fileId;

    private int page;

    private int order;

    private String chunk;

    private String kdCode;

    /**
     * Embedding values for the chunk text; stays null unless a vector constructor or setVector
     * supplies them.
     */
    private List<Float> vector;

    // 该chunk信息是不是完整的，可能只包含一部分信息（以防太大），需要同步数据库的内容
    private boolean chunkComplete;

    // 业务数据所属知识库的业务标识
    private Long businessId;

    // 业务数据所属知识库的名称
    private String title;

    // 业务数据所属知识库的url
    private String url;

    private String source;


    /**
     * Leaves every field at its default, for callers that fill the chunk through setters.
     */
    public Chunk() {

    }

    public Chunk(long id, long repositoryId, long fileId, int page, int order) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
    }

    /**
     * The argument order differs from the other constructors: content comes last and is stored as
     * the chunk text, while id is left at 0.
     */
    public Chunk(long repositoryId, long fileId, int page, int order, String source, Long businessId, String title, String url, String content) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.source = source;
        this.businessId = businessId;
        this.title = title;
        this.url = url;
        this.chunk = content;
    }

    /**
     * Only id, repository and vector are set, so getChunk returns null and file, page and order
     * read 0 for chunks built this way.
     */
    public Chunk(long id, long repositoryId, List<Float> vector) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.vector = vector;
    }

    public Chunk(long id, long repositoryId, String chunk, List<Float> vector) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.chunk = chunk;
        this.vector = vector;
    }

    public Chunk(long id, long repositoryId, long fileId, int page, int order, String chunk) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
    }

    /**
     * The only constructor that sets chunkComplete; every other one leaves it false. id is not
     * taken here and stays 0.
     */
    public Chunk(long repositoryId, long fileId, int page, int order, String chunk, boolean chunkComplete) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
        this.chunkComplete = chunkComplete;
    }

    public Chunk(long id, long repositoryId, long fileId, int page, int order, String chunk, String kdCode) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
        this.kdCode = kdCode;
    }

    /**
     * Fills every field except vector and chunkComplete, which stay null and false.
     */
    public Chunk(long id, long repositoryId, long fileId, int page, int order, String chunk, String kdCode, Long businessId, String title, String url, String source) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
        this.kdCode = kdCode;
        this.businessId = businessId;
        this.title = title;
        this.url = url;
        this.source = source;
    }

    /**
     * Sets position only down to the page; order stays 0 and the text stays null until set.
     */
    public Chunk(long repositoryId, long fileId, int page) {
       this.repositoryId = repositoryId;
       this.fileId = fileId;
       this.page = page;
    }

    /**
     * Repository and file ids are read from the ChunkInput once, here; later changes to that input
     * are not seen. A null chunkInput throws NullPointerException.
     */
    public Chunk(ChunkInput chunkInput, int page) {
        this.repositoryId = chunkInput.getRepositoryId();
        this.fileId = chunkInput.getFileId();
        this.page = page;
    }

    /**
     * Same as the two-argument ChunkInput form, and also sets order and text; id stays 0.
     */
    public Chunk(ChunkInput chunkInput, int page, int order, String chunk) {
        this.repositoryId = chunkInput.getRepositoryId();
        this.fileId = chunkInput.getFileId();
        this.page = page;
        this.order = order;
        this.chunk = chunk;
    }


    /**
     * Boxed Long, so null means no business id was given, unlike the primitive ids, which default
     * to 0.
     */
    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isChunkComplete() {
        return chunkComplete;
    }

    public void setChunkComplete(boolean chunkComplete) {
        this.chunkComplete = chunkComplete;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public String getKdCode() {
        return kdCode;
    }

    public void setKdCode(String kdCode) {
        this.kdCode = kdCode;
    }
}
