// Stand-in for the host platform: reverse-proxy URL helpers.
package kd.bos.util;

public class RevProxyUtil {

    // The separator before the next query parameter of the URL.
    public static String getHttpParamCollectFlag(String url) {
        return url != null && url.contains("?") ? "&" : "?";
    }
}
