// Stand-in for the host platform: attachment panels of records, listed in the data folder.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.fileservice.FileService;

/**
 * Keeps each panel's attachments as one JSON array file; upload rereads the list, appends the new
 * maps and rewrites it whole, and both methods lock on the class, so calls to the two never
 * interleave.
 */
public class AttachmentServiceHelper {

    // One JSON list per record panel: attachments/<formId>/<pk>/<attachKey>.json.
    private static Path listFile(String formId, Object pkId, String attachKey) {
        return FileService.dataDir().resolve("attachments").resolve(formId)
                .resolve(String.valueOf(pkId)).resolve(attachKey + ".json");
    }

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
                                                                        boolean includeTemp) {
        List<Map<String, Object>> result = new ArrayList<>();
        Path file = listFile(formId, pkId, attachKey);
        if (!Files.exists(file)) {
            return result;
        }
        try {
            JSONArray items = JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> item = new LinkedHashMap<>(items.getJSONObject(i));
                item.putIfAbsent("previewurl", item.get("url"));
                result.add(item);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read attachments of " + formId + " " + pkId, e);
        }
        return result;
    }

    // Adds the attachments (maps with name, url, size, ...) to the record's panel.
    public static synchronized void upload(String formId, Object pkId, String attachKey,
                                           List<Map<String, Object>> attachments) {
        List<Map<String, Object>> all = getAttachments(formId, pkId, attachKey, false);
        all.addAll(attachments);
        Path file = listFile(formId, pkId, attachKey);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, JSON.toJSONString(all).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write attachments of " + formId + " " + pkId, e);
        }
    }
}
