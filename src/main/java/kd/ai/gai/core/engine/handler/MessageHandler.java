/*
 * Posts a flow message node's content into the chat session. process turns the node's elements
 * into one tagged text, inserts it as a PROCESS chat message and then pushes the original elements
 * with the new message id over WebSocket. A stopped flow skips all of this and still reports OK.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageHandler implements IMessageHandler<MsgNodeMessage> {
    private static final Log log = LogFactory.getLog(MessageHandler.class);

    @Override
    public Result process(Context context, MsgNodeMessage message) {
        //本次执行是否被停止
        if(StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())){
            log.warn("flow {} is stopped.", message.getFlowId());
            return new Result(Errors.OK);
        }
        List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
        StringBuilder inputBuilder = new StringBuilder();
        // Text elements end with " \r\n", while hyperlinks, iframes and pictures are wrapped in
        // their tags with no line break. For example, Text "Hi" then Picture "p.png" give "Hi
        // \r\n[gaiimgurl]p.png[/gaiimgurl]". Elements of any other type are skipped.
        for (MsgNodeMessage.MessageElement item : messageElementList){
            if(item.getType().equals(MessageType.Text.getValue())){
                inputBuilder.append(item.getValue()).append(" \r\n");
            }else if(item.getType().equals(MessageType.HyperLink.getValue())){
                inputBuilder.append("[gaiurl]").append("<urlhref>")
                        .append(item.getValue()).append("</urlhref>").append("[/gaiurl]");
            }else if(item.getType().equals(MessageType.Iframe.getValue())){
                inputBuilder.append("[gaiiframe]").append(item.getValue()).append("[/gaiiframe]");
            }else if(item.getType().equals(MessageType.Picture.getValue())){
                inputBuilder.append("[gaiimgurl]").append(item.getValue()).append("[/gaiimgurl]");
            }
        }
        Assistant assistant = context.getAssistant();
        Long skillId = context.getAssistant() == null ? 0L :assistant.getId();
        SLIDEENV assistantDevice = context.getSlideenv();
        // The tag JSON saved with the message copies the node's replaceLast setting and always
        // sets concatLast to false.
        Map<String,Object> tagMap = new HashMap<>();
        tagMap.put("replaceLast", message.isReplaceLastMessage());
        tagMap.put("concatLast", false);
        // The message is enabled only in the MAIN slide environment; anywhere else it is saved
        // with EnableEnum.NO.
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(),inputBuilder.toString(),
                JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, assistantDevice == SLIDEENV.MAIN ? EnableEnum.YES :EnableEnum.NO);
        // The push sends the original element list rather than the built text, along with the
        // inserted message's id as a string.
        WebSocketService.pushMultiMsg(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId(), message.isReplaceLastMessage(),messageElementList, StrUtils.longAsString(chatMessage.getMessageId()));
        return new Result(Errors.OK);
    }
}
