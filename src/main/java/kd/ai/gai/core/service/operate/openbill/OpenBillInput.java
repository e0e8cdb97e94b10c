/*
 * Mutable holder for what is needed to open one bill: a request id, the form id, the bill's
 * primary key and the form view it is opened from. It can be built empty and filled through
 * setters, or built in one step through the four-argument constructor.
 */
package kd.ai.gai.core.service.operate.openbill;

import kd.bos.form.IFormView;

public class OpenBillInput {

    // 请求id
    private String appId;
    // 表单id
    private String billFormId;
    // 单据主键id
    private Object billPkId;
    // 当前页面
    private IFormView view;

    public OpenBillInput() {
    }

    /**
     * Stores all four values as given; none is checked, so null arguments stay null.
     */
    public OpenBillInput(String appId, String billFormId, Object billPkId, IFormView view) {
        this.appId = appId;
        this.billFormId = billFormId;
        this.billPkId = billPkId;
        this.view = view;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public Object getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(Object billPkId) {
        this.billPkId = billPkId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
