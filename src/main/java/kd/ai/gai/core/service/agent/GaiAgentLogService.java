/*
 * Writes log messages sent by an agent into this service's log at the requested level, splitting
 * long messages into numbered chunks. agentMonitorLogSave reads the level, message and request id,
 * getMsgList cuts the message, and each chunk is written through GAILOG_PREFIX. The result is
 * always an empty successful BaseResult, whatever the level or message.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.agent.entity.AgentRequestBizParams;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 智能体日志记录
 */
public class GaiAgentLogService {

    private static final Log logger = LogFactory.getLog(GaiAgentLogService.class);
    /**
     * The three placeholders receive the level, the request id and one message chunk, in that
     * order.
     */
    public static final String GAILOG_PREFIX = "[GAILog] level:{} requestId:{} \n {}";
    //日志的最大长度
    public static int LOG_MAX_LENGTH = 5000;

    /**
     *封装日志，未知的日志等级不记录
     */
    public static BaseResult agentMonitorLogSave(AgentRequestBizParams bizParams){
        // Each chunk is logged only if that level is enabled, so a disabled level drops the whole
        // message.
        String logLevel =  bizParams.getLevel();
        String logMsg = bizParams.getMsg();
        String requestId = bizParams.getRequestId();

        List<String> msgList = getMsgList(logMsg);
        // Matching is case-sensitive: "error" or any other value falls to default, and nothing is
        // written.
        switch (logLevel){
            case "ERROR":
                if (logger.isErrorEnabled()) {
                    for (String msgItem : msgList) {
                        logger.error(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            case "WARN":
                if (logger.isWarnEnabled()) {
                    for (String msgItem : msgList) {
                        logger.warn(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            case "DEBUG":
                if (logger.isDebugEnabled()) {
                    for (String msgItem : msgList) {
                        logger.debug(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            case "INFO":
                if (logger.isInfoEnabled()) {
                    for (String msgItem : msgList) {
                        logger.info(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
            break;
            default:
            break;
        }

        // Success is returned even when nothing was logged.
        return new BaseResult(new JSONObject());
    }

    /**
     *按最大长度拆分日志
     */
    private static List<String> getMsgList(String msg){
        // A null message yields an empty list, so nothing is logged. An empty string is at most
        // LOG_MAX_LENGTH and is logged once unchanged.
        List<String> msgList = new ArrayList<>();
        if (msg == null) {
            return msgList;
        }
        //不超过最大长度，返回原数据
        if (msg.length() <= LOG_MAX_LENGTH) {
            msgList.add(msg);
        }
        else{
            // Example: a 12000-character message with a limit of 5000 gives three chunks of 5000,
            // 5000 and 2000 characters, tagged 1, 2 and 3.
            int index = 1;
            String  item =  null;
            // One random three-digit tag is shared by all chunks of a message, so chunks of one
            // message can be matched in interleaved logs.
            String number = RandomStringUtils.randomNumeric(3);
            do {
                if (msg != null && msg.length() > LOG_MAX_LENGTH) {
                    //截取前LOG_MAX_LENGTH个字符
                    item = msg.substring(0, LOG_MAX_LENGTH);
                    // The tag is added after cutting, so each chunk is longer than LOG_MAX_LENGTH
                    // by the tag's length.
                    item = String.format("[编号%s-%s]", number, index) + item;
                    //剩余日志信息
                    msg = msg.substring(LOG_MAX_LENGTH);
                    msgList.add(item);
                }
                else {
                    // The last chunk, which is at most the limit, is tagged and added. Setting msg
                    // to null then ends the loop.
                    msg = String.format("[编号%s-%s]", number, index) + msg;
                    msgList.add((msg));
                    msg = null;
                }
                index++;
            }
            while (StringUtils.isNotEmpty(msg));
        }

        return  msgList;
    }
}
