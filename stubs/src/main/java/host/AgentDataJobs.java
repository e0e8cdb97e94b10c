// Stand-in for the host platform: the start's commands for the agent catalogue, chat sessions and history, files and avatars, annotations.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.bos.cache.CacheFactory;
import kd.bos.form.RecordingFormView;
import kd.bos.list.ListShowParameter;

public class AgentDataJobs {

    /** The files saved by `file-save`: `saved` stands for all of them, `last` for the last one. */
    static final List<Long> savedFiles = new ArrayList<>();

    static void register(Map<String, GaiHost.Job> jobs) {
        // J21 an agent's detail with its repos, tools, prompts and processes: agent <id>
        jobs.put("agent", a -> AgentService.getAgent(Long.parseLong(a[0]), true));
        // J21 the agents of a skill list: agents <id,id,..> [appNumber|-] [all]
        jobs.put("agents", a -> AgentService.getAgentListByIdList(ids(a[0]), a.length > 1 && !"-".equals(a[1]) ? a[1] : null,
                a.length > 2 && "all".equals(a[2])));
        // J21 the agent page, samples or details: agent-page sample|detail <pageSize> [lastId|-] [searchKey]
        jobs.put("agent-page", a -> {
            PageQuery query = page(a[1], a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null);
            return "detail".equals(a[0]) ? AgentService.getAgentPage(query) : AgentService.getAgentSamplePage(query);
        });
        // J21 the agent map by id: agent-map <id,id,..>
        jobs.put("agent-map", a -> AgentService.getAgentMap(ids(a[0])));

        // J25 the current user's chat sessions: chat-sessions <pageSize> [lastId|-] [searchKey]
        jobs.put("chat-sessions", a -> ChatService.getChatSessionPage(page(a[0], a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null)));
        // J25 a session's message history: chat-messages <chatSessionId> <pageSize> [lastId|-]
        jobs.put("chat-messages", a -> ChatService.getChatMessagePage(a[0], page(a[1], a.length > 2 ? a[2] : null, null)));
        // J25 the chat history items of a session: chat-history <sessionId>
        jobs.put("chat-history", a -> MessageService.getAllChatMessageList(Long.parseLong(a[0])));
        // J25 feedback on messages: feedback <messageId,..> <type> <content...>
        jobs.put("feedback", a -> {
            Feedback feedback = new Feedback();
            feedback.setMessageId(a[0]);
            feedback.setType(Integer.parseInt(a[1]));
            feedback.setContent(GaiHost.text(a, 2));
            return ChatService.saveChatMsgFeedback(feedback);
        });

        // J26 a file the page uploaded to the temp cache, saved: file-save <name> <fileType> <text...>
        jobs.put("file-save", a -> {
            byte[] data = GaiHost.text(a, 2).getBytes(StandardCharsets.UTF_8);
            String tempUrl = "tempfile/download.do?id=" + UUID.randomUUID();
            CacheFactory.getCommonCacheFactory().getTempFileCache().put(tempUrl, data);
            FileInfo info = new FileInfo();
            info.setName(a[0]);
            info.setFileType(a[1]);
            info.setFileSize((long) data.length);
            info.setPurpose("assistants");
            info.setSource("chat");
            info.setFileUrl(tempUrl);
            FileInfo saved = FileService.save(info);
            savedFiles.add(saved.getId());
            return saved;
        });
        // J26 files and their URLs: files <id,..|saved>, file-url <id|last>
        jobs.put("files", a -> FileService.queryFileList(ids(a[0])));
        jobs.put("file-url", a -> FileService.queryFileUrl(ids(a[0]).get(0)));
        // J26 a system agent's avatar fetched from the platform's image server and stored: avatar <agentName>
        jobs.put("avatar", a -> avatar(a[0]));

        // J27 tags of a message turned into annotations: annotations <message...>
        jobs.put("annotations", a -> AnnotationService.parseMessageAnnotations(text(a)));
        // J27 the form annotations of a message opened on the assistant page: show-form <message...>
        jobs.put("show-form", a -> {
            RecordingFormView view = new RecordingFormView("assistant-page");
            for (BaseAnnotation annotation : AnnotationService.parseMessageAnnotations(text(a))) {
                if (annotation instanceof FormAnnotation) {
                    AnnotationService.showFormByAnnotation(view, (FormAnnotation) annotation);
                }
            }
            return view.getShownForms().stream().map(p -> {
                ListShowParameter list = (ListShowParameter) p;
                return list.getFormId() + " of " + list.getBillFormId() + ", " + list.getOpenStyle().getShowType()
                        + (list.isLookUp() ? " lookup" : "") + ", filter: " + list.getListFilterParameter().getFilter();
            }).collect(Collectors.joining("; ", "shown: [", "]"));
        });
    }

    private static List<Long> ids(String list) {
        if ("saved".equals(list)) {
            return savedFiles;
        }
        return Arrays.stream(list.split(",")).map(s -> "last".equals(s) ? lastFile() : Long.valueOf(s)).collect(Collectors.toList());
    }

    private static Long lastFile() {
        return savedFiles.isEmpty() ? null : savedFiles.get(savedFiles.size() - 1);
    }

    private static PageQuery page(String pageSize, String lastId, String searchKey) {
        PageQuery query = new PageQuery();
        query.setPageSize(Integer.valueOf(pageSize));
        query.setLastId(lastId == null || "-".equals(lastId) ? null : Long.valueOf(lastId));
        query.setSearchKey(searchKey);
        return query;
    }

    /** The message text; {file1}, {file2}, .. stand for the saved files in order. */
    private static String text(String[] a) {
        String text = GaiHost.text(a, 0);
        for (int i = 0; i < savedFiles.size(); i++) {
            text = text.replace("{file" + (i + 1) + "}", String.valueOf(savedFiles.get(i)));
        }
        return text;
    }

    /** A system agent's avatar, fetched from the platform's image server (the start serves it) and stored. */
    static String avatar(String agentName) throws Exception {
        String picture = PictureAvatarService.getPictureByAgentName(agentName);
        String path = picture.substring(0, picture.indexOf('?'));
        return picture + " (" + Files.size(kd.bos.fileservice.FileService.dataDir().resolve(path.substring(1))) + " bytes stored)";
    }
}
