// Stand-in for the host platform: gray (trial) licences; always refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {

    public static LicenseCheckResult checkGrayLicense(String bizObjId) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
