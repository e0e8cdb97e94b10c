/*
 * Does for LLMParsedMessage what ActionTypeAdapter does for Action. It writes the runtime class
 * name under "type" and the concrete-class fields under "properties". On reading, it loads that
 * class without initializing it, requires it to be an LLMParsedMessage, and binds "properties" to
 * it. JsonUtil registers it for the exact LLMParsedMessage type. As a result, messageToJson output
 * and fields declared as LLMParsedMessage keep their concrete class across a round trip.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.bos.exception.KDBizException;

public class LLMParsedMessageTypeAdapter implements JsonDeserializer<LLMParsedMessage>, JsonSerializer<LLMParsedMessage> {


    /**
     * Uses the same key names as ActionTypeAdapter, so both envelopes share one shape while each
     * adapter checks its own base type.
     */
    private static final String ACTION_TYPE = "type";
    private static final String PROPERTIES = "properties";


    @Override
    public LLMParsedMessage deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonElement actionTypeJson = jsonObject.get(ACTION_TYPE);
        // A missing "type" raises the platform business exception with the action-JSON error text,
        // rather than a JsonParseException.
        if (actionTypeJson == null)
            throw new KDBizException(Errors.actionJsonDataError("Type节点不存在"));
        String actionType = actionTypeJson.getAsString();
        JsonElement properties = jsonObject.get(PROPERTIES);
        try {
            // initialize=false: the class is only resolved, and its static initializers do not run
            // before the subtype check.
            Class<?> cls = Class.forName(actionType, false, LLMParsedMessageTypeAdapter.class.getClassLoader());
            // A class that loads but is not an LLMParsedMessage subtype fails here, just as an
            // unknown name fails in the catch below.
            if (!LLMParsedMessage.class.isAssignableFrom(cls)) {
                throw new JsonParseException("Unknown element type: " + actionType);
            }
            // Binding to the concrete class bypasses this adapter, because it is registered only
            // for the exact LLMParsedMessage type, so there is no recursion.
            return jsonDeserializationContext.deserialize(properties, cls);
        } catch (ClassNotFoundException cnfe) {
            throw new JsonParseException("Unknown element type: " + actionType, cnfe);
        }
    }

    @Override
    public JsonElement serialize(LLMParsedMessage llmParsedMessage, Type type, JsonSerializationContext jsonSerializationContext) {
        if (llmParsedMessage == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.add(ACTION_TYPE, new JsonPrimitive(llmParsedMessage.getClass().getName()));
        // Serializing with the runtime class makes Gson write the fields reflectively instead of
        // calling this serializer again.
        result.add(PROPERTIES, jsonSerializationContext.serialize(llmParsedMessage, llmParsedMessage.getClass()));
        return result;
    }
}
