// Stand-in for the host platform: the start's commands for the assistant chat (J1) and the side-panel plug-in's calls into GaiUtils (J12), on recording views.
package host;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.container.Tab;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChatJobs {

    /** The side panel (assistant page) last opened, and its chat session. */
    public static RecordingFormView panel;
    public static String chatSessionId;

    static void register(Map<String, GaiHost.Job> jobs) {
        // J12 open the side panel on an app page of the main console: panel [slideEnv] [entity of the app page]
        jobs.put("panel", a -> open(a.length > 0 ? a[0] : "ASSISTANT", a.length > 1 ? a[1] : "travel_trip"));
        jobs.put("panel-config", a -> JSON.toJSONString(GaiUtils.getInitGaiConfig(null, panel, chatSessionId)));
        // the skills of process ids the panel holds, filled from the catalogue: panel-skills <id>...
        jobs.put("panel-skills", a -> names(GaiUtils.buildSkillList(Arrays.stream(a).map(id -> {
            Skill skill = new Skill();
            skill.setId(id);
            skill.setType(Skill.Type.PROCESS);
            return skill;
        }).collect(Collectors.toList()))));
        // start a process by id or by number: panel-start <id|number> [name=value ...] [user input...]
        jobs.put("panel-start", a -> {
            Context context = FlowCacheData.getContext(chatSessionId);
            GaiHost.Input input = GaiHost.input(a, 1);
            if (a[0].matches("\\d+")) {
                GaiUtils.startProcess(Long.parseLong(a[0]), context, input.params(), input.text());
            } else {
                GaiUtils.startProcess(a[0], context, input.params(), input.text());
            }
            return "started";
        });
        // panel-app <caption> <appNumber> [entityNumber] [crossPageData]
        jobs.put("panel-app", a -> {
            GaiUtils.openApp(panel, a[0], a[1], "gai", a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null);
            return shown(AppMetadataCache.getAppInfo(a[1]).getHomeId());
        });
        // panel-bill <appId> <billFormId> [billPkId|-] [crossPageData]
        jobs.put("panel-bill", a -> {
            GaiUtils.showBillForm(panel, a[0], a[1], a.length > 2 && !"-".equals(a[2]) ? a[2] : null, a.length > 3 ? a[3] : null);
            return shown(panel.getShownForms().get(panel.getShownForms().size() - 1).getPageId());
        });
        // J1 a message typed in the side panel (opened by `panel`): chat [text...]
        jobs.put("chat", a -> {
            ChatMessage message = new ChatMessage();
            message.setChatSessionId(chatSessionId);
            message.setUserInput(String.join(" ", a));
            return HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), message);
        });
        // the chat messages saved for the panel's session
        jobs.put("chat-saved", a -> {
            long sessionId = Long.parseLong(ChatService.getChatSession(chatSessionId).getSessionId());
            return QueryServiceHelper.query("gai_chat_message", "id,type,content_tag,skillid,skillsrc",
                    new QFilter[]{new QFilter("sessionid", "=", sessionId)}, "id").stream()
                    .map(m -> ChatMessageTypeEnum.values()[m.getInt("type")] + ": " + m.getString("content_tag")
                            + (m.getLong("skillid") == 0 ? "" : " (skill " + m.getLong("skillid") + ", src " + m.getString("skillsrc") + ")"))
                    .collect(Collectors.joining("\n   "));
        });
    }

    /**
     * The host's main console (root page) shows an app page (its entity names the app) on its tab "tabap";
     * the side panel opens on it. The plug-in makes the panel's context, then refreshes it for the app page.
     */
    public static String open(String slideEnv, String entity) {
        RecordingFormView console = new RecordingFormView("console-" + System.nanoTime());
        RecordingFormView appPage = new RecordingFormView(UUID.randomUUID().toString().replace("-", ""));
        appPage.setModel(() -> new MainEntityType(entity, "t_" + entity));
        Tab tab = new Tab();
        tab.setKey("tabap");
        tab.setCurrentTab(appPage.getPageId());
        console.addControl(tab);
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam(GaiUtils.SLIDE, slideEnv);
        panel = new RecordingFormView(param);
        panel.setMainView(console);
        SessionManager.getCurrent().addView(console);
        SessionManager.getCurrent().addView(appPage);
        SessionManager.getCurrent().addView(panel);

        RootPageIdContext root = GaiUtils.newContextInSlide(panel, null);
        chatSessionId = root.getChatSessionId();
        LlmJobs.session = chatSessionId;
        Context context = FlowCacheData.getContext(chatSessionId);
        String onOpen = names(context.getSkillList());
        GaiUtils.refreshBizPageId(context, panel);
        return "root page " + root.getRootPageId() + ", chat session " + chatSessionId + " (page cache "
                + panel.getPageCache().get(GaiUtils.CHAT_SESSION_ID) + "), " + context.getSlideenv() + ", assistant "
                + context.getAssistant().getName() + " prompt " + context.getAssistant().getPromptId()
                + "\n   skills of the app on open: [" + onOpen + "]; after refresh for app page "
                + context.getBizPageId() + ": [" + names(context.getSkillList()) + "]";
    }

    private static String shown(String rootPageId) {
        FormShowParameter p = panel.getShownForms().get(panel.getShownForms().size() - 1);
        RootPageIdContext cross = FlowCacheData.getContextByRootPageId(rootPageId);
        return p.getFormId() + " " + p.getOpenStyle().getShowType() + " " + p.getCustomParams()
                + (cross == null ? "" : "; cross-page data cached for page " + rootPageId + ": " + cross.getData());
    }

    private static String names(List<Skill> skills) {
        return skills.stream().map(s -> s.getId() + " " + s.getType() + " " + s.getName()).collect(Collectors.joining("; "));
    }
}
