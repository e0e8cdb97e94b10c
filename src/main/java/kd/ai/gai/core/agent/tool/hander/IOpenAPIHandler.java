/*
 * Contract for handlers that authorize and send one OpenAPI tool call.
 */
package kd.ai.gai.core.agent.tool.hander;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.trace.entity.BaseResult;

public interface IOpenAPIHandler {

    BaseResult call(APIParam param);

}
