/*
 * Carries the caption, app number and form entity number used to open an application, along with a
 * source tag.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 打开应用，参数
 */
public class OpenAppParam {

    private String caption; // 标题
    /**
     * Every instance starts with source "gpt", because the only constructor takes no source;
     * setSource can replace it.
     */
    private String source = "gpt";
    private String appNumber; // 应用编号
    private String entityNumber; // 表单编号

    /**
     * The only constructor, so instances cannot be built without arguments. Values are stored
     * unchecked and may be null.
     */
    public OpenAppParam(String caption, String appNumber, String entityNumber) {
        this.caption = caption;
        this.appNumber = appNumber;
        this.entityNumber = entityNumber;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
