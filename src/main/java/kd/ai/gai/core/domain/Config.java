/*
 * Plain mutable holder for an id, a server URL string and two key strings, used only through its
 * getters and setters. Nothing here checks or derives a value, so the long id reads 0 and each
 * string reads null until a setter fills it.
 */
package kd.ai.gai.core.domain;

public class Config {

    private long id;

    private String publicCloudServerUrl;

    private String secretKey;

    private String proxyUserSecretKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPublicCloudServerUrl() {
        return publicCloudServerUrl;
    }

    public void setPublicCloudServerUrl(String publicCloudServerUrl) {
        this.publicCloudServerUrl = publicCloudServerUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }
}
