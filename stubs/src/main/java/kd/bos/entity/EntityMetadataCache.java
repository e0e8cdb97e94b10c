// Stand-in for the host platform: entity metadata, read from host/entities.properties and gai/entities.properties.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facts per entity (everything else follows the naming rule: table t_<entity>, key fid):
 * <pre>
 *   entity.entry=entry:table                        entity.entry.sub=subentry:table
 *   entity[.entry].field=ref:entity                 entity.field=mulbasedata:table:entity
 *   entity[.entry].field=lang
 * </pre>
 */
public class EntityMetadataCache {

    private static final String[] FILES = {"host/entities.properties", "gai/entities.properties"};
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static Map<String, Map<String, String>> facts;

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::build);
    }

    private static synchronized Map<String, Map<String, String>> facts() {
        if (facts == null) {
            Map<String, Map<String, String>> all = new HashMap<>();
            for (String file : FILES) {
                try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        continue;
                    }
                    Properties p = new Properties();
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String key : p.stringPropertyNames()) {
                        int dot = key.indexOf('.');
                        if (dot > 0) {
                            all.computeIfAbsent(key.substring(0, dot), k -> new HashMap<>())
                                    .put(key.substring(dot + 1).trim(), p.getProperty(key).trim());
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException("cannot read " + file, e);
                }
            }
            facts = all;
        }
        return facts;
    }

    private static MainEntityType build(String name) {
        Map<String, String> f = facts().getOrDefault(name, new HashMap<>());
        MainEntityType type = new MainEntityType(name, "t_" + name);
        // entries first (shallow ones before their sub-entries), then the fields
        List<String> paths = new ArrayList<>(f.keySet());
        paths.sort((a, b) -> {
            int ea = isEntry(f.get(a)) ? 0 : 1;
            int eb = isEntry(f.get(b)) ? 0 : 1;
            return ea != eb ? ea - eb : depth(a) - depth(b);
        });
        for (String path : paths) {
            String value = f.get(path);
            int dot = path.lastIndexOf('.');
            DynamicObjectType owner = dot < 0 ? type : find(type, path.substring(0, dot));
            String key = path.substring(dot + 1);
            String[] parts = value.split(":");
            switch (parts[0]) {
                case "entry":
                    owner.addChild(key, new EntityType(key, parts[1], "fentryid", "fid"));
                    break;
                case "subentry":
                    owner.addChild(key, new EntityType(key, parts[1], "fdetailid", "fentryid"));
                    break;
                case "ref":
                    owner.addRef(key, parts[1]);
                    break;
                case "lang":
                    owner.addLang(key);
                    break;
                case "mulbasedata":
                    EntityType mul = new EntityType(key, parts[1], "fpkid", owner.getPkColumn());
                    mul.setMulBasedata(true);
                    mul.addRef("fbasedataid", parts[2]);
                    owner.addChild(key, mul);
                    break;
                default:
                    throw new IllegalArgumentException("entities.properties: unknown fact " + name + "." + path + "=" + value);
            }
        }
        return type;
    }

    private static boolean isEntry(String value) {
        return value.startsWith("entry:") || value.startsWith("subentry:");
    }

    private static int depth(String path) {
        return path.split("\\.").length;
    }

    private static DynamicObjectType find(DynamicObjectType type, String entryPath) {
        DynamicObjectType cur = type;
        for (String key : entryPath.split("\\.")) {
            cur = cur.getChildType(key);
            if (cur == null) {
                throw new IllegalArgumentException("entities.properties: no entry " + entryPath + " in " + type.getName());
            }
        }
        return cur;
    }
}
