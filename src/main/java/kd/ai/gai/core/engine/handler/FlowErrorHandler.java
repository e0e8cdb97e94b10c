/*
 * Handles a flow failure. It logs the error code, sends the user either a fake-OK message or an
 * error message, and then ends the flow through FlowNextHandler.endFlow.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowErrorHandler implements IMessageHandler<FlowErrorMessage> {

    private static final Log log = LogFactory.getLog(FlowErrorHandler.class);

    @Override
    public Result process(Context context, FlowErrorMessage message) {
        long flowId = message.getFlowId();
        ErrorCode errorCode = message.getErrorCode();
        log.error("flow {} run error {} : {}", flowId, errorCode.getCode(), errorCode.getMessage());
        // FAKE_OK still ends the flow as an error but reports Errors.OK to the caller, while a
        // real error returns endFlow's own result.
        if (Errors.FAKE_OK.equals(errorCode)) {
            SendMessage.sendFakeOkMsg(context, message.getMsg());
            FlowNextHandler.endFlow(context, flowId, true, errorCode);
            return new Result(Errors.OK);
        }
        SendMessage.sendErr(context, errorCode);
        return FlowNextHandler.endFlow(context, flowId, true, errorCode);
    }
}
