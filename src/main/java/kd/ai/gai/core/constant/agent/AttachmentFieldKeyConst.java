/*
 * Collects attachment field names and, after them, MIME type strings for CSV, PDF, JSON, plain
 * text, JPEG, PNG and XLSX files.
 */
package kd.ai.gai.core.constant.agent;

public class AttachmentFieldKeyConst {

    /**
     * The KEY_ prefix appears on only some constants and changes nothing; every value is just the
     * lowercase field text.
     */
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";
    public static final String CREATOR = "creator";
    public static final String MASTERID = "masterid";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_STATUS = "status";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_SOURCEID = "sourceid";
    public static final String KEY_FILESIZE = "filesize";
    public static final String KEY_FILETYPE = "filetype";
    public static final String KEY_PURPOSE = "purpose";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    public static final String CREATEORG = "createorg";
    public static final String CREATORID = "creatorid";
    public static final String ORG = "org";
    public static final String USEORG = "useorg";
    public static final String ID = "id";
    public static final String CTRLSTRATEGY = "ctrlstrategy";

    public static final String CSV = "application/csv";
    public static final String PDF = "application/pdf";
    public static final String JSON = "application/json";
    public static final String TXT = "text/plain";
    public static final String JPG = "image/jpeg";
    public static final String PNG = "image/png";
    /**
     * XLSX uses the full Office Open XML spreadsheet type. The older .xls format has a different
     * MIME type and has no constant here.
     */
    public static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
}
