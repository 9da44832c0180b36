/*
 * Sends a string body by HTTP POST and returns the response body. All three public entry points go
 * through post, and only sendMessageWithSSL demands an HTTPS URL.
 */
package privador.sdk.api.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP POST：报文按UTF-8发送，返回应答正文
 */
public class HttpPostUtils {

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    public static String doPost(String url, String body) throws Exception {
        return post(url, body, false);
    }

    /**
     * 超时抛出消息为 "timeout" 的异常
     */
    public static String sendMessage(String url, String body) throws Exception {
        return post(url, body, false);
    }

    /**
     * 单向验证通道：只接受 https 地址，使用系统信任的证书
     */
    public static String sendMessageWithSSL(Context context, String url, String body) throws Exception {
        return post(url, body, true);
    }

    private static String post(String url, String body, boolean ssl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // An http URL gives a plain HttpURLConnection, so the SSL path rejects it before any bytes
        // are sent; openConnection has not connected yet at this point.
        if (ssl && !(conn instanceof HttpsURLConnection)) {
            conn.disconnect();
            throw new IOException("not an https url: " + url);
        }
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The length is counted in UTF-8 bytes, not characters: "中" counts as 3. Fixed-length
            // mode sends this as Content-Length and must be set before getOutputStream is called.
            byte[] data = body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(data);
            } finally {
                os.close();
            }
            int code = conn.getResponseCode();
            // Any status other than 200, including 201 or 204, fails as for example
            // IOException("HTTP 204"), and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
            } finally {
                is.close();
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (SocketTimeoutException e) {
            // Covers both the 30 s connect timeout and the 60 s read timeout. Other failures pass
            // through unchanged, and the finally block disconnects in every case.
            throw new Exception("timeout", e);
        } finally {
            conn.disconnect();
        }
    }
}
