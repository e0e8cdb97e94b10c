/*
 * Keeps one lazily built Gson that every static helper here shares. It writes nulls and
 * NaN/Infinity, does not HTML-escape, and parses leniently. Date and Timestamp go through
 * DateTypeAdapter, and Action and LLMParsedMessage go through the type-envelope adapters. A Flow
 * is stored as Base64 of its UTF-8 JSON, and fromBase64String reverses exactly that encoding. The
 * other helpers write or parse plain JSON text.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Stays null until the first getGson call and is reused after that. It is only read through
     * that synchronized getter.
     */
    private static Gson gson = null;

    /**
     * Synchronized so that concurrent first calls build a single instance rather than racing on
     * the field.
     */
    private static synchronized Gson getGson() {
        if (gson != null)
            return gson;
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        builder.serializeSpecialFloatingPointValues();
        builder.disableHtmlEscaping();
        builder.setLenient();
        // A hierarchy registration also covers subclasses of Date, not only Date itself.
        builder.registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter());
        builder.registerTypeHierarchyAdapter(Timestamp.class, new DateTypeAdapter());
        // An exact-type registration: only values whose declared type is Action use the envelope,
        // and concrete Action subclasses are still written reflectively.
        builder.registerTypeAdapter(Action.class, new ActionTypeAdapter());
        builder.registerTypeAdapter(LLMParsedMessage.class, new LLMParsedMessageTypeAdapter());
        gson = builder.create();
        return gson;
    }


    public static String toBase64String(Flow flow){
        String jsonStr = getGson().toJson(flow);
        return Base64.getEncoder().encodeToString(jsonStr.getBytes(StandardCharsets.UTF_8));
    }

    public static Flow fromBase64String(String base64Str){
        // Base64.getDecoder throws IllegalArgumentException on malformed input before any JSON
        // parsing starts.
        String jsonStr = new String(Base64.getDecoder().decode(base64Str), StandardCharsets.UTF_8);
        return getGson().fromJson(jsonStr, Flow.class);
    }


    public static String toJson(Object obj){
        return getGson().toJson(obj);
    }

    public static String messageToJson(LLMParsedMessage message) {
        // Giving LLMParsedMessage.class as the declared type selects LLMParsedMessageTypeAdapter,
        // so the output carries the type/properties envelope. toJson(obj) on a subclass instance
        // would use its runtime class and omit the envelope.
        return getGson().toJsonTree(message, LLMParsedMessage.class).toString();
    }

    public static String messageToJson(EmbeddingMessage message) {
        return getGson().toJsonTree(message, EmbeddingMessage.class).toString();
    }

    public static String actionToJson(Action action) {
        // Declaring Action.class routes the value through ActionTypeAdapter, so the class name is
        // kept for a later fromJson(str, Action.class).
        return getGson().toJsonTree(action, Action.class).toString();
    }

    public static <T>  T fromJson(String jsonStr, Class<T> classOfT) {
        return getGson().fromJson(jsonStr, classOfT);
    }

}
