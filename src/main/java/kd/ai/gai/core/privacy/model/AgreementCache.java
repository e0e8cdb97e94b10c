/*
 * Keeps one process-wide map from each agreement type to its loaded agreement, reached through a
 * lazily created singleton. A lookup for a type not yet stored returns null, and storing a type
 * again replaces its earlier entry.
 */
package kd.ai.gai.core.privacy.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AgreementCache {
    private static AgreementCache instance;

    /**
     * Synchronized so that concurrent first calls cannot each create a separate instance.
     */
    public static synchronized AgreementCache getInstance(){
        if(instance==null){
            instance = new AgreementCache();
        }
        return instance;
    }

    private final Map<PrivacyAgreementType, PrivacyAgreement> agreementCacheMap
            = Collections.synchronizedMap(new HashMap<>(2));

    private AgreementCache(){}

    public PrivacyAgreement getAgreement(PrivacyAgreementType agreementType){
        return agreementCacheMap.getOrDefault(agreementType,null);
    }

    public void putAgreement(PrivacyAgreementType agreementType,PrivacyAgreement agreement){
        agreementCacheMap.put(agreementType,agreement);
    }
}
