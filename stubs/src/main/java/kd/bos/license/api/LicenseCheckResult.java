// Stand-in for the host platform: the answer of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {

    private Boolean hasLicense = Boolean.FALSE;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
