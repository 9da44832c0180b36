/*
 * Groups the nested shadows and cannot be instantiated. Each shadow repeats the exact method names
 * and signatures of the class it replaces, so Robolectric routes those calls to it.
 */
package com.cylalix.smartpos.service;

import android.content.Context;
import android.net.LocalSocketAddress;
import android.os.RecoverySystem;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * The P30 terminal as the Robolectric device, installed for every run in robolectric.properties:
 * its system image says ro.config.ty_model=P30 (unless a run sets the property), the modem's
 * abstract socket hidl_common_socket answers through HidlCommonSocket, and recovery installs OS
 * updates through PosServiceHost.
 */
public final class P30Shadows {

    private P30Shadows() {
    }

    @Implements(value = SystemProperties.class, isInAndroidSdk = false)
    public static class TyModel extends ShadowSystemProperties {

        @Implementation
        protected static String native_get(String key) {
            // The one-argument form reuses the logic below with an empty default.
            return native_get(key, "");
        }

        @Implementation
        protected static String native_get(String key, String def) {
            // Reading with an empty default treats an unset property and an empty one alike. For
            // example, ty_model unset gives "P30", while ty_model set to "P20" gives "P20"; any
            // other unset key returns def.
            String value = ShadowSystemProperties.native_get(key, "");
            if (value.isEmpty() && key.equals("ro.config.ty_model")) {
                return "P30";
            }
            return value.isEmpty() ? def : value;
        }

        @Resetter
        public static void reset() {
            // Delegates to the parent resetter so that values one test set do not carry into the
            // next.
            ShadowSystemProperties.reset();
        }
    }

    @Implements(android.net.LocalSocket.class)
    public static class ModemSocket {

        private byte[] reply;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            // Only the abstract-namespace socket named HidlCommonSocket.NAME connects; any other
            // address fails.
            if (!HidlCommonSocket.NAME.equals(endpoint.getName()) || endpoint.getNamespace() != LocalSocketAddress.Namespace.ABSTRACT) {
                throw new IOException("Connection refused");
            }
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new ByteArrayOutputStream() {
                @Override
                public void flush() {
                    // The buffer is never reset, so each flush answers everything written to this
                    // stream so far and replaces the previous reply. Callers must flush before
                    // they read.
                    reply = HidlCommonSocket.answer(new String(toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
            };
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                // Each input stream starts at 0 but reads the shared reply field live, so it
                // reports end of stream until a flush has produced a reply.
                private int pos;

                @Override
                public int read() {
                    // The 0xFF mask returns bytes as 0 to 255, so a 0xFF byte is never mistaken
                    // for the -1 end marker.
                    return reply == null || pos >= reply.length ? -1 : reply[pos++] & 0xFF;
                }
            };
        }

        /**
         * No-op: replies are computed at flush time, so reads never wait.
         */
        @Implementation
        protected void setSoTimeout(int n) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(RecoverySystem.class)
    public static class Recovery {

        @Implementation
        protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile)
                throws IOException, GeneralSecurityException {
            // The listener and the certificate zip are ignored; the host's check decides, and any
            // exception it throws propagates.
            PosServiceHost.get().verifyOsUpdate(packageFile);
        }

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            // Only the file's path is passed on; the context is not used.
            PosServiceHost.get().installOsUpdate(packageFile.getPath());
        }
    }
}
