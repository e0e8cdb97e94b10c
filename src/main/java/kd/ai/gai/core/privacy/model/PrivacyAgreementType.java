/*
 * Lists the two privacy documents, the tenant service agreement and the user privacy policy. Each
 * carries a numeric id, a string key used for lookup, a display name and the link where the
 * document is viewed.
 */
package kd.ai.gai.core.privacy.model;

public enum PrivacyAgreementType {
    TENANT_PRIVACY_AGREEMENT(0,"tenantAgreement",
            "苍穹GPT服务协议"
            ,"https://account.vendor.example/privacy?id=3555462382394523648"),

    USER_PRIVACY_POLICY(1,"userAgreement",
            "苍穹GPT隐私政策",
            "https://account.vendor.example/privacy?id=3555465010383933440");

    private int id;
    private String key;

    private String name;

    private String url;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    PrivacyAgreementType(int id,String key,String name,String url){
        this.id = id;
        this.key = key;
        this.name = name;
        this.url = url;
    }

    /**
     * Scans values() in declaration order and returns the first type whose key equals the
     * argument; an unknown or null key returns null because equals(null) is false.
     */
    public static PrivacyAgreementType fromKey(String key){
        PrivacyAgreementType[] privacyAgreementTypes = PrivacyAgreementType.values();
        for(PrivacyAgreementType agreementType : privacyAgreementTypes){
            if(agreementType.getKey().equals(key)){
                return agreementType;
            }
        }
        return null;
    }
}
