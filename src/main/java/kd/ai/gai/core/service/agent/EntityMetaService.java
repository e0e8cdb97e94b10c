/*
 * Describes the fields of entities for the agent as JSON. getEntiyMetaInfos walks the ids in their
 * given order and reads each entity's metadata from EntityMetadataCache. It turns every property
 * into a key/type/typeName object, with getFieldType mapping the property to a FieldTypeEnum. No
 * state is kept between calls.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.constant.agent.FieldTypeEnum;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Entity metadata for the agent's entity tools: the fields of each requested entity with their
 * types.
 */
public class EntityMetaService {

    private static final Log logger = LogFactory.getLog(EntityMetaService.class);

    /**
     * Reads entityIdList and returns one item per entity, in the same order:
     * {"entityId":..., "fields":[{"key":..., "type":"STRING", "typeName":"文本"}, ...]}.
     */
    public static JSONArray getEntiyMetaInfos(JSONObject params) {
        JSONArray result = new JSONArray();
        JSONArray entityIds = params.getJSONArray(AgentConstants.ENTITY_ID_LIST);
        // A params object without entityIdList gives an empty array, not an error.
        if (entityIds == null) {
            return result;
        }
        for (int i = 0; i < entityIds.size(); i++) {
            String entityId = entityIds.getString(i);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            JSONArray fields = new JSONArray();
            List<IDataEntityProperty> properties = entityType.getProperties();
            for (IDataEntityProperty property : properties) {
                FieldTypeEnum fieldType = getFieldType(property);
                // The true flag makes fastjson keep insertion order, so each field serialises as
                // key, type, typeName and each entity as entityId, fields.
                JSONObject field = new JSONObject(true);
                field.put("key", property.getName());
                field.put("type", fieldType.getId());
                field.put("typeName", fieldType.getName());
                fields.add(field);
            }
            JSONObject entityInfo = new JSONObject(true);
            entityInfo.put("entityId", entityId);
            entityInfo.put("fields", fields);
            result.add(entityInfo);
        }
        // One log line per call, written after all entities, with the raw id list and the count of
        // entities described.
        logger.info("实体元数据查询:{},实体数:{}", entityIds, result.size());
        return result;
    }

    /**
     * A reference field holds the id of the referenced data, so it is LONG. Types without a match
     * are given as STRING.
     */
    private static FieldTypeEnum getFieldType(IDataEntityProperty property) {
        // Reference fields are tested first, so their Java property type never decides the result.
        if (property instanceof BasedataProp) {
            return FieldTypeEnum.LONG;
        }
        Class<?> type = property.getPropertyType();
        if (type == null) {
            return FieldTypeEnum.STRING;
        }
        // These checks compare classes with ==, so only the exact wrapper classes match; a
        // primitive class such as int.class is not Integer.class and ends as STRING.
        if (type == Integer.class || type == Short.class || type == Byte.class) {
            return FieldTypeEnum.INT;
        }
        if (type == Long.class) {
            return FieldTypeEnum.LONG;
        }
        if (BigDecimal.class.isAssignableFrom(type) || type == Double.class || type == Float.class) {
            return FieldTypeEnum.DECIMAL;
        }
        if (type == Boolean.class) {
            return FieldTypeEnum.BOOLEAN;
        }
        // java.sql.Date extends java.util.Date, so it must be tested before the next check, or
        // every SQL date would come out as DATETIME; a java.sql.Timestamp is not a java.sql.Date
        // and still ends as DATETIME.
        if (java.sql.Date.class.isAssignableFrom(type)) {
            return FieldTypeEnum.DATE;
        }
        if (Date.class.isAssignableFrom(type)) {
            return FieldTypeEnum.DATETIME;
        }
        return FieldTypeEnum.STRING;
    }
}
