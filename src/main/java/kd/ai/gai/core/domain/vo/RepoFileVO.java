/*
 * Describes one knowledge base file: its id, name, status, path, source, URL and title. Two
 * constructors fill it; the seven-argument one delegates to the six-argument one and then adds
 * fileId.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 知识库里的一个文件
 */
public class RepoFileVO {

    /**
     * Filled only by the seven-argument constructor or setFileId; the six-argument form leaves it
     * null.
     */
    private Long fileId;

    private String name;

    private String status;

    // 文件路径（doc、code 来源）
    private String path;

    // 来源：doc、code 或其他
    private String source;

    private String url;

    private String title;

    public RepoFileVO() {
    }

    public RepoFileVO(String name, String status, String path, String source, String url, String title) {
        this.name = name;
        this.status = status;
        this.path = path;
        this.source = source;
        this.url = url;
        this.title = title;
    }

    /**
     * Note the order: source comes before path here, unlike the 6-argument form.
     */
    public RepoFileVO(String name, String status, String source, String path, String url, String title, Long fileId) {
        // Passes path and source on to the six-argument form in that form's order. For example,
        // RepoFileVO("a", "ok", "doc", "/x", u, t, 7L) sets source to doc, path to /x and fileId
        // to 7.
        this(name, status, path, source, url, title);
        this.fileId = fileId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
