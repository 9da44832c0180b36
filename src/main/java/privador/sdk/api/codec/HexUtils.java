/*
 * Converts between byte arrays and hex text: encodeHex writes two lowercase digits per byte, and
 * both decodeHex overloads accept either case through charToByte.
 */
package privador.sdk.api.codec;

/**
 * 16进制处理类
 *
 */
public class HexUtils {

    /**
     * byte转换成16进制字符串
     *
     * @param pData
     * @return
     */
    public static String encodeHex(byte[] pData) {

        // 把字节数组转换成十六进制的字符串形式
        StringBuilder sb = new StringBuilder("");
        if (pData != null && pData.length > 0) {
            for (int i = 0; i < pData.length; i++) {

                // Masking turns a negative byte into 0–255: -1 gives "ff", and 10 gives "a", which
                // is padded to "0a".
                String hex = Integer.toHexString(pData[i] & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }

        } else {
            // Null or empty input gives null, not an empty string.
            return null;
        }

        return sb.toString();
    }

    /**
     * 16进制字符串转换成byte数组
     *
     * @param pArray
     * @return
     */
    public static byte[] decodeHex(char[] pArray) {

        int j = pArray.length;
        // An odd length throws here, while the String overload simply ignores the last character.
        if ((j & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }
        byte[] daut = new byte[j >> 1];
        for (int i = 0; i < j; ) {

            int f = charToByte(pArray[i]) << 4;
            i++;
            f = f | charToByte(pArray[i]);
            i++;
            // After two increments i is 2, 4, 6…, so (i >> 1) - 1 gives slots 0, 1, 2….
            daut[(i >> 1) - 1] = (byte) (f & 0xFF);
        }

        return daut;

    }

    /**
     * 16进制字符串转换成byte数组
     *
     * @param pSource
     * @return
     */
    public static byte[] decodeHex(String pSource) {

    	if (pSource==null||pSource.equals("")) {
    		return null;
    	}
    	
        pSource = pSource.toUpperCase();
        int iLen = pSource.length() / 2;
        char[] leta = pSource.toCharArray();
        byte[] lret = new byte[iLen];
        for (int i = 0; i < iLen; i++) {

            int p = 2 * i;
            int l = charToByte(leta[p]) << 4;

            int t = charToByte(leta[p + 1]);
            int j = l | t;
            lret[i] = (byte) (j);
        }

        return lret;
    }

    private static byte charToByte(char pChar) {

        // A character outside 0–9 and A–F gives -1 from indexOf.
        return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(pChar));
    }
}
