// Build steps Maven has no plugin for, run with the JDK alone (java AndroidBuild.java MODE ...):
//   unpack AARS CLASSES RES  - merges each AAR's classes.jar and libs/*.jar into CLASSES, and stages
//                              its res/ under RES/<aar>/ (with the two fixes aapt v1 needs) and its
//                              manifest package in RES/<aar>/package
//   aapt MANIFEST APP_RES ASSETS LIB_RES GEN AP_OUT R_JAVA
//                            - runs Debian's aapt over the app's and the libraries' resources, writes
//                              the resource table to AP_OUT and the libraries' R classes to GEN, and
//                              fails when an id of the committed R_JAVA differs from aapt's
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidBuild {
    public static void main(String[] a) throws Exception {
        if (a[0].equals("unpack")) unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
        else aapt(a);
    }

    static void unpack(Path aars, Path classes, Path res) throws IOException {
        Files.createDirectories(classes);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : ds) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            extractJar(zip.getInputStream(e), classes);
                        } else if (n.startsWith("res/")) {
                            byte[] b = zip.getInputStream(e).readAllBytes();
                            if (n.endsWith(".xml")) b = fixXml(new String(b, "UTF-8")).getBytes("UTF-8");
                            write(res.resolve(name).resolve(n), b);
                        } else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                            if (m.find()) write(res.resolve(name).resolve("package"), m.group(1).getBytes("UTF-8"));
                        }
                    }
                }
            }
        }
    }

    // aapt v1 reads neither the <id name=".."/> shorthand nor android:lStar (newer than its framework)
    static String fixXml(String s) {
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        return s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void extractJar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.matches("META-INF/.*\\.(SF|RSA|DSA|MF)")) continue;
            write(out.resolve(n), z.readAllBytes());
        }
    }

    static void write(Path p, byte[] b) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }

    static void aapt(String[] a) throws Exception {
        Path libRes = Path.of(a[4]), gen = Path.of(a[5]), ap = Path.of(a[6]);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", a[1], "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", a[2]));
        TreeSet<String> packages = new TreeSet<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(libRes)) {
            for (Path lib : ds) {
                if (Files.isDirectory(lib.resolve("res"))) cmd.addAll(List.of("-S", lib.resolve("res").toString()));
                if (Files.exists(lib.resolve("package"))) packages.add(Files.readString(lib.resolve("package")).trim());
            }
        }
        for (String assets : a[3].split(":")) if (Files.isDirectory(Path.of(assets))) cmd.addAll(List.of("-A", assets));
        Files.createDirectories(gen);
        Files.createDirectories(ap.getParent());
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", ap.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The committed R.java is compiled as it is; the one aapt writes for the app must agree.
        Path genR = gen.resolve("com/norsaro/app/R.java");
        Map<String, String> ours = ids(Files.readString(Path.of(a[7]))), theirs = ids(Files.readString(genR));
        for (Map.Entry<String, String> e : ours.entrySet()) {
            if (!e.getValue().equals(theirs.get(e.getKey())))
                throw new IllegalStateException("R." + e.getKey() + " is " + e.getValue() + " in R.java, " + theirs.get(e.getKey()) + " in aapt's table");
        }
        Files.delete(genR);
    }

    static Map<String, String> ids(String java) {
        Map<String, String> out = new HashMap<>();
        String type = "";
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(java);
        while (m.find()) {
            if (m.group(1) != null) type = m.group(1);
            else out.put(type + "." + m.group(2), m.group(3).toLowerCase());
        }
        return out;
    }
}
