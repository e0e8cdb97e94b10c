/*
 * Saves a message produced during a run and then does the follow-up work its configuration asks
 * for. The message takes the enable flag of the user message that started its run, is saved, and
 * may be pushed into the flow context. The configuration is JSON read from the configTag of the
 * last user message in the run. When that configuration selects the API_MSERVICE slide environment
 * and carries callBackInfo, a business service is invoked with the required params and the run's
 * assistant message. Finally the saved message is returned to the chat session.
 */
package kd.ai.gai.core.service.agent.handler;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.mservice.query.MsRequiredParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SessionMessageSaveHandler extends BaseWsRequestHandler implements IWsRequestHandler {

    private static final Log log = LogFactory.getLog(SessionMessageSaveHandler.class);

    @Override
    public WsRequestParams process(String chatSessionId, WsRequestParams wsRequestParams) {
        try {
            fillRespWsRequestParams(wsRequestParams);

            JSONObject bizParams = (JSONObject) wsRequestParams.getBizParams();
            Message message = bizParams.toJavaObject(Message.class);

            // If the run lookup or the starting-message lookup yields null, the next call throws
            // and the catch logs it before anything is saved.
            Run run = RunService.getRunById(message.getRunId());
            Message userMessage = MessageService.getMessageById(run.getMessageId());
            message.setEnable(userMessage.getEnable());

            // The context is read from the flow cache before saving and is used only for the push
            // below.
            Context context = FlowCacheData.getContext(chatSessionId);
            // The returned message replaces the local one, so later steps and the reply use the
            // saved instance.
            message = MessageService.saveMessage(chatSessionId, message);

            // config
            JSONObject configJo = getConfigJo(chatSessionId, message);
            log.info("configJo:{}", JSONObject.toJSONString(configJo));

            // MAIN is used when there is no config or no slideEnv value. An unknown name makes
            // valueOf throw, which skips the push, the callback and the reply.
            SLIDEENV slideEnv = getSlideEnv(configJo);
            log.info("slideEnv.name:{}", slideEnv.name());

            // pipeline message push
            MessageConfig messageConfig = MessageService.getMessageConfig(userMessage);
            // The push decision comes from the starting user message's config, not from the
            // message being saved.
            if (messageConfig.getNeedPushMsg()) {
                ChatService.pushUserOrAssistantMessage(context, message);
            }

            // For example, a configTag of
            // {"slideEnv":"API_MSERVICE","callBackInfo":{...},"requiredParams":{...}} takes this
            // branch. With slideEnv set to MAIN or absent, no callback is made.
            if (StringUtils.equalsIgnoreCase(slideEnv.name(), SLIDEENV.API_MSERVICE.name())) {

                CallBackInfo callBackInfo = getCallBackInfo(configJo);

                if (callBackInfo != null) {
                    log.info("start trigger callback ...");

                    MsRequiredParams msRequiredParams = getMsRequiredParams(configJo);

                    ApiChatMessageDTO apiChatMessageDTO = MessageService.getAssistantMessage(message.getRunId());

                    log.info("execute mservice requiredParams:{}, bizParams:{}",
                            JSONObject.toJSONString(msRequiredParams),
                            JSONObject.toJSONString(apiChatMessageDTO));
                    // Both arguments are passed as JSON text: the required params from the config
                    // and the assistant message of this run. The service's return value is only
                    // logged.
                    Object obj = DispatchServiceHelper.invokeBizService(callBackInfo.getCloudId(), callBackInfo.getAppId(), callBackInfo.getServiceName(),
                            callBackInfo.getMethodName(), new Object[]{JSONObject.toJSONString(msRequiredParams), JSONObject.toJSONString(apiChatMessageDTO)});

                    log.info("callback result : {}", JSONObject.toJSONString(obj));
                }
            }

            wsRequestParams.setBizParams(new BaseResult(message));

            // to client
            sendRespMsg(chatSessionId, wsRequestParams);
        } catch (Exception e) {
            log.info("processRequest error: {}", e.getMessage(), e);
        }
        return wsRequestParams;
    }

    /**
     * Reads the configuration from the last user message of this run. It returns null when there
     * is no such message or its configTag is empty, and callers treat null as no configuration.
     */
    private JSONObject getConfigJo(String chatSessionId, Message message) {
        JSONObject configJo = null;

        Message lastUserMessage = MessageService.getLastUserMessage(chatSessionId, message.getRunId());
        if (lastUserMessage != null) {
            String configTag = lastUserMessage.getConfigTag();
            log.info("lastUserMessage:{}, configTag:{}", lastUserMessage.getMessageId(), configTag);
            if (StringUtils.isNotEmpty(configTag)) {
                configJo = JSONObject.parseObject(configTag);
            }
        }

        return configJo;
    }

    /**
     * Maps the slideEnv string to the enum by exact constant name, defaulting to MAIN.
     */
    private SLIDEENV getSlideEnv(JSONObject configJo) {
        SLIDEENV slideEnv = SLIDEENV.MAIN;
        if (configJo != null) {
            String slideEnvValue = configJo.getString("slideEnv");
            if (StringUtils.isNotEmpty(slideEnvValue)) {
                slideEnv = SLIDEENV.valueOf(slideEnvValue);
            }
        }
        return slideEnv;
    }

    /**
     * Returns null when there is no config or no callBackInfo object, which turns the callback
     * off.
     */
    private CallBackInfo getCallBackInfo(JSONObject configJo) {
        CallBackInfo callBackInfo = null;

        if (configJo != null) {
            JSONObject callBackInfoJo = configJo.getJSONObject("callBackInfo");
            if (callBackInfoJo != null) {
                callBackInfo = JSONObject.toJavaObject(callBackInfoJo, CallBackInfo.class);
            }
        }

        return callBackInfo;
    }

    /**
     * Follows the same null rules as getCallBackInfo, but for the requiredParams object.
     */
    private MsRequiredParams getMsRequiredParams(JSONObject configJo) {
        MsRequiredParams msRequiredParams = null;

        if (configJo != null) {
            JSONObject msRequiredParamsJo = configJo.getJSONObject("requiredParams");
            if (msRequiredParamsJo != null) {
                msRequiredParams = JSONObject.toJavaObject(msRequiredParamsJo, MsRequiredParams.class);
            }
        }

        return msRequiredParams;
    }

}
