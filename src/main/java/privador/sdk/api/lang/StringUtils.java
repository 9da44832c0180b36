/*
 * Builds strings of decimal digits from the text of random ints.
 */
package privador.sdk.api.lang;

public class StringUtils{

    /**
     * 生成单个随机位数的数字
     */
    public static String randomNumberString() {
        return Integer.toString(Math.abs(RandomUtils.nextInt()));
    }


    /**
     * 随机生成数字位数
     * @param len
     */
    public static String randomNumberString(int len) {
        StringBuilder sb = new StringBuilder(randomNumberString());
        // Whole random numbers are appended until at least len characters exist, then the surplus
        // is cut. A 9-digit first value with len 12 grows to 18 or more characters and is trimmed
        // to 12, while len 0 yields an empty string.
        int lenGap = sb.length() - len;
        while ((lenGap) < 0){
            sb.append(randomNumberString());
            lenGap = sb.length() - len;
        }
        if (lenGap > 0){
            return sb.delete(len, sb.length()).toString();
        }
        return sb.toString();
    }
}
