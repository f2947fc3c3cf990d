import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step, since Maven puts no AAR on a class path: expands classes.jar and libs/*.jar of every
 * AAR in a folder into a class folder, and each AAR's untranslated resources into a folder of
 * their own, listed for aapt (-S per AAR) in aapt.args, with their packages in packages.txt.
 * Usage: java AarClasses.java AAR_DIR CLASS_DIR RES_DIR
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Path res = Paths.get(args[2]);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        Arrays.sort(aars);
        StringBuilder dirs = new StringBuilder();
        Set<String> packages = new TreeSet<>();
        for (File aar : aars) {
            Path own = res.resolve(aar.getName().replace(".aar", ""));
            String pkg = null;
            boolean hasRes = false;
            try (ZipInputStream z = new ZipInputStream(new FileInputStream(aar))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        expand(new ZipInputStream(z), out);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.startsWith("res/") && !e.isDirectory() && untranslated(n.split("/")[1])) {
                        if (n.startsWith("res/values")) {
                            // aapt (v1) knows ids as <item type="id">, not the newer <id> tag.
                            String xml = new String(z.readAllBytes(), "UTF-8")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    // Debian's framework resources (API 29) lack the newer attributes.
                                    .replaceAll("<attr [^>]*name=\"android:(" + NEWER + ")\"[^>]*/>", "");
                            copy(new ByteArrayInputStream(xml.getBytes("UTF-8")), own.resolve(n));
                        } else copy(z, own.resolve(n));
                        hasRes = true;
                    }
                }
            }
            if (hasRes && pkg != null) {
                dirs.append(" -S ").append(own.resolve("res"));
                packages.add(pkg);
            }
        }
        Files.createDirectories(res);
        Files.writeString(res.resolve("aapt.args"), dirs.toString().trim());
        Files.writeString(res.resolve("packages.txt"), String.join(":", packages));
    }

    private static final String NEWER = "lStar";

    /** A resource folder without language or region qualifiers. */
    private static boolean untranslated(String dir) {
        for (String q : dir.split("-")) {
            if (q.matches("[a-z]{2,3}|r[A-Z]{2}|b\\+.*")) return false;
        }
        return true;
    }

    private static void expand(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
            copy(jar, out.resolve(e.getName()));
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
