// Stand-in for the host platform: the open views of the session and its CSRF tokens.
package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(globalSessionId),
                k -> UUID.randomUUID().toString().replace("-", ""));
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    // The host example adds the views it opens.
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
