import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Build step: writes an R class for every AAR package named in packages.txt from
 * the R.txt that aapt wrote for the merged resources, since this aapt writes only one R.java.
 * Usage: java RClasses.java RES_DIR OUT_DIR
 */
public class RClasses {
    public static void main(String[] args) throws IOException {
        Path res = Paths.get(args[0]);
        String list = Files.readString(res.resolve("packages.txt")).trim();
        if (list.isEmpty()) return;
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(res.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);  // int[] styleable Name { 0x1, 0x2 }  |  int type name 0x7f…
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                    .append(p[3]).append(";\n");
        }
        StringBuilder body = new StringBuilder();
        types.forEach((type, fields) -> body.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        for (String pkg : list.split(":")) {
            Path file = Paths.get(args[1]).resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "package " + pkg + ";\n\npublic final class R {\n" + body + "}\n");
        }
    }
}
