/*
 * Guards LLM traffic in two ways: it checks prompt text or agent input against the organisation's
 * sensitive-word stocks, and it masks personal data in outgoing text and restores it in replies.
 * Masking is per thread. startMasking puts a context holding the org's PII types and an empty
 * MaskingInfo set into a ThreadLocal. masking, and the reflective walkers that handle LlmParam
 * objects and their JSON form, read that context and hand its set to the masking engine.
 * endMasking detaches the context and returns it so deMasking can later use it on the LLM
 * response. Masked fields are found through the MaskingField annotation and cached per class.
 */
package kd.ai.gai.core.service.trusty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trust.analyzer.RecognizerEngine;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.ai.gai.core.trust.masking.MaskingEngine;
import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.ai.gai.core.trust.model.MaskingResult;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrustLayerService {
    private static Log logger = LogFactory.getLog(TrustLayerService.class);
    /**
     * Each startMasking must be paired with endMasking on the same thread; otherwise the context
     * stays attached to that thread.
     */
    private static final ThreadLocal<TrustLayerContext> maskingCtx = new ThreadLocal<>();
    /**
     * Annotated fields per class, filled lazily by getAllMaskingFields. It is a concurrent map so
     * several threads can read and fill it at once.
     */
    private static final Map<Class<?>, List<Field>> mapMaskingFieldCache = new ConcurrentHashMap<>(10);

    /**
     * Splits text into words with a new Jieba segmenter in SEARCH mode and drops empty tokens.
     * agentCheck uses the result for whole-word matching.
     */
    private static List<String> tokenize(String text) {
        JiebaSegmenter jieba = new JiebaSegmenter();
        List<SegToken> segTokenList = jieba.process(text, JiebaSegmenter.SegMode.SEARCH);
        List<String> rtn = new ArrayList<>(segTokenList.size());
        for (SegToken segToken : segTokenList) {
            if (StringUtils.isEmpty(segToken.word)) {
                continue;
            }
            rtn.add(segToken.word);
        }
        return rtn;
    }

    /**
     * Builds one string from the prompt template, the user input and the values of only those
     * variables whose {{key}} placeholder appears in the template. It then substring-searches that
     * string for each configured word, and the first hit decides the result. For example, with
     * template "Hi {{name}}" and variables name and age, only name's value is appended.
     */
    public static TrustLayerResult check(Prompt prompt, Map<String, String> variableMap,
                                         List<UserHistoryMessage> history, String userInput, List<Chunk> chunkList) {
        TrustLayerResult result = new TrustLayerResult();
        List<SensitiveWordStock> sensitiveWords = SensitiveWordsService.getSensitiveWords();
        // No stocks means nothing to check, so a result with no sensitive word flagged is
        // returned.
        if (sensitiveWords.isEmpty()) {
            return result;
        }
        // Merges the words of all stocks into one set, skipping null word arrays and empty words,
        // so a word shared by several stocks is searched once.
        Set<String> allWords = new HashSet<>();
        for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
            if (sensitiveWordStock.getWords() == null) {
                continue;
            }
            for (String word : sensitiveWordStock.getWords()) {
                if (!StringUtils.isEmpty(word)) {
                    allWords.add(word);
                }
            }
        }
        if (allWords.isEmpty()) {
            return result;
        }
        // An empty template becomes a single space; it then contains no {{key}}, so no variable
        // values are appended.
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        // 敏感词
        StringBuilder needCheckStr = new StringBuilder();
        needCheckStr.append(promptTemplate);
        needCheckStr.append("\n");
        needCheckStr.append(userInput);
        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            if (promptTemplate.contains("{{" + entry.getKey() + "}}")) {
                needCheckStr.append("\n").append(entry.getValue());
            }
        }
        String toCheckStr = needCheckStr.toString();
        String containWord = null;
        // HashSet order is unspecified, so when several words occur, which one gets reported is
        // not fixed.
        for (String word : allWords) {
            if (toCheckStr.contains(word)) {
                containWord = word;
                break;
            }
        }
        // The first stock in load order that lists the hit word supplies its input answer, used
        // both for the error code and as the message. A word shared by several stocks therefore
        // gets the earlier stock's answer.
        if (!StringUtils.isEmpty(containWord)) {
            for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
                if (sensitiveWordStock.getWords() == null) {
                    continue;
                }
                if (Arrays.asList(sensitiveWordStock.getWords()).contains(containWord)) {
                    result.setErrorCode(Errors.containSensitiveWord(sensitiveWordStock.getInputanswer()));
                    result.setContainSensitiveWord(true);
                    result.setErrorMsg(sensitiveWordStock.getInputanswer());
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as check, but on userInput alone and by whole tokens. Only a segmented token
     * equal to a configured word matches, so a word buried inside a longer token is missed, unlike
     * the substring search in check.
     */
    public static TrustLayerResult agentCheck(String userInput) {
        TrustLayerResult result = new TrustLayerResult();
        List<SensitiveWordStock> sensitiveWords = SensitiveWordsService.getSensitiveWords();
        if (sensitiveWords.isEmpty()) {
            return result;
        }
        Set<String> allWords = new HashSet<>();
        for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
            if (sensitiveWordStock.getWords() == null) {
                continue;
            }
            for (String word : sensitiveWordStock.getWords()) {
                if (!StringUtils.isEmpty(word)) {
                    allWords.add(word);
                }
            }
        }
        if (allWords.isEmpty()) {
            return result;
        }
        // 敏感词
        Set<String> tokenize = new HashSet<>(tokenize(userInput));
        // retainAll leaves only the tokens that are also configured words.
        tokenize.retainAll(allWords);
        if (tokenize.isEmpty()) {
            return result;
        }
        // Any one matching token is taken; when several match, the choice follows HashSet order.
        String containWord = tokenize.iterator().next();
        if (!StringUtils.isEmpty(containWord)) {
            for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
                if (sensitiveWordStock.getWords() == null) {
                    continue;
                }
                if (Arrays.asList(sensitiveWordStock.getWords()).contains(containWord)) {
                    result.setErrorCode(Errors.containSensitiveWord(sensitiveWordStock.getInputanswer()));
                    result.setContainSensitiveWord(true);
                    result.setErrorMsg(sensitiveWordStock.getInputanswer());
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Must run on the same thread before masking. It loads the PII types for the current org and
     * turns masking on only when at least one type is configured. The MaskingInfo set starts empty
     * and is handed to the engine on each masking call.
     */
    public static void startMasking() {
        List<EntityType> entityTypeList = PiiService.getDesensitizationPiiTypes();
        TrustLayerContext context = new TrustLayerContext();
        context.setMaskingInfoList(new HashSet<>());
        context.setEntityTypeList(entityTypeList);
        context.setEnableMasking(!entityTypeList.isEmpty());
        maskingCtx.set(context);
    }

    /**
     * Expects startMasking to have run on this thread. It removes the context from the thread and
     * returns it, so the caller can keep it for deMasking after the thread-local is gone.
     */
    public static TrustLayerContext endMasking() {
        TrustLayerContext context = maskingCtx.get();
        maskingCtx.remove();
        Set<MaskingInfo> maskingInfoList = context.getMaskingInfoList();
        logger.info("MaskingInfo count:" + maskingInfoList.size());
        return context;
    }

    /**
     * Returns text unchanged when it is empty, when no context is active on this thread, or when
     * masking is disabled for it. Otherwise it recognises entities of the enabled types, resolves
     * conflicting results, and returns the engine's masked text.
     */
    public static String masking(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        TrustLayerContext tlCtx = maskingCtx.get();
        if (tlCtx == null) {
            return text;
        }
        if (!tlCtx.isEnableMasking()) {
            return text;
        }
        RecognizerEngine recognizerEngine = new RecognizerEngine();
        MaskingEngine maskingEngine = new MaskingEngine();
        List<RecognizerResult> analyzeResult = recognizerEngine.analyze(text, 0, tlCtx.getEntityTypeList());
        if (analyzeResult.isEmpty()) {
            return text;
        }
        List<RecognizerResult> removeConflictsResult = recognizerEngine.removeConflicts(analyzeResult);
        MaskingResult maskingResult = maskingEngine.masking(text, removeConflictsResult, tlCtx.getMaskingInfoList());
        return maskingResult.getMaskingText();
    }

    /**
     * Works on a context passed in rather than the thread-local, so it can run after endMasking.
     * It restores values only when masking was enabled and the context's MaskingInfo set is
     * non-empty: it re-recognises entities in the reply and passes them, with that set, to the
     * engine. At debug level it logs the whole context and the reply before and after.
     */
    public static String deMasking(String llmResp, TrustLayerContext tlCtx) {
        logger.debug("demasking-begin");
        logger.debug("TrustLayerContext=" + JSON.toJSONString(tlCtx));
        logger.debug("beforeDeMasking=" + llmResp);
        if (tlCtx == null) {
            return llmResp;
        }
        if (tlCtx.isEnableMasking()&&tlCtx.getMaskingInfoList() != null && !tlCtx.getMaskingInfoList().isEmpty()){
            RecognizerEngine recognizerEngine = new RecognizerEngine();
            List<RecognizerResult> maskingAnalyzeResult = recognizerEngine.analyze(llmResp, 0, tlCtx.getEntityTypeList());
            if (maskingAnalyzeResult.isEmpty()) {
                return llmResp;
            }
            List<RecognizerResult> removeConflictsMaskingResult = recognizerEngine.removeConflicts(maskingAnalyzeResult);
            MaskingEngine maskingEngine = new MaskingEngine();
            String afterDeMasking = maskingEngine.deMasking(llmResp, removeConflictsMaskingResult, tlCtx.getMaskingInfoList());
            logger.debug("AfterDeMasking=" + afterDeMasking);
            return afterDeMasking;
        }
        return llmResp;
    }

    /**
     * Masks the annotated fields of the parameter object in place; there is no JSON form to keep
     * in step.
     */
    public static void maskingLLMParam(LlmParam llmParam){
        logger.info(String.format("%s before masking",llmParam.getClass().getName()));
        //若llmParam对象的某个字段值为null时，MaskingField标注的字段将不起作用
        maskingObjectFields(llmParam,null);
        logger.info(String.format("%s after masking:%s", llmParam.getClass().getName(), JSON.toJSONString(llmParam)));
    }

    //通过LlmService解析出参数对象进行脱敏，并将脱敏结果同步写回json
    public static JSONObject maskingLLMParam(JSONObject llmParamJson, LlmService llmService){
        // The returned JSON is the same instance that was passed in. If the parsed parameter class
        // has no annotated field, maskingObjectFields reports an error.
        LlmParam llmParam=llmService.parseLLMParam(llmParamJson);
            maskingObjectFields(llmParam,llmParamJson);
            return llmParamJson;
    }

    /**
     * Visits every MaskingField declared in objValue's class hierarchy and reports
     * TRUSTY_ERROR_NO_MASKING_FIELD when there is none. Any nested bean reached through
     * maskingObject must also carry at least one annotated field. When jsonObjValue is not null,
     * it is the JSON form of objValue and receives the same changes.
     */
    private static void maskingObjectFields(Object objValue,JSONObject jsonObjValue) {
        Class clazz = objValue.getClass();
        List<Field> fields = getAllMaskingFields(clazz);
        if (fields.isEmpty()) {
            GaiExceptionUtil.throwFormatGaiException(GaiErrorCode.TRUSTY_ERROR_NO_MASKING_FIELD,clazz.getName());
        }
        for (Field field : fields) {
            Object fieldValue = getFieldValue(field, objValue);
            maskingField(field,fieldValue,objValue,jsonObjValue);
        }
    }

    /**
     * The branch follows the declared field type. String fields are masked directly; any other
     * field is walked recursively, with the JSON form narrowed to the entry of the same field
     * name.
     */
    private static void maskingField(Field field,Object fieldValue,Object objValue,JSONObject jsonObjValue){
        Class<?> fieldType = field.getType();
        if (String.class.isAssignableFrom(fieldType)) {
            maskingStringField(field,fieldValue,objValue,jsonObjValue);
        }
        else {
            maskingObject(fieldValue,jsonObjValue == null ? null : jsonObjValue.get(field.getName()));
        }
    }

    /**
     * Dispatches on the value's runtime class. Arrays, sets, lists and maps are walked element by
     * element. Boolean, Character, numbers, Void and primitives are left alone. Any other object
     * is treated as an annotated bean. The JSON form is cast to JSONArray or JSONObject to match
     * the branch taken.
     */
    private static void maskingObject(Object fieldValue,Object jsonValue){
        if (fieldValue == null) {
            return;
        }
        Class<?> fieldType = fieldValue.getClass();
        if (fieldType.isArray()) {
            maskingArray(fieldValue, jsonValue == null ? null : ((JSONArray) jsonValue));
        } else if (Set.class.isAssignableFrom(fieldType)) {
            maskingSet(fieldValue, jsonValue == null ? null : ((JSONArray) jsonValue));
        } else if (List.class.isAssignableFrom(fieldType)) {
            maskingList(fieldValue, jsonValue == null ? null : ((JSONArray) jsonValue));
        } else if (Map.class.isAssignableFrom(fieldType)) {
            maskingMap(fieldValue, jsonValue == null ? null : ((JSONObject) jsonValue));
        } else if (!isPrimitive(fieldType)){
            maskingObjectFields(fieldValue, jsonValue == null ? null : ((JSONObject) jsonValue));
        }
    }

    /**
     * String values are masked, written back through Map.Entry.setValue, and put into the JSON
     * form under the key's toString. Null values are skipped, and other non-primitive values are
     * walked recursively. Writing through the entry requires a map whose entries support setValue.
     */
    private static void maskingMap(Object fieldValue,JSONObject jsonFieldValue){
        Map<?, ?> mapValue = ((Map<?, ?>) fieldValue);
        if (mapValue == null || mapValue.isEmpty()) {
            return;
        }
        for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
            String key = entry.getKey().toString();
            Object item = entry.getValue();
            if (item == null) {
                continue;
            }
            Class<?> itemType = item.getClass();
            if (String.class.isAssignableFrom(itemType)) {
                item = maskingString(item);
                Map.Entry<?,String> entryNew = (Map.Entry<?,String>)entry;
                entryNew.setValue(item.toString());
                if (jsonFieldValue != null) {
                    jsonFieldValue.put(key, item.toString());
                }
            }
            else if (!isPrimitive(itemType)) {
                maskingObject(item, jsonFieldValue == null ? null : jsonFieldValue.get(key));
            }
        }
    }

    /**
     * The set is copied to a list, masked there, then cleared and refilled. Two items that mask to
     * the same string collapse into one element. The JSON form is updated by index, so its order
     * must match the set's iteration order.
     */
    private static void maskingSet(Object fieldValue,JSONArray jsonArrayFieldValue){
        Set<Object> items = ((Set<Object>) fieldValue);
        if (items == null || items.isEmpty()) {
            return;
        }
        List<Object> itemList = new ArrayList<>(items);
        maskingList(itemList, jsonArrayFieldValue);
        items.clear();
        for (int i = 0; i < itemList.size(); i++) {
            items.add(itemList.get(i));
        }
    }

    /**
     * A ListIterator lets strings be replaced in place, and a parallel index tracks the same
     * position in the JSON array. A string is written back only when masking changed it. For
     * example, in ["a", null, "b"], if "b" masks to different text, both the list and JSON index 2
     * are set.
     */
    private static void maskingList(Object fieldValue,JSONArray jsonArrayFieldValue){
        List<Object> items = ((List<Object>) fieldValue);
        if (items == null || items.isEmpty()) {
            return;
        }
        ListIterator<Object> listIterator = items.listIterator();
        int index = 0;
        while (listIterator.hasNext()) {
            Object item = listIterator.next();
            if (item != null){
                Class<?> itemType = item.getClass();
                if (String.class.isAssignableFrom(itemType)) {
                    String sMaskResult = masking(item.toString());
                    if (!item.toString().equals(sMaskResult)) {
                        listIterator.set(sMaskResult);
                        if (jsonArrayFieldValue != null) {
                            jsonArrayFieldValue.set(index, sMaskResult);
                        }
                    }
                }
                else if (!isPrimitive(itemType)) {
                    maskingObject(item, jsonArrayFieldValue == null ? null : jsonArrayFieldValue.get(index));
                }
            }
            // The index also advances past null items, keeping it aligned with the JSON array
            // positions.
            index++;
        }
    }

    private static void maskingArray(Object fieldValue,JSONArray jsonArrayFieldValue){
        Object[] items = ((Object[]) fieldValue);
        if (items == null || items.length == 0) {
            return;
        }
        // Arrays.asList returns a fixed-size list backed by the array. It supports set, so the
        // replacements made by maskingList land in items directly.
        List<Object> itemList = Arrays.asList(items);
        maskingList(itemList, jsonArrayFieldValue);
        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }
    }

    /**
     * Skips null and empty values. Otherwise it stores the masked text through setFieldValue and
     * puts it in the JSON form under the field name, even when masking left the text unchanged.
     */
    private static void maskingStringField(Field field,Object fieldValue,Object objValue,JSONObject jsonObjValue){
        if(fieldValue !=null&& StringUtils.isNotEmpty(fieldValue.toString())) {
            String maskingResult = masking(fieldValue.toString());
            setFieldValue(objValue, field, maskingResult);
            if (jsonObjValue!=null) {
                jsonObjValue.put(field.getName(),maskingResult);
            }
        }
    }

    /**
     * Returns null or empty input as is, otherwise its masked text.
     */
    private static Object maskingString(Object objValue){
        if(objValue !=null&&StringUtils.isNotEmpty(objValue.toString())) {
            objValue = masking(objValue.toString());
        }
        return objValue;
    }

    /**
     * Reads the field directly when the Field is already accessible, and otherwise through the
     * bean getter that PropertyDescriptor finds for the field name. Fields from getDeclaredFields
     * start with the accessible flag off, and nothing here turns it on, so an annotated field
     * needs a matching getter. Reflection failures are passed to GaiExceptionUtil with
     * TRUSTY_ERROR_GET_FIELD_VALUE.
     */
    private static Object getFieldValue(Field field,Object objValue){
        Object fieldValue=null;
        try
        {
            if (field.isAccessible()) {
                fieldValue = field.get(objValue);
            }
            else {
                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), objValue.getClass());
                Method getter = propertyDescriptor.getReadMethod();
                fieldValue = getter.invoke(objValue);
            }
        }
        catch (IllegalAccessException | InvocationTargetException | IntrospectionException ex){
            GaiExceptionUtil.throwFormatGaiException(ex, GaiErrorCode.TRUSTY_ERROR_GET_FIELD_VALUE,objValue.getClass(),field.getName());
        }
        return fieldValue;
    }

    /**
     * Counterpart of getFieldValue that uses the bean setter, so annotated String fields also need
     * a matching setter.
     */
    private static void setFieldValue(Object objValue,Field field,Object fieldValue){
        try
        {
            if (field.isAccessible()) {
                field.set(objValue,fieldValue);
            }
            else {
                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), objValue.getClass());
                Method setter = propertyDescriptor.getWriteMethod();
                setter.invoke(objValue,fieldValue);
            }
        }
        catch (IllegalAccessException | InvocationTargetException | IntrospectionException ex){
            GaiExceptionUtil.throwFormatGaiException(ex, GaiErrorCode.TRUSTY_ERROR_SET_FIELD_VALUE,objValue.getClass(),field.getName());
        }
    }

    /**
     * Collects the annotated fields declared on the class and on every superclass up to Object,
     * subclass first, and caches that one list for the class. If two threads miss the cache at
     * once, each builds an equal list and the later put wins.
     */
    private static List<Field> getAllMaskingFields(Class<?> type) {
        List<Field> fields = mapMaskingFieldCache.get(type);
        if (fields != null){
            return fields;
        }
        fields = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Field[] fs=c.getDeclaredFields();
            for (Field f : fs) {
                if (f.isAnnotationPresent(MaskingField.class)) {
                    fields.add(f);
                }
            }
        }
        mapMaskingFieldCache.put(type, fields);
        return fields;
    }

    /**
     * Treats Boolean, Character, every Number subclass such as BigDecimal, Void and the primitive
     * types as leaves that are never walked or masked.
     */
    private static boolean isPrimitive(Class<?> clazz) {
        if (clazz.equals(Boolean.class)) {
            return true;
        }
        if (clazz.equals(Character.class)) {
            return true;
        }
        if (Number.class.isAssignableFrom(clazz)) {
            return true;
        }
        if (clazz.equals(Void.class)) {
            return true;
        }
        return clazz.isPrimitive();
    }
}
