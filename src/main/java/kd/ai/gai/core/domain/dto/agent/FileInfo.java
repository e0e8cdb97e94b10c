/*
 * Carries one file's metadata and URLs, and while the file is being saved, its content stream.
 * Numeric fields are boxed, so any of them may be null. The stream is excluded from JSON in both
 * directions, so serialized copies carry metadata only.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.InputStream;

/**
 * A file of gai_file: its metadata, its URLs, and while it is being saved its content stream.
 */
public class FileInfo {
    /**
     * Boxed Long, so a file not yet saved can carry a null id.
     */
    private Long id;
    private String number;
    private String name;
    private String fileType;
    /**
     * Boxed, so an unknown size is null, not 0.
     */
    private Long fileSize;
    private String description;
    private String purpose;
    /**
     * Paired with sourceId; both stay null when the file has no source record.
     */
    private String source;
    private Long sourceId;
    /**
     * Kept apart from previewUrl; either can be set without the other.
     */
    private String fileUrl;
    private String previewUrl;
    /**
     * Stored alongside the file metadata as given; nothing here reads it.
     */
    private String requestId;
    // The content is never written to or read from JSON.
    @JSONField(serialize = false, deserialize = false)
    private transient InputStream inputStream;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the stream itself, so reading it consumes it for every holder; this class never
     * closes it, so the caller that opens it closes it.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
