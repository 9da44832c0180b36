/*
 * All callers share one static SecureRandom instead of creating one per call.
 */
package privador.sdk.api.lang;

import java.security.SecureRandom;

/**
 * 随机数
 */
public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 返回 [0, Integer.MAX_VALUE) 之间的随机整数
     */
    public static int nextInt() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
