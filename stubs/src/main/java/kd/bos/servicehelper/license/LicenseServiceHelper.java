// Stand-in for the host platform: licences. A 7.x product with no licence: every user check is refused.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static String getProductVersion() {
        return "7.0";
    }

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
