/*
 * Produces random fake values for a few entity types by filling per-type templates.
 */
package kd.ai.gai.core.trust.masking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kd.ai.gai.core.trust.model.EntityType;

/**
 * 生成假数据
 */
public class Faker {
    static Random random = new SecureRandom();

    private static final Map<EntityType, String> fakeRule = new HashMap<>();

    static {
        fakeRule.put(EntityType.EMAIL_ADDRESS, "???@???.com");
        fakeRule.put(EntityType.PHONE_NUMBER, "172########");
        fakeRule.put(EntityType.CREDIT_CARD, "4###############");
    }

    /**
     * 根据指定的规则 fakeRule 生成假数据
     *
     * @param str    规则
     * @return 假数据
     */
    public static String fake(String str) {
        StringBuilder sb = new StringBuilder();

        // "#"表示替换为数字, "?"表示替换为字母
        int len = str.length();
        for (int i = 0; i < len; i++) {
            final char ch = str.charAt(i);
            if (ch == '#') {
                sb.append(random.nextInt(10));
            } else if (ch == '?') {
                sb.append((char) ('a' + random.nextInt(26)));
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    public static String fakeByType(EntityType type) {
        String rule = fakeRule.get(type);
        // Types without a template (here, all but three) get an empty string, which MaskingEngine
        // treats as a signal to leave that span unmasked.
        if (rule == null) {
            return "";
        }
        return fake(rule);
    }


}
