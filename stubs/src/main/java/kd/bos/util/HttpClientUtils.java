// Stand-in for the host platform: HTTP client helpers, making real calls.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

public class HttpClientUtils {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    public static String get(String url, int connectTimeout, int readTimeout) {
        return get(url, null, null, connectTimeout, readTimeout);
    }

    // The params go to the query string.
    public static String get(String url, Map<String, String> header, Map<String, Object> params,
                             int connectTimeout, int readTimeout) {
        String fullUrl = url;
        if (params != null && !params.isEmpty()) {
            fullUrl = url + (url.contains("?") ? "&" : "?") + formEncode(params);
        }
        HttpRequest.Builder builder = request(fullUrl, header, readTimeout).GET();
        return send(builder, "GET", fullUrl, connectTimeout);
    }

    // The params are sent as an x-www-form-urlencoded body.
    public static String post(String url, Map<String, String> header, Map<String, Object> params) {
        HttpRequest.Builder builder = request(url, header, READ_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(params), StandardCharsets.UTF_8));
        return send(builder, "POST", url, CONNECT_TIMEOUT);
    }

    // The body map is sent as JSON.
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) {
        String json = JSON.toJSONString(body);
        HttpRequest.Builder builder = request(url, header, READ_TIMEOUT)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        return send(builder, "POST", url, CONNECT_TIMEOUT);
    }

    // A multipart/form-data body of text and file parts.
    public static String postFormData(String url, Map<String, String> header, List<FormDataEntity> entities,
                                      int connectTimeout, int readTimeout) {
        String boundary = "----gai" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (entities != null) {
                for (FormDataEntity entity : entities) {
                    write(out, "--" + boundary + "\r\n");
                    if (entity.inputStream == null) {
                        write(out, "Content-Disposition: form-data; name=\"" + entity.key + "\"\r\n");
                        write(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                        write(out, entity.value == null ? "" : entity.value);
                    } else {
                        String contentType = URLConnection.guessContentTypeFromName(entity.fileName);
                        write(out, "Content-Disposition: form-data; name=\"" + entity.key
                                + "\"; filename=\"" + entity.fileName + "\"\r\n");
                        write(out, "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType)
                                + "\r\n\r\n");
                        entity.inputStream.transferTo(out);
                    }
                    write(out, "\r\n");
                }
            }
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new RuntimeException("Cannot read form data for " + url + ": " + e.getMessage(), e);
        }
        HttpRequest.Builder builder = request(url, header, readTimeout)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
        return send(builder, "POST", url, connectTimeout);
    }

    private static HttpRequest.Builder request(String url, Map<String, String> header, int readTimeout) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(readTimeout));
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
        }
        return builder;
    }

    // Gives back the response body whatever the status.
    private static String send(HttpRequest.Builder builder, String method, String url, int connectTimeout) {
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(connectTimeout))
                .build();
        try {
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            return response.body();
        } catch (IOException e) {
            throw new RuntimeException(method + " " + url + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(method + " " + url + " interrupted", e);
        }
    }

    private static String formEncode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
            if (e.getValue() != null) {
                sb.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public static class FormDataEntity {

        private final String key;
        private String value;
        private InputStream inputStream;
        private String fileName;

        public FormDataEntity(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public FormDataEntity(String key, InputStream inputStream, String fileName) {
            this.key = key;
            this.inputStream = inputStream;
            this.fileName = fileName;
        }
    }
}
