/*
 * Kinds of sensitive entity that recognition results and masking rules are keyed by.
 */
package kd.ai.gai.core.trust.model;

public enum EntityType {
    BANK_NUMBER,
    CREDIT_CARD,
    DATE_TIME,
    EMAIL_ADDRESS,
    ID_CARD,
    IP_ADDRESS,
    LANDLINE_NUMBER,
    OTHER,
    PHONE_NUMBER,
    SYSTEM_ID,
    URL,
}
