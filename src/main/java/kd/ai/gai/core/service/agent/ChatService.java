/*
 * Stores and reads chat sessions, chat messages and message feedback through the platform's
 * business-data helpers, and streams message text to the client through WebSocketService. Message
 * paging turns rows into DTOs with transChatMessageDTOList and then enriches them in a fixed
 * order: feedback, run status and trace, run-step messages, then skill details, before sorting
 * them by id. pushUserOrAssistantMessage swaps each gaitag segment for an index placeholder before
 * splitting, so that a tag is never cut across chunks, and restores the segments chunk by chunk.
 * Between chunks it checks whether the user message was cancelled, which agentCancel marks before
 * it sends its cancel request over a per-session watch socket cached in a shared static map.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.agent.AgentCancel;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.AgentChatMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.rag.split.TextSplitter;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Every method is static and the logger is the only field, so the class holds no per-instance
 * state; whatever persists lives in the data store or in AgentConstants.
 */
public class ChatService {

    private static final Log log = LogFactory.getLog(ChatService.class);

    /**
     * Creation is keyed on the external chatSessionId: if a session with that id already exists,
     * it is returned unchanged and the title, assistant and enable arguments are ignored.
     * Otherwise a new record is built and saved. The method returns null when the save returns no
     * objects, because chatSessionDTO is still null from the failed lookup.
     */
    public static ChatSessionDTO saveChatSession(String chatSessionId, String title, long assistantId, EnableEnum enableEnum) {
        ChatSessionDTO chatSessionDTO = getChatSession(chatSessionId);
        if (chatSessionDTO != null) {
            return chatSessionDTO;
        }
        // Tags are cleared before truncating, so the 25-character limit counts the cleaned text;
        // for example, a 40-character cleaned title keeps only its first 25 characters.
        title = AnnotationService.clearTags(title);
        if(StringUtils.length(title) > 25) {
            title = StringUtils.substring(title, 0, 25);
        }
        RequestContext rc = RequestContext.get();
        // The current request's org fills org, createorg and useorg alike, so the session belongs
        // to the org of the calling user.
        long userOrgId = rc.getOrgId();
        long id = ID.genLongId();
        DynamicObject chatSessionDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        chatSessionDo.set("id", id);
        chatSessionDo.set("lastmessagetime", KDDateUtils.now());
        chatSessionDo.set("name", title);
        chatSessionDo.set("creator", UserServiceHelper.getCurrentUser("id"));
        chatSessionDo.set("assistantid", assistantId);
        chatSessionDo.set("chatsessionid", chatSessionId);
        // masterid reuses the id just generated, so the new record points to itself as its master.
        chatSessionDo.set("masterid", id);
        chatSessionDo.set("enable", enableEnum.getKeyStr());
        chatSessionDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
        chatSessionDo.set("org", userOrgId);
        chatSessionDo.set("createorg", userOrgId);
        chatSessionDo.set("useorg", userOrgId);
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] {chatSessionDo});
        // The add-new handler runs after the save whether or not the save returned anything.
        BaseDataServiceHelper.baseDataAddnewHandler(chatSessionDo, userOrgId);
        if (saveObjs != null && saveObjs.length > 0) {
            log.info("save success size: {}", saveObjs.length);
            chatSessionDTO = transChatSessionDTO(chatSessionDo);
        }
        else {
            log.info("save fail.");
        }

        return chatSessionDTO;
    }

    /**
     * Maps each session's primary key to its external chatsessionid. A null or empty input skips
     * the query and yields an empty map, and ids with no stored session are simply absent from the
     * result.
     */
    public static Map<Long,String> getSessionIdList(List<String> chatSessionIdList){
        Map<Long,String> map = new HashMap<>();
        if(CollectionUtils.isNotEmpty(chatSessionIdList)){
            DynamicObject[] doArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                    "id,chatsessionid",
                    new QFilter("chatsessionid", "in", chatSessionIdList).toArray());
            if(doArr!=null){
                for(DynamicObject dynamicObject:doArr){
                    map.put((Long)dynamicObject.getPkValue(),dynamicObject.getString("chatsessionid"));
                }
            }
        }
        return map;
    }

    /**
     * Looks a session up by its external string id and returns null when no record matches.
     */
    public static ChatSessionDTO getChatSession(String chatSessionId) {
        ChatSessionDTO chatSessionDTO = null;
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                new QFilter("chatsessionid", "=", chatSessionId).toArray());
        if (chatSessionDo != null) {
            chatSessionDTO = transChatSessionDTO(chatSessionDo);
        }
        return chatSessionDTO;
    }

    /**
     * Same as the string overload, but it matches on the numeric primary key.
     */
    public static ChatSessionDTO getChatSession(Long sessionId) {
        ChatSessionDTO chatSessionDTO = null;
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                new QFilter("id", "=", sessionId).toArray());
        if (chatSessionDo != null) {
            chatSessionDTO = transChatSessionDTO(chatSessionDo);
        }
        return chatSessionDTO;
    }

    /**
     * Sends one stored message to the client's chat page. Assistant messages are split into
     * streamed chunks, and any other type goes out as a single chunk. Each chunk is pushed as a
     * chat action, followed by one streamDone and then one waitingDone. If the user message is
     * cancelled partway, the text pushed so far is saved back and the method stops early.
     */
    public static void pushUserOrAssistantMessage(Context context, Message message){
        String contentTag = message.getContentTag();
        GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(contentTag);
        // A config that sets needPushMsg to false suppresses everything, including waitingDone. A
        // null config, or a message with no config, still gets pushed.
        if(gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()){
            return;
        }
        Skill skill = getSkill(message);
        // Only the ASSISTANT type is split into chunks, yet setStream(true) is applied to every
        // message type further down.
        boolean stream = ChatMessageTypeEnum.ASSISTANT.getId().intValue() == message.getType().intValue();
        //1.拆分content
        Run run = RunService.getRunById(message.getRunId());
        // An empty contentTag pushes nothing at all, not even waitingDone.
        if (StringUtils.isNotEmpty(contentTag)) {
            // 解析gaitag获取gaitag与内容映射
            List<String> tagAndContentList = AnnotationService.parseTagAndContentList(contentTag);
            if(CollectionUtils.isNotEmpty(tagAndContentList)){
                //拆分中替换gaitag内容
                for(int i=0;i<tagAndContentList.size();i++){
                    //用[gaitag]index[/gaitag] 替换原tag值
                    contentTag = StringUtils.replace(contentTag, tagAndContentList.get(i),
                            String.format("[gaitag]%s[/gaitag]",i));
                }
            }
            List<String> textList ;
            if (stream) {
                // Splitting works on the placeholder form; the original segments are put back per
                // chunk in the inner loop below.
                textList = TextSplitter.splitText(contentTag);
            } else {
                textList = Collections.singletonList(contentTag);
            }
            if (CollectionUtils.isNotEmpty(textList)) {
                //获取所有注解信息
                List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(message.getContentTag());
                String runId = StrUtils.longAsString(message.getRunId());
                // The task id is simply the run id for pushed messages.
                String taskId = runId;
                String messageId = StrUtils.longAsString(message.getMessageId());
                String runStepId = StrUtils.longAsString(message.getRunStepId());
                // A single DTO is reused for every chunk, and only its message and index change
                // between pushes.
                ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
                chatMessageDTO.setId(context.getChatSessionId());
                chatMessageDTO.setTaskId(taskId);
                chatMessageDTO.setMessageId(messageId);
                chatMessageDTO.setType(message.getType());
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(runStepId);
                chatMessageDTO.setStream(true);
                chatMessageDTO.setSkill(skill);
                chatMessageDTO.setAnnotations(annotationList);
                if(run!=null){
                    chatMessageDTO.setRunStatus(run.getRunStatus());
                }
                StringBuilder pushedMsgSb = new StringBuilder();
                // This is the same object as chatMessageDTO, not a copy, so the clearing done
                // after the loop acts on the DTO that carried the last chunk.
                ChatMessageDTO streamDoneMessageDTO = chatMessageDTO;
                int index = 0;
                for (int i = 0; i < textList.size(); i++) {
                    // Each chunk, including the first, waits a random 0 to 999 ms, because nextInt
                    // excludes the upper bound of 1000.
                    ThreadUtils.sleep(RandomUtils.nextInt(0, 1000));
                    // Cancellation is checked before each chunk by passing the run's message id to
                    // MessageService.userMessageCancelled. With no run, the check is skipped and
                    // every chunk is sent.
                    if (run != null && MessageService.userMessageCancelled(run.getMessageId())) {
                        log.info("user message cancelled : {}", run.getMessageId());
                        // 记录job中已推完内容记录
                        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(message.getMessageId(),
                                GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
                        // content_tag is overwritten with only the text pushed before cancelling.
                        // For example, if chunks "Hel" and "lo" are cancelled before the second
                        // one, the stored text becomes "Hel". The return then skips streamDone and
                        // waitingDone.
                        messageDo.set("content_tag", pushedMsgSb.toString());
                        SaveServiceHelper.save(new DynamicObject[] {messageDo });
                        return;
                    }

                    String text = textList.get(i);
                    // Parsing the chunk finds the placeholders that landed in it, because they use
                    // the same gaitag form that the parser recognises.
                    List<String> gaitagAndContentList = AnnotationService.parseTagAndContentList(text);
                    //拆分的消息体中如果gaitag存在同样gaitag,index替换原模版内容即可
                    if(CollectionUtils.isNotEmpty(gaitagAndContentList)){
                        for(int j=0;j<gaitagAndContentList.size();j++){
                            String gaitagAndContent = gaitagAndContentList.get(j);
                            //解析gaitag后的内容，获取gaitag内容中的index,即原内容列表索引定位
                            int gaitagIndex = Integer.parseInt(gaitagAndContent.replace("[gaitag]","").replace("[/gaitag]",""));
                            //用index找到替换索引
                            text = StringUtils.replace(text, gaitagAndContent, tagAndContentList.get(gaitagIndex));
                        }
                    }
                    chatMessageDTO.setMessage(text);
                    // The index is the running character offset of the restored text. With
                    // restored chunks of length 5 and 3, the indexes are 0 and 5, and the next
                    // chunk would start at 8.
                    chatMessageDTO.setIndex(index);
                    index += text.length();
                    WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(),
                            context.getGlobalSessionId(), ResultActionType.chat.name(), chatMessageDTO);
                    pushedMsgSb.append(text);
                }
                // streamDone keeps the ids, type, skill and run status, but carries no text, run
                // step id or annotations.
                streamDoneMessageDTO.setMessage(null);
                streamDoneMessageDTO.setRunStepId(null);
                streamDoneMessageDTO.setAnnotations(null);
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(),
                        context.getGlobalSessionId(), ResultActionType.streamDone.name(), streamDoneMessageDTO);
            }
            // waitingDone is sent whenever contentTag is non-empty, even if the splitter returned
            // no chunks and no streamDone went out.
            WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), context.getChatSessionId());
        }
    }

    /**
     * Chooses the process form when skillType equals PROCESS, ignoring case; any other value,
     * including null, loads from the agent form. The result is null when skillId is null, zero or
     * negative, or when no record is found. Only the AGENT type gets a picture URL.
     */
    private static Skill getSkill(Message message) {
        Skill skill = null;
        Long skillId = message.getSkillId();
        if(skillId!=null && skillId>0){
            String skillType = message.getSkillType();
            DynamicObject skillDo = null;
            if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {
                skillDo = BusinessDataServiceHelper.loadSingle(skillId,
                        GaiFormIdEnum.GAI_PROCESS.getId());
            }
            else {
                skillDo = BusinessDataServiceHelper.loadSingle(skillId,
                        GaiFormIdEnum.GAI_AGENT.getId());
            }
            if(skillDo!=null){
                skill = new Skill();
                skill.setId(String.valueOf(skillDo.getPkValue()));
                skill.setName(skillDo.getString("name"));
                skill.setType(Skill.getTypeByName(skillType));
                if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.AGENT.name())) {
                    skill.setPicture(AgentService.assemblyPictureWebUrl(skillDo.getString("picture")));
                }
            }
        }
        return skill;

    }

    /**
     * Builds the chat user from the current request context. The avatar is looked up for that
     * single user id, and the picture stays null if the returned map has no entry for it.
     */
    public static ChatUser getChatUser() {
        RequestContext rc = RequestContext.get();
        ChatUser chatUser = new ChatUser();
        chatUser.setUserId(StrUtils.longAsString(rc.getCurrUserId()));
        chatUser.setUserName(rc.getUserName());
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(rc.getCurrUserId()), true);
        chatUser.setPicture(userAvatarPathMap.get(rc.getCurrUserId()));
        return chatUser;
    }

    /**
     * Pages backwards through a session by descending id, then returns the page in ascending
     * order. An unknown chatSessionId returns an empty PageResult whose list is never set.
     */
    public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
        PageResult<ChatMessageDTO> pageResult = new PageResult<>();
        ChatSessionDTO chatSessionDTO = getChatSession(chatSessionId);
        if (chatSessionDTO != null) {
            long sessionId = Long.parseLong(chatSessionDTO.getSessionId());
            String searchKey = pageQuery.getSearchKey();
            int pageSize = pageQuery.getPageSize();
            Long lastMessageId = pageQuery.getLasId();

            // Only enabled USER, ASSISTANT and PROCESS messages are listed. RUNSTEP messages do
            // not appear as entries and are instead attached to their run by fillRunStepChatList.
            QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                    .and("sessionid", "=", sessionId)
                    .and("type", "in", Arrays.asList(new Long[] {ChatMessageTypeEnum.USER.getId(), ChatMessageTypeEnum.ASSISTANT.getId(),
                            ChatMessageTypeEnum.PROCESS.getId()}));
            if (StringUtils.isNotEmpty(searchKey)) {
                // The search key is wrapped in % on both sides and matched against the name field.
                qFilter.and("name", "like", "%" + searchKey + "%");
            }
            if(lastMessageId!=null && lastMessageId>0){
                // lastMessageId is the paging cursor, so only messages with a smaller, older id
                // are loaded.
                qFilter.and("id","<", lastMessageId);
            }

            // One extra row is loaded to detect a further page, and a pageSize of -1 is passed
            // through unchanged. For example, pageSize 10 loads up to 11 rows; if 11 come back,
            // hasMore is set and the 11th, oldest row is dropped.
            int loadPageSize = pageSize == -1 ? pageSize : pageSize + 1;
            DynamicObject[] chatMessageDoArr =
                BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                    "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus",
                    qFilter.toArray(), "id desc", loadPageSize);
            List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(chatSessionId, chatMessageDoArr);
            if(CollectionUtils.isNotEmpty(chatMessageDTOList)){
                if(pageSize!=-1){
                    if(chatMessageDTOList.size()>pageSize){
                        pageResult.setHasMore(true);
                        chatMessageDTOList = chatMessageDTOList.subList(0, chatMessageDTOList.size()-1);
                    }
                }
                // fillRunInfo and fillRunStepChatList each call Long.parseLong on every DTO's
                // runId, so every DTO here must carry a numeric run id string.
                fillFeedback(chatMessageDTOList);
                fillRunInfo(chatMessageDTOList);
                fillRunStepChatList(chatMessageDTOList);
                //填入skill信息
                fillSkillInfo(chatMessageDTOList);
            }
            // 基于chatMsgId升序排列返回的列表
            chatMessageDTOList = chatMessageDTOList.stream().sorted(
                Comparator.comparingLong(chatMessageDTO -> Long.parseLong(chatMessageDTO.getMessageId())))
                .collect(Collectors.toList());
            pageResult.setList(chatMessageDTOList);
        }
        return pageResult;
    }

    /**
     * Returns every enabled message in the given sessions created after startTime, or all of them
     * when startTime is null, ascending by id and without paging. ASSISTANT and PROCESS messages
     * are included in any status, while USER messages are included only once their msgstatus is
     * completed. Only feedback and run info are filled in, and the DTO id is null because no chat
     * session id is passed.
     */
    public static List<ChatMessageDTO> getChatMessageList(Set<Long> sessionIdList, Date startTime) {
        QFilter userTypeQFilter = new QFilter("type", "=", ChatMessageTypeEnum.USER.getId())
                .and("msgstatus", "=", RunStepStatusEnum.COMPLETED.getId());
        QFilter typeQFilter = new QFilter("type", "in", Arrays.asList(new Long[]{ChatMessageTypeEnum.ASSISTANT.getId(), ChatMessageTypeEnum.PROCESS.getId()}))
                .or(userTypeQFilter);
        QFilter qFilter = new QFilter("sessionid", "in", sessionIdList)
                .and("enable", "=", EnableEnum.YES.getKeyStr())
                .and(typeQFilter);
        if (startTime != null) {
            qFilter.and("createtime", ">", startTime);
        }

        DynamicObject[] chatMessageDoArr =
                BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                        "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus",
                        qFilter.toArray(), "id asc");
        List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(null, chatMessageDoArr);
        if(CollectionUtils.isNotEmpty(chatMessageDTOList)){
            fillFeedback(chatMessageDTOList);
            fillRunInfo(chatMessageDTOList);
        }
        return chatMessageDTOList;
    }

    /**
     * Swaps each DTO's id-and-type skill stub for a fully loaded skill, running at most one batch
     * query per type. Stubs whose record is not found stay as they are.
     */
    private static List<ChatMessageDTO> fillSkillInfo(List<ChatMessageDTO> chatMessageDTOList) {
        if(CollectionUtils.isNotEmpty(chatMessageDTOList)){
            List<Long> processIdList = new ArrayList<>(10);
            List<Long> agentIdList = new ArrayList<>(10);
            // 分类处理， 一批批查询有效性和关联数据
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                Skill skill = chatMessageDTO.getSkill();
                if(skill!=null && skill.getType()!=null) {
                    Skill.Type type = skill.getType();
                    // A PROCESS skill goes to the process list, and every other non-null type goes
                    // to the agent list. Skills with a null type are never queried.
                    if (StringUtils.equalsIgnoreCase(type.name(), Skill.Type.PROCESS.name())) {
                        processIdList.add(Long.parseLong(skill.getId()));
                    }
                    else {
                        agentIdList.add(Long.parseLong(skill.getId()));
                    }
                }
            }
            // 同id+type可能重复
            Map<String, Skill> skillMap = new HashMap<>(10);
            if (CollectionUtils.isNotEmpty(processIdList)) {
                DynamicObject[] processDoArr =
                    BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name",
                        new QFilter("id", "in", processIdList).toArray());
                if (processDoArr != null) {
                    for (DynamicObject processDo : processDoArr) {
                        Skill skill = new Skill();
                        skill.setId(String.valueOf(processDo.getPkValue()));
                        skill.setName(processDo.getString("name"));
                        skill.setType(Skill.Type.PROCESS);
                        // Keys combine id and type name, for example "42_PROCESS", so that a
                        // process and an agent sharing the same numeric id do not collide.
                        skillMap.put(String.format("%s_%s", skill.getId(), skill.getType().name()), skill);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(agentIdList)) {
                DynamicObject[] agentDoArr =
                    BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), "id,number,name,picture",
                        new QFilter("id", "in", agentIdList).toArray());
                if (agentDoArr != null) {
                    for (DynamicObject agentDo : agentDoArr) {
                        Skill skill = new Skill();
                        skill.setId(String.valueOf(agentDo.getPkValue()));
                        skill.setName(agentDo.getString("name"));
                        skill.setType(Skill.Type.AGENT);
                        skill.setPicture(AgentService.assemblyPictureWebUrl(agentDo.getString("picture")));
                        skillMap.put(String.format("%s_%s", skill.getId(), skill.getType().name()), skill);
                    }
                }
            }
            if (skillMap != null) {
                for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                    Skill skill = chatMessageDTO.getSkill();
                    if (skill != null) {
                        String skillId = skill.getId();
                        String skillType = "";
                        Skill.Type type = skill.getType();
                        if (type != null) {
                            skillType = type.name();
                        }
                        // A stub with a null type builds a key such as "42_", which no loaded
                        // skill uses, so that stub is left unchanged.
                        String key = String.format("%s_%s", skillId, skillType);
                        skill = skillMap.get(key);
                        if (skill != null) {
                            chatMessageDTO.setSkill(skill);
                        }
                    }
                }
            }
        }
        return chatMessageDTOList;
    }

    /**
     * Loads the feedback for all listed messages in one query and attaches it by message id.
     * Messages without feedback are explicitly given null. If several feedback rows point at the
     * same message, the last one loaded replaces the earlier ones in the map.
     */
    private static List<ChatMessageDTO> fillFeedback(List<ChatMessageDTO> chatMessageDTOList) {
        if(CollectionUtils.isNotEmpty(chatMessageDTOList)){
            List<Long> messageIdList = chatMessageDTOList.stream()
                .map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getMessageId()))
                .collect(Collectors.toList());
            DynamicObject[] feedbackDoArr =
                BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MSG_FEEDBACK.getId(),
                    "id,chatmessageid,type,content",
                    new QFilter("chatmessageid", "in", messageIdList).toArray());
            Map<String, Feedback> messageIdFeedbackMap = new HashMap<>();
            if (feedbackDoArr != null && feedbackDoArr.length > 0) {
                for (DynamicObject feedbackDo : feedbackDoArr) {
                    String messageId = StrUtils.longAsString(feedbackDo.getLong("chatmessageid"));
                    Feedback feedback = new Feedback();
                    feedback.setFeedbackId(StrUtils.longAsString((Long) feedbackDo.getPkValue()));
                    feedback.setType(feedbackDo.getInt("type"));
                    feedback.setContent(feedbackDo.getString("content"));
                    feedback.setMessageId(messageId);
                    messageIdFeedbackMap.put(messageId, feedback);
                }
            }
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                Feedback feedback = messageIdFeedbackMap.get(chatMessageDTO.getMessageId());
                chatMessageDTO.setFeedback(feedback);
            }
        }
        return chatMessageDTOList;
    }

    /**
     * Returns the first RUNSTEP message found for the run step, in whatever order the load returns
     * with no sort given, or null if there is none. The DTO id is set to the chatSessionId
     * supplied by the caller.
     */
    public static ChatMessageDTO getRunStepMessageByRunStepId(String chatSessionId, Long runStepId) {
        QFilter qFilter = new QFilter("runstepid", "=", runStepId)
            .and("type", "=", ChatMessageTypeEnum.RUNSTEP.getId());
        DynamicObject[] chatMessageDoArr =
            BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus",
                qFilter.toArray());
        List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(chatSessionId,chatMessageDoArr);
        return CollectionUtils.isNotEmpty(chatMessageDTOList)?chatMessageDTOList.get(0):null;
    }

    // 填入Run相关信息，例如运行状态
    private static List<ChatMessageDTO> fillRunInfo(List<ChatMessageDTO> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            Set<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId()))
                .collect(Collectors.toSet());
            Map<Long, Run> idRunMap = RunService.getIdRunMap(runIdList);
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                // 无运行记录时运行状态为已完成
                if(StringUtils.isEmpty(chatMessageDTO.getRunId()) || StringUtils.equalsIgnoreCase(chatMessageDTO.getRunId(),"0")){
                    chatMessageDTO.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
                }
                String runId = chatMessageDTO.getRunId();
                if(StringUtils.isNotEmpty(runId)){
                    Run run = idRunMap.get(Long.parseLong(runId));
                    if (run != null) {
                        chatMessageDTO.setRunStatus(run.getRunStatus());
                        String metadataTag = run.getMetadataTag();
                        // 分析主体消息补全运行追踪记录
                        if (ChatMessageTypeEnum.ASSISTANT.getId().equals(chatMessageDTO.getType())
                            && StringUtils.isNotEmpty(metadataTag)) {
                            JSONObject metadataTagJo = JSONObject.parseObject(metadataTag);
                            JSONArray traceJa = metadataTagJo.getJSONArray("trace");
                            chatMessageDTO.setTrace(traceJa);
                        }
                    }
                }
            }
        }
        return chatMessageDTOList;
    }

    // 填入运行步骤聊天消息相关信息，关联注解记录，关联运行记录，关联运行状态
    private static List<ChatMessageDTO> fillRunStepChatList(List<ChatMessageDTO> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            List<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId()))
                .collect(Collectors.toList());
            List<RunStepMessage> runStepMessageList = new ArrayList<>();
            // 获取有效运行步骤消息与注解
            QFilter qFilter = new QFilter("type", "=", ChatMessageTypeEnum.RUNSTEP.getId())
                .and("runid", "in", runIdList);
            DynamicObject[] chatMessageDoArr =
                BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                    "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus",
                    qFilter.toArray(), "id asc");
            if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
                // The set removes duplicate run step ids before the single batch lookup in
                // RunService.getIdRunStepMap.
                Set<Long> runStepIdList = new HashSet<>(chatMessageDoArr.length);
                for (DynamicObject chatMessageDo : chatMessageDoArr) {
                    runStepIdList.add(chatMessageDo.getLong("runstepid"));
                }
                Map<Long, RunStep> idRunStepMap = RunService.getIdRunStepMap(runStepIdList);
                // 运行步骤指定类型消息中注解信息
                for (DynamicObject chatMessageDo : chatMessageDoArr) {
                    Long runStepId = chatMessageDo.getLong("runstepid");
                    RunStep runStep = idRunStepMap.get(runStepId);
                    if (runStep != null) {
                        RunStepMessage runStepMessage = new RunStepMessage();
                        String message = chatMessageDo.getString("content_tag");
                        runStepMessage.setMessage(message);
                        List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(message);
                        runStepMessage.setAnnotations(annotationList);
                        runStepMessage.setStepStatus(runStep.getStepStatus());
                        runStepMessage.setMessageId(StrUtils.longAsString((Long)chatMessageDo.getPkValue()));
                        runStepMessage.setStream(Boolean.FALSE);
                        runStepMessage.setRunStepId(StrUtils.longAsString(runStepId));
                        runStepMessage.setStepType(runStep.getType());
                        // The step type name is filled with the raw step type value, not a
                        // separate label.
                        runStepMessage.setStepTypeName(runStep.getType());
                        runStepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(
                            chatMessageDo.getDate("createtime")
                        ));
                        // The run id string is produced by the same longAsString conversion that
                        // transChatMessageDTOList uses, so the grouping keys match the DTOs' runId
                        // strings.
                        runStepMessage.setRunId(StrUtils.longAsString(chatMessageDo.getLong("runid")));
                        runStepMessage.setTaskId(runStepMessage.getRunId());
                        runStepMessage.setType(chatMessageDo.getLong("type"));
                        runStepMessageList.add(runStepMessage);
                    }
                }
            }
            // groupingBy keeps the order in which items are met, so each run's list stays
            // ascending by message id.
            Map<String, List<RunStepMessage>> runIdRunStepMessageListMap = runStepMessageList.stream()
                .collect(Collectors.groupingBy(RunStepMessage::getRunId));
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                List<RunStepMessage> list = runIdRunStepMessageListMap.get(chatMessageDTO.getRunId());
                chatMessageDTO.setRunStepMessageList(list);
            }
        }
        return chatMessageDTOList;
    }

    /**
     * Converts rows to DTOs in array order, and a null or empty array yields an empty list. The
     * skill is only an id-and-type stub here, and fillSkillInfo later fills in the name and
     * picture.
     */
    private static List<ChatMessageDTO> transChatMessageDTOList(String chatSessionId, DynamicObject[] chatMessageDoArr) {
        int length = chatMessageDoArr != null ? chatMessageDoArr.length : 0;
        List<ChatMessageDTO> chatMessageDTOList = new ArrayList<>(length);
        if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
            for (DynamicObject chatMessageDo : chatMessageDoArr) {
                long messageId = (Long) chatMessageDo.getPkValue();
                long sessionId = chatMessageDo.getLong("sessionid");
                String contentTag = chatMessageDo.getString("content_tag");
                String configTag = chatMessageDo.getString("config_tag");
                ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
                chatMessageDTO.setSessionId(StrUtils.longAsString(sessionId));
                chatMessageDTO.setMessageId(StrUtils.longAsString(messageId));
                chatMessageDTO.setMessage(contentTag);
                String runId = StrUtils.longAsString(chatMessageDo.getLong("runid"));
                chatMessageDTO.setTaskId(runId);
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(StrUtils.longAsString(chatMessageDo.getLong("runstepid")));
                // The id is whatever chatSessionId the caller passed, so it is null for
                // getChatMessageList.
                chatMessageDTO.setId(chatSessionId);
                chatMessageDTO.setAssistantId(StrUtils.longAsString(chatMessageDo.getLong("assistantid")));
                chatMessageDTO.setStream(false);
                String runStatus = chatMessageDo.getString("msgstatus");
                // The cancelled flag is set when msgstatus equals the CANCELLED id, ignoring case.
                chatMessageDTO.setCancelled(StringUtils.equalsIgnoreCase(runStatus, RunStepStatusEnum.CANCELLED.getId()));
                // 补全skill信息
                Long skillId = chatMessageDo.getLong("skillid");
                if(skillId!=null && skillId>0){
                    String skillType = chatMessageDo.getString("skilltype");
                    Skill skill = new Skill();
                    skill.setId(String.valueOf(skillId));
                    Skill.Type type = Skill.getTypeByName(skillType);
                    skill.setType(type);
                    chatMessageDTO.setSkill(skill);
                }
                chatMessageDTO.setType(chatMessageDo.getLong("type"));
                // 解析消息中的注解信息
                List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(contentTag);
                chatMessageDTO.setAnnotations(annotations);
                if (StringUtils.isNotEmpty(configTag)) {
                    // When config_tag is present, it must parse as a JSON object. A non-empty
                    // taskId inside it replaces the default task id, which was the run id.
                    JSONObject configJo = JSON.parseObject(configTag);
                    chatMessageDTO.setConfig(configJo);
                    String taskId = configJo.getString("taskId");
                    if(StringUtils.isNotEmpty(taskId)){
                        chatMessageDTO.setTaskId(taskId);
                    }
                }
                Date createTime = chatMessageDo.getDate("createtime");
                if (createTime != null) {
                    chatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
                }
                chatMessageDTOList.add(chatMessageDTO);
            }
        }
        return chatMessageDTOList;
    }

    /**
     * Lists the current user's enabled sessions that have a name and a last message time, newest
     * activity first. The cursor is a session primary key whose lastmessagetime becomes a strict
     * upper bound, so sessions with exactly that time are not on the next page. The same
     * one-extra-row check as in message paging sets hasMore, and with no rows the list is left
     * unset.
     */
    public static PageResult<ChatSessionDTO> getChatSessionPage(PageQuery pageQuery) {
        RequestContext rc = RequestContext.get();
        String searchKey = pageQuery.getSearchKey();
        int pageSize = pageQuery.getPageSize();
        Long lastSessionId = pageQuery.getLasId();
        PageResult<ChatSessionDTO> pageResult = new PageResult<>();
        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        qFilter.and("creator", "=", rc.getCurrUserId());
        qFilter.and("lastmessagetime", "is not null", null);
        qFilter.and("name", "is not null", null);
        if (StringUtils.isNotEmpty(searchKey)) {
            qFilter.and("name", "like", "%" + searchKey + "%");
        }
        if(lastSessionId!=null && lastSessionId>0){
            // The cursor session must exist, because its date is read from the loaded record
            // without a null check.
            DynamicObject lastSessionDo = BusinessDataServiceHelper.loadSingle(lastSessionId,
                GaiFormIdEnum.GAI_CHAT_SESSION.getId());
            qFilter.and("lastmessagetime", "<", lastSessionDo.getDate("lastmessagetime"));
        }
        int loadPageSize = pageSize==-1?pageSize:pageSize+1;
        DynamicObject[] chatSessionDoArr =
            BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                "id,creator,assistantid,chatsessionid,name,createtime,modifytime,lastmessagetime",
                qFilter.toArray(), String.format("%s desc", "lastmessagetime"), loadPageSize);
        if(chatSessionDoArr!=null && chatSessionDoArr.length>0){
            List<ChatSessionDTO> chatSessionDTOList = new ArrayList<>(chatSessionDoArr.length);
            for(DynamicObject chatSessionDo:chatSessionDoArr){
                ChatSessionDTO chatSessionDTO = transChatSessionDTO(chatSessionDo);
                chatSessionDTOList.add(chatSessionDTO);
            }
            if(pageSize!=-1){
                if(chatSessionDTOList.size()>pageSize){
                    pageResult.setHasMore(true);
                    chatSessionDTOList = chatSessionDTOList.subList(0, chatSessionDTOList.size()-1);
                }
            }
            pageResult.setList(chatSessionDTOList);
        }
        return pageResult;
    }

    /**
     * Maps a session record to its DTO. Id holds the external chatsessionid and sessionId holds
     * the primary key as a string. The user id falls back to 0 when there is no creator reference,
     * and each timestamp is formatted only when it is present.
     */
    @NotNull
    private static ChatSessionDTO transChatSessionDTO(DynamicObject chatSessionDo) {
        ChatSessionDTO chatSessionDTO = new ChatSessionDTO();
        chatSessionDTO.setId(chatSessionDo.getString("chatsessionid"));
        chatSessionDTO.setAssistantId(StrUtils.longAsString(chatSessionDo.getLong("assistantid")));
        chatSessionDTO.setSessionId(StrUtils.longAsString((long) chatSessionDo.getPkValue()));
        chatSessionDTO.setTitle(chatSessionDo.getString("name"));
        DynamicObject creatorDo = chatSessionDo.getDynamicObject("creator");
        chatSessionDTO.setUserId(StrUtils.longAsString(creatorDo!=null?(long) creatorDo.getPkValue():0));
        Date createTime = chatSessionDo.getDate("createtime");
        Date modifyTime = chatSessionDo.getDate("modifytime");
        Date lastMessageTime = chatSessionDo.getDate("lastmessagetime");
        if(lastMessageTime!=null){
            chatSessionDTO.setLastMessageTime(KDDateFormatUtils.getDateTimeFormat().format(lastMessageTime));
        }
        if(createTime!=null){
            chatSessionDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
        }
        if(modifyTime!=null){
            chatSessionDTO.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTime));
        }
        return chatSessionDTO;
    }

    /**
     * Accepts one or more message ids separated by commas and stores one feedback record per
     * message, updating the existing record or creating one with the current user as creator. Type
     * and content are overwritten each time. The result has one entry per successful save, so
     * "11,12" produces two records and two entries. The method returns null when messageId is
     * empty.
     */
    public static List<Feedback> saveChatMsgFeedback(Feedback feedback) {
        List<Feedback> feedbackList = null;
        String reqMessageId = feedback.getMessageId();
        if(StringUtils.isNotEmpty(reqMessageId)){
            String[] messageIdArr = StringUtils.split(reqMessageId, ",");
            feedbackList = new ArrayList<>(messageIdArr.length);
            for(String messageIdStr : messageIdArr){
                // Each element of the split is converted on its own, and the original string is
                // kept for the returned messageId.
                long messageId = StrUtils.stringToLong(messageIdStr);
                DynamicObject feedbackDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MSG_FEEDBACK.getId(),
                    new QFilter("chatmessageid", "=", messageId).toArray());
                if (feedbackDo == null) {
                    feedbackDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_MSG_FEEDBACK.getId());
                    feedbackDo.set("creatorid", RequestContext.get().getCurrUserId());
                }
                feedbackDo.set("chatmessageid", messageId);
                feedbackDo.set("type", feedback.getType());
                feedbackDo.set("content", feedback.getContent());
                Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] {feedbackDo});
                if (saveObjs != null && saveObjs.length > 0) {
                    // The JSON round trip makes a separate copy for each message, so setting its
                    // messageId and feedbackId changes neither the caller's object nor earlier
                    // entries.
                    Feedback saved = JSON.parseObject(JSON.toJSONString(feedback), Feedback.class);
                    saved.setMessageId(messageIdStr);
                    saved.setFeedbackId(StrUtils.longAsString((Long) feedbackDo.getPkValue()));
                    feedbackList.add(saved);
                    log.info("save success size: {}", saveObjs.length);
                }
                else {
                    log.info("save fail.");
                }
            }
        }
        return feedbackList;
    }

    /**
     * Wraps the user message, chat session id and agent record into an AgentChatMessage and
     * returns whatever HandlerFactory.runHandler produces for it.
     */
    public static Result startAgentChat(Context context, Message userMessage, DynamicObject editAgentDo) {
        AgentChatMessage agentChatMessage = new AgentChatMessage();
        agentChatMessage.setUserMessage(userMessage);
        agentChatMessage.setChatSessionId(context.getChatSessionId());
        agentChatMessage.setEditAgentDo(editAgentDo);
        return HandlerFactory.runHandler(context, agentChatMessage);
    }

    /**
     * The order matters: the user message is marked cancelled first, which is the state the
     * streaming loop in pushUserOrAssistantMessage polls between chunks. Only after that is the
     * cancel request sent over the socket.
     */
    public static void agentCancel(String chatSessionId, long runId) {
        // 更新用户发送消息状态为已取消、用于异步执行任务获取消息状态判断
        MessageService.updateUserMessage2Cancelled(chatSessionId);
        String requestId = UUID.randomUUID().toString();
        AgentCancel agentCancel = new AgentCancel();
        agentCancel.setChatSessionId(chatSessionId);
        agentCancel.setRunId(runId);
        WsRequestParams wsRequestParams = new WsRequestParams("request.agent.cancel", requestId, agentCancel);
        // One watch socket service is cached per chat session in the shared static map. It is
        // created and stored on first use and reused by later cancels for that session.
        AgentMsgWatchWebSocketService agentMsgWatchWebSocketService = AgentConstants.agentMsgWatchWebSocketServiceMap.get(chatSessionId);
        if (agentMsgWatchWebSocketService == null) {
            agentMsgWatchWebSocketService = new AgentMsgWatchWebSocketService();
            AgentConstants.agentMsgWatchWebSocketServiceMap.put(chatSessionId, agentMsgWatchWebSocketService);
        }
        agentMsgWatchWebSocketService.sendMsg(chatSessionId, wsRequestParams);
    }

}
