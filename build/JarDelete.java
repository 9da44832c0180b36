// Deletes entries from a jar in place: java build/JarDelete.java <jar> <entry>...
// The build takes the framework's own android.net.EthernetManager out of its copy of android-all,
// so that Robolectric loads the stand-in in stubs/ (called by Maven, generate-test-resources).
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

public class JarDelete {
    public static void main(String[] args) throws Exception {
        Path jar = Paths.get(args[0]).toAbsolutePath();
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), new HashMap<String, Object>())) {
            for (int i = 1; i < args.length; i++) {
                Files.deleteIfExists(fs.getPath(args[i]));
            }
        }
    }
}
