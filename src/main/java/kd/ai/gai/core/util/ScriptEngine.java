package kd.ai.gai.core.util;

import java.util.Map;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Evaluates flow conditions such as {@code __GAI_V_0 > "5" && __GAI_V_1 == null} with Nashorn.
 * Each call gets its own bindings, so one engine serves all threads.
 */
public class ScriptEngine {

    private static final Log logger = LogFactory.getLog(ScriptEngine.class);

    private static final ScriptEngine INSTANCE = new ScriptEngine();

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * A name the context does not hold reads as null instead of raising a ReferenceError, so a
     * missing variable satisfies "== null".
     */
    private static final String PRELUDE = "function __noSuchProperty__(name) { return null; }\n";

    private final javax.script.ScriptEngine engine;

    private ScriptEngine() {
        engine = new NashornScriptEngineFactory().getScriptEngine();
    }

    public static ScriptEngine getEngine() {
        return INSTANCE;
    }

    /**
     * The context entries become script variables. Numeric text is bound as a number, so
     * "10" > "5" compares as numbers (JavaScript would compare two strings by characters).
     */
    public Object runScript(String script, Map<String, Object> ctx) {
        Bindings bindings = engine.createBindings();
        if (ctx != null) {
            for (Map.Entry<String, Object> entry : ctx.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String && NUMBER.matcher((String) value).matches()) {
                    value = Double.valueOf((String) value);
                }
                bindings.put(entry.getKey(), value);
            }
        }
        try {
            return engine.eval(PRELUDE + script, bindings);
        } catch (ScriptException e) {
            logger.error("script error: " + script, e);
            throw new KDBizException("script error: " + e.getMessage());
        }
    }
}
