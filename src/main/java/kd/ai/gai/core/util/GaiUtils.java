/*
 * Static helpers for the assistant side panel. They convert maps and JSON, build URL query
 * strings, open bills and apps, and find the current business app and page from the form view
 * tree. They create a chat Context for each entry point (slide, prompt, portal, agent playground),
 * cache its session id in the page cache under CHAT_SESSION_ID, and for the slide and portal
 * entries record it in FlowCacheData under the root page id. Processes are started through
 * HandlerFactory; the by-number path first checks the context's skill list. getInitGaiConfig may
 * cache the form's custom params under START_PROCESS_MAP, which startProcessIfHas later reads to
 * launch the named process once a context exists.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.BLG;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class GaiUtils {

    private static final Log log = LogFactory.getLog(GaiUtils.class);
    /**
     * Page cache key under which the newContextIn* methods store the chat session id of the
     * context they create.
     */
    public static final String CHAT_SESSION_ID = "chatSessionId";

    /**
     * Page cache key holding the JSON of the form's custom params when a process number was
     * passed; written by getInitGaiConfig and read by startProcessIfHas.
     */
    public static final String START_PROCESS_MAP = "startProcessData";

    /**
     * Custom param name for the side panel entry; its value may be a SLIDEENV instance or the name
     * of one as a string.
     */
    public static final String SLIDE = "slideEnv";

    /**
     * 将JSONObject转换成map
     */
    public static Map<String, String> toMap(JSONObject json) {

        // Every value is converted with String.valueOf, so a null value is stored as the text
        // "null" and nested objects as their toString form.
        Map<String, String> map = new HashMap<String, String>(16);
        Set<Map.Entry<String, Object>> entrySet = json.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            Object value = entry.getValue();
            map.put(key, String.valueOf(value));
        }
        return map;
    }

    public static Map<String,String> objectToMap(Object obj) {
        if (obj == null) {
            return null;
        }
        Map<String,String> resultMap = new HashMap<>(16);
        // Only fields declared on the runtime class itself are read, not inherited ones.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                resultMap.put(field.getName(), (String) field.get(obj));
            } catch (IllegalAccessException e) {
               // A field that cannot be read is logged and left out of the map, and the loop
               // continues.
               log.error(e);
            }
        }
        return resultMap;
    }


    /**
     * 构建url参数格式
     */
    public static String buildUrlQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs are joined with '&' in the map's iteration order, with key and value each
            // form-encoded as UTF-8, so {"a b": "x&y"} becomes "a+b=x%26y".
            for (Map.Entry<String,String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException("UTF-8 encoding not supported.");
        }
        return sb.toString();
    }



    public static Map<String, String> convertToStringMap(Map<String, Object> map) {
        // A null input yields an empty map rather than null, unlike objectToMap.
        if(map == null) return new HashMap<>();

        Map<String, String> result = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Null values become the text "null", as in toMap.
            String strValue = String.valueOf(value);
            result.put(key, strValue);
        }
        return result;
    }

    public static void showBillForm(IFormView view, String appId, String billFormId, String billPkId, String crossPageData){
        ShowFormUtil.openBill(appId,billFormId,billPkId,view,crossPageData);
    }

    public static void openApp(IFormView view, String caption, String appNumber, String source, String entityNumber, String crossPageData){
        // The app's home page id serves as the root page id key for any cross-page data cached
        // below.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String mainPageId = appInfo.getHomeId();
        // Cross-page data is parsed as a string map and stored in FlowCacheData under the home
        // page id with no chat session id yet; a later newContextInSlide or newContextInPortal for
        // that root page keeps this data and only sets the session id.
        if (!StringUtils.isEmpty(crossPageData)) {
            Map<String, String> crossPageDataMap = JSON.parseObject(crossPageData,
                    new TypeReference<Map<String, String>>() {});
            RootPageIdContext rootPageIdContext = new RootPageIdContext(mainPageId, null, crossPageDataMap);
            FlowCacheData.putRootPageId2ChatSessionId(mainPageId, rootPageIdContext);
        }
        FormShowParameter param = new FormShowParameter();
        // Opens the main console form in a new window, passing the app number, source, entity
        // number and the raw crossPageData string as custom params.
        param.setFormId("pc_main_console");
        param.setCaption(caption);
        param.setCustomParam("appNumber",appNumber);
        param.setCustomParam("source",source);
        param.setCustomParam("entityNumber",entityNumber);
        param.setCustomParam("crossPageData",crossPageData);
        param.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(param);
    }

    public static String getAppIdByPageId(String pageId){
        // Looks up the view for the page id in the current session without plugins; each missing
        // link in the view, model and entity type chain throws KDBizException naming which part
        // was missing.
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "form view"));
        }
        IDataModel dataModel = formView.getModel();
        if (dataModel == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "data model"));
        }
        MainEntityType entityType = dataModel.getDataEntityType();
        if (entityType == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "main entity type"));
        }
        return entityType.getAppId();
    }

    public static void startProcess(long processId,Context context,Map<String,String> paramMap,String userInput) {
        // Unlike the by-number overload, lookup by id applies no skill permission check before
        // starting.
        Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            log.info("流程 processId :{}不存在",processId);
            throw new KDBizException("流程 processId ："+processId+"不存在");
        }
        startProcess(process, context, paramMap, userInput);
    }

    public static void startProcess(String processNumber,Context context,Map<String,String> paramMap,String userInput) {
        // The by-number path requires the process id to appear among the ids of the context's
        // skill list.
        Process process = ProcessService.getProcessByNumber(processNumber);
        if (process == null) {
            log.info("流程 processId :{}不存在",processNumber);
            throw new KDBizException("流程 processId ："+processNumber+"不存在");
        }

        //判断是否流程授权，只有出现在列表内的流程才能被启动
        List<Skill> skills = context.getSkillList();
        if (skills == null || skills.isEmpty()){
            log.info("该用户没有权限启动该流程（该用户没有权限启动任何流程）");
            throw new KDBizException("该用户没有权限启动该流程");
        }
        List<String> ids = context.getSkillList().stream().map(Skill::getId).collect(Collectors.toList());
        //如果没有授权，就不能启动
        if (!ids.contains( process.getId() + "")){//先过滤下授权，再启动

            // The refusal message lists the license groups from the process's comma-separated
            // numeric blgs, with "606" used when blgs is null. If blgs is "1,2" and BLG.parse
            // gives A and B, the text builds up as "...没有助手A或B或"; the trailing 或 is cut off and
            // "许可，请联系管理员。" is appended.
            String blgs = process.getBlgs();
            if (blgs == null) {
                blgs = "606";
            }
            String[] blgidArr = blgs.split(",");
            StringBuilder tips = new StringBuilder("启动").append(processNumber).append("技能失败，没有助手");

            for (String blgId : blgidArr) {
                // Each entry must be a numeric string; otherwise Long.parseLong throws
                // NumberFormatException before the refusal is built.
                long bldId = Long.parseLong(blgId);
                BLG blg = BLG.parse(bldId);
                assert blg != null;
                tips.append(blg.name()).append('或');
            }
            String tipString = tips.toString();
            if (tipString.endsWith("或")) {
                tipString = tipString.substring(0, tipString.length() - 1);
                tipString += "许可，请联系管理员。";
            }
            log.info(tipString);
            throw new KDBizException(tipString);
        }

        startProcess(process, context, paramMap, userInput);
    }

    public static void startProcess(Process process,Context context,Map<String,String> paramMap,String userInput) {
        // The message carries the process id, the context's chat session id and paramMap as input
        // params. User input is set only when it is non-empty, so null or "" leaves it unset. The
        // handler's Result is only logged, not returned.
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        startFlowMessage.setProcessId(process.getId());

        startFlowMessage.setChatSessionId(context.getChatSessionId());
        startFlowMessage.setInParams(paramMap);

        if(StringUtils.isNotEmpty(userInput)){
            startFlowMessage.setUserInput(userInput);
        }
        Result result = HandlerFactory.runHandler(context, startFlowMessage);
        log.info("启动流程process ({})：{}",process.getNumber(), JSON.toJSON(result));
    }


    public static String getCurrentBizAppId(IFormView thisView)
    {
        // Without a main view, the app number comes from the parent view's entity type, and null
        // is returned as soon as any link in that chain is missing.
        IFormView mainView = thisView.getMainView();
        if (null == mainView) {
            if (thisView.getParentView() == null) {
                return null;
            }
            if(thisView.getParentView().getModel() == null){
                return null;
            }
            if(thisView.getParentView().getModel().getDataEntityType() == null){
                return null;
            }
            return thisView.getParentView().getModel().getDataEntityType().getBizAppNumber();
        }
        // The main view's "tabap" tab control gives the page id of the active app page as its
        // current tab.
        Tab tabap = (Tab) mainView.getControl("tabap");
        // 当前选中的页签ID，是主流程pagedID
        String appPageId = tabap.getCurrentTab();
        // 页签ID较短时视为主界面
        if (appPageId != null && appPageId.length() < 30) {
            return "main";
        }
        // An unknown page id yields null; otherwise the app number is read from that view's entity
        // type.
        IFormView view = thisView.getViewNoPlugin(appPageId);
        if(view == null){
            return null;
        }
        String appId = view.getModel().getDataEntityType().getBizAppNumber();
        return appId;
    }

    public static String getCurrentBizPageId(IFormView thisView)
    {
        // Without a main view, the parent's page id is returned, or the view's own page id when
        // there is no parent.
        IFormView mainView = thisView.getMainView();
        if (null == mainView) {
            if (thisView.getParentView() != null) {
                return thisView.getParentView().getPageId();
            }
            return thisView.getPageId();
        }
        Tab tabap = (Tab) mainView.getControl("tabap");

        String appPageId = tabap.getCurrentTab();
        // 页签ID较短时视为主界面
        if (appPageId != null && appPageId.length() < 30) {
            return "main";
        }

        IFormView view = thisView.getViewNoPlugin(appPageId);
        if(view == null){
            return null;
        }
        // Inside the active app page, the current tab of a "_submaintab_" control takes
        // precedence; without one, the app page's own page id is used.
        Tab submaintab = (Tab) view.getControl("_submaintab_");
        if(submaintab != null){
            return submaintab.getCurrentTab();
        }else{
            return view.getFormShowParameter().getPageId();
        }
    }



    /**
     * 当打开协助者的时候，判断是否需要启动流程
     * @param context
     * @param thisView
     */
    public static void startProcessIfHas(Context context, IFormView thisView){
        // Nothing happens unless getInitGaiConfig cached custom params for this page.
        String startProcessMapCache = thisView.getPageCache().get(START_PROCESS_MAP);
        if(StringUtils.isEmpty(startProcessMapCache)){
            return;
        }
        Map<String,String> map = JSON.parseObject(startProcessMapCache,
                new TypeReference<Map<String, String>>() {});
        // "processNumber" is tried first and "startProcessNumber" second, the same order
        // getInitGaiConfig uses.
        String processNumber = map.get("processNumber");
        if(StringUtils.isEmpty(processNumber)){
            processNumber = map.get("startProcessNumber");
        }
        if(StringUtils.isEmpty(processNumber)){
            log.info("map缓存中的processNumber不存在：{}", map);
            //不影响流程走下去
            return;
        }
        // The whole cached param map becomes the flow's input params. This goes through the
        // by-number overload, so a process outside the context's skill list throws KDBizException.
        startProcess(processNumber, context, map, null);
    }


    /**
     * 左侧拉起时，构建
     *
     * @param thisView       当前VIEW
     * @param chatSessionId 可以传入 也可以为空
     */
    public static RootPageIdContext newContextInSlide(IFormView thisView, String chatSessionId) {
        String bizAppId = getCurrentBizAppId(thisView);
        // License groups of the current user filter which of the app's skills are placed in the
        // new context.
        List<String> userBlgs = GaiLicenseUtils.getUserBLG(RequestContext.get().getCurrUserId());

        //获取本应用可用的技能列表
        List<Skill> processListData = ProcessService.getProcessListDataByAppid(bizAppId, userBlgs);
        //获取默认的协助者信息
        Assistant assistant = AssistantService.getDefault();
        // When no default assistant exists, an empty Assistant is used so that context creation
        // always receives one.
        assistant = (assistant == null ? new Assistant() : assistant);

        String rootPageId = getRootPageId(thisView);
        String assistantPageId = thisView.getPageId();

        FormShowParameter formShowParameter = thisView.getFormShowParameter();
        // 进入左侧的入口
        Object slide = formShowParameter.getCustomParam(SLIDE);
        // A missing param means MAIN and an enum instance is used as is. A string goes through
        // Enum.valueOf, which throws IllegalArgumentException for an unknown name;
        // getInitGaiConfig uses SLIDEENV.parse instead.
        SLIDEENV slideenv;
        if(slide == null){
            slideenv = SLIDEENV.MAIN;
        }else{
            if(slide instanceof SLIDEENV){
                slideenv = (SLIDEENV)slide;
            }else{
                slideenv = SLIDEENV.valueOf((String)slide);
            }
        }

        // rootPageId is passed both as the root page id and in the fifth slot, which
        // newContextInPrompt fills with the parent's page id.
        Context context = Context.create(
                slideenv,
                assistant,
                rootPageId,
                assistantPageId,
                rootPageId,
                processListData, chatSessionId);
        // The session id is read back from the context because the chatSessionId argument may be
        // null.
        chatSessionId = context.getChatSessionId();
        // An existing entry for this root page, such as one cached by openApp with cross-page
        // data, is kept and only its session id replaced; otherwise a new entry with no data is
        // created.
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if(null == rootPageIdContext){
            rootPageIdContext = new RootPageIdContext(rootPageId, chatSessionId, (Map) null);
        }else{
            rootPageIdContext.setChatSessionId(chatSessionId);
        }

        FlowCacheData.putRootPageId2ChatSessionId(rootPageId,rootPageIdContext);
        //把chatSessionId放到cache里
        thisView.getPageCache().put(CHAT_SESSION_ID,chatSessionId);
        return rootPageIdContext;
    }

    /**
     * 提示词界面，
     * @param thisView
     */
    public static void newContextInPrompt(IFormView thisView) {
        // Requires a parent view, whose page id fills the fifth slot. Only the page cache gets the
        // session id; no RootPageIdContext is registered in FlowCacheData, unlike the slide and
        // portal entries.
        String rootPageId = getRootPageId(thisView);
        Context context = Context.create(
                SLIDEENV.PLAYGROUND,
                0L,
                rootPageId,
                thisView.getPageId(),
                thisView.getParentView().getPageId(),
                null);
        String chatSessionId = context.getChatSessionId();
        thisView.getPageCache().put(CHAT_SESSION_ID, chatSessionId);
    }

    /**
     * 主页入口的newContext,主页不存在父界面
     * @param thisView
     */
    public static RootPageIdContext newContextInPortal(IFormView thisView) {
        String rootPageId = getRootPageId(thisView);
        // The homepage has no parent, so its own page id fills the slot the other entries use for
        // the parent page.
        Context context = Context.create(SLIDEENV.HOMEPAGE, 0L, rootPageId, thisView.getPageId(),
                thisView.getPageId(),null);
        String chatSessionId = context.getChatSessionId();
        thisView.getPageCache().put(CHAT_SESSION_ID,chatSessionId);

        // As in newContextInSlide, an existing root page entry keeps its data and only receives
        // the new session id.
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if(null == rootPageIdContext){
            rootPageIdContext = new RootPageIdContext(rootPageId, chatSessionId, (Map) null);
        }else {
            rootPageIdContext.setChatSessionId(chatSessionId);
        }
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId,rootPageIdContext);
        //把chatSessionId放到cache里
        thisView.getPageCache().put(CHAT_SESSION_ID,chatSessionId);
        return rootPageIdContext;
    }


    public static void newContextInAgentPlayground(IFormView thisView){
        String rootPageId = getRootPageId(thisView);
        // Falls back to the root page id when the view has no parent.
        String parentViewPageId = rootPageId;
        IFormView parentView = thisView.getParentView();
        if(parentView != null){
            parentViewPageId = parentView.getPageId();
        }
        Context context = Context.create(SLIDEENV.AGENT, 0L, rootPageId, thisView.getPageId()
                    , parentViewPageId, null);
        String chatSessionId = context.getChatSessionId();
        //把chatSessionId放到cache里
        thisView.getPageCache().put(CHAT_SESSION_ID,chatSessionId);
    }

    /**
     * The value is turned into text and parsed with Boolean.valueOf, so true or "TRUE" give true
     * and anything else, such as 1, gives false. A null map or missing key gives null, not false.
     */
    public static Boolean getBoolean(String key, Map<String,Object> map) {
        if(map == null){
            return null;
        }
        Object obj = map.get(key);
        if(obj == null){
            return null;
        }
        return Boolean.valueOf(obj + "");
    }

    /**
     * Same rule for string maps: a null map or missing key gives null, and only a case-insensitive
     * "true" gives true.
     */
    public static Boolean getBoolean(Map<String,String> map, String key) {
        if(map == null){
            return null;
        }
        String obj = map.get(key);
        if(obj == null){
            return null;
        }
        return Boolean.valueOf(obj);
    }

    /**
     * 当切换页面的时候刷新上下文的
     * @param context
     * @param thisView
     */
    public static void refreshBizPageId(Context context,IFormView thisView){
        // Refreshes the context when either page id is null, either equals "appmiantab", or they
        // differ. In that case it stores the new biz page id, reloads the skill list for the
        // current app filtered by the user's license groups, and writes the context to
        // FlowCacheData under its chat session id. An unchanged page skips these queries.
        String currentBizPageIdPageId = getCurrentBizPageId(thisView);
        String cachePageId = context.getBizPageId();
        log.info("refreshBizPageId,getCurrentBizPageId:{},context cacheBizPageId {}",currentBizPageIdPageId,cachePageId);
        if(currentBizPageIdPageId == null || cachePageId == null
                || currentBizPageIdPageId.equals("appmiantab")
                || cachePageId.equals("appmiantab")
                || !currentBizPageIdPageId.equals(cachePageId)){
            context.setBizPageId(currentBizPageIdPageId);
            String bizAppId = GaiUtils.getCurrentBizAppId(thisView);
            List<String> userBlgs = GaiLicenseUtils.getUserBLG(RequestContext.get().getCurrUserId());
            List<Skill> skills = SkillService.getList(bizAppId,userBlgs);
            context.setSkillList(skills);
            FlowCacheData.putContext(context.getChatSessionId(),context);
        }
    }




    /**
     * 获取配置参数
     */
    public static GaiInitConfig getInitGaiConfig(Map<String,String> crossPageData, IFormView thisView, String chatSessionId){
        // Defaults are kept unless overwritten. Non-empty crossPageData is used exclusively, so
        // the form's custom params, including slide env and process numbers, are then ignored
        // entirely.
        Boolean showIcon = Boolean.TRUE;
        //true：右侧开启/关闭状态
        Boolean switchSide = Boolean.FALSE;
        // 界面是否锁住不能关闭工作侧边栏， 的宽度（可以开关按钮关闭，但无法响应其他操作）
        Boolean lockSide = null;

        String startProcessNumber = "";
        //当前选择的流程number
        String selectedProcessNumber = "";
        SLIDEENV slideEnv = SLIDEENV.MAIN;

        String selectedProcessId = "";

        String activeControlIdString = "";
        JSONArray selectionControlArr = new JSONArray();

        if(null != crossPageData && !crossPageData.isEmpty()){
            // From cross-page data, the "selectedProcessNumber" value is stored directly as the
            // selected process id without any lookup.
            selectedProcessId = crossPageData.getOrDefault("selectedProcessNumber","");
            // A missing key yields null here, replacing the FALSE default.
            switchSide = GaiUtils.getBoolean(crossPageData, "switchSide");
            lockSide = GaiUtils.getBoolean(crossPageData, "lockSide");
            log.info("gai init side: 跨页数据传递：{}",crossPageData);
        }else{
            Map<String,Object> map = thisView.getFormShowParameter().getCustomParams();
            log.info("gai init side: 打开form参数传递：{}", JSON.toJSON(map));

            if(map != null && !map.isEmpty()){
                // A missing "showIcon" key sets showIcon to null, replacing the TRUE default.
                showIcon = getBoolean("showIcon", map);
                Object slide = map.get(SLIDE);
                if(slide == null){
                    slideEnv = SLIDEENV.MAIN;
                }else{
                    if(slide instanceof SLIDEENV){
                        slideEnv = (SLIDEENV)slide;
                    }else{
                        slideEnv = SLIDEENV.parse((String)slide);
                    }
                }


                switchSide = getBoolean("switchSide", map);
                lockSide = getBoolean("lockSide", map);

                //兼容processNumber和startProcessNumber两个参数
                startProcessNumber = (String)map.getOrDefault("processNumber","");
                if(StringUtils.isEmpty(startProcessNumber)){
                    startProcessNumber = (String)map.getOrDefault("startProcessNumber","");
                }
                // The full custom param map is cached as JSON under START_PROCESS_MAP;
                // startProcessIfHas launches the process later, once a context exists.
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(startProcessNumber)){
                    log.info("需要启动流程{}",startProcessNumber);
                    //缓存参数，视图初始化后由startProcessIfHas启动流程
                    thisView.getPageCache().put(START_PROCESS_MAP,JSON.toJSONString(map));
                }
                selectedProcessNumber =(String)map.getOrDefault("selectedProcessNumber","");

                Object activeControlId = map.get("activeControlId");
                Object selectionControls = map.get("selectionControls");
                // The presence of selectionControls, which must be a JSONArray, switches the env
                // to BOS_EMBEDDED and forces switchSide to true, overriding the values read above.
                // activeControlId is read only in this case.
                if(selectionControls != null){
                    selectionControlArr = (JSONArray)selectionControls;
                    if(activeControlId != null){
                        activeControlIdString = (String)activeControlId;
                    }

                    slideEnv = SLIDEENV.BOS_EMBEDDED;
                    switchSide = true;
                }
            }
            // Resolves the selected process number to its id. An unknown number is logged and the
            // selected id stays "".
            if(!StringUtils.isEmpty(selectedProcessNumber)){
                Process process = ProcessService.getProcessByNumber(selectedProcessNumber);
                if(process == null){
                    log.info("process:{} 查询不到",selectedProcessNumber );
                }else{
                    selectedProcessId = process.getId() + "";
                }
            }
        }


        GaiInitConfig gaiInitConfig = new GaiInitConfig(showIcon,switchSide,lockSide
                ,slideEnv,chatSessionId,activeControlIdString,selectionControlArr);

        Long userId = RequestContext.get().getCurrUserId();

        //检查是否签过了《隐私政策》
        boolean agree = GptPrivacyHelper.isUserAgree(userId);
        gaiInitConfig.setUserAgree(agree);
        gaiInitConfig.setSelectedProcessId(selectedProcessId);

        Assistant assistant = AssistantService.getAssistantWithDefault();
        // Assistant fields are copied only when an assistant is found. The avatar is set only for
        // a non-empty picture, converted to a web URL by AgentService.
        if (null != assistant) {
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                gaiInitConfig.setAvatar(avatar);
            }
            gaiInitConfig.setAssistantId(StrUtils.longAsString(assistant.getId()));
            gaiInitConfig.setAssistantName(assistant.getName());
            gaiInitConfig.setIntroduce(assistant.getIntroduce());
            gaiInitConfig.setOpeningSpeech(assistant.getOpeningSpeech());
        }

        Map<Long,String> userAvatarMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        ChatUser chatUser = new ChatUser();
        chatUser.setUserName(RequestContext.get().getUserName());
        chatUser.setUserId(userId + "");

        RequestContext rc = RequestContext.get();
        // Appends the account id as a kdcdc parameter, using '&' when the avatar path already has
        // a query string. "/img/a.png" becomes "/img/a.png?kdcdc=<account>", and "/img/a.png?v=1"
        // becomes "/img/a.png?v=1&kdcdc=<account>".
        String avatar = String.format("%s%s%s", userAvatarMap.get(userId),
                userAvatarMap.get(userId).contains("?")?"&kdcdc=":"?kdcdc=",
                rc.getAccountId());
        chatUser.setPicture(avatar);
        gaiInitConfig.setChatUser(chatUser);

        return gaiInitConfig;
    }


    public static String getRootPageId(IFormView thisView) {
        // Tries the main view, then the parent view, then the view itself, so a non-null view
        // always yields a page id.
        IFormView iFormView = thisView.getMainView();
        if(iFormView == null){
            iFormView = thisView.getParentView();
        }
        if(iFormView == null){
            iFormView = thisView;
        }
        return iFormView.getPageId();
    }


    public static boolean getStream(String serviceNumber){
        // Looks up the service by number in aicc_service. An unknown number gives false; otherwise
        // the supportstream flag is returned.
        DynamicObject serviceObj = QueryServiceHelper.queryOne("aicc_service","id,number,supportstream",new QFilter[]{
               new QFilter("number", "=",serviceNumber)
        });
        if(serviceObj == null){
            return false;
        }
        return (Boolean)serviceObj.get("supportstream");
    }



    /**
     * 判断技能是否在某个界面可见
     * ai_config的version 决定可以使用技能所属的体验组
     */
    public static boolean canShowSkill(String version, long userId, List<String> blgs, String skillBlg) {
        //版本1.0可以看到所有技能
        if ("1.0".equals(version)) {
            // Versions "1.0" and "7.0" show every skill regardless of license groups.
            return true;
        }
        if("7.0".equals(version)){
            //小助手版，所有技能全显示
            return true;
        }
        if ("5.0".equals(version)) {
            // For "5.0" the answer depends only on GaiLicenseUtils.userUseBLG with a null group,
            // not on skillBlg.
            return GaiLicenseUtils.userUseBLG(userId, null);
        }
        // Any other version shows the skill only if its group is among blgs; for example "2.0"
        // with blgs ["a"] and skillBlg "a" gives true. blgs must be non-null on this path.
        if (blgs.contains(skillBlg)) {
            return true;
        }
        return false;
    }



    /**
     * 判断侧边栏能否打开，按当前租户是否同意隐私政策判断
     */
    public static boolean canOpenSide(Long userId) {
        // Depends only on whether the tenant from the current RequestContext has agreed to the
        // privacy policy.
        return GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId());
    }

    public static JSONObject toJson(String origin) {
        if(StringUtils.isEmpty(origin)){
            return new JSONObject();
        }
        // Keeps the text from the first '{' to the last '}' inclusive, so surrounding prose is
        // dropped: "Answer: {\"a\":1} done" parses to {"a":1}.
        int start = origin.indexOf('{');
        int end = origin.lastIndexOf('}');

        if (start != -1 && end != -1) {
            String jsonString = origin.substring(start, end + 1);
            try {
                return JSON.parseObject(jsonString);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        return new JSONObject();
    }

    /**
     * 计算 HashMap 初始化 size
     */
    public static int hashMapInitialCapacity(int total) {
        // Divides by the default 0.75 load factor, then rounds up to a power of two. For total 10:
        // 10/0.75 = 13.33, ceil 14, log2 ≈ 3.81, ceil 4, giving 16. For total 0 the log is
        // negative infinity and the result is 0.
        int initialCapacity = (int) Math.ceil(total / 0.75f);
        initialCapacity = (int) Math.pow(2, Math.ceil(Math.log(initialCapacity) / Math.log(2)));
        return initialCapacity;
    }



    /**
     * 计算字符串中符号的数量
     */
    public static int countSymbols(String text) {
        // 定义一个正则表达式，匹配字母、数字、汉字和空白字符以外的字符
        String reg = "[^\\w\\s\\u4e00-\\u9fa5]";
        // In Java's default mode, \w covers only ASCII letters, digits and underscore, so
        // underscore is not a symbol while accented letters and full-width punctuation such as "，"
        // are. "a,b!" gives 2. The pattern is compiled on every call.
        Pattern symbolPattern = Pattern.compile(reg);
        Matcher symbolMatcher = symbolPattern.matcher(text);
        int count = 0;
        // 循环查找符号
        while(symbolMatcher.find()){
            count++;
        }
        return count;
    }

    /**
     * 计算字符串中汉字的数量
     */
    public static int countChineseCharacters(String text) {
        int count = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 如果字符是汉字，则 count 加一
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                count++;
            }
        }

        return count;
    }

    /**
     * 计算字符串中英语字母的数量
     */
    public static int countEnglishLetters(String text) {
        int count = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any Unicode letter whose script is not Han counts, for example 'é' or Greek letters,
            // along with ASCII letters.
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                count++;
            }
        }

        return count;
    }

    /**
     * 计算字符串中英语单词的数量
     */
    public static int countEnglishWords(String text) {
        int count = 0;
        boolean inWord = false;

        for (char c : text.toCharArray()) {
            // A word is a maximal run of Unicode letters, Han included, so digits, apostrophes and
            // hyphens end it. "don't stop" gives 3, and "你好 world" gives 2.
            if (Character.isLetter(c)) { // 如果当前字符是英文字母
                inWord = true; // 标记进入单词状态
            } else { // 如果当前字符不是英文字母
                if (inWord) { // 如果进入了单词状态
                    count++; // 计数器加1
                    inWord = false; // 标记退出单词状态
                }
            }
        }

        // 检查字符串末尾是否有单词
        if (inWord) {
            count++;
        }

        return count;
    }



    /**
     * 去除多余的回车符号
     */
    public static String removeExtraNewLines(String input) {
        StringBuilder output = new StringBuilder();
        boolean previousCharWasNewLine = false;

        for (char c : input.toCharArray()) {
            // Only consecutive '\n' characters collapse: "a\n\n\nb" becomes "a\nb". In "\r\n\r\n"
            // each '\r' resets the flag, so that text is left unchanged.
            if (c == '\n') {
                if (!previousCharWasNewLine) {
                    output.append(c);
                }
                previousCharWasNewLine = true;
            } else {
                output.append(c);
                previousCharWasNewLine = false;
            }
        }

        return output.toString();
    }


    /**
     * 加载数据库中的skill信息，建立技能列表
     */
    public static List<Skill> buildSkillList(List<Skill> tempskillList){
        // The returned list is new but holds the same Skill objects, filled in place, in input
        // order. Agent skills are always kept, while process skills with no matching process are
        // dropped and logged.
        List<Skill> skillList = new ArrayList<>();
        //构建项目，按照技能去查询
        for (Skill skill : tempskillList) {

            //数据库中查询，有可能侧边栏传递了一些数据过来
            if(skill.getType() == Skill.Type.AGENT){
                // The skill id must be a numeric string. Agent details are loaded by id, and each
                // question becomes a suggested ask of type "1".
                Agent agent = AgentService.getAgent(Long.parseLong(skill.getId()),false);
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setType(Skill.Type.AGENT);
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());
                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                // When the agent has no question list, the skill's existing suggested asks are
                // left as received.
                if (questions != null){
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1",question.getValue()));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }
                skillList.add(skill);
                continue;
            }
            // Any non-agent skill is treated as a process and looked up by its numeric id, with
            // null for the other two lookup arguments.
            long skillId = Long.parseLong(skill.getId());
            Skill process = ProcessService.getProcessByIdAndOther(skillId,null,null);
            if (null!=process){
                skill.setName(process.getName());
                skill.setNumber(process.getNumber());
                skill.setSuggestedAsks(process.getSuggestedAsks());
                skill.setPrologue(process.getPrologue());

                skillList.add(skill);
                continue;
            }
            log.info("这个id：{}没有对应的process，已经忽略",skillId);
        }
        return skillList;
    }

}
