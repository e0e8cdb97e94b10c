/*
 * Holds an embedding call's outcome: a status code, an error message, a task id, a token count and
 * a list of float vectors. It can be created empty and filled by setters, created from explicit
 * values, or derived from a Result2User whose code, error message and task id are copied over.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

public class Result4Embedding {

    private String code;

    private String errMsg;

    private String taskId;

    private int usedToken;

    private List<List<Float>> vectorList;

    public Result4Embedding() {
    }

    /**
     * usedToken is left at 0 by this constructor.
     */
    public Result4Embedding(String code, String errMsg, String taskId, List<List<Float>> vectorList) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.vectorList = vectorList;
    }

    /**
     * copy must be non-null; only its three status fields are read, while the vectors and token
     * count come from the other arguments.
     */
    public Result4Embedding(Result2User copy, List<List<Float>> vectorList, int usedToken) {
        this.code = copy.getCode();
        this.errMsg = copy.getErrMsg();
        this.taskId = copy.getTaskId();
        this.vectorList = vectorList;
        this.usedToken = usedToken;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<List<Float>> getVectorList() {
        return vectorList;
    }

    public void setVectorList(List<List<Float>> vectorList) {
        this.vectorList = vectorList;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getUsedToken() {
        return usedToken;
    }

    public void setUsedToken(int usedToken) {
        this.usedToken = usedToken;
    }
}
