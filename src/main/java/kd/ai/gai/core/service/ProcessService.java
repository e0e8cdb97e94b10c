/*
 * Reads AI process records (entity gai_process) and turns them into Process DTOs or into Skill
 * lists for callers. Several methods fill a Skill from id, number, name, desc and servicedesc and
 * attach suggested questions taken from the entryentity_suggestedask rows. Where visibility is
 * checked, the comma-separated blgids field is split, with a fixed default used when it is empty,
 * and a record is kept when any of its values appears in the caller's list.
 * getProcessListDataByAppid also runs raw SQL on the aidb route to add published processes bound
 * to no app. getAppIdByProcess decodes the stored flow to find the owning app through its
 * operations, and the class holds no state beyond constants.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.ai.gai.core.util.PinyinUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.property.GroupProp;
import kd.bos.list.query.QueryFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ProcessService {

    private final static Log logger = LogFactory.getLog(ProcessService.class);
    /**
     * Form key of process records; every process load in this class goes through it.
     */
    private final static String ENTITY_PROCESS = "gai_process";
    private final static String ENTITY_OPERATION = "gai_operation";
    private final static String ID = "id";
    /**
     * 所属应用
     */
    private final static String APP_ID = "app";
    private final static String PROCESS_NUMBER = "number";
    private final static String PROCESS_USE_ORG = "useorg";
    private final static String PROCESS_NAME = "name";
    private final static String PROCESS_DES = "desc";
    private final static String PROCESS_FLOW = "flow";
    private final static String PROCESS_BLGS = "blgids";
    private final static String PROCESS_GROUP = "group";
    /**
     * The service description key has two spellings: convertFromDynamicObject reads this
     * camel-case one, while the Skill builders read PROCESS_SERVICE_DES2.
     */
    private final static String PROCESS_SERVICE_DES = "serviceDesc";
    private final static String PROCESS_SERVICE_DES2 = "servicedesc";
    private final static String PROCESS_CONFIG = "process_configs";
    private final static String CONFIG_NODEID = "process_nodeid";
    private final static String CONFIG_NAME = "process_name";
    private final static String CONFIG_TYPE = "process_type";
    private final static String CONFIG_DESC = "process_desc";
    /**
     * Keys of the gai_operation entity read by getAppIdByProcess; APP_GAI is the app number that
     * method keeps looking past while searching for another owner.
     */
    private final static String KEY_APP = "app";
    private final static String KEY_OPERATION = "operationtype";
    private final static String APP_GAI = "gai";

    /**
     * Loads the cached process records with no filter and converts each to a Process DTO; result
     * order follows the cache map's iteration, and a null map yields an empty list.
     */
    public static List<kd.ai.gai.core.domain.dto.Process> getProcessList() {
        List<kd.ai.gai.core.domain.dto.Process> processList = new ArrayList<>(10);
        Map<Object, DynamicObject> processMap = BusinessDataServiceHelper.loadFromCache(ENTITY_PROCESS, null);
        if (processMap != null) {
            for (Map.Entry<Object, DynamicObject> entry : processMap.entrySet()) {
                processList.add(convertFromDynamicObject(entry.getValue()));
            }
        }
        return processList;
    }

    /**
     * Unfiltered variant: records are loaded whatever their enable state, and with no blgids
     * restriction.
     */
    public static List<Skill> getProcessListData() {
        return getProcessListData(false, null);
    }

    /**
     * Builds Skills from process records ordered newest-modified first. isPublish limits the load
     * to records whose enable field is YES; a non-null blgs keeps only records whose blgids share
     * at least one value with it, while a null blgs keeps every loaded record. Suggested questions
     * are not attached here.
     */
    public static List<Skill> getProcessListData(boolean isPublish, List<String> blgs) {
        List<Skill> processListData = new ArrayList<>(10);
        QFilter[] qFilters;
        qFilters = null;
        if (isPublish) {
            qFilters = new QFilter[1];
            qFilters[0] = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS,
                "id,name,number,desc,servicedesc,modifytime,blgids ", qFilters, "modifytime desc");
        if (objs != null) {
            for (DynamicObject obj : objs) {
                String blgids = obj.getString("blgids");
                if (StringUtils.isEmpty(blgids)) {
                    // 未配置时使用默认值
                    blgids = "606";
                }
                // Each matching record is added once, because the break after the first hit stops
                // further values; e.g. blgids "101,205" with blgs ["205"] adds the record at the
                // second value and stops.
                String[] blgidArr = blgids.split(",");
                for (String item : blgidArr) {
                    // With blgs null, the first value always takes the else branch, so each loaded
                    // record is added exactly once.
                    if (blgs != null) {
                        if (blgs.contains(item)) {
                            processListData.add(
                                    new Skill(obj.getLong(ID) + "", obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                                            obj.getString(PROCESS_DES),
                                            obj.getString(PROCESS_SERVICE_DES2), null));
                            break;
                        }
                    } else {
                        processListData.add(
                                new Skill(obj.getLong(ID) + "", obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                                        obj.getString(PROCESS_DES),
                                        obj.getString(PROCESS_SERVICE_DES2), null));
                        break;
                    }
                }
            }
        }
        return processListData;
    }


    /**
     * Collects Skills visible to the given BLG list from two sources: enabled processes bound to
     * the app whose number is appId, with suggested questions, and published processes bound to no
     * app, without them. A null blgs returns an empty list at once; a blank appId or an unknown
     * app number skips the first source. At the end the merged list is re-sorted by name,
     * replacing the modified-time order of both queries.
     */
    public static List<Skill> getProcessListDataByAppid(String appId, List<String> blgs) {
        logger.info("获取流程列表:AppNumber:{},用户权限{}", appId, blgs);

        List<Skill> processListData = new ArrayList<>(10);
        if (blgs == null) {
            return processListData;
        }
        if (StringUtils.isNotBlank(appId)) {
            // 通过应用编码获取该应用下已启用的技能
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                    new QFilter[]{new QFilter("number", "=", appId)});

            // 记录应用下的技能
            if (app != null) {
                // The process's multi-valued app field is matched against the app's primary key
                // through its fbasedataid column.
                String id = app.getString("id");
                QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
                QFilter[] qFilters = {filter.and("app.fbasedataid", "=", id)};
                DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS,
                        "id,name,number,desc,servicedesc,entryentity_suggestedask.seq,entryentity_suggestedask.question,modifytime,blgids ",
                        qFilters, "modifytime desc");
                if (objs != null) {
                    for (DynamicObject obj : objs) {
                        String blgids = obj.getString("blgids");
                        if (StringUtils.isEmpty(blgids)) {
                            // 未配置时使用默认值
                            blgids = "606";
                        }
                        String[] blgidArr = blgids.split(",");
                        for (String item : blgidArr) {
                            if (blgs.contains(item)) {
                                Skill skill = new Skill(obj.getLong(ID) + "", obj.getString(PROCESS_NUMBER),
                                        obj.getString(PROCESS_NAME), obj.getString(PROCESS_DES),
                                        obj.getString(PROCESS_SERVICE_DES2), null);
                                // Each suggested question's id is the primary key of its entry
                                // row.
                                DynamicObjectCollection suggestedAskDataObjs = obj
                                        .getDynamicObjectCollection("entryentity_suggestedask");
                                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                                    SuggestedAskData askData = new SuggestedAskData(
                                            dObjSuggestedAskData.getPkValue().toString(),
                                            dObjSuggestedAskData.getString("question"));
                                    suggestedAskDataList.add(askData);

                                }
                                skill.setSuggestedAsks(suggestedAskDataList);
                                processListData.add(skill);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The left join with B.fid IS NULL keeps only processes that have no row in
        // t_gai_process_app, and only those whose fpublish is '1'.
        StringBuilder sqlBuild = new StringBuilder();
        sqlBuild.append("SELECT A.fid, A.fname,  A.fnumber, A.fdesc,A.fservicedesc,A.fmodifytime,A.fblgids ");
        sqlBuild.append("FROM t_gai_process A ");
        sqlBuild.append("LEFT JOIN t_gai_process_app B ON A.fid = B.fid ");
        sqlBuild.append("WHERE A.fpublish='1' and B.fid IS NULL ");
        sqlBuild.append("order by A.fmodifytime desc ");

        // The callback appends straight into processListData and returns null because its result
        // value is not used.
        DB.query(DBRoute.of("aidb"), sqlBuild.toString(), new Object[]{}, resultSet -> {
            while (resultSet.next()) {
                String blgids = resultSet.getString("fblgids");
                if (StringUtils.isEmpty(blgids)) {
                    // 未配置时使用默认值
                    blgids = "606";
                }
                String[] blgidArr = blgids.split(",");
                for (String item : blgidArr) {
                    if (blgs.contains(item)) {
                        processListData.add(new Skill(resultSet.getLong("fid") + "", resultSet.getString("fnumber"),
                                resultSet.getString("fname"), resultSet.getString("fdesc"),
                                resultSet.getString("fservicedesc"), null));
                        break;
                    }
                }
            }
            return null;
        });
        // 按名称拼音排序
        processListData.sort(Comparator.comparing(o -> PinyinUtils.getPinYin(o.getName()).toLowerCase()));
        logger.info(String.format("获取流程列表:AppNumber:%s,用户权限 %s,技能清单：%s", appId, blgs, JSON.toJSONString(processListData)));
        return processListData;
    }

    /**
     * Loads one process by primary key; returns null when no record exists, otherwise the
     * converted DTO.
     */
    public static kd.ai.gai.core.domain.dto.Process getProcessById(long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_PROCESS);
        if (obj == null) {
            return null;
        }
        return convertFromDynamicObject(obj);
    }

    /**
     * Loads processes by primary key in one call and returns them as Skills typed PROCESS with
     * suggested questions. No enable or blgids filtering is applied here, and a null load result
     * returns null rather than an empty list.
     */
    public static List<Skill> getProcessByIds(List<Long> ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESS).getDataEntityType());
        if (objs == null) {
            return null;
        }
        ArrayList<Skill> processListData = new ArrayList<>();
        for (DynamicObject obj : objs) {
            String blgids = obj.getString("blgids");
            if (StringUtils.isEmpty(blgids)) {
                // 未配置时使用默认值
                blgids = "606";
            }
            Skill skill = new Skill(obj.getLong(ID) + "", obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                    obj.getString(PROCESS_DES), obj.getString(PROCESS_SERVICE_DES2), null);
            skill.setType(Skill.Type.PROCESS);
            DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
            List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
            for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                        dObjSuggestedAskData.getString("question"));
                suggestedAskDataList.add(askData);
            }
            skill.setSuggestedAsks(suggestedAskDataList);
            processListData.add(skill);
        }

        return processListData;
    }


    /**
     * Returns one enabled process as a Skill with suggested questions, or null when the record is
     * missing, not enabled, or bound to apps that do not include appNumber. When blgs is null it
     * is filled from the current user's license data.
     */
    public static Skill getProcessByIdAndOther(long id, String appNumber, List<String> blgs) {
        Skill skill = null;
        long userId = RequestContext.get().getCurrUserId();
        if (blgs == null) {
            blgs = GaiLicenseUtils.getUserBLG(userId);
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_PROCESS);
        logger.info("id: {}, blg: {}", appNumber, blgs);
        if (obj == null) {
            logger.info("obj is null");
            return null;
        }
        if (!obj.getString("enable").equals(EnableEnum.YES.getKeyStr())) {
            logger.info("obj is closed");
            return null;
        }

        List<String> appNumberListInDb = new ArrayList<>();
        // Each row of the multi-valued app field holds the referenced app object at index 1; its
        // number is collected for the app check below.
        MulBasedataDynamicObjectCollection appObject = (MulBasedataDynamicObjectCollection)obj.get("app");
        if(!appObject.isEmpty()){
            for(DynamicObject dynamicObject : appObject) {
                if(dynamicObject != null&&dynamicObject.get(1)!=null){
                    String appNumberInDb = ((DynamicObject) dynamicObject.get(1)).getString("number");
                    appNumberListInDb.add(appNumberInDb);
                }
            }
        }

        // The app check applies only when appNumber is given and the process is bound to at least
        // one app, so an unbound process passes for any appNumber; e.g. bound apps [hr, fi] with
        // appNumber "crm" returns null.
        if (appNumber != null&&!appNumberListInDb.isEmpty()) {
            if(!appNumberListInDb.contains(appNumber)){
                logger.info("appRealIdInDb is null");
                return null;
            }
        }
        String blgids = obj.getString("blgids");
        if (StringUtils.isEmpty(blgids)) {
            // 未配置时使用默认值
            blgids = "606";
        }
        String[] blgidArr = blgids.split(",");
        String productStr = LicenseServiceHelper.getProductVersion();
        skill = new Skill(obj.getLong(ID) + "", obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                obj.getString(PROCESS_DES), obj.getString(PROCESS_SERVICE_DES2), null);
        DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
        List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
        for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
            SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                    dObjSuggestedAskData.getString("question"));
            suggestedAskDataList.add(askData);
        }
        skill.setSuggestedAsks(suggestedAskDataList);
        return skill;
    }

    /**
     * Looks a process up by number, returning null for a blank number or no match; if several
     * records share the number, the first one loaded is used.
     */
    public static kd.ai.gai.core.domain.dto.Process getProcessByNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        QFilter[] filters = {new QFilter("number", "=", number)};
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS,
                "id,number,name,desc,servicedesc,flow,useorg,blgids", filters);
        if (objs == null || objs.length == 0) {
            return null;
        }
        return convertFromDynamicObject(objs[0]);
    }

    /**
     * Finds the owning app of a process from its flow: the base64 flow JSON is decoded, the
     * non-zero action ids of JavaPluginAction steps are gathered in flow order, and the matching
     * gai_operation records are read from cache. An empty string comes back when the process,
     * flow, actions or ids are absent.
     */
    public static String getAppIdByProcess(long processId) {
        String appId = "";
        kd.ai.gai.core.domain.dto.Process process = getProcessById(processId);
        String flowStr = process == null ? "" : process.getFlow();
        if (StringUtils.isBlank(flowStr)) {
            return appId;
        }
        Flow flow = JsonUtil.fromBase64String(flowStr);
        List<Action> actionList = flow.actionList();
        if (actionList == null || actionList.isEmpty()) {
            return appId;
        }
        List<Long> operationIds = new ArrayList<>(10);
        for (Action action : actionList) {
            if (!(action instanceof JavaPluginAction)) {
                continue;
            }
            if (((JavaPluginAction)action).getActionId() != 0) {
                operationIds.add(((JavaPluginAction)action).getActionId());
            }
        }
        if (operationIds.isEmpty()) {
            return appId;
        }
        Map<Object, DynamicObject> opMap = BusinessDataServiceHelper.loadFromCache(operationIds.toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY_OPERATION));
        // Only operations of type "0" count. appId is overwritten on each such operation and the
        // loop stops at the first number other than "gai", so that number wins; if every counted
        // operation belongs to "gai" the result is "gai". Example: a type 1 op, then type 0 in
        // gai, then type 0 in hr gives "hr".
        for (Long opId : operationIds) {
            DynamicObject op = opMap.get(opId);
            String type = op.getString(KEY_OPERATION);
            if (!"0".equals(type)) {
                continue;
            }
            DynamicObject app = op.getDynamicObject(KEY_APP);
            appId = app.getString("number");
            if (!APP_GAI.equals(appId)) {
                break;
            }
        }
        return appId;
    }

    /**
     * Maps a record to the Process DTO; a null record gives null, and an unset useorg becomes org
     * id 0.
     */
    private static kd.ai.gai.core.domain.dto.Process convertFromDynamicObject(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject org = (DynamicObject)obj.get("useorg");
        long useorg = org == null ? 0L : org.getLong("id");
        return new kd.ai.gai.core.domain.dto.Process(obj.getLong("id"), obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                useorg, obj.getString(PROCESS_DES), obj.getString(PROCESS_SERVICE_DES), obj.getString(PROCESS_FLOW),
                obj.getString(PROCESS_BLGS));
    }

    /**
     * 获取分组id列表，可包含下级分组
     */
    private static List<Long> getProcessGroupIdArr(Long[] groupIds, boolean includeChild) {
        // Each loaded record's primary key is kept. With includeChild, the child ids found under
        // its longnumber through the group property are appended after it, parsed from strings to
        // longs.
        DynamicObject[] dObjParentGroups =
                BusinessDataServiceHelper.load(groupIds, MetadataServiceHelper.getDataEntityType(ENTITY_PROCESS));
        List<Long> idArrays = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dObjParentGroups) {
            EntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_PROCESS);
            String longNumber = dynamicObject.getString("longnumber");
            idArrays.add((Long)dynamicObject.getPkValue());
            if (includeChild) {
                IQuery query = QueryFactory.createQuery();
                GroupProp groupProp = (GroupProp)entityType.getProperty(PROCESS_GROUP);
                List<String> childIdsArrays = query.getChildsId(groupProp, longNumber);
                for (String childGroupId : childIdsArrays) {
                    long id = Long.parseLong(childGroupId);
                    idArrays.add(Long.valueOf(id));
                }
            }

        }
        return idArrays;
    }

    /**
     * 获取指定分组下已启用的流程技能
     */
    public static List<Skill> getProcessListDataByGroupIds(Long[] groupIds) {
        List<Skill> processListData = new ArrayList<>(10);
        QFilter[] qFilters;
        qFilters = null;
        // Two filters: the enable field must be YES and the group must be one of groupIds; no
        // blgids check is made here. Records come back newest-modified first, with suggested
        // questions ordered by seq within each record.
        qFilters = new QFilter[2];
        qFilters[0] = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        qFilters[1] = new QFilter(PROCESS_GROUP, "in", groupIds);
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS,
                "id,group,name,number,desc,servicedesc,modifytime,blgids,entryentity_suggestedask.seq,entryentity_suggestedask.question,",
                qFilters, "modifytime desc, entryentity_suggestedask.seq asc");
        if (objs != null) {
            for (DynamicObject obj : objs) {
                Skill processData =
                        new Skill(obj.getLong(ID) + "", obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                                obj.getString(PROCESS_DES), obj.getString(PROCESS_SERVICE_DES2), null);
                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                            dObjSuggestedAskData.getString("question"));
                    suggestedAskDataList.add(askData);
                }
                processData.setSuggestedAsks(suggestedAskDataList);
                processListData.add(processData);
            }
        }

        return processListData;
    }

}
