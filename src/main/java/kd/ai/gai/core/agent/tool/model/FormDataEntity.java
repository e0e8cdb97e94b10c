/*
 * Holds one part of a form-data body: a key with either a text value or an input stream and file
 * name, where formType tells which of the two is filled.
 */
package kd.ai.gai.core.agent.tool.model;

import java.io.InputStream;

public class FormDataEntity {


    private String key;
    private String valueString;
    private InputStream valueInputStream;
    private String fileName;
    private FormType formType;



    public static enum FormType{
        STRING,FILE;
    }

    public FormDataEntity() {
    }

    /**
     * Builds a STRING part; the stream and file name stay null.
     */
    public FormDataEntity(String key, String value, FormType formType) {
        this.key = key;
        this.valueString = value;
        this.formType = formType;
    }

    /**
     * Builds a FILE part; valueString stays null, and the stream is only held here, never read or
     * closed.
     */
    public FormDataEntity(String key, InputStream value,String fileName, FormType formType) {
        this.key = key;
        this.valueInputStream = value;
        this.fileName = fileName;
        this.formType = formType;
    }

    public String getKey() {
        return key;
    }

    public String getValueString() {
        return valueString;
    }

    public InputStream getValueInputStream() {
        return valueInputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public FormType getFormType() {
        return formType;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
    }
}
