/*
 * Value holder for one cited knowledge source: repo and file ids as primitive longs, a title, a
 * link or path, its source kind and an int order. The six-argument constructor sets every field;
 * the empty one leaves the strings null and the numbers at 0.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 回答引用的一个知识来源。order 是它在回答中的引用序号。
 */
public class KnowledgeCitationData {

    /**
     * A primitive long, unlike the Long repoId in APIReferenceData, so a missing id reads as 0
     * rather than null.
     */
    private long repoId;

    private long fileId;

    private String title;

    // 文件路径（doc、code）或链接
    private String linkUrl;

    // 来源：doc、code 或其他
    private String source;

    private int order;

    public KnowledgeCitationData() {
    }

    public KnowledgeCitationData(long repoId, long fileId, String title, String linkUrl, String source, int order) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.title = title;
        this.linkUrl = linkUrl;
        this.source = source;
        this.order = order;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
