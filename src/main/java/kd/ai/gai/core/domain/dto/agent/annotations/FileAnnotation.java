/*
 * Describes one file referenced from chat text on top of BaseAnnotation: an id, a number, a name,
 * a file type, a size and two URLs. getGaitag returns a fixed enum name instead of the inherited
 * value, while the data fields are plain accessors. A subclass that overrides getGaitag again can
 * report its own tag, because the constant is returned only in this method.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

/**
 * A file of gai_file referenced by a [gaifile] tag. ImgAnnotation extends it for [gaiimg].
 */
public class FileAnnotation extends BaseAnnotation {
    private String id;
    private String number;
    private String name;
    private String fileType;
    /**
     * A Long, so null means the size was never set, which is distinct from a size of 0.
     */
    private Long fileSize;
    private String fileUrl;
    private String previewUrl;

    /**
     * Always reports gaifile, whatever was passed to setGaitag.
     */
    @Override
    public String getGaitag() {
        // name() gives the enum constant's declared identifier, so the returned string follows the
        // constant's spelling exactly.
        return GaiTagEnum.gaifile.name();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
}
