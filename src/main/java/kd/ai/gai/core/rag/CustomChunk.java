package kd.ai.gai.core.rag;

/**
 * 自定义分块文件中的一行：{"businessId", "title", "url", "source", "chunk"}
 */
public class CustomChunk {

    private Long businessId;

    private String title;

    private String url;

    private String source;

    private String chunk;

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

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }
}
