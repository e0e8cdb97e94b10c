// Stand-in for the host platform: licence group control; no object has group control.
package kd.bos.license.service.cache;

import kd.bos.license.bean.LicenseGroupCtrl;

public class LicenseCache {

    public static LicenseGroupCtrl getLicenseGroupCtrl(String appId, String bizObjId) {
        return new LicenseGroupCtrl();
    }
}
