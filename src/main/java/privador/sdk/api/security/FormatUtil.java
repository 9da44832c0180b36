/*
 * Reads a key file as text and returns its body as one string, skipping header and footer lines
 * that start with "--".
 */
package privador.sdk.api.security;

import java.io.BufferedReader;
import java.io.FileReader;

public class FormatUtil {
    /**
     * 从pem文件读取密钥内容（忽略以"--"开头的行）
     * @param securityFilePath pem文件路径
     * @return 拼接后的密钥字符串
     * @throws Exception
     */
    public static String getKeyFromPem(String securityFilePath) throws Exception {
        BufferedReader br = null;
        StringBuffer prKeyStr = new StringBuffer();
        try {
            br = new BufferedReader(new FileReader(securityFilePath));
            String s = null;
            while ((s = br.readLine()) != null) {
                // Kept lines are joined with no newline between them, so a Base64 body split over
                // many lines comes back as one continuous string.
                if (!s.startsWith("--")) {
                    prKeyStr.append(s);
                }
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return prKeyStr.toString();
    }
}
