package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.BLG;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class GaiLicenseUtils {

    /**
     * True only when the licence service says the user holds the group; a missing answer is no.
     */
    public static boolean checkUserUseGroupLic(long userId, long groupId) {
        LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
        return result != null && Boolean.TRUE.equals(result.getHasLicense());
    }

    /**
     * The ids (as text, like the blgids lists of processes) of the known BLG groups the user holds.
     */
    public static List<String> getUserBLG(long userId) {
        List<String> blgs = new ArrayList<>();
        for (BLG blg : BLG.values()) {
            if (checkUserUseGroupLic(userId, blg.getGroupId())) {
                blgs.add(String.valueOf(blg.getGroupId()));
            }
        }
        return blgs;
    }

    /**
     * Whether the user holds any of the given BLG group ids; null or empty means any known BLG.
     */
    public static boolean userUseBLG(long userId, List<String> blgIds) {
        if (blgIds == null || blgIds.isEmpty()) {
            return !getUserBLG(userId).isEmpty();
        }
        for (String blgId : blgIds) {
            if (checkUserUseGroupLic(userId, Long.parseLong(blgId.trim()))) {
                return true;
            }
        }
        return false;
    }
}
