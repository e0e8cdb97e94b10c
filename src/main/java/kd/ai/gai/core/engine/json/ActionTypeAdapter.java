/*
 * Converts an Action to and from a two-field JSON envelope, so that a value declared as Action is
 * rebuilt as its concrete class. serialize writes the runtime class name under "type" and the
 * object's own fields under "properties". deserialize reads that name back and loads the class. It
 * checks that the class is an Action, then has Gson bind "properties" to that class. JsonUtil
 * registers this adapter for the exact Action type.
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
import kd.ai.gai.core.engine.flow.Action;
import kd.bos.exception.KDBizException;

public class ActionTypeAdapter implements JsonDeserializer<Action>, JsonSerializer<Action> {

    private static final String ACTION_TYPE = "type";
    private static final String PROPERTIES = "properties";

    @Override
    public Action deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonElement actionTypeJson = jsonObject.get(ACTION_TYPE);
        // A missing "type" key raises the platform's business exception, not a JsonParseException,
        // so callers catching only Gson errors will not see it.
        if (actionTypeJson == null)
            throw new KDBizException(Errors.actionJsonDataError("ActionType节点不存在"));
        String actionType = actionTypeJson.getAsString();
        JsonElement properties = jsonObject.get(PROPERTIES);
        try {
            // Passing false means the named class is loaded but its static initializers do not run
            // before the Action check. The name resolves through this adapter's own class loader.
            Class<?> cls = Class.forName(actionType, false, ActionTypeAdapter.class.getClassLoader());
            // A name that loads but is not an Action subtype is rejected here; for example
            // "java.lang.String" fails this check.
            if (!Action.class.isAssignableFrom(cls)) {
                throw new JsonParseException("Unknown element type: " + actionType);
            }
            // Binding to the concrete class rather than Action keeps Gson from calling this
            // adapter again, because the registration matches only the exact Action type.
            return jsonDeserializationContext.deserialize(properties, cls);
        } catch (ClassNotFoundException cnfe) {
            throw new JsonParseException("Unknown element type: " + actionType, cnfe);
        }
    }

    @Override
    public JsonElement serialize(Action action, Type type, JsonSerializationContext jsonSerializationContext) {
        if (action == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.add(ACTION_TYPE, new JsonPrimitive(action.getClass().getName()));
        // Serializing with action.getClass() makes Gson write the fields reflectively instead of
        // re-entering this serializer.
        result.add(PROPERTIES, jsonSerializationContext.serialize(action, action.getClass()));
        return result;
    }
}
