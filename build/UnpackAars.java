import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Copies the classes of each AAR (its classes.jar and libs/*.jar) into a class folder, since
 * Maven puts no AAR on a class path. Arguments: the class folder, then the AARs joined by the
 * path separator.
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        if (args.length < 2 || args[1].isEmpty()) {
            return;
        }
        for (String aar : args[1].split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        copyClasses(zip.getInputStream(entry), out);
                    }
                }
            }
        }
    }

    private static void copyClasses(InputStream jar, Path out) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }
                Path target = out.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
