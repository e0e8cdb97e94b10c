package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

/**
 * A form to open from the chat ([gaiform]). filters is the filter JSON for the bill's list.
 */
public class FormAnnotation extends BaseAnnotation {
    private String formId;
    private String formName;
    private String billFormId;
    private String filters;

    /**
     * Always reports gaiform, whatever was passed to setGaitag.
     */
    @Override
    public String getGaitag() {
        return GaiTagEnum.gaiform.name();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
