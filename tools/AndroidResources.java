// Build step run by Maven (exec-maven-plugin, single-file launch):
// unpacks the AARs that copy-dependencies put in target/aars, puts their classes into
// target/classes, rewrites their res folders into the form that Debian's aapt (v1) reads,
// runs aapt over the app's and the libraries' resources, writes the R classes of the app
// and of every library into target/generated-sources/r and the test_config.properties
// through which Robolectric finds the resource apk and the manifest.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.bridenia";
    /**
     * Matches a folder name ending in -v and digits, with the digits in group 1: "values-land-v31"
     * matches with group 1 = "31", while "values-v31-land" does not match.
     */
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)$");
    /**
     * Captures a macro's name and its text body; the body may not contain '<', so a macro whose
     * body holds markup is neither collected nor removed.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Matches a self-closing attr element whose name carries the android: prefix; group 2 is the
     * bare name, and groups 1 and 3 hold the other attributes before and after it.
     */
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr ([^>]*?)name=\"android:([A-Za-z_]+)\"([^>]*?)/>");

    /**
     * Set once at the start of main and read by every later step.
     */
    static Path base, target, work;
    /**
     * Framework attribute names; they must be loaded before rewriteTree runs, because it checks
     * each android: styleable attr against them.
     */
    static Set<String> frameworkAttrs;
    /**
     * Macro name to trimmed body, gathered from every AAR before any tree is rewritten; if two
     * AARs define the same name, the later AAR in sorted order wins.
     */
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // args[0] is the project root.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android");
        Path classes = target.resolve("classes");
        Path resOut = work.resolve("res");
        // Output folders are cleared so that files from an earlier run, for instance of a removed
        // AAR, do not linger; target/classes is only created, never cleared.
        deleteTree(resOut);
        deleteTree(work.resolve("aar-res"));
        Path mergedAssets = work.resolve("assets");
        deleteTree(mergedAssets);
        Files.createDirectories(classes);
        frameworkAttrs = frameworkAttrs();

        // AARs: classes onto the class path, res and R.txt kept aside
        Map<String, Map<String, String>> librarySymbols = new TreeMap<>();
        // Base names of the AARs that have a res folder, in sorted order; their rewritten trees go
        // to aapt in this same order.
        List<String> libraryRes = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting keeps unpacking, macro collection and -S order stable between runs; a later
            // AAR's class or asset file replaces an earlier one's of the same path.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path raw = work.resolve("aar-res").resolve(name);
            String pkg = null;
            List<String> rtxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") || n.startsWith("assets/")) {
                        // Res entries are kept per library under aar-res/<name>, while assets of
                        // all AARs go straight into one shared folder.
                        Path out = n.startsWith("res/") ? raw.resolve(n) : work.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (n.equals("R.txt")) {
                        rtxt = readLines(zip.getInputStream(e));
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The package is taken from the manifest's text by regex.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // Only an AAR with a package, a non-empty R.txt and a package other than the app's
            // gets an R class; two AARs with the same package share one symbol map.
            if (pkg != null && rtxt != null && !rtxt.isEmpty() && !pkg.equals(APP_PACKAGE)) {
                Map<String, String> symbols = librarySymbols.computeIfAbsent(pkg, k -> new LinkedHashMap<>());
                for (String line : rtxt) {
                    String[] f = line.split(" ");
                    // A line such as "int string app_name 0x7f0e0001" becomes "string app_name" ->
                    // "int"; the library's own value is dropped, since writeR takes values from
                    // aapt's merged table.
                    if (f.length >= 3) symbols.put(f[1] + " " + f[2], f[0]);
                }
            }
            // Res entries were copied as raw/res/..., so the library's tree sits at raw/res.
            if (Files.isDirectory(raw.resolve("res"))) {
                collectMacros(raw.resolve("res"));
                libraryRes.add(name);
            }
        }

        // res folders, rewritten: the app's first (with several -S the first one wins)
        List<String> aaptArgs = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", work.resolve("gen").toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-F", work.resolve("resources.ap_").toString(),
                "--output-text-symbols", work.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            // The app's tree is added before any library's, so its resources take precedence.
            rewriteTree(appRes, resOut.resolve("_app"));
            aaptArgs.addAll(List.of("-S", resOut.resolve("_app").toString()));
        }
        for (String name : libraryRes) {
            rewriteTree(work.resolve("aar-res").resolve(name).resolve("res"), resOut.resolve(name));
            aaptArgs.addAll(List.of("-S", resOut.resolve(name).toString()));
        }
        // assets: the libraries' and the app's in one folder, the app's winning
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            try (Stream<Path> s = Files.walk(assets)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // The app's assets are copied after the AARs', so they replace library files
                    // of the same path.
                    Path out = mergedAssets.resolve(assets.relativize(f).toString());
                    Files.createDirectories(out.getParent());
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // -A is passed only when some asset exists, whether from an AAR or from the app.
        if (Files.isDirectory(mergedAssets)) aaptArgs.addAll(List.of("-A", mergedAssets.toString()));
        Files.createDirectories(work.resolve("gen"));
        Process p = new ProcessBuilder(aaptArgs).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R classes from aapt's R.txt: the app's whole, each library's with its own symbols
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, String> appSymbols = new LinkedHashMap<>();
        // aapt wrote this R.txt into work because of --output-text-symbols.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            // The limit of 4 keeps a styleable array value whole: "int[] styleable Foo { 0x1, 0x2
            // }" gives f[3] = "{ 0x1, 0x2 }".
            String[] f = line.split(" ", 4);
            if (f.length == 4) {
                values.put(f[1] + " " + f[2], f[3]);
                // The app's R gets every symbol of the merged table, including those that come
                // from the libraries.
                appSymbols.put(f[1] + " " + f[2], f[0]);
            }
        }
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        writeR(gen, APP_PACKAGE, appSymbols, values);
        // Each library's R uses its own R.txt names with the merged values, so a resource has the
        // same id in the app's R and in the library's.
        for (Map.Entry<String, Map<String, String>> e : librarySymbols.entrySet()) writeR(gen, e.getKey(), e.getValue(), values);

        // Robolectric finds the binary resources and the manifest through this file
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n");
    }

    // symbols: "type name" -> "int" or "int[]"; a symbol that the merged table lacks
    // (resources of dropped -v30+ folders) keeps its field, with no resource behind it
    static void writeR(Path gen, String pkg, Map<String, String> symbols, Map<String, String> values) throws IOException {
        // The TreeMap sorts the nested classes by type name; fields keep the order of the symbol
        // map.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (Map.Entry<String, String> s : symbols.entrySet()) {
            String[] tn = s.getKey().split(" ");
            // A symbol missing from the merged table gets "{ }" for int[] and "0" for int.
            String v = values.getOrDefault(s.getKey(), s.getValue().equals("int[]") ? "{ }" : "0");
            // "string app_name" with type "int" and value 0x7f0e0001 gives "int app_name =
            // 0x7f0e0001".
            String decl = s.getValue() + " " + tn[1] + " = " + v;
            types.computeIfAbsent(tn[0], k -> new StringBuilder())
                    .append("        public static final ").append(decl).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        }
        src.append("}\n");
        // Package com.bridenia is written to com/bridenia/R.java under gen.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    static void rewriteTree(Path from, Path to) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(from)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            Path rel = from.relativize(f);
            // A file directly inside from has an empty folder name, which matches neither
            // VERSIONED nor "values".
            String folder = rel.getParent() == null ? "" : rel.getParent().toString();
            Matcher v = VERSIONED.matcher(folder);
            // values-v31 is skipped, values-v29 is kept.
            if (v.matches() && Integer.parseInt(v.group(1)) > 29) continue;   // the framework here is API 29
            Path out = to.resolve(rel);
            Files.createDirectories(out.getParent());
            // Non-XML files such as PNGs are copied byte for byte.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            if (folder.startsWith("values")) {
                // <id name="x"/> becomes <item type="id" name="x"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Macro definitions are dropped here; their bodies were already gathered by
                // collectMacros.
                text = MACRO.matcher(text).replaceAll("");
                // A dimen whose value ends in %, e.g. "50%", becomes a generic item of type dimen.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                Matcher m = STYLEABLE_ATTR.matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    // The other attributes are kept, except any format attribute, which is
                    // removed.
                    String rest = (m.group(1) + m.group(3)).replaceAll("format=\"[^\"]*\"", "").trim();
                    // A name the framework knows stays android:<name> without a format; an unknown
                    // one, say android:foo, becomes a local attr android_foo with a broad format.
                    String attr = frameworkAttrs.contains(m.group(2))
                            ? "<attr " + (rest.isEmpty() ? "" : rest + " ") + "name=\"android:" + m.group(2) + "\"/>"
                            : "<attr name=\"android_" + m.group(2) + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>";
                    // quoteReplacement stops a $ or \ in the text being read as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(attr));
                }
                m.appendTail(sb);
                text = sb.toString();
            } else {
                // Outside values folders, every "@id/ reference becomes "@+id/, so the id is
                // declared where it is used.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // Runs for every XML file after the other rewrites; a macro not in the table stops the
            // build.
            if (text.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_]+)").matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    String value = macros.get(m.group(1));
                    if (value == null) throw new IllegalStateException("unknown macro " + m.group(1) + " in " + f);
                    m.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
                m.appendTail(sb);
                text = sb.toString();
            }
            Files.writeString(out, text, StandardCharsets.UTF_8);
        }
    }

    static void collectMacros(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files whose parent folder name starts with "values" can hold macros.
            files = s.filter(f -> f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values"))
                    .collect(Collectors.toList());
        }
        for (Path f : files) {
            Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static Set<String> frameworkAttrs() throws Exception {
        // stderr is merged into stdout, so one read drains both streams.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // An output line containing "android:attr/textColor:" adds textColor.
        Matcher m = Pattern.compile("android:attr/([A-Za-z_]+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        // The exit code is not checked; if aapt prints nothing that matches, the set stays empty.
        p.waitFor();
        return attrs;
    }

    static void unpackJar(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // && binds tighter than ||, so META-INF entries are skipped unless they are under
            // META-INF/services/, along with directories and module-info.class.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Copying from zin reads only the current entry's bytes.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<String> readLines(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
