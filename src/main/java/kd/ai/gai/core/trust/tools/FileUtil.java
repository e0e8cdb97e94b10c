/*
 * Reads every classpath resource with a given name, for example from several jars, and returns
 * their lines combined in the order found. Lines are read as UTF-8, and any line containing '#'
 * anywhere is skipped; the rest are trimmed and blanks dropped.
 */
package kd.ai.gai.core.trust.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class FileUtil {
    public static List<String> loadFile(String fileName) {
        List<String> lines = new ArrayList<>();

        // Any failure is swallowed: the method then returns whatever lines were read so far,
        // possibly none, and never null.
        try {
            ClassLoader classLoader = findClassLoader();
            Enumeration<URL> urls;

            // Without a class loader the system resources are searched instead.
            if (classLoader != null) {
                urls = classLoader.getResources(fileName);
            } else {
                urls = ClassLoader.getSystemResources(fileName);
            }

            if (urls == null) {
                return lines;
            }

            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                parseUrl(lines, url);
            }
        } catch (Exception ignored) {
        }

        return lines;
    }

    private static void parseUrl(List<String> lines, URL url) {
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.indexOf('#') >= 0) {
                    continue;
                }

                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static ClassLoader findClassLoader() {
        return FileUtil.class.getClassLoader();
    }
}
