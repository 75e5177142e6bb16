// Android build steps that Maven has no plugin for, as one JDK-only source
// file run with `java tools/AndroidBuild.java <command> key=value ...`
// (Java 11+ single-file launch; Maven calls it through exec-maven-plugin).
//
//   unpack-aars  aarFiles=DIR aars=DIR classes=DIR
//       Unpacks every DIR/*.aar into aars/<name>/ (res, manifest, assets,
//       R.txt, ...) and merges the classes of its classes.jar and libs/*.jar
//       into classes/ (META-INF/services files are concatenated).
//
//   resources    manifest= res= assets= aars= applicationId= namespace=
//                minSdk= targetSdk= androidJar= frameworkRes= out= gen= testConfig=
//       Merges the manifests, stages the app's and the AARs' res folders in a
//       form Debian's aapt (v1) accepts, compiles them against the framework
//       (framework-res.apk of API 29 plus a generated overlay with the public
//       resources that API 35 added), writes R.java for the app namespace and
//       for every library package, the resource apk, merged assets, and
//       Robolectric's com/android/tools/test_config.properties.
//       extraPackages=a,b also gets the app's full R (packages the code imports R from).
//
//   sources      list=FILE src=DIR out=DIR
//       Mirrors into out/ (as symbolic links) the files under src/ that the
//       list names: one path relative to src/ per line, a folder taking all
//       files beneath it; a line "-path" leaves a file or folder out again.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Each command reads its options from the key=value map that main builds. The three commands share
 * helpers for deleting trees, resolving zip entries and running aapt. The resources command reads
 * the folders that unpack-aars writes: one aars/<name>/ per AAR, each with its .unpacked stamp,
 * which is also what feeds the fingerprint for that library.
 */
public class AndroidBuild {
    /**
     * These URIs are compared with DOM namespace lookups: AAPT_NS marks inline aapt:attr elements,
     * and TOOLS_NS marks manifest attributes and tools:node markers that are dropped from the
     * merged output.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final String AAPT_NS = "http://schemas.android.com/aapt";

    /**
     * args[0] picks the command. Every later argument is split at its first '=', so a value may
     * itself contain '=', e.g. list=a=b gives key list and value a=b. A repeated key replaces the
     * earlier value but keeps the earlier position in the LinkedHashMap, and that order matters
     * because resources hashes the values in map order.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) throw new IllegalArgumentException("command?");
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            o.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        long t0 = System.nanoTime();
        switch (args[0]) {
            case "unpack-aars": unpackAars(o); break;
            case "resources": resources(o); break;
            case "sources": sources(o); break;
            default: throw new IllegalArgumentException("unknown command " + args[0]);
        }
        // Elapsed time is printed in whole milliseconds. An exception from the command skips this
        // line.
        System.out.printf("[android] %s done in %d ms%n", args[0], (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * A missing value and an empty one are both rejected, so passing key= on the command line
     * counts as absent.
     */
    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + k + "=");
        return v;
    }

    // ------------------------------------------------------------------ unpack-aars
    static void unpackAars(Map<String, String> o) throws IOException {
        // Up-to-dateness works at two levels. classes/ is rebuilt as a whole when any AAR is
        // added, removed or changed. Each aars/<name>/ folder is re-extracted only when the size
        // or CRC of its own AAR changes.
        Path aarFiles = Paths.get(req(o, "aarFiles")), aars = Paths.get(req(o, "aars")), classes = Paths.get(req(o, "classes"));
        List<Path> files;
        try (Stream<Path> s = Files.list(aarFiles)) {
            // Sorting fixes the order in which jars are merged, so when two AARs carry the same
            // class file the later one's copy stays. It also keeps the stamp text stable from run
            // to run.
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        StringBuilder allStamp = new StringBuilder();
        // The stamp holds one line per AAR with name, size and CRC-32 in hex, e.g. "core-1.0.aar
        // 51234 3f2a9c1b". Any change to the set of AARs or to one of them changes the whole text.
        for (Path f : files) allStamp.append(f.getFileName()).append(' ').append(Files.size(f)).append(' ').append(crc(f)).append('\n');
        Path classesStamp = classes.resolve("META-INF/android-deps.stamp");
        boolean classesUpToDate = Files.exists(classesStamp) && Files.readString(classesStamp).equals(allStamp.toString());
        // A stale stamp deletes the whole merged tree first, so classes from an AAR that is gone
        // do not linger. That delete also removes the stamp itself.
        if (!classesUpToDate) deleteTree(classes);
        // TreeMap keeps the service files in name order. Content gathered from all jars is written
        // once, after the loop.
        Map<String, StringBuilder> services = new TreeMap<>();
        // These are the current AAR names; unpacked folders not listed here are deleted at the
        // end.
        Set<String> keep = new HashSet<>();
        int unpacked = 0;
        for (Path f : files) {
            String name = f.getFileName().toString().replaceAll("\\.aar$", "");
            keep.add(name);
            Path dest = aars.resolve(name);
            String stamp = Files.size(f) + " " + crc(f);
            Path stampFile = dest.resolve(".unpacked");
            boolean resUpToDate = Files.exists(stampFile) && Files.readString(stampFile).equals(stamp);
            // An AAR is skipped only when both its own resources and the shared classes are
            // current. When classes are stale, every AAR is reopened so its jars feed the merge,
            // even if its resource folder is kept.
            if (resUpToDate && classesUpToDate) continue;
            // Re-extracting into a fresh folder keeps files that a newer AAR no longer has from
            // surviving.
            if (!resUpToDate) deleteTree(dest);
            unpacked++;
            try (ZipFile zf = new ZipFile(f.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    // classes.jar and any jar under libs/ go into the merged classes. Every other
                    // file entry is copied under the AAR's folder.
                    boolean isJar = n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
                    if (isJar) {
                        if (!classesUpToDate) try (InputStream in = zf.getInputStream(e)) { mergeJar(in, classes, services); }
                    } else if (!resUpToDate && !e.isDirectory()) {
                        // An entry whose path climbs out of the destination, such as ../x, stops
                        // the build here.
                        Path t = safeResolve(dest, n);
                        Files.createDirectories(t.getParent());
                        try (InputStream in = zf.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            // The stamp is written only after every entry is copied. Because the old stamp was
            // deleted with the folder, a run that fails partway leaves no stamp, and the next run
            // extracts again.
            if (!resUpToDate) { Files.createDirectories(dest); Files.writeString(stampFile, stamp); }
        }
        // Service files are written only after all jars are merged, because one path may collect
        // text from several jars. The stamp goes last, so a failure before it leaves classes/
        // without a stamp and forces a full rebuild.
        if (!classesUpToDate) {
            for (Map.Entry<String, StringBuilder> e : services.entrySet()) {
                Path t = classes.resolve(e.getKey());
                Files.createDirectories(t.getParent());
                Files.writeString(t, e.getValue().toString());
            }
            Files.createDirectories(classesStamp.getParent());
            Files.writeString(classesStamp, allStamp.toString());
        }
        // Any folder whose name is not a current AAR is removed, whether or not it has a stamp.
        if (Files.isDirectory(aars)) try (Stream<Path> s = Files.list(aars)) {
            for (Path d : s.collect(Collectors.toList())) if (!keep.contains(d.getFileName().toString())) deleteTree(d);
        }
        System.out.printf("[android] %d AARs (%d unpacked now) -> %s, classes -> %s%n", files.size(), unpacked, aars, classes);
    }

    /**
     * Reads the whole file into memory. The hex form has no leading zeros, so it is only compared
     * as text.
     */
    static String crc(Path f) throws IOException {
        CRC32 c = new CRC32();
        c.update(Files.readAllBytes(f));
        return Long.toHexString(c.getValue());
    }

    /**
     * Copies the entries of one jar into the classes folder; a file from a later jar replaces a
     * same-named file from an earlier one. The caller owns and closes the underlying stream.
     */
    static void mergeJar(InputStream jar, Path classes, Map<String, StringBuilder> services) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories, the jar manifest, module-info.class at any depth, and signature files
            // directly under META-INF are dropped from the merged tree.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            if (n.startsWith("META-INF/services/")) {
                // Service files with the same path are concatenated across jars. A newline after
                // each keeps the last line of one file from running into the first line of the
                // next.
                services.computeIfAbsent(n, k -> new StringBuilder()).append(new String(zin.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                continue;
            }
            Path t = safeResolve(classes, n);
            Files.createDirectories(t.getParent());
            // Files.copy reads from the ZipInputStream only up to the end of the current entry.
            Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Normalizing removes .. segments before the prefix test. An entry like ../../x, or an
     * absolute path that resolve returns unchanged, lands outside root and is rejected.
     */
    static Path safeResolve(Path root, String entry) {
        Path t = root.resolve(entry).normalize();
        if (!t.startsWith(root.normalize())) throw new IllegalArgumentException("bad zip entry " + entry);
        return t;
    }

    /**
     * Does nothing for a missing path. Reverse path order puts children before their parents, so
     * each directory is already empty when it is deleted.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    // ------------------------------------------------------------------ resources
    static final class Lib {
        /**
         * Holds one unpacked AAR. name is the folder name. pkg is the manifest's package
         * attribute, or null when it has none. res, assets and R.txt may be absent, and each use
         * checks for them first.
         */
        String name, pkg;
        Path dir, res, manifest, assets, rTxt;
    }

    /**
     * The steps run in a fixed order: find and order the libraries, then hash the inputs to decide
     * whether anything must be done, then stage res, build the framework overlay, merge manifests
     * and assets, run aapt, write the R classes and Robolectric's config, and finally store the
     * fingerprint that marks a finished run.
     */
    static void resources(Map<String, String> o) throws Exception {
        Path manifest = Paths.get(req(o, "manifest")), res = Paths.get(req(o, "res")), assets = Paths.get(o.getOrDefault("assets", "src/main/assets"));
        Path aarsDir = Paths.get(req(o, "aars")), out = Paths.get(req(o, "out")).toAbsolutePath(), gen = Paths.get(req(o, "gen"));
        Path testConfig = Paths.get(req(o, "testConfig"));
        Path frameworkRes = Paths.get(o.getOrDefault("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
        Path androidJar = Paths.get(req(o, "androidJar"));
        String aapt = o.getOrDefault("aapt", "aapt");
        String appId = req(o, "applicationId"), namespace = req(o, "namespace");
        // These defaults are used only where the merged manifest's uses-sdk lacks the attribute.
        String minSdk = o.getOrDefault("minSdk", "24"), targetSdk = o.getOrDefault("targetSdk", "35");
        if (!Files.exists(frameworkRes))
            throw new IllegalStateException(frameworkRes + " is missing: apt-get install aapt android-framework-res");

        List<Lib> libs = new ArrayList<>();
        // Only folders holding an AndroidManifest.xml count as libraries. They are sorted by name,
        // which is the order unless an order file is given.
        if (Files.isDirectory(aarsDir)) try (Stream<Path> s = Files.list(aarsDir)) {
            for (Path d : s.sorted().collect(Collectors.toList())) {
                Path m = d.resolve("AndroidManifest.xml");
                if (!Files.exists(m)) continue;
                Lib l = new Lib();
                l.name = d.getFileName().toString();
                l.dir = d; l.manifest = m; l.res = d.resolve("res"); l.assets = d.resolve("assets"); l.rTxt = d.resolve("R.txt");
                // The package is read with a regex over the raw text. DOTALL lets the manifest
                // start tag span several lines. A manifest without package gives null, and that
                // library then gets no R class.
                Matcher pm = Pattern.compile("<manifest[^>]*?package=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(m));
                l.pkg = pm.find() ? pm.group(1) : null;
                libs.add(l);
            }
        }

        // ---- resource precedence: aapt keeps the first definition it sees, so the app comes
        // first, then the libraries with dependents before their dependencies (order= file)
        if (o.containsKey("order") && Files.exists(Paths.get(o.get("order")))) {
            // Each kept line such as "g:a" becomes the prefix "g.a-", which is matched against
            // folder names. Blank lines and lines starting with # are skipped.
            List<String> order = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(o.get("order")))) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) order.add(line.replace(':', '.') + "-");
            }
            // A library's rank is the index of the first prefix it matches with a digit right
            // after it, so "g.a-" matches "g.a-1.2" but not "g.a-ktx-1.2". Unmatched libraries
            // sort last, and ties are broken by name.
            libs.sort(Comparator.comparingInt((Lib l) -> {
                for (int i = 0; i < order.size(); i++) {
                    String pre = order.get(i);
                    if (l.name.startsWith(pre) && l.name.length() > pre.length() && Character.isDigit(l.name.charAt(pre.length()))) return i;
                }
                return Integer.MAX_VALUE;
            }).thenComparing(l -> l.name));
        }

        // ---- up-to-date check
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // All option values are hashed in map order, so changing any option forces a rebuild. The
        // NUL separator keeps "ab","c" distinct from "a","bc".
        md.update(String.join("\0", o.values()).getBytes(StandardCharsets.UTF_8));
        if (o.containsKey("order")) fingerprint(md, Paths.get(o.get("order")));
        fingerprint(md, manifest); fingerprint(md, res); fingerprint(md, assets); fingerprint(md, frameworkRes); fingerprint(md, androidJar);
        // A library enters the hash only through its .unpacked stamp, whose time changes whenever
        // unpack-aars extracts it again.
        for (Lib l : libs) fingerprint(md, l.dir.resolve(".unpacked"));
        // The location this class was loaded from is hashed as well, so editing the script forces
        // a rebuild. If that location cannot be found or turned into a path, this step is skipped.
        try { fingerprint(md, Paths.get(AndroidBuild.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) { }
        String fp = HexFormat.of().formatHex(md.digest());
        Path fpFile = out.resolve("fingerprint");
        Path apk = out.resolve("resources.ap_");
        Path cfg = testConfig.resolve("com/android/tools/test_config.properties");
        // All work is skipped only when the hash matches and every output it guards still exists.
        if (Files.exists(fpFile) && Files.readString(fpFile).equals(fp) && Files.exists(apk) && Files.exists(cfg) && Files.isDirectory(gen)) {
            System.out.println("[android] resources up to date");
            return;
        }
        // Deleting the fingerprint first means that a failure anywhere below leaves none, so the
        // next run starts over.
        Files.deleteIfExists(fpFile);

        // ---- 1. stage res folders in aapt-v1 form
        Path staged = out.resolve("res-staged");
        deleteTree(staged);
        Map<String, String> macros = new HashMap<>();
        List<Path> resRoots = new ArrayList<>();
        if (Files.isDirectory(res)) resRoots.add(res);
        for (Lib l : libs) if (Files.isDirectory(l.res)) resRoots.add(l.res);
        // Macros from every res folder are collected before any folder is staged, so a file may
        // use a macro defined in another library. With putIfAbsent the app's definition wins,
        // because it is read first.
        for (Path r : resRoots) collectMacros(r, macros);
        List<Path> stagedDirs = new ArrayList<>();
        int idx = 0;
        // The three-digit index keeps the staged folder names unique and in order, e.g. 000-app,
        // 001-<lib>. The -S options are later passed in this same list order.
        if (Files.isDirectory(res)) { Path d = staged.resolve(String.format("%03d-app", idx++)); stageRes(res, d, macros); stagedDirs.add(d); }
        for (Lib l : libs) if (Files.isDirectory(l.res)) {
            Path d = staged.resolve(String.format("%03d-%s", idx++, l.name));
            stageRes(l.res, d, macros);
            stagedDirs.add(d);
        }

        // ---- 2. framework overlay for public resources newer than framework-res.apk
        Path compat = out.resolve("framework-compat.apk");
        // Builds, or reuses from its own cache key, the overlay apk that the app's aapt run
        // includes after framework-res.apk.
        buildFrameworkCompat(aapt, frameworkRes, androidJar, out.resolve("framework-compat"), compat);

        // ---- 3. merged manifest
        Path mergedManifest = out.resolve("AndroidManifest.xml");
        mergeManifests(manifest, libs, appId, minSdk, targetSdk, mergedManifest);

        // ---- 4. merged assets (app first; first copy of a path wins)
        Path mergedAssets = out.resolve("assets");
        deleteTree(mergedAssets);
        Files.createDirectories(mergedAssets);
        List<Path> assetRoots = new ArrayList<>();
        if (Files.isDirectory(assets)) assetRoots.add(assets);
        for (Lib l : libs) if (Files.isDirectory(l.assets)) assetRoots.add(l.assets);
        // With overwrite off, the first copy of a path is kept, so app assets hide same-named
        // library assets.
        for (Path a : assetRoots) copyTree(a, mergedAssets, false);

        // ---- 5. aapt
        Path rawGen = out.resolve("r-full");
        deleteTree(rawGen);
        Files.createDirectories(rawGen);
        // --output-text-symbols writes R.txt into out, and the R classes below are built from it.
        // --custom-package sets the package of aapt's own R output.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", mergedManifest.toString(), "-I", frameworkRes.toString(), "-I", compat.toString(),
                "-J", rawGen.toString(), "--custom-package", namespace,
                "--output-text-symbols", out.toString(), "-F", apk.toString()));
        for (Path d : stagedDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        // -A is passed only when at least one asset folder exists.
        if (!assetRoots.isEmpty()) { cmd.add("-A"); cmd.add(mergedAssets.toString()); }
        run(cmd, null);

        // ---- 6. R classes: the app's in full, each library's with the symbols of its R.txt
        deleteTree(gen);
        List<String[]> symbols = readRTxt(out.resolve("R.txt"));
        // The app namespace gets every symbol, with wanted null.
        writeR(gen, namespace, symbols, null);
        Set<String> done = new HashSet<>(Set.of(namespace));
        // Set.add returning false skips a package that was already written, so a name listed
        // twice, or equal to the namespace, is written once.
        for (String extra : o.getOrDefault("extraPackages", "").split(","))
            if (!extra.isBlank() && done.add(extra.trim())) writeR(gen, extra.trim(), symbols, null);
        for (Lib l : libs) {
            // A library without a package, or with one already written, is skipped; the first
            // library in order wins a shared package.
            if (l.pkg == null || !done.add(l.pkg)) continue;
            Set<String> wanted = null;
            // Without R.txt, wanted stays null and the library gets every symbol. With it, only
            // the type/name pairs it lists are kept, e.g. "string/app_name". The values always
            // come from the app's R.txt produced by this aapt run.
            if (Files.exists(l.rTxt)) {
                wanted = new HashSet<>();
                for (String[] s : readRTxt(l.rTxt)) wanted.add(s[1] + "/" + s[2]);
            }
            writeR(gen, l.pkg, symbols, wanted);
        }

        // ---- 7. Robolectric's test config (read from the test class path)
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", mergedManifest.toString());
        p.setProperty("android_merged_assets", mergedAssets.toString());
        p.setProperty("android_resource_apk", apk.toString());
        p.setProperty("android_custom_package", namespace);
        Files.createDirectories(cfg.getParent());
        // Robolectric finds these paths through the test class path, under com/android/tools/.
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by tools/AndroidBuild.java"); }
        // Written last, so the fingerprint exists only after every step above succeeded.
        Files.writeString(fpFile, fp);
        System.out.printf("[android] %d res folders (%d libraries) -> %s; R for %d packages%n", stagedDirs.size(), libs.size(), apk, done.size());
    }

    // ------------------------------------------------------------------ sources
    static void sources(Map<String, String> o) throws IOException {
        // src is made absolute so the symbolic links point to absolute targets.
        Path list = Paths.get(req(o, "list")), src = Paths.get(req(o, "src")).toAbsolutePath(), out = Paths.get(req(o, "out"));
        // TreeSet keeps files ordered and unique. Lines apply in order, so a later line can add
        // back what a "-" line removed: "a", "-a/b", "a/b/c" keeps a/b/c.
        Set<Path> files = new TreeSet<>();
        for (String line : Files.readAllLines(list)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            boolean remove = line.startsWith("-");
            Path p = src.resolve(remove ? line.substring(1).trim() : line).normalize();
            // A path that does not exist stops the build, including on "-" lines.
            if (!Files.exists(p)) throw new IllegalStateException(list + ": no such file or folder " + p);
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (remove) files.remove(f); else files.add(f);
                }
            }
        }
        // out is rebuilt from scratch. The walk does not follow links, so deleting removes the
        // links and not their targets.
        deleteTree(out);
        for (Path f : files) {
            // Each link mirrors the file's path relative to src.
            Path link = out.resolve(src.relativize(f).toString());
            Files.createDirectories(link.getParent());
            Files.createSymbolicLink(link, f);
        }
        System.out.printf("[android] %d source files from %s%n", files.size(), list);
    }

    /**
     * Hashes each path with its size and modification time, not its contents, over the whole tree
     * in sorted order. A missing path adds its own marker, so a path appearing or disappearing
     * changes the hash.
     */
    static void fingerprint(MessageDigest md, Path p) throws IOException {
        if (!Files.exists(p)) { md.update(("missing:" + p).getBytes(StandardCharsets.UTF_8)); return; }
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted().collect(Collectors.toList())) {
                BasicFileAttributes a = Files.readAttributes(f, BasicFileAttributes.class);
                md.update((f + "|" + a.size() + "|" + a.lastModifiedTime().toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Output and errors share one stream, which is read to the end before waiting, so the process
     * cannot stall on a full pipe.
     */
    static void run(List<String> cmd, Path dir) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process pr;
        try { pr = pb.start(); } catch (IOException e) {
            throw new IOException("cannot run " + cmd.get(0) + " (apt-get install aapt android-framework-res)", e);
        }
        String output = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        // aapt v1 is chatty about harmless things; show errors and the rest only on failure
        for (String line : output.split("\n")) {
            // Lines with "rror" catch both "Error" and "error". On failure every non-blank line
            // except the filtered warning is printed.
            if (line.isBlank() || line.contains("ResTable_typeSpec entry count inconsistent")) continue;
            if (rc != 0 || line.contains("rror")) System.out.println("[aapt] " + line);
        }
        // The exit code decides failure; error lines alone do not.
        if (rc != 0) throw new IllegalStateException(cmd.get(0) + " failed (" + rc + ")");
    }

    /**
     * Files.walk visits each directory before its contents, so parent folders exist before files
     * are copied. With overwrite false, an existing target is kept.
     */
    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else if (overwrite || !Files.exists(t)) Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- res staging: what aapt2 accepts and aapt v1 does not
    static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Macro names may contain letters, digits, _ and dots; any other character ends the reference.
     */
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * Scans only XML files in folders whose name starts with values, such as values or
     * values-night, and skips files without "<macro". The first definition of a name wins.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String x = Files.readString(f);
                if (!x.contains("<macro")) continue;
                Matcher m = MACRO_DEF.matcher(x);
                while (m.find()) macros.putIfAbsent(m.group(1), m.group(2).trim());
            }
        }
    }

    /**
     * Copies a res tree file by file. Non-XML files are copied unchanged. XML files are rewritten
     * only when a change applies, and otherwise copied as they are.
     */
    static void stageRes(Path from, Path to, Map<String, String> macros) throws Exception {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = from.relativize(f).toString();
                Path t = to.resolve(rel);
                Files.createDirectories(t.getParent());
                String dirName = f.getParent().getFileName().toString();
                if (!rel.endsWith(".xml")) { Files.copy(f, t); continue; }
                String x = Files.readString(f, StandardCharsets.UTF_8);
                String y = x;
                if (dirName.startsWith("values")) y = fixValues(y);
                else y = y.replaceAll("=\"@id/", "=\"@+id/");   // aapt v1 resolves @id/ only after its @+id/ was seen
                // Expansion runs after the values fix, so macro definitions are already gone from
                // values files but still known from the collected map.
                if (y.contains("@macro/")) y = expandMacros(y, macros);
                // Files with inline aapt:attr elements are parsed and written by
                // extractInlineResources instead of the plain copy below. values folders never
                // take this path.
                if (!dirName.startsWith("values") && y.contains(AAPT_NS) && y.contains("aapt:attr")) {
                    extractInlineResources(y, t, to);
                    continue;
                }
                // Comparing with the original keeps unchanged files byte for byte.
                if (y.equals(x)) Files.copy(f, t); else Files.writeString(t, y, StandardCharsets.UTF_8);
            }
        }
    }

    static String expandMacros(String x, Map<String, String> macros) {
        for (int i = 0; i < 10 && x.contains("@macro/"); i++) {
            Matcher m = MACRO_REF.matcher(x);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String v = macros.get(m.group(1));
                if (v == null) throw new IllegalStateException("undefined macro " + m.group(0));
                // quoteReplacement keeps a $ or \ in a macro value from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            x = sb.toString();
        }
        return x;
    }

    /**
     * The lazy match takes each declare-styleable up to its own closing tag. ATTR_TAG matches a
     * self-closing attr, or one whose body runs to the nearest </attr>.
     */
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    static String fixValues(String x) {
        // <macro> is aapt2 only: drop the definitions (references are expanded)
        if (x.contains("<macro")) x = MACRO_DEF.matcher(x).replaceAll("");
        // <id name="x"/> is aapt2 shorthand for <item type="id" name="x"/>
        x = x.replaceAll("<id(\\s+name=\"[^\"]+\"\\s*)/>", "<item type=\"id\"$1/>")
             .replaceAll("<id(\\s+name=\"[^\"]+\"\\s*)>\\s*</id>", "<item type=\"id\"$1/>");
        // aapt2 takes a fraction as a <dimen>; aapt v1 wants the format spelled out
        x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // Inside each styleable, only the first attr of a given name is kept, and android: attrs
        // lose their format attribute. attr elements outside any styleable are untouched.
        if (x.contains("<declare-styleable")) {
            Matcher sm = STYLEABLE.matcher(x);
            StringBuilder sb = new StringBuilder();
            while (sm.find()) {
                Set<String> seen = new HashSet<>();
                Matcher am = ATTR_TAG.matcher(sm.group());
                StringBuilder st = new StringBuilder();
                while (am.find()) {
                    String name = am.group(1);
                    String tag = am.group();
                    if (!seen.add(name)) { am.appendReplacement(st, ""); continue; }  // duplicate attr in one styleable
                    if (name.startsWith("android:")) tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");  // aapt v1 takes it as a redefinition
                    am.appendReplacement(st, Matcher.quoteReplacement(tag));
                }
                am.appendTail(st);
                // The rebuilt styleable text is quoted so any $ or \ in it is inserted literally.
                sm.appendReplacement(sb, Matcher.quoteReplacement(st.toString()));
            }
            sm.appendTail(sb);
            x = sb.toString();
        }
        return x;
    }

    /** aapt2's inline resources: <aapt:attr name="android:drawable"><vector .../></aapt:attr> */
    static void extractInlineResources(String xml, Path target, Path resRoot) throws Exception {
        // Namespace-aware parsing is needed because aapt:attr elements are found by namespace URI
        // and local name.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // base is the file name without .xml. qualifiers is the folder name with its leading
        // lowercase type removed, e.g. drawable-v24 gives -v24, so extracted files go into a
        // sibling folder such as animator-v24.
        String base = target.getFileName().toString().replaceAll("\\.xml$", "");
        String qualifiers = target.getParent().getFileName().toString().replaceFirst("^[a-z]+", "");
        // A one-element array lets the recursion share the counter. Numbers run per file, and
        // nested inline elements are numbered before the element that holds them.
        int[] counter = {0};
        extractInline(doc.getDocumentElement(), base, qualifiers, resRoot, counter);
        writeDom(doc, target);
    }

    /**
     * next is read before a child may be removed, so the walk continues past a removed aapt:attr.
     */
    static void extractInline(Element el, String base, String qualifiers, Path resRoot, int[] counter) throws Exception {
        for (Node n = el.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            if (n instanceof Element) {
                Element c = (Element) n;
                if (AAPT_NS.equals(c.getNamespaceURI()) && "attr".equals(c.getLocalName())) {
                    Element inner = null;
                    // When an aapt:attr holds several elements, the last one is used.
                    for (Node k = c.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element) inner = (Element) k;
                    if (inner != null) {
                        // Inline elements nested inside this one are extracted first, so the copy
                        // below already refers to them by name.
                        extractInline(inner, base, qualifiers, resRoot, counter);
                        String type = inlineType(inner.getTagName());
                        // For a file ic_logo.xml this gives names like aapt_inline_ic_logo__0.
                        String name = "aapt_inline_" + base + "__" + counter[0]++;
                        Document d2 = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                        Element copy = (Element) d2.importNode(inner, true);
                        d2.appendChild(copy);
                        // The copy lives in a new document, so the root's namespace declarations,
                        // except aapt, are copied onto it to declare the prefixes its attributes
                        // use.
                        copyNamespaceDecls(el.getOwnerDocument().getDocumentElement(), copy);
                        writeDom(d2, resRoot.resolve(type + qualifiers).resolve(name + ".xml"));
                        String attr = c.getAttribute("name");
                        // An android: name is set in the android namespace; any other name is set
                        // as a plain attribute on the parent.
                        if (attr.startsWith("android:")) el.setAttributeNS(ANDROID_NS, attr, "@" + type + "/" + name);
                        else el.setAttribute(attr, "@" + type + "/" + name);
                    }
                    // The aapt:attr element is removed even when it held no element.
                    el.removeChild(c);
                } else {
                    extractInline(c, base, qualifiers, resRoot, counter);
                }
            }
            n = next;
        }
    }

    /**
     * Adds only the xmlns: declarations that the target does not already carry, and never the aapt
     * one.
     */
    static void copyNamespaceDecls(Element from, Element to) {
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getName().startsWith("xmlns:") && !AAPT_NS.equals(a.getValue()) && !to.hasAttribute(a.getName()))
                to.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
        }
    }

    /**
     * Maps an inline element's tag to its resource type: animator tags to animator, gradient to
     * color, tags ending in Interpolator to interpolator, and everything else to drawable.
     */
    static String inlineType(String tag) {
        switch (tag) {
            case "objectAnimator": case "animator": case "set": case "propertyValuesHolder": return "animator";
            case "gradient": return "color";
            default: return tag.endsWith("Interpolator") ? "interpolator" : "drawable";
        }
    }

    /**
     * Creates the parent folders, then serializes the DOM as UTF-8 XML and overwrites any existing
     * file.
     */
    static void writeDom(Document doc, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        var tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream os = Files.newOutputStream(target)) { tf.transform(new DOMSource(doc), new StreamResult(os)); }
    }

    // ---- framework overlay: public resources of the android.jar's android.R that framework-res.apk lacks
    static void buildFrameworkCompat(String aapt, Path frameworkRes, Path androidJar, Path work, Path apk) throws Exception {
        // The overlay is rebuilt only when the path or size of either input changes; contents are
        // not compared.
        String key = frameworkRes + "|" + Files.size(frameworkRes) + "|" + androidJar + "|" + Files.size(androidJar);
        Path keyFile = work.resolve("key");
        if (Files.exists(apk) && Files.exists(keyFile) && Files.readString(keyFile).equals(key)) return;
        deleteTree(work);
        Files.createDirectories(work.resolve("res/values"));
        // what framework-res.apk has: "type/name" (style names with '.' as in R, i.e. '_')
        Set<String> have = new HashSet<>();
        // The dump lists every resource in framework-res.apk; only the "spec resource" lines are
        // used, giving the type and name of each.
        ProcessBuilder pb = new ProcessBuilder(aapt, "dump", "resources", frameworkRes.toString()).redirectErrorStream(true);
        Process p = pb.start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                // Dots become underscores so names compare with android.R field names: style
                // Theme.Material becomes style/Theme_Material.
                if (m.find()) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
            }
        }
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt dump resources " + frameworkRes + " failed");
        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder pub = new StringBuilder();
        int added = 0;
        // A null parent keeps the lookup inside android.jar, and classes are loaded with
        // initialization turned off.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidJar.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "string", "integer", "bool", "style", "id", "drawable")) {
                Class<?> c;
                try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
                List<java.lang.reflect.Field> fields = new ArrayList<>();
                Map<Integer, Integer> typeCodes = new HashMap<>();
                for (java.lang.reflect.Field f : c.getFields()) {
                    // Only static int fields are single resource ids; int[] styleable arrays and
                    // other fields are skipped.
                    if (f.getType() != int.class || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    fields.add(f);
                    // Bits 16 to 23 of an id are its type byte, e.g. 0x01010000 gives 0x01.
                    // Counting them per value finds the usual type of this R class.
                    typeCodes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
                }
                // resources still in a staging type (e.g. 0x01b7....) are left out
                int mainType = typeCodes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(-1);
                for (java.lang.reflect.Field f : fields) {
                    String rname = f.getName();
                    if (have.contains(type + "/" + rname)) continue;
                    int id = f.getInt(null);
                    if (((id >> 16) & 0xff) != mainType) continue;
                    // Style names go back from _ to dots, e.g. Theme_Material to Theme.Material,
                    // after the lookup in have used the underscore form.
                    String name = type.equals("style") ? rname.replace('_', '.') : rname;
                    switch (type) {
                        // Each missing resource gets a placeholder of its type: any format for
                        // attrs, a transparent color, 0dp, its own name as string text, 0, false,
                        // an empty style, or an id item.
                        case "attr": values.append("  <attr name=\"").append(name).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n"); break;
                        case "color": values.append("  <color name=\"").append(name).append("\">#00000000</color>\n"); break;
                        case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                        case "string": values.append("  <string name=\"").append(name).append("\">").append(name).append("</string>\n"); break;
                        case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                        case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                        case "style": values.append("  <style name=\"").append(name).append("\"/>\n"); break;
                        case "id": values.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
                        case "drawable": values.append("  <item type=\"drawable\" name=\"").append(name).append("\">#00000000</item>\n"); break;
                    }
                    // Each public entry gives the resource the same id it has in android.jar's
                    // android.R.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
                    added++;
                }
            }
        }
        values.append(pub).append("</resources>\n");
        Files.writeString(work.resolve("res/values/values.xml"), values.toString());
        Files.writeString(work.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        // package="android" puts these resources in the android package; the app's aapt run
        // includes the result with -I after framework-res.apk.
        run(List.of(aapt, "package", "-f", "-x", "-M", work.resolve("AndroidManifest.xml").toString(),
                "-S", work.resolve("res").toString(), "-F", apk.toString()), null);
        // The key is written only after aapt succeeds, so a failed build is redone on the next
        // run.
        Files.writeString(keyFile, key);
        System.out.printf("[android] framework overlay: %d public resources newer than %s%n", added, frameworkRes.getFileName());
    }

    // ---- manifest merge (the part Robolectric needs: package, sdk, components, permissions)
    static void mergeManifests(Path appManifest, List<Lib> libs, String appId, String minSdk, String targetSdk, Path out) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Namespace-aware parsing lets android: and tools: attributes be read by URI.
        Document doc = dbf.newDocumentBuilder().parse(appManifest.toFile());
        Element root = doc.getDocumentElement();
        // package is set to the applicationId, replacing any value the app manifest had.
        root.setAttribute("package", appId);
        Element app = firstChild(root, "application");
        if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
        Element sdk = firstChild(root, "uses-sdk");
        // If absent, uses-sdk becomes the first child. Existing minSdkVersion and targetSdkVersion
        // are kept; the defaults fill only missing ones.
        if (sdk == null) { sdk = doc.createElement("uses-sdk"); root.insertBefore(sdk, root.getFirstChild()); }
        if (!sdk.hasAttributeNS(ANDROID_NS, "minSdkVersion")) sdk.setAttributeNS(ANDROID_NS, "android:minSdkVersion", minSdk);
        if (!sdk.hasAttributeNS(ANDROID_NS, "targetSdkVersion")) sdk.setAttributeNS(ANDROID_NS, "android:targetSdkVersion", targetSdk);
        // elements the app removes with tools:node="remove"
        Set<String> removed = new HashSet<>();
        // descendants returns a list built before the loop, so removing elements does not disturb
        // it. The key is tag|android:name, e.g. provider|<name>, and library elements with a
        // removed key are skipped later.
        for (Element e : descendants(root)) if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) {
            removed.add(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"));
            e.getParentNode().removeChild(e);
        }
        Map<String, Element> present = new HashMap<>();
        // present indexes the app's root-level and application-level elements by the same key. An
        // element without android:name gets the key "tag|", so unnamed elements of one tag share a
        // key.
        for (Element e : children(root)) present.put(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"), e);
        for (Element e : children(app)) present.put(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"), e);
        Set<String> rootTags = Set.of("uses-permission", "uses-permission-sdk-23", "permission");
        Set<String> appTags = Set.of("activity", "activity-alias", "service", "receiver", "provider", "uses-library", "meta-data");
        for (Lib l : libs) {
            Element lroot = dbf.newDocumentBuilder().parse(l.manifest.toFile()).getDocumentElement();
            List<Element> candidates = new ArrayList<>();
            // Only permission tags from a library's root, and the component, library and meta-data
            // tags under its application, are considered.
            for (Element e : children(lroot)) if (rootTags.contains(e.getTagName())) candidates.add(e);
            Element lapp = firstChild(lroot, "application");
            if (lapp != null) for (Element e : children(lapp)) if (appTags.contains(e.getTagName())) candidates.add(e);
            for (Element e : candidates) {
                String k = e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name");
                if (removed.contains(k)) continue;
                Element have = present.get(k);
                if (have != null) {   // e.g. androidx.startup's provider: merge the libraries' meta-data
                    // For an element that already exists, only children with a new tag|name key
                    // are copied in. The attributes of the existing element stay as they are.
                    Set<String> names = new HashSet<>();
                    for (Element c : children(have)) names.add(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"));
                    for (Element c : children(e)) if (names.add(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name")))
                        have.appendChild(doc.importNode(c, true));
                    continue;
                }
                Element imp = (Element) doc.importNode(e, true);
                (rootTags.contains(e.getTagName()) ? root : app).appendChild(imp);
                present.put(k, imp);
            }
        }
        for (Element e : descendants(root)) {   // placeholders, and no tools: attributes in the output
            NamedNodeMap attrs = e.getAttributes();
            // The loop goes backwards because removing an attribute shifts the later indexes of
            // the live map. ${applicationId} is replaced with the id, e.g.
            // ${applicationId}.provider.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) attrs.item(i);
                if (TOOLS_NS.equals(a.getNamespaceURI())) e.removeAttributeNode(a);
                else if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", appId));
            }
        }
        writeDom(doc, out);
    }

    /**
     * Looks at direct children only and returns null when none has the tag.
     */
    static Element firstChild(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    /**
     * Only element children are returned; text and comment nodes are skipped.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /**
     * getElementsByTagName returns a live list. Copying it gives a fixed list in document order,
     * without e itself.
     */
    static List<Element> descendants(Element e) {
        List<Element> l = new ArrayList<>();
        NodeList nl = e.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++) l.add((Element) nl.item(i));
        return l;
    }

    // ---- R.txt -> R.java
    static List<String[]> readRTxt(Path p) throws IOException {
        // Splitting at most four times keeps the spaces inside an array value, so the value of a
        // styleable line is the whole braced text. Lines with fewer than four parts are dropped.
        List<String[]> l = new ArrayList<>();
        for (String line : Files.readAllLines(p)) {
            String[] parts = line.split(" ", 4);     // int[] styleable Foo { 0x1, 0x2 } | int attr foo 0x7f010000
            if (parts.length == 4) l.add(parts);
        }
        return l;
    }

    /**
     * Groups symbols by type into nested classes, in type-name order. Each field keeps R.txt's
     * value text, so a braced int[] value becomes an array initializer. A null wanted keeps all
     * symbols.
     */
    static void writeR(Path gen, String pkg, List<String[]> symbols, Set<String> wanted) throws IOException {
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String[] s : symbols) {
            if (wanted != null && !wanted.contains(s[1] + "/" + s[2])) continue;
            StringBuilder sb = byType.computeIfAbsent(s[1], k -> new StringBuilder());
            if (s[0].equals("int[]")) sb.append("    public static final int[] ").append(s[2]).append(" = ").append(s[3]).append(";\n");
            else sb.append("    public static final int ").append(s[2]).append(" = ").append(s[3]).append(";\n");
        }
        StringBuilder java = new StringBuilder("/* generated by tools/AndroidBuild.java from aapt's R.txt */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet())
            java.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n")
                .append(e.getValue()).append("  }\n");
        java.append("}\n");
        // The path follows the package, e.g. com.example gives com/example/R.java under gen.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, java.toString());
    }
}
