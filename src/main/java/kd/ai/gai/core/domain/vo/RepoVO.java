/*
 * Holds a knowledge base's number, name, status and type, its LLM value, and the list of its files
 * as RepoFileVO. The five-argument constructor does not set files, so that list stays null until
 * setFiles is called.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.LLM;

/**
 * 知识库及其文件。llm 是知识库的向量模型。
 */
public class RepoVO {

    private String number;

    private String name;

    private String status;

    private String type;

    /**
     * An LLM enum value, not a name string.
     */
    private LLM llm;

    /**
     * Kept as the given list with no copy, so changes made through the caller's reference show
     * here too.
     */
    private List<RepoFileVO> files;

    public RepoVO() {
    }

    public RepoVO(String number, String name, String status, String type, LLM llm) {
        this.number = number;
        this.name = name;
        this.status = status;
        this.type = type;
        this.llm = llm;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public List<RepoFileVO> getFiles() {
        return files;
    }

    public void setFiles(List<RepoFileVO> files) {
        this.files = files;
    }
}
