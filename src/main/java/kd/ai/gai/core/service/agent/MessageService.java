/*
 * Saves, loads and reports the chat messages of agent sessions through the platform's ORM helpers.
 * insertMessage takes the assistant from the cached flow context, builds a Message in
 * saveMessageInfo and hands it to saveMessage. saveMessage skips writing when the run's user
 * message was cancelled, opens a run for each new user message, fills the skill and creator
 * fields, then saves. After a successful save it links run-step messages, marks the latest user
 * message completed on an assistant reply, and on a background thread updates the session time and
 * chat history. The read methods rebuild Message objects, chat item lists or an API view of an
 * assistant reply.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.dto.agent.MessageDTO;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.GaiTableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MessageService {

    private static final Log log = LogFactory.getLog(MessageService.class);


    /**
     * Returns true only when a message record with this id exists and its msgstatus equals the
     * cancelled status, ignoring case. Checking existence first means an unknown id yields false
     * and is never loaded.
     */
    public static boolean userMessageCancelled(Long userMessageId) {
        if (QueryServiceHelper.exists(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), userMessageId)) {
            DynamicObject userMessageDo = BusinessDataServiceHelper.loadSingle(userMessageId, GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            if (StringUtils.equalsIgnoreCase(userMessageDo.getString("msgstatus"), RunStepStatusEnum.CANCELLED.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the user-type message with the highest id in the session, narrowed to one run when
     * runId is given, then reloads it in full through getMessageById. It returns null when nothing
     * matches. The session must be known to ChatService, because its numeric session id is read
     * without a null check.
     */
    public static Message getLastUserMessage(String chatSessionId, Long runId) {
        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);
        Message message = null;
        QFilter qFilter = new QFilter("sessionid", "=", Long.parseLong(chatSessionDTO.getSessionId()))
                .and("type", "=", ChatMessageTypeEnum.USER.getId());
        if(runId!=null) {
            qFilter.and("runid", "=", runId);
        }

        // Only the id column is fetched, and the limit of one with "id desc" keeps just the top
        // row; the full record is loaded afterwards.
        DynamicObject[] messageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id", qFilter.toArray(), "id desc", 1);
        if (messageDoArr != null && messageDoArr.length > 0) {
            message = getMessageById((Long)messageDoArr[0].getPkValue());
        }
        return message;
    }

    /**
     * Copies each stored column into a new Message, or returns null when no record loads. The user
     * id comes from the primary key of the referenced creator object and stays null when that
     * reference is empty.
     */
    public static Message getMessageById(long messageId) {
        Message message = null;
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(messageId, GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        if (messageDo != null) {
            message = new Message();
            message.setMessageId((Long)messageDo.getPkValue());
            message.setSkillId(messageDo.getLong("skillid"));
            message.setRunId(messageDo.getLong("runid"));
            DynamicObject creatorDo = messageDo.getDynamicObject("creatorid");
            message.setUserId(creatorDo!=null?(Long)creatorDo.getPkValue():null);
            message.setSkillSrc(messageDo.getString("skillsrc"));
            message.setSkillType(messageDo.getString("skilltype"));
            message.setConfigTag(messageDo.getString("config_tag"));
            message.setRunStepId(messageDo.getLong("runstepid"));
            message.setContentTag(messageDo.getString("content_tag"));
            message.setSessionId(messageDo.getLong("sessionid"));
            message.setAssistantId(messageDo.getLong("assistantid"));
            message.setCreateTime(messageDo.getDate("createtime"));
            message.setType(messageDo.getLong("type"));
            message.setEnable(messageDo.getString("enable"));
            message.setMsgStatus(messageDo.getString("msgstatus"));
        }
        return message;
    }

    /**
     * Passes messageId 0 so saveMessageInfo never reuses a stored record and saveMessage always
     * creates a new one. The flow context must exist for this session id. When it has no
     * assistant, assistantId stays 0, and saveMessage then leaves the assistantid column unset.
     */
    public static Message insertMessage(String chatSessionId, String content, String config, Skill skill, ChatMessageTypeEnum chatMessageType, EnableEnum enable) {
        Context context = FlowCacheData.getContext(chatSessionId);
        long assistantId = 0L;
        if(context.getAssistant()!=null) {
            assistantId = context.getAssistant().getId();
        }
        Message message = MessageService.saveMessageInfo(chatSessionId, 0L, assistantId, chatMessageType, content, config, enable, skill);
        return message;
    }

    /**
     * Builds the Message that saveMessage persists. If ChatService has no session for this id, one
     * is created first, using the content as its input. An empty user id on the session becomes 0.
     */
    private static Message saveMessageInfo(String chatSessionId, Long messageId, Long assistantId, ChatMessageTypeEnum chatMessageTypeEnum, String contentTag, String configTag, EnableEnum enableEnum, Skill skill) {
        Message message = new Message();

        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);
        if (chatSessionDTO == null) {
            chatSessionDTO = ChatService.saveChatSession(chatSessionId, contentTag, assistantId, enableEnum);
        }
        if (chatSessionDTO != null) {
            message.setSessionId(Long.parseLong(chatSessionDTO.getSessionId()));
            String userId = chatSessionDTO.getUserId();
            message.setUserId(StringUtils.isNotEmpty(userId) ? Long.parseLong(userId) : 0L);
        }

        DynamicObject chatMessageDo = null;
        // An existing record is reused only when a positive id loads one. The createTime set here
        // is later replaced by the save time that saveMessage writes.
        if (messageId != null && messageId > 0) {
            chatMessageDo = BusinessDataServiceHelper.loadSingle(messageId, GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            if (chatMessageDo != null) {
                message.setMessageId(messageId);
                message.setCreateTime(KDDateUtils.now());
            }
        }
        message.setEnable(enableEnum.getKeyStr());
        message.setType(chatMessageTypeEnum.getId());
        message.setContentTag(contentTag);
        message.setAssistantId(assistantId);
        message.setConfigTag(configTag);
        if (skill != null) {
            // The skill id string is parsed as a long: an empty string gives null, and a
            // non-numeric string throws NumberFormatException.
            message.setSkillId(StringUtils.isNotEmpty(skill.getId())?Long.valueOf(Long.parseLong(skill.getId())):null);
            message.setSkillType(skill.getType()!=null?skill.getType().name():null);
            message.setSkillSrc(skill.getSkillSrc()!=null?skill.getSkillSrc().getId():null);
        }

        message = MessageService.saveMessage(chatSessionId, message);
        return message;
    }

    /**
     * Deserializes the user message's config JSON. A null or empty tag yields a default
     * MessageConfig, so callers get an object in both cases.
     */
    public static MessageConfig getMessageConfig(Message userMessage) {
        String configTag = userMessage.getConfigTag();
        if(StringUtils.isNotEmpty(configTag)) {
            return JSONObject.parseObject(configTag, MessageConfig.class);
        }
        return new MessageConfig();
    }

    /**
     * Inserts or updates one message record and returns the Message with its stored id, create
     * time and processed content. Call order after saving matters: the run-step link and
     * user-message completion run synchronously, while the session time and chat history are
     * updated asynchronously.
     */
    public static Message saveMessage(String chatSessionId, Message message) {

        Long runId = message.getRunId();
        // If the message belongs to a run whose user message is already cancelled, nothing is
        // written. The Message comes back unchanged, so a new message keeps an empty id.
        if(runId!=null && runId > 0) {
            Run run = RunService.getRunById(message.getRunId());
            if(userMessageCancelled(run.getMessageId())) {
                log.info("user message cancelled : {}", run.getMessageId());
                return message;
            }
        }

        Context context = FlowCacheData.getContext(chatSessionId);
        DynamicObject chatMessageDo = null;
        Long messageId = message.getMessageId();
        if (messageId != null && messageId > 0) {
            chatMessageDo = BusinessDataServiceHelper.loadSingle(messageId, GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        }
        // For a new record the id is generated before saving so that a new user message's run can
        // point at it. Each new user message gets a fresh run id and an in-progress Run, and that
        // Run is saved before the message itself.
        if (chatMessageDo == null) {
            chatMessageDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            long id = ID.genLongId();
            chatMessageDo.set("id", id);
            if (message.getType().intValue() == ChatMessageTypeEnum.USER.getId().longValue()) {
                runId = ID.genLongId();
                message.setRunId(runId);
                Run run = new Run();
                run.setSessionId(message.getSessionId());
                run.setMessageId(id);
                run.setStartedAt(KDDateUtils.now());
                run.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId());
                run.setRunId(runId);
                RunService.saveRun(run);
            }
        }
        // Each optional column is written only when its value is positive or non-empty. Updating
        // an existing record therefore keeps stored values for any fields this Message leaves
        // empty.
        if (message.getAssistantId() != null && message.getAssistantId() > 0) {
            chatMessageDo.set("assistantid", message.getAssistantId());
        }
        if (message.getRunId() != null && message.getRunId() > 0) {
            chatMessageDo.set("runid", message.getRunId());
        }
        if (message.getType() != null) {
            chatMessageDo.set("type", message.getType());
        }
        if (message.getSessionId() != null && message.getSessionId() > 0) {
            chatMessageDo.set("sessionid", message.getSessionId());
        }
        if (message.getRunStepId() != null && message.getRunStepId() > 0) {
            chatMessageDo.set("runstepid", message.getRunStepId());
        }
        if (message.getConfigTag() != null && StringUtils.isNotEmpty(message.getConfigTag())) {
            chatMessageDo.set("config_tag", message.getConfigTag());
        }

        // enable is always written, even when null, and the content step below may still override
        // it.
        chatMessageDo.set("enable", message.getEnable());

        // The content is rewritten by AnnotationService with the chat session id appended. The
        // stored text is copied back into the Message so the caller sees what was saved.
        if (message.getContentTag() != null && StringUtils.isNotEmpty(message.getContentTag())) {
            String contentTag = message.getContentTag();
            contentTag = AnnotationService.parseTagAndAppendChatSessionId(contentTag, chatSessionId, message.getSessionId());
            chatMessageDo.set("content_tag", contentTag);
            message.setContentTag(contentTag);

            GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(contentTag);
            // A parsed config that disables pushing forces enable to NO, replacing the value the
            // Message carried.
            if(gaiMsgConfig!=null && ! gaiMsgConfig.getNeedPushMsg()) {
                chatMessageDo.set("enable", EnableEnum.NO.getKeyStr());
            }
        }
        if (message.getSkillId() != null && message.getSkillId() > 0) {
            chatMessageDo.set("skillid", message.getSkillId());
        }
        if (message.getSkillType() != null && StringUtils.isNotEmpty(message.getSkillType())) {
            chatMessageDo.set("skilltype", message.getSkillType());
        }
        if (message.getSkillSrc() != null && StringUtils.isNotEmpty(message.getSkillSrc())) {
            chatMessageDo.set("skillsrc", message.getSkillSrc());
        }

        // For assistant and run-step messages, this replaces the skill, assistant and creator
        // columns set above with values derived from the run's user message. The creatorid line
        // that follows runs afterwards, so the Message's own user id is what ends up stored.
        fillSkillInfoForAssistantMessage(message, chatMessageDo, context);
        chatMessageDo.set("creatorid", message.getUserId());
        // createtime is reset to the current time on every save, including updates of an existing
        // record.
        chatMessageDo.set("createtime", KDDateUtils.now());

        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatMessageDo});
        // Success is judged only by a non-empty array returned from the save. On failure nothing
        // is linked or updated, and the Message is returned without a new id.
        if (saveObjs != null && saveObjs.length > 0) {
            message.setMessageId((Long)chatMessageDo.getPkValue());
            log.info("saveMessage messageId:{}", message.getMessageId());
            message.setCreateTime(chatMessageDo.getDate("createtime"));

            // 回填到runstep
            updateMessageIdToRunStep(message);
            // An assistant reply marks the session's highest-id user message as completed, which
            // userMessageCancelled and the status readers then see.
            if (message.getType().longValue() == ChatMessageTypeEnum.ASSISTANT.getId().longValue()) {
                updateUserMessage2Completed(chatSessionId);
            }
            // A local copy is taken because chatMessageDo is reassigned above and so cannot be
            // captured by the lambda. The session time and chat history updates run on another
            // thread and may finish after this method returns.
            DynamicObject finalChatMessageDo = chatMessageDo;
            ThreadUtils.execute(()->{

                updateLastMessageTime(finalChatMessageDo);
                saveChatItem(chatSessionId, finalChatMessageDo);
            });

            log.info("save success size: {}", saveObjs.length);
        } else {
            log.info("sync fail.");
        }
        return message;
    }

    /**
     * Applies only to assistant and run-step messages that have a run and a loadable user message.
     * The context's current skill is written first, then overridden by the user message's skill
     * when its skillid is positive. For example, context skill "12" with user skillid 34 stores
     * 34; with user skillid 0 it stores 12. The assistant and creator are always copied from the
     * user message.
     */
    private static void fillSkillInfoForAssistantMessage(Message message, DynamicObject chatMessageDo, Context context) {
        if (message.getType().longValue() == ChatMessageTypeEnum.ASSISTANT.getId().longValue() || message.getType().longValue() == ChatMessageTypeEnum.RUNSTEP.getId().longValue()) {
            Set<Long> runIdSet = new HashSet<>(1);
            runIdSet.add(message.getRunId());
            Map<Long, Run> idRunMap = RunService.getIdRunMap(runIdSet);
            Run run = idRunMap.get(message.getRunId());
            if (run != null) {
                Long userMessageId = run.getMessageId();
                DynamicObject userMessageDo = BusinessDataServiceHelper.loadSingle(userMessageId, GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
                if(userMessageDo!=null) {
                    Skill skill = context.getCurrentSkill();
                    if(skill!=null) {
                        chatMessageDo.set("skillid", StringUtils.isNotEmpty(skill.getId())?Long.valueOf(Long.parseLong(skill.getId())):null);
                        chatMessageDo.set("skilltype", skill.getType()!=null?skill.getType().name():null);
                        chatMessageDo.set("skillsrc", skill.getSkillSrc()!=null?skill.getSkillSrc().getId():null);
                    }
                    Long skillId = userMessageDo.getLong("skillid");
                    if(skillId!=null && skillId > 0) {
                        chatMessageDo.set("skillid", userMessageDo.getLong("skillid"));
                        chatMessageDo.set("skilltype", userMessageDo.getString("skilltype"));
                        chatMessageDo.set("skillsrc", userMessageDo.getString("skillsrc"));
                    }
                    chatMessageDo.set("assistantid", userMessageDo.getLong("assistantid"));
                    DynamicObject creatorDo = userMessageDo.getDynamicObject("creatorid");
                    chatMessageDo.set("creatorid", creatorDo!=null?creatorDo.getPkValue():null);

                }
            }
        }
    }

    /**
     * Only run-step messages are linked. A direct SQL update on the "aidb" route writes the
     * message id into the step entry row whose fentryid equals the run step id. An update count of
     * zero is only logged.
     */
    private static void updateMessageIdToRunStep(Message message) {
        long messageId = message.getMessageId();
        if (message.getType().longValue() == ChatMessageTypeEnum.RUNSTEP.getId().longValue()) {
            log.info("update messageId:{} to RunStep:{}", messageId, message.getRunStepId());
            int updateCount = DB.update(DBRoute.of("aidb"), String.format("update %s set fstepchatitemid = ? where fentryid = ?", GaiTableEnum.T_GAI_RUN_STEP_ENTRY.getId()), messageId, message.getRunStepId());
            log.info("update messageId:{} to RunStep:{} -- updateCount:{}", messageId, message.getRunStepId(), updateCount);
        }
    }

    /**
     * Sets the session's lastmessagetime to the message's createtime, falling back to now when
     * that date is empty. Nothing happens if the session record does not load.
     */
    private static void updateLastMessageTime(DynamicObject chatMessageDo) {
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(chatMessageDo.getLong("sessionid"), GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        if (chatSessionDo != null) {
            Date lastMessageTime = chatMessageDo.getDate("createtime");
            chatSessionDo.set("lastmessagetime", lastMessageTime!=null?lastMessageTime:KDDateUtils.now());
            SaveServiceHelper.save(new DynamicObject[]{chatSessionDo});
        }
    }

    /**
     * Acts only on assistant messages with a positive run id. It finds the user message of the
     * same run and appends two history items, user first and then assistant, through separate save
     * calls. If the user message is missing, neither item is recorded.
     */
    private static void saveChatItem(String chatSessionId, DynamicObject assistantMessageDo) {
        long type = assistantMessageDo.getLong("type");
        if (type == ChatMessageTypeEnum.ASSISTANT.getId()) {
            long runId = assistantMessageDo.getLong("runid");
            if (runId > 0) {
                DynamicObject userMessageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                        new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray());
                if (userMessageDo != null) {
                    ChatHistoryService.save(chatSessionId, 0l, Collections.singletonList(new ChatItem(ChatMessageTypeEnum.USER.getId().intValue(), userMessageDo.getString("content_tag"))));
                    ChatHistoryService.save(chatSessionId, 0l, Collections.singletonList(new ChatItem(ChatMessageTypeEnum.ASSISTANT.getId().intValue(), assistantMessageDo.getString("content_tag"))));
                }
            }
        }
    }

    /**
     * Reads history from the chat info and chat item records rather than the message table. It
     * finds the chat info by the session's chat session id, then takes its user and assistant
     * items. The result is an empty list when no chat info exists. The load passes no sort order.
     */
    public static List<MessageDTO> getAllChatMessageList(Long sessionId) {
        List<MessageDTO> messageDTOList = new ArrayList<>();
        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(sessionId);
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle("gai_chat_info",
                                        new QFilter("chatSessionId", "=", chatSessionDTO.getId()).toArray());
        DynamicObject[] chatItemDoArr = null;
        if(chatInfoDo!=null) {
            chatItemDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_ITEM.getId(),
                    "id,chatinfoid,type,content_tag,time",
                    new QFilter("chatinfoid", "=",
                            chatInfoDo.getPkValue())
                            .and("type", "in", Arrays.asList(ChatMessageTypeEnum.USER.getId(), ChatMessageTypeEnum.ASSISTANT.getId()))
                            .toArray());

            messageDTOList = transChatItemDTOList(chatItemDoArr);
        }
        return messageDTOList;
    }

    /**
     * The returned messageId is the chat item's primary key, not a message record id. time is read
     * as epoch milliseconds, and a zero or negative value leaves createTime unset. A null array
     * gives an empty list.
     */
    private static List<MessageDTO> transChatItemDTOList(DynamicObject[] chatItemDoArr) {
        int length = chatItemDoArr!=null? chatItemDoArr.length : 0;
        List<MessageDTO> messageDTOList = new ArrayList<>(length);
        if (chatItemDoArr != null && chatItemDoArr.length > 0) {
            for(DynamicObject chatItemDo : chatItemDoArr) {
                String contentTag = chatItemDo.getString("content_tag");
                MessageDTO messageDTO = new MessageDTO();
                messageDTO.setMessageId((Long)chatItemDo.getPkValue());
                messageDTO.setType(chatItemDo.getLong("type"));
                messageDTO.setContentTag(contentTag);
                List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(contentTag);
                messageDTO.setAnnotations(annotations);
                long time = chatItemDo.getLong("time");
                if(time > 0) {
                    messageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(new Date(time)));
                }

                messageDTOList.add(messageDTO);
            }
        }
        return messageDTOList;
    }

    public static void updateUserMessage2Cancelled(String chatSessionId) {
        updateUserMessageStatus(chatSessionId, RunStepStatusEnum.CANCELLED);
    }

    public static void updateUserMessage2Completed(String chatSessionId) {
        updateUserMessageStatus(chatSessionId, RunStepStatusEnum.COMPLETED);

    }

    /**
     * Always targets the single user message with the highest id in the session, whatever its run.
     * For example, with user messages 101 and 205, only 205 gets the new status. Only id columns
     * are fetched first; the full record is then loaded so the save carries all its fields.
     */
    private static void updateUserMessageStatus(String chatSessionId, RunStepStatusEnum runStepStatusEnum) {
        ChatSessionDTO chatSessionDO = ChatService.getChatSession(chatSessionId);
        if (chatSessionDO != null) {
            DynamicObject[] messageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                    "id,sessionid,type",
                    new QFilter("sessionid", "=",
                    Long.parseLong(chatSessionDO.getSessionId()))
                            .and("type", "=", ChatMessageTypeEnum.USER.getId()).toArray(),
                    "id desc",
                    1);
            if (messageDoArr != null && messageDoArr.length > 0) {
                DynamicObject lastUserMessageDo = BusinessDataServiceHelper.loadSingle(messageDoArr[0].getPkValue(), GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
                lastUserMessageDo.set("msgstatus", runStepStatusEnum.getId());
                Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{lastUserMessageDo});
                if (saveObjs != null && saveObjs.length > 0) {
                    log.info("updateUserMessageStatus success size: {}", saveObjs.length);
                } else {
                    log.info("updateUserMessageStatus fail.");
                }
            }
        }
    }

    /**
     * Builds the API view of the assistant reply for a run, or returns null when none is stored.
     * Annotations are parsed from the stored content. Run status and trace come from the run
     * record: the trace defaults to an empty array when the metadata has no "trace" key, and stays
     * unset when the metadata is empty or the run does not load.
     */
    public static ApiChatMessageDTO getAssistantMessage(long runId) {
        ApiChatMessageDTO apiChatMessageDTO = null;
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId()).toArray());
        if(messageDo!=null) {
            Long sessionId = messageDo.getLong("sessionid");
            ChatSessionDTO chatSessionDTO = ChatService.getChatSession(sessionId);
            apiChatMessageDTO = new ApiChatMessageDTO();
            apiChatMessageDTO.setChatSessionId(chatSessionDTO.getId());
            apiChatMessageDTO.setSessionId(StrUtils.longAsString(sessionId));
            apiChatMessageDTO.setRunId(StrUtils.longAsString(runId));
            apiChatMessageDTO.setMessageId(StrUtils.longAsString((Long)messageDo.getPkValue()));
            apiChatMessageDTO.setMessage(messageDo.getString("content_tag"));
            apiChatMessageDTO.setType(messageDo.getLong("type"));
            apiChatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(messageDo.getDate("createtime")));

            List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(apiChatMessageDTO.getMessage());
            apiChatMessageDTO.setAnnotations(annotationList);

            DynamicObject runDo = BusinessDataServiceHelper.loadSingle(runId, GaiFormIdEnum.GAI_RUN.getId());
            if(runDo!=null) {
                apiChatMessageDTO.setRunStatus(runDo.getString("runstatus"));
                String metadataTag = runDo.getString("metadata_tag");
                if(StringUtils.isNotEmpty(metadataTag)) {
                    JSONObject metadataTagJo = JSONObject.parseObject(metadataTag);
                    JSONArray traceJa = metadataTagJo.getJSONArray("trace");
                    apiChatMessageDTO.setTrace(traceJa!=null?traceJa: new JSONArray());
                }
            }
        }

        return apiChatMessageDTO;
    }
}
