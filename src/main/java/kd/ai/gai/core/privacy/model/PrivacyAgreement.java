/*
 * Agreement version and content, both set by the constructor. There are no setters, and only the
 * version can be read back.
 */
package kd.ai.gai.core.privacy.model;

public class PrivacyAgreement {
    private String version; // 协议版本
    private String content; // 协议内容

    public PrivacyAgreement(String version, String content) {
        this.version = version;
        this.content = content;
    }

    public String getVersion() {
        return version;
    }
}
