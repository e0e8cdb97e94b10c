package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.trust.model.EntityType;

/**
 * Holds one recognizer per entity type that masking handles (phone, credit card, email), plus a
 * SYSTEM_ID one. SYSTEM_ID has no fake rule, so its hits stay as they are; with a higher score it
 * wins the overlap against a credit-card hit on a long platform id, so such ids are not masked.
 * Recognizers keep no state between calls and are shared.
 */
public class RecognizerFactory {

    private static final RecognizerFactory INSTANCE = new RecognizerFactory();

    private final List<AbcRecognizer> recognizers;

    private RecognizerFactory() {
        List<AbcRecognizer> list = new ArrayList<>();
        list.add(new PhoneRecognizer("PhoneRecognizer"));
        list.add(new CreditCardRecognizer("CreditCardRecognizer"));
        // Also matches the fakes "???@???.com", so replies can be de-masked.
        list.add(PatternRecognizerBuilder.newBuilder("EmailRecognizer", EntityType.EMAIL_ADDRESS)
                .addPattern("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}", 0.5f)
                .addContext("email", "mail", "e-mail", "邮箱", "邮件", "电子邮箱")
                .addSupportedLanguage("en", "zh")
                .build());
        // Platform ids are 18 or 19 digit longs.
        list.add(PatternRecognizerBuilder.newBuilder("SystemIdRecognizer", EntityType.SYSTEM_ID)
                .addPattern("(?<!\\d)\\d{18,19}", 0.5f)
                .addContext("id", "pk", "主键", "内码")
                .addSupportedLanguage("en", "zh")
                .numberRecognizer()
                .build());
        recognizers = Collections.unmodifiableList(list);
    }

    public static RecognizerFactory getInstance() {
        return INSTANCE;
    }

    public List<AbcRecognizer> getAllRecognizerList() {
        return new ArrayList<>(recognizers);
    }

    public List<AbcRecognizer> getRecognizerList(List<EntityType> entityTypeList) {
        List<AbcRecognizer> rtn = new ArrayList<>();
        for (AbcRecognizer recognizer : recognizers) {
            if (entityTypeList.contains(recognizer.getSupportedEntity())) {
                rtn.add(recognizer);
            }
        }
        return rtn;
    }
}
