/*
 * An in-memory GZIP round trip: compress writes every byte through a GZIPOutputStream into a
 * buffer, and uncompress reads a GZIPInputStream back in 4 KB chunks until end of stream.
 */
package privador.sdk.api.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP压缩/解压
 */
public class GZipUtils {

    public static byte[] compress(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        try {
            gos.write(data);
        } finally {
            // Closing finishes the stream and writes the GZIP trailer; reading bos before this
            // would give truncated output.
            gos.close();
        }
        return bos.toByteArray();
    }

    public static byte[] uncompress(byte[] data) throws Exception {
        // The constructor reads the header here, so empty or non-GZIP input throws an IOException
        // before the loop starts.
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = gis.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        } finally {
            gis.close();
        }
        return bos.toByteArray();
    }
}
