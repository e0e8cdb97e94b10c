// Stand-in for the host platform: users (bos_user rows).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceHelper {

    private static final String DEFAULT_AVATAR = "/images/pc/default_user.png";

    /** The current user's bos_user object (an object holding only the id when there is no row). */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return OrmEngine.loadRef("bos_user", RequestContext.get().getCurrUserId());
    }

    /** User id to avatar path: the user's picturefield, else a default picture. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isRelative) {
        Map<Long, String> paths = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = OrmEngine.loadRef("bos_user", userId);
            String path = user == null ? null : user.getString("picturefield");
            paths.put(userId, path == null || path.trim().isEmpty() ? DEFAULT_AVATAR : path);
        }
        return paths;
    }
}
