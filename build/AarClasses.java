import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step: expands classes.jar and libs/*.jar of every AAR in a folder into a class folder,
 * since Maven puts no AAR on a class path. Usage: java AarClasses.java AAR_DIR CLASS_DIR
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipInputStream z = new ZipInputStream(new FileInputStream(aar))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        expand(new ZipInputStream(z), out);
                    }
                }
            }
        }
    }

    private static void expand(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
            Path p = out.resolve(e.getName()).normalize();
            if (!p.startsWith(out)) continue;
            Files.createDirectories(p.getParent());
            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
