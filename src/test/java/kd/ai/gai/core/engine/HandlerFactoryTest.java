/*
 * Checks that HandlerFactory.getHandler looks a handler up by the exact message class.
 * StartFlowMessage yields a new StartFlowHandler on every call. A subclass that is not registered
 * raises KDBizException with code gai.engine.000006, and the message names the subclass.
 */
package kd.ai.gai.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.handler.StartFlowHandler;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.bos.exception.KDBizException;

class HandlerFactoryTest {

    /**
     * It extends a registered type, which shows the lookup does not fall back to the superclass.
     */
    static class UnknownMessage extends StartFlowMessage {
    }

    @Test
    void registeredTypeGetsNewHandlerEachTimeAndSubclassHasNone() {
        Object first = HandlerFactory.getHandler(StartFlowMessage.class);
        assertTrue(first instanceof StartFlowHandler);
        assertNotSame(first, HandlerFactory.getHandler(StartFlowMessage.class));

        KDBizException e = assertThrows(KDBizException.class, () -> HandlerFactory.getHandler(UnknownMessage.class));
        assertEquals("gai.engine.000006", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains(UnknownMessage.class.getName()));
    }
}
