package kd.ai.gai.core.service.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;

class AgentHandlerFactoryTest {

    @Test
    void aRequestGoesToTheHandlerOfItsTypeAndAnUnknownTypeIsRefused() {
        HostTestSupport.boot();
        WsRequestParams request = new WsRequestParams("request.monitor.log.save", "req-1",
                new JSONObject().fluentPut("level", "info").fluentPut("msg", "hello"));
        WsRequestParams reply = AgentHandlerFactory.runHandler("no-watch", request);
        assertEquals("response.monitor.log.save", reply.getRequiredParams().getType());
        assertEquals("req-1", reply.getRequiredParams().getRequestId());
        assertEquals("0", ((BaseResult) reply.getBizParams()).getErrCode());

        KDBizException e = assertThrows(KDBizException.class, () -> AgentHandlerFactory.runHandler("no-watch",
                new WsRequestParams("request.agent.detail", "req-2", new JSONObject())));
        assertEquals("gai.engine.000006", e.getErrorCode().getCode());
    }
}
