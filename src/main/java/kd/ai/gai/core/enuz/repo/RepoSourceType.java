/*
 * Each constant holds a pair of file source and file type strings. parse scans the constants in
 * declaration order and throws a KDBizException when nothing matches, where ChunkRule.parse
 * returns null.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.exception.KDBizException;

/**
 * 由文件类型和内容类型识别切分方式
 */

public enum RepoSourceType {

    /**
     * 拆分为问答对，用于文本
     */
    QA_TEXT("doc","text"),

    /**
     * 拆分为问答对，用于pdf
     */
    QA_PDF("doc","pdf"),

    /**
     * This constant shares the ("doc","pdf") pair with QA_PDF, which is declared first, so parse
     * never returns this constant.
     */
    QA_PDF_NON_ANALYSIS("doc","pdf"),

    /**
     * 拆分为问答对，用于社区
     */
    QA_COMMUNITY("html","json"),

    GEN_CODE("code", "json");


    private String fileSource;
    private String fileType;

    RepoSourceType(String fileSource, String fileType){
        this.fileSource=fileSource;
        this.fileType=fileType;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Both strings are compared with equals against the stored values, so a null argument matches
     * nothing and ends in the exception.
     */
    public static RepoSourceType parse(String fileSource, String fileType){
        for(RepoSourceType repoSourceType :RepoSourceType.values()){
            if(repoSourceType.fileSource.equals(fileSource)&&repoSourceType.getFileType().equals(fileType)){
                return repoSourceType;
            }
        }
        throw new KDBizException("非法的文件拆分类型");
    }

}
