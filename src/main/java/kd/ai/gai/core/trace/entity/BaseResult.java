/*
 * Generic response carrying an error code, a message, a success flag and a payload, with factory
 * methods for failures. Success uses code "0" with message "ok", and failure uses code "1" with
 * status false.
 */
package kd.ai.gai.core.trace.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BaseResult implements Serializable {

    private String errCode;

    private String errMsg;

    private Boolean status;

    private Object data;

    public static String SUCCESS = "0";

    public static String SUCCESS_MSG = "ok";

    public static String FAILED = "1";


    public BaseResult() {
        this.errCode = SUCCESS;
        this.errMsg = SUCCESS_MSG;
        this.status = true;
    }

    public BaseResult(Object data) {
        this.errCode = SUCCESS;
        this.errMsg = SUCCESS_MSG;
        this.status = true;
        this.data = data;
    }


    /**
     * Leaves status null, because neither true nor false is set here, and leaves data null as
     * well.
     */
    public BaseResult(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * Starts from a success result and overrides only the code and status, so errMsg stays "ok"
     * unless fail(String) replaces it.
     */
    public static BaseResult fail() {
        BaseResult br = new BaseResult();
        br.setErrCode(BaseResult.FAILED);
        br.setStatus(false);
        return br;
    }

    public static BaseResult fail(String errMsg) {
        BaseResult br = fail();
        br.setErrMsg(errMsg);
        return br;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Object getData() {
        return data;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Marked serialize=false so JSON output does not gain a dataAsJSONObject property. It returns
     * data itself when data is already a JSONObject, and otherwise round-trips it through JSON
     * text, so a bean becomes a new JSONObject of its properties.
     */
    @JSONField(serialize = false)
    public JSONObject getDataAsJSONObject() {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        return JSON.parseObject(JSON.toJSONString(data));
    }
}
