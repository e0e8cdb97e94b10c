/*
 * Reports whether a license check passed and, when it did not, which ErrorCode applies. The static
 * ok and fail factories build the two usual outcomes.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.exception.ErrorCode;

public class LicenseResult {

    private boolean hasLicense;
    private ErrorCode errorCode;

    /**
     * Defaults to hasLicense false with a null error code.
     */
    public LicenseResult() {

    }

    public LicenseResult(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public LicenseResult(boolean hasLicense, ErrorCode errorCode) {
        this.hasLicense = hasLicense;
        this.errorCode = errorCode;
    }

    /**
     * Keeps the error code together with the false flag. ok(), by contrast, leaves errorCode null,
     * so callers read the code only after a failed check.
     */
    public static LicenseResult fail(ErrorCode errorCode) {
        return new LicenseResult(false, errorCode);
    }

    public static LicenseResult ok() {
        return new LicenseResult(true);
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
