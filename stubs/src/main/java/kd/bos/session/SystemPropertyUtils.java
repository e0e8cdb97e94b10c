// Stand-in for the host platform: settings. They come from the classpath file
// host/settings.properties, then the file named by -Dgai.settings; -D system properties win.
package kd.bos.session;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SystemPropertyUtils {

    private static final Properties SETTINGS = load();

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = SystemPropertyUtils.class.getClassLoader().getResourceAsStream("host/settings.properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read host/settings.properties", e);
        }
        String file = System.getProperty("gai.settings");
        if (file != null && !file.isEmpty()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read settings file " + file, e);
            }
        }
        return p;
    }

    public static String getProperty(String key) {
        String v = System.getProperty(key);
        return v != null ? v : SETTINGS.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String v = getProperty(key);
        return v != null ? v : defaultValue;
    }

    // One set of settings serves every tenant.
    public static String getProptyByTenant(String key, String tenantId) {
        return getProperty(key);
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        String v = getProperty(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Integer.parseInt(v.trim());
    }
}
