/*
 * Sends HTTP requests for tool calls with java.net.http and returns the response body as text. The
 * public methods pick the verb and body encoding. Form bodies come from formEncode, JSON strings
 * go out as given, and XML bodies pass through toXmlBody; DELETE sends its map as JSON only when
 * the map is non-empty. Every call goes through request, which sets the URL, the timeout and the
 * headers, and then through send. send builds a fresh HTTP/1.1 client for each call, follows
 * redirects, and turns I/O failures and interrupts into RuntimeException.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP calls of the third-party OpenAPI tools (POST/PUT with form, JSON or XML bodies, DELETE).
 * Each returns the response body for status 200, and null for any other status.
 */
public class HttpXmlUtils {

    private static final Log logger = LogFactory.getLog(HttpXmlUtils.class);

    /**
     * Both values are in milliseconds: 5 s for the connect timeout, set on each client in send,
     * and 20 s for the response timeout, set on each request in request.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;

    /**
     * Each type pins utf-8, matching the UTF_8 body publishers used below.
     */
    private static final String FORM_TYPE = "application/x-www-form-urlencoded;charset=utf-8";
    private static final String JSON_TYPE = "application/json;charset=utf-8";
    private static final String XML_TYPE = "application/xml;charset=utf-8";

    private HttpXmlUtils() {
    }

    /**
     * A non-empty body map is sent as a JSON body.
     */
    public static String delete(String url, Map<String, String> headers, Map<String, Object> body) {
        // With a body, method("DELETE", ...) is needed because the builder's DELETE() takes no
        // body publisher.
        HttpRequest.Builder builder = request(url, headers);
        if (body == null || body.isEmpty()) {
            builder.DELETE();
        } else {
            // The map is serialised by fastjson, e.g. {id=3} becomes {"id":3}.
            builder.header("Content-Type", JSON_TYPE)
                    .method("DELETE", HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8));
        }
        return send(builder);
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> params) {
        // Parameters become key=value pairs joined by &. For a map iterating a=1 then b="x y", the
        // body is a=1&b=x+y.
        return send(url, headers, "POST", FORM_TYPE, formEncode(params));
    }

    public static String postApplicationJSON(String url, Map<String, String> headers, String body) {
        // The string is sent unchanged, and nothing here checks that it is valid JSON.
        return send(url, headers, "POST", JSON_TYPE, body);
    }

    public static String postXmlRequest(String url, Map<String, String> headers, String body) {
        return send(url, headers, "POST", XML_TYPE, toXmlBody(body));
    }

    public static String put(String url, Map<String, String> headers, Map<String, Object> params) {
        return send(url, headers, "PUT", FORM_TYPE, formEncode(params));
    }

    public static String putApplicationJSON(String url, Map<String, String> headers, String body) {
        return send(url, headers, "PUT", JSON_TYPE, body);
    }

    public static String putXmlRequest(String url, Map<String, String> headers, String body) {
        return send(url, headers, "PUT", XML_TYPE, toXmlBody(body));
    }

    /**
     * XML text is sent as it is (with the declaration added when missing). A JSON body is turned
     * into XML: an object's properties become child elements, an array repeats the element of its
     * property; in an object, XML_NODE_NAME_KEY renames its element and XML_WRAPPED_KEY false
     * leaves out its own tag. At the top, an object with XML_NODE_NAME_KEY is the root element,
     * otherwise its properties are (usually one, the root).
     */
    private static String toXmlBody(String body) {
        // Null counts as empty, so the result is just the XML prefix.
        if (body == null) {
            body = "";
        }
        String text = body.trim();
        // A leading { or [ after trimming is the only JSON test; malformed JSON then makes
        // JSON.parse throw.
        if (text.startsWith("{") || text.startsWith("[")) {
            // OrderedField keeps keys in document order, so child elements come out in the order
            // of the JSON properties.
            Object json = JSON.parse(text, Feature.OrderedField);
            StringBuilder xml = new StringBuilder(ToolConstant.APPLICATION_XML_PRE);
            // Trace: {"order":{"id":1}} has no node-name key, so its properties are written and
            // the result is prefix + <order><id>1</id></order>. A top-level array, or an object
            // carrying the node-name key, goes through appendXml with the default name item, so
            // [1,2] gives <item>1</item><item>2</item>.
            if (json instanceof JSONObject && !((JSONObject) json).containsKey(ToolConstant.XML_NODE_NAME_KEY)) {
                appendChildren(xml, (JSONObject) json);
            } else {
                appendXml(xml, "item", json);
            }
            return xml.toString();
        }
        // Text already starting with a declaration is returned trimmed but otherwise unchanged;
        // any other text gets the prefix.
        if (text.startsWith("<?xml")) {
            return text;
        }
        return ToolConstant.APPLICATION_XML_PRE + text;
    }

    /**
     * Recursively writes one value under the given element name. Arrays repeat the name once per
     * item, objects may be renamed or unwrapped, null becomes an empty element, and scalars become
     * escaped text.
     */
    private static void appendXml(StringBuilder xml, String name, Object value) {
        if (value instanceof JSONArray) {
            // Nested arrays flatten: [[1],[2]] under name n gives <n>1</n><n>2</n>, with no
            // element for the inner arrays.
            for (Object item : (JSONArray) value) {
                appendXml(xml, name, item);
            }
        } else if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            String nodeName = obj.containsKey(ToolConstant.XML_NODE_NAME_KEY) ? obj.getString(ToolConstant.XML_NODE_NAME_KEY) : name;
            // Only an explicit false unwraps. A missing key gives null, which counts as wrapped.
            // When unwrapped, the object's children land directly inside the parent element.
            boolean wrapped = !Boolean.FALSE.equals(obj.getBoolean(ToolConstant.XML_WRAPPED_KEY));
            if (wrapped) {
                xml.append('<').append(nodeName).append('>');
            }
            appendChildren(xml, obj);
            if (wrapped) {
                xml.append("</").append(nodeName).append('>');
            }
        } else if (value == null) {
            // A JSON null gives a self-closed element, e.g. <note/>.
            xml.append('<').append(name).append("/>");
        } else {
            // Numbers and booleans go through String.valueOf, so true under flag gives
            // <flag>true</flag>; strings are escaped first.
            xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
        }
    }

    /**
     * Writes each property as a child element in map order, skipping the two control keys so they
     * never appear in the XML.
     */
    private static void appendChildren(StringBuilder xml, JSONObject obj) {
        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (ToolConstant.XML_NODE_NAME_KEY.equals(key) || ToolConstant.XML_WRAPPED_KEY.equals(key)) {
                continue;
            }
            appendXml(xml, key, entry.getValue());
        }
    }

    /**
     * & has to be replaced first; otherwise the & of entities made by the later replacements would
     * be escaped again, and < would end up as &amp;lt;.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String formEncode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // Null params give an empty body rather than an exception.
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are encoded as UTF-8 form text, so a space becomes + and an & inside
            // a value becomes %26, which keeps pairs separable.
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
            // A null value leaves the key with nothing after it, e.g. {a=null} gives a=.
            if (e.getValue() != null) {
                sb.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static HttpRequest.Builder request(String url, Map<String, String> headers) {
        // URI.create throws IllegalArgumentException for a malformed URL before any request is
        // made.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(READ_TIMEOUT));
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // builder.header rejects null names and values, so such entries are dropped.
                // header also adds rather than replaces, so nothing here removes a repeated name.
                if (e.getKey() != null && e.getValue() != null) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
        }
        return builder;
    }

    /**
     * The content type set here replaces a Content-Type given in the headers.
     */
    private static String send(String url, Map<String, String> headers, String method, String contentType, String body) {
        // A null body is sent as an empty string, and the content type is still set.
        return send(request(url, headers).setHeader("Content-Type", contentType)
                .method(method, HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8)));
    }

    private static String send(HttpRequest.Builder builder) {
        HttpRequest request = builder.build();
        String method = request.method();
        URI url = request.uri();
        // A new client per call means no connections are reused between calls. With
        // Redirect.NORMAL, redirects are followed except from https to http.
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(CONNECT_TIMEOUT))
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including 201 or 204, takes this path, and the status and
            // body are logged at warn level.
            if (response.statusCode() != 200) {
                logger.warn("{} {} 返回状态码:{},内容:{}", method, url, response.statusCode(), response.body());
                return null;
            }
            return response.body();
        } catch (IOException e) {
            // I/O failures, connect and response timeouts among them, surface as unchecked
            // exceptions naming the method and URL.
            throw new RuntimeException(method + " " + url + " failed: " + e, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(method + " " + url + " interrupted", e);
        }
    }
}
