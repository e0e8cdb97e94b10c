package kd.ai.gai.core.service;

import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.enuz.OperationType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 操作（gai_operation）：流程的操作节点调用的业务应用动作。
 */
public class OperationService {

    private static final String OPERATION_FORM_ID = "gai_operation";

    /**
     * Null when no operation has this id. The app is the operation's business app; its number is
     * the app id the action is invoked on. Operation type "0" is Client, "1" Server; an empty type
     * counts as Server.
     */
    public static Operation getOperationById(long id) {
        DynamicObject operationDo = BusinessDataServiceHelper.loadSingle(id, OPERATION_FORM_ID);
        if (operationDo == null) {
            return null;
        }
        Operation operation = new Operation();
        operation.setId(id);
        DynamicObject app = operationDo.getDynamicObject("app");
        operation.setAppid(app == null ? null : app.getString("number"));
        operation.setServiceName(operationDo.getString("servicename"));
        operation.setAction(operationDo.getString("action"));
        String type = operationDo.getString("operationtype");
        operation.setOperationType(StringUtils.isBlank(type) ? OperationType.Server
                : OperationType.valueOf(Integer.parseInt(type.trim())));
        return operation;
    }
}
