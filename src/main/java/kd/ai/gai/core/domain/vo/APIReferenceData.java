/*
 * Value holder for one reference with a Long repo id, a title, a URL and an int order. The
 * four-argument constructor sets every field, while the empty one leaves repoId, title and url
 * null and order at 0.
 */
package kd.ai.gai.core.domain.vo;

/**
 * API 返回的一条知识引用
 */
public class APIReferenceData {

    private Long repoId;

    private String title;

    private String url;

    /**
     * Primitive int, so an unset order reads as 0 and cannot be told apart from a real 0.
     */
    private int order;

    public APIReferenceData() {
    }

    public APIReferenceData(Long repoId, String title, String url, int order) {
        this.repoId = repoId;
        this.title = title;
        this.url = url;
        this.order = order;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
