// Stand-in for the host platform: the server's public URLs, from the settings.
package kd.bos.url;

import kd.bos.session.SystemPropertyUtils;

public class UrlService {

    // Setting domain.contextUrl (host/settings.properties), e.g. http://127.0.0.1:8080/ierp.
    public static String getDomainContextUrl() {
        return SystemPropertyUtils.getProperty("domain.contextUrl");
    }

    // A stored image path (never null here) joined to the context URL.
    public static String getImageFullUrl(String path) {
        String base = getDomainContextUrl();
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return path.startsWith("/") ? b + path : b + "/" + path;
    }
}
