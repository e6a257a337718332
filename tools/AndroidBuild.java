import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the build, run by pom.xml at generate-sources: {@code AndroidBuild <project dir> <build dir>}.
 * <ul>
 * <li>unpacks classes.jar and libs/*.jar of each .aar in BUILD/aars into BUILD/classes;</li>
 * <li>runs Debian's aapt on src/main/AndroidManifest.xml and src/main/res together with the aars' res/, giving the
 * resource package BUILD/resources.ap_ and pl.zalnemex.app.R;</li>
 * <li>writes an R class for each library package from its R.txt, with the ids of that merged table;</li>
 * <li>compiles the R classes into BUILD/classes (before Kotlin, so Kotlin can use R);</li>
 * <li>writes com/android/tools/test_config.properties into BUILD/test-classes, so that Robolectric loads the
 * manifest and the resources.</li>
 * </ul>
 * A stamp file lets it skip itself when nothing changed.
 */
public class AndroidBuild {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /** Bits of android:foregroundServiceType; Debian's framework-res (API 29) lacks the newer names. */
    static final Map<String, Integer> SERVICE_TYPES = Map.of("dataSync", 1, "mediaPlayback", 2, "phoneCall", 4,
            "location", 8, "connectedDevice", 0x10, "mediaProjection", 0x20, "camera", 0x40, "microphone", 0x80);

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), build = Paths.get(args[1]).toAbsolutePath();
        Path classes = build.resolve("classes"), work = build.resolve("android"), apk = build.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Path stampFile = work.resolve("stamp");
        List<Path> aars = files(build.resolve("aars")).stream().filter(p -> p.toString().endsWith(".aar")).toList();

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The aars are hashed by name and size only, so a changed aar of the same size goes
        // unnoticed.
        for (Path aar : aars) md.update((aar.getFileName() + " " + Files.size(aar) + "\n").getBytes(StandardCharsets.UTF_8));
        List<Path> inputs = new ArrayList<>(files(res));
        inputs.add(manifest);
        // This script is an input as well, so editing it forces a rebuild.
        inputs.add(base.resolve("tools/AndroidBuild.java"));
        for (Path p : inputs) {
            // The relative path is hashed too, so renaming or moving a resource changes the stamp.
            md.update(base.relativize(p).toString().getBytes(StandardCharsets.UTF_8));
            md.update(Files.readAllBytes(p));
        }
        String stamp = HexFormat.of().formatHex(md.digest());
        // A matching stamp is not enough; the outputs must exist too, so deleting any of them
        // forces a rebuild.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk) && Files.exists(config)
                && Files.exists(classes.resolve("pl/zalnemex/app/R.class"))) {
            System.out.println("AndroidBuild: up to date");
            return;
        }
        // Only the work tree is cleared, which keeps old library res and R.java out of this run.
        // Files already unpacked into classes stay.
        deleteTree(work);
        Path libRes = work.resolve("res"), java = work.resolve("java");

        // 1. classes and resources of the aars
        Map<String, List<String>> rTxt = new TreeMap<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            // The aar's base name keeps each aar's resources in their own folder.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            String pkg = null;
            List<String> symbols = List.of();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Only jars directly under libs/ are unpacked.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        unpackJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML gets rewritten; other resources, such as images, are copied
                        // byte for byte.
                        if (n.endsWith(".xml")) data = forOldAapt(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Path out = libRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        symbols = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).toList();
                    }
                }
            }
            // Only aars that have a res/ folder become -S inputs.
            if (Files.isDirectory(libRes.resolve(name).resolve("res"))) resDirs.add(libRes.resolve(name).resolve("res"));
            // An R class needs both a package name and a non-empty R.txt. Aars that share a
            // package add to one symbol list.
            if (pkg != null && !symbols.isEmpty()) rTxt.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(symbols);
        }

        // 2. aapt: app manifest and res first (they win), then the aars' res; the manifest copy names
        //    foregroundServiceType through an integer resource, as aapt takes neither the newer names nor a number
        Path appManifest = work.resolve("manifest/AndroidManifest.xml"), appExtra = libRes.resolve("app-extra");
        Files.createDirectories(appManifest.getParent());
        Files.createDirectories(appExtra.resolve("values"));
        Files.createDirectories(java);
        StringBuilder integers = new StringBuilder("<resources>\n");
        // Values that contain @ already refer to a resource, so they are left as they are.
        Matcher m = Pattern.compile("android:foregroundServiceType=\"([^\"@]+)\"").matcher(Files.readString(manifest));
        StringBuilder mf = new StringBuilder();
        while (m.find()) {
            int bits = 0;
            // A type name missing from SERVICE_TYPES makes get return null, and unboxing it
            // throws. For example, "camera|microphone" gives 0x40|0x80 = 0xc0, named
            // foreground_service_types_c0.
            for (String t : m.group(1).split("\\|")) bits |= SERVICE_TYPES.get(t.trim());
            String integer = "foreground_service_types_" + Integer.toHexString(bits);
            integers.append("    <integer name=\"").append(integer).append("\">").append(bits).append("</integer>\n");
            m.appendReplacement(mf, "android:foregroundServiceType=\"@integer/" + integer + "\"");
        }
        m.appendTail(mf);
        Files.writeString(appManifest, mf);
        Files.writeString(appExtra.resolve("values/integers.xml"), integers + "</resources>\n");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", appManifest.toString(), "-S", res.toString(), "-S", appExtra.toString()));
        for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
        cmd.addAll(List.of("-I", FRAMEWORK_RES, "-J", java.toString(), "--output-text-symbols", work.toString(), "-F", apk.toString()));
        // Deleting the package first means a failed aapt run leaves no package behind, and the
        // next run cannot pass as up to date.
        Files.deleteIfExists(apk);
        Process aapt;
        try {
            aapt = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IOException("aapt not found: apt-get install aapt android-framework-res", e);
        }
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // 3. library R classes with the ids of the merged table
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (String l : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = l.split(" ");
            // Lines for int[] start with "int[]", so only int lines pass here. Styleable indexes
            // are skipped because they are positions, not ids. The key has the form "type name".
            if (f[0].equals("int") && !f[1].equals("styleable")) ids.put(f[1] + " " + f[2], Integer.decode(f[3]));
        }
        Map<String, Integer> fake = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> lib : rTxt.entrySet()) {
            Map<String, Map<String, String>> types = new TreeMap<>();
            Map<String, String[]> arrays = new TreeMap<>();
            List<String[]> indexes = new ArrayList<>();
            for (String l : lib.getValue()) {
                // The limit of 4 keeps the spaced list of an int[] line whole in f[3], as in
                // "int[] styleable Foo { 0x7f010000, 0x0101000e }".
                String[] f = l.split(" ", 4);
                if (f[0].equals("int[]")) arrays.put(f[2], f[3].replaceAll("[{} ]", "").split(","));
                else if (f[1].equals("styleable")) indexes.add(f);
                else types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], hex(id(ids, fake, f[1], f[2])));
            }
            // styleable: attr ids sorted as in a merged app, index fields pointing into the sorted array
            Map<String, List<Object[]>> attrs = new TreeMap<>();
            for (String[] f : indexes) {
                // Picks the longest array name that prefixes the field, so Foo_Bar_baz belongs to
                // Foo_Bar and not to Foo. If no array matches, this throws.
                String owner = arrays.keySet().stream().filter(a -> f[2].startsWith(a + "_"))
                        .max(Comparator.comparingInt(String::length)).orElseThrow();
                String attr = f[2].substring(owner.length() + 1);
                // android_ attrs have framework ids, which are not in the merged table. Their
                // value is read from the library's own array at its original index. Every other
                // attr is looked up by name.
                int value = attr.startsWith("android_") ? Integer.decode(arrays.get(owner)[Integer.parseInt(f[3])])
                        : id(ids, fake, "attr", attr);
                attrs.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Object[] {f[2], value});
            }
            Map<String, String> styleable = new TreeMap<>();
            for (String a : arrays.keySet()) {
                List<Object[]> list = attrs.getOrDefault(a, new ArrayList<>());
                // The attr ids are sorted by their unsigned value, so framework attrs (0x0101...)
                // come before app attrs (0x7f...). The index fields below are renumbered in this
                // order, and the library's own R.txt indexes are dropped.
                list.sort(Comparator.comparingLong(o -> Integer.toUnsignedLong((Integer) o[1])));
                styleable.put(a + "[]", list.stream().map(o -> hex((Integer) o[1])).collect(Collectors.joining(", ")));
                for (int i = 0; i < list.size(); i++) styleable.put((String) list.get(i)[0], Integer.toString(i));
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
                src.append("    public static final class ").append(t.getKey()).append(" {\n");
                t.getValue().forEach((n, v) -> src.append("        public static final int ").append(n).append(" = ").append(v).append(";\n"));
                src.append("    }\n");
            }
            if (!styleable.isEmpty()) {
                src.append("    public static final class styleable {\n");
                styleable.forEach((n, v) -> src.append(n.endsWith("[]")
                        ? "        public static final int[] " + n.substring(0, n.length() - 2) + " = { " + v + " };\n"
                        : "        public static final int " + n + " = " + v + ";\n"));
                src.append("    }\n");
            }
            Path out = java.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
        }

        // 4. compile all R classes
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"));
        files(java).forEach(p -> javac.add(p.toString()));
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac failed on the R classes");

        // 5. Robolectric: manifest and resource package (binary resources mode)
        Properties p = new Properties();
        // Robolectric reads the original manifest, not the rewritten copy given to aapt.
        p.setProperty("android_merged_manifest", manifest.toString());
        p.setProperty("android_resource_apk", apk.toString());
        Files.createDirectories(config.getParent());
        try (var w = Files.newBufferedWriter(config)) {
            p.store(w, null);
        }
        // The stamp is written last, so a run that stops partway is done again in full.
        Files.writeString(stampFile, stamp);
        System.out.println("AndroidBuild: " + aars.size() + " aars, " + rTxt.size() + " library R classes, " + ids.size() + " ids"
                + (fake.isEmpty() ? "" : ", not in the merged table: " + fake.keySet()));
    }

    /** The id of type/name in the merged table; else a unique one above the merged entries of that type. */
    static int id(Map<String, Integer> ids, Map<String, Integer> fake, String type, String name) {
        Integer known = ids.get(type + " " + name);
        if (known != null) return known;
        // Takes the type byte (bits 16 to 23) of any merged id of this type, so 0x7f040012 gives
        // 0x04. If the merged table has no entry of this type, it falls back to 0x7f.
        int typeId = ids.entrySet().stream().filter(e -> e.getKey().startsWith(type + " "))
                .mapToInt(e -> e.getValue() >> 16 & 0xff).findFirst().orElse(0x7f);
        // Precedence makes this 0x7f000000 | typeId << 16 | (0x8000 + fake.size()). With typeId
        // 0x04, the first missing name gets 0x7f048000 and the next one 0x7f048001. fake.size()
        // counts every type, so each fake id is distinct, and a name asked for again returns its
        // stored id.
        return fake.computeIfAbsent(type + " " + name, k -> 0x7f000000 | typeId << 16 | 0x8000 + fake.size());
    }

    static String hex(int v) {
        return "0x" + Integer.toHexString(v);
    }

    /** The aars' resources are built by aapt2; Debian's aapt (API 29) needs two changes. */
    static String forOldAapt(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                // android:lStar (API 31) is unknown to Debian's framework-res
                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    static void unpackJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests and module descriptors are skipped, as every jar would write them to
            // the same path.
            if (e.isDirectory() || n.startsWith("META-INF/MANIFEST") || n.endsWith("module-info.class")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING lets a later jar overwrite a class of the same name from an earlier
            // one.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting gives a fixed order to both the stamp hash and the javac arguments.
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their folders.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
