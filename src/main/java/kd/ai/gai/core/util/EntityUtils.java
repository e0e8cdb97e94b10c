package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class EntityUtils {

    /**
     * Turns a filter of a form annotation into one QFilter; rows are joined with and. The filter is
     * a JSON row or an array of rows like {"fieldName":"billno","compareType":"=","value":"A01"};
     * compareType defaults to "=" and takes the QFilter operators ("like", "in", ">", ...), an
     * array value goes in as a list. Empty input gives null (no filter).
     */
    public static kd.bos.orm.query.QFilter transFilterJson2QFilter(String formId, Object filters) throws Exception {
        if (filters == null) {
            return null;
        }
        Object parsed;
        if (filters instanceof String) {
            if (StringUtils.isBlank((String) filters)) {
                return null;
            }
            parsed = JSON.parse((String) filters);
        } else {
            parsed = JSON.toJSON(filters);
        }
        JSONArray rows;
        if (parsed instanceof JSONArray) {
            rows = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            rows = new JSONArray();
            rows.add(parsed);
        } else {
            throw new IllegalArgumentException("filter of " + formId + " is not a JSON object or array: " + filters);
        }

        kd.bos.orm.query.QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String fieldName = row.getString("fieldName");
            if (StringUtils.isBlank(fieldName)) {
                throw new IllegalArgumentException("filter row of " + formId + " has no fieldName: " + row);
            }
            String compareType = row.getString("compareType");
            if (StringUtils.isBlank(compareType)) {
                compareType = "=";
            }
            Object value = row.get("value");
            kd.bos.orm.query.QFilter qFilter = new kd.bos.orm.query.QFilter(fieldName, compareType, value);
            result = result == null ? qFilter : result.and(qFilter);
        }
        return result;
    }
}
