// Run by the build (maven-antrun <java sourcefile=...>): JDK only, no dependencies; needs Debian's `aapt`
// (package aapt) and /usr/share/android-framework-res/framework-res.apk (package android-framework-res).
//
// What it does (the part of AGP that turns res/ into something Robolectric can load):
//  1. merges the app's res/ with the res/ of every AAR (app first, first definition wins), dropping what
//     aapt1 + the API-29 framework cannot link: library locale folders (translations; optional
//     maxQualifierApi=NN also drops library folders qualified -vMM, MM > NN), aapt2-only tags (<macro>,
//     <overlayable>, ...; <id name=x/> is rewritten as <item type="id">), and every reference to an
//     android: attribute/resource that the framework-res.apk does not export (e.g. android:lStar, API 31);
//     see target/android/dropped.txt;
//  2. pins the ids of the given R.java files (fixed numbers) with a generated values/public.xml;
//  3. runs `aapt package` -> resources.ap_ (binary resource table + compiled manifest/xml) and R.txt;
//  4. writes, for every AAR that has an R.txt, its R class (package = its manifest package) with the
//     final ids from aapt's R.txt, limited to the symbols of that AAR's own R.txt; styleable arrays are
//     rebuilt (sorted attr ids) with android: attrs taken from android-all's android.R$attr (SDK 35), so
//     e.g. ColorStateListItem keeps android:lStar at the right index even though aapt1 never saw it;
//  5. writes com/android/tools/test_config.properties for Robolectric (android_resource_apk,
//     android_merged_manifest, android_custom_package).
//
// usage: java AndroidResources.java key=value ...   (see parse below)
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All state is static and filled in one pass by main: readFramework must fill frameworkNames
 * before any merge, because filterValue, refOk and filterXml test every android: name against it.
 */
public class AndroidResources {
    static Map<String, String> opt = new HashMap<>();
    /**
     * Keys are "type/name" pairs from the lines of aapt's resource dump that readFramework
     * matches; only these android: resources and attributes count as known.
     */
    static Set<String> frameworkNames = new HashSet<>(); // "attr/lStar", "color/white", ...
    /**
     * Each removal adds one to dropped and one line to droppedLog, so the summary's count equals
     * the number of lines in dropped.txt.
     */
    static int dropped = 0;
    static List<String> droppedLog = new ArrayList<>();
    /**
     * Set by mergeRes to the folder holding the res directory plus the resource folder, e.g.
     * "main/values" for src/main/res/values, so each dropped.txt line names its source.
     */
    static String current = "";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        // Each argument splits at its first '=', so a value may itself contain '='; an argument
        // with no '=' makes substring throw and ends the run.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        // out, appRes, manifest, libs, gen and testConfig have no default: a missing one makes
        // Paths.get throw a NullPointerException before anything is deleted.
        Path out = Paths.get(opt.get("out"));                  // work dir, e.g. target/android
        Path appRes = Paths.get(opt.get("appRes"));            // src/main/res
        Path manifest = Paths.get(opt.get("manifest"));        // src/main/AndroidManifest.xml
        Path libs = Paths.get(opt.get("libs"));                // dirs of unpacked AARs (res/, R.txt, AndroidManifest.xml)
        Path gen = Paths.get(opt.get("gen"));                  // generated library R.java sources
        Path testConfig = Paths.get(opt.get("testConfig"));    // dir that gets com/android/tools/test_config.properties
        String framework = opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
        String aapt = opt.getOrDefault("aapt", "aapt");
        String appPackage = opt.get("package");
        // Entries split on the platform path separator and empty pieces are dropped, so an absent
        // givenR gives an empty list and nothing is pinned.
        List<Path> givenRoots = Arrays.stream(opt.getOrDefault("givenR", "").split(File.pathSeparator))
            .filter(s -> !s.isEmpty()).map(Paths::get).collect(Collectors.toList());

        // Both trees are emptied first because the merge only ever adds files: a resource or R
        // class removed since the last run would otherwise survive in the output.
        deleteTree(out); deleteTree(gen);
        Path merged = out.resolve("res");
        Files.createDirectories(merged);
        readFramework(aapt, framework);

        // ---- 1. merge
        List<Path> libDirs = new ArrayList<>();
        // Each libs entry is a folder of unpacked AARs; its subfolders are taken in sorted order
        // so that, with the first definition winning, the same inputs always give the same merge.
        // Entries that are not folders are ignored.
        for (String l : opt.get("libs").split(File.pathSeparator)) {
            Path p = Paths.get(l);
            if (!Files.isDirectory(p)) continue;
            try (Stream<Path> s = Files.list(p)) { s.filter(Files::isDirectory).sorted().forEach(libDirs::add); }
        }
        // Sorted by values folder name so merged_values.xml files are written in a stable order;
        // each inner map keeps the order in which elements were first seen.
        Map<String, Map<String, Element>> values = new TreeMap<>(); // values dir -> key -> element
        Map<String, Document> valueDocs = new HashMap<>();
        Set<String> files = new HashSet<>();
        // The app goes first and unfiltered (library=false), so its definitions win over every
        // library's and keep all their android: references.
        mergeRes(appRes, false, merged, values, files);
        for (Path lib : libDirs) mergeRes(lib.resolve("res"), true, merged, values, files);

        // ---- 2. public.xml from the given R.java files
        Map<String, Map<String, Integer>> given = new TreeMap<>();
        for (Path root : givenRoots) readGivenR(root, given, appPackage);
        // Collects every "type/name" the merge defines, used only to map R field names back to
        // resource names for the pins below.
        Set<String> defined = new HashSet<>();
        for (Map<String, Element> m : values.values()) {
            defined.addAll(m.keySet());
            for (var v : m.entrySet()) {
                if (!v.getKey().startsWith("styleable/")) continue;
                // An attr declared inside a declare-styleable, e.g. <attr name="cornerSize"
                // format="dimension"/>, defines attr/cornerSize too; names with ':' such as
                // android:textColor only refer to existing attrs and are skipped.
                for (Node n = v.getValue().getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element && ((Element) n).getTagName().equals("attr") && !((Element) n).getAttribute("name").contains(":"))
                        defined.add("attr/" + ((Element) n).getAttribute("name"));
            }
        }
        Pattern plusId = Pattern.compile("@\\+id/([\\w.]+)");
        for (String f : files) {
            defined.add(fileKey(f));
            // Files under raw folders are copied as they are, so an @+id inside them creates no
            // id.
            if (f.endsWith(".xml") && !f.startsWith("raw")) {
                Matcher pm = plusId.matcher(new String(Files.readAllBytes(merged.resolve(f)), StandardCharsets.UTF_8));
                while (pm.find()) defined.add("id/" + pm.group(1));
            }
        }
        Map<String, String> realNames = new HashMap<>();    // "style/Theme_Foo" (R field) -> "Theme.Foo" (resource name)
        // R fields turn '.' into '_', so "style/Theme.App" is filed under "style/Theme_App" and
        // maps to "Theme.App"; two names differing only by '.' versus '_' collide here and one of
        // them wins by set order.
        for (String k : defined) realNames.put(k.replace('.', '_'), k.substring(k.indexOf('/') + 1));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int pinned = 0;
        for (var t : given.entrySet())
            for (var e : t.getValue().entrySet()) {
                // Example: a given R.style.Theme_App = 0x7f0f0001 becomes <public type="style"
                // name="Theme.App" id="0x7f0f0001"/>.
                String real = realNames.get(t.getKey() + "/" + e.getKey());
                // A given id with no matching resource only warns; the build goes on and that id
                // is not pinned.
                if (real == null) {
                    System.err.println("WARNING: given R id " + t.getKey() + "/" + e.getKey() + " has no resource: not pinned");
                    continue;
                }
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t.getKey(), real, e.getValue()));
                pinned++;
            }
        pub.append("</resources>\n");
        Files.createDirectories(merged.resolve("values"));
        // A public.xml in the app or a library never reaches the merge (valueKey gives null for
        // <public>), so this generated file holds the only pins; it sits beside
        // values/merged_values.xml, not over it.
        Files.writeString(merged.resolve("values/public.xml"), pub.toString());

        // write merged values
        for (var e : values.entrySet()) {
            // One fresh document per values folder; importNode copies each element deeply because
            // a DOM node can only be appended to the document that owns it.
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = d.createElement("resources");
            // Declared on the root so tools: attributes and xliff: tags copied from the sources
            // keep a bound prefix in the written file.
            root.setAttribute("xmlns:tools", "http://schemas.android.com/tools");
            root.setAttribute("xmlns:xliff", "urn:oasis:names:tc:xliff:document:1.2");
            d.appendChild(root);
            for (Element el : e.getValue().values()) { root.appendChild(d.importNode(el, true)); root.appendChild(d.createTextNode("\n")); }
            Path f = merged.resolve(e.getKey()).resolve("merged_values.xml");
            Files.createDirectories(f.getParent());
            write(d, f);
        }

        // manifest: add package= if missing (AGP's namespace), strip nothing else
        Document man = parse(manifest);
        Element mroot = man.getDocumentElement();
        // A package= option wins; without it the manifest's own package is kept. Either way the
        // attribute is written back, and the same value later becomes android_custom_package.
        if (appPackage == null || appPackage.isEmpty()) appPackage = mroot.getAttribute("package");
        mroot.setAttribute("package", appPackage);
        Path mergedManifest = out.resolve("AndroidManifest.xml");
        write(man, mergedManifest);

        // Written before aapt runs, so the list is there to read even when linking fails.
        Files.write(out.resolve("dropped.txt"), droppedLog);

        // ---- 3. aapt
        Path apk = out.resolve("resources.ap_");
        Path aaptGen = out.resolve("aapt-gen");
        Files.createDirectories(aaptGen);
        // --output-text-symbols makes aapt write R.txt into out, which step 4 reads for the final
        // ids; the -J output is used only for the extra packages below.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "-M", mergedManifest.toString(), "-S", merged.toString(), "-I", framework,
            "--min-sdk-version", opt.getOrDefault("minSdk", "24"), "--target-sdk-version", opt.getOrDefault("targetSdk", "35"),
            "-F", apk.toString(), "-J", aaptGen.toString(), "--output-text-symbols", out.toString()));
        String extraPackages = opt.getOrDefault("extraPackages", "");   // R classes the code imports that no given R.java holds
        // The option takes a comma-separated list; aapt wants the packages joined by ':'.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extraPackages.replace(',', ':')); }
        // Relative to the working directory by default; -A is added only when the folder exists.
        Path assets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Error output is merged into standard output and read to the end before waitFor, so aapt
        // cannot stall on a full pipe while this waits for it to exit.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) { System.err.println(log); throw new RuntimeException("aapt failed: " + String.join(" ", cmd)); }
        // On success the log is printed only if non-blank, cut to its first 4000 characters.
        if (!log.isBlank()) System.out.println(log.length() > 4000 ? log.substring(0, 4000) + "..." : log);

        // Debian's aapt writes every package's R.java to the same -J/R.java: write one a package from it
        String aaptR;
        // Takes the first R.java the walk finds; orElseThrow ends the run if aapt wrote none.
        try (Stream<Path> s = Files.walk(aaptGen)) { aaptR = Files.readString(s.filter(f -> f.endsWith("R.java")).findFirst().orElseThrow()); }
        for (String pkg : extraPackages.split(",")) {
            if (pkg.isEmpty()) continue;
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            // (?m) lets ^ match at the package line and only that line changes, so
            // extraPackages=a.b,c.d gives gen/a/b/R.java and gen/c/d/R.java, the same R class
            // differing only in package.
            Files.writeString(f, aaptR.replaceFirst("(?m)^package [\\w.]+;", "package " + pkg + ";"));
        }

        // ---- 4. library R classes
        Map<String, String> finalInts = new HashMap<>();        // "string/foo" -> "0x7f..."
        Map<String, String> finalArrays = new HashMap<>();      // "styleable/Foo" -> "{ 0x.., .. }"
        // Reads the table aapt just produced: "int string app_name 0x7f..." lines into finalInts
        // and "int[] styleable Foo { ... }" lines into finalArrays.
        readRTxt(out.resolve("R.txt"), finalInts, finalArrays);
        for (var t : given.entrySet())                            // check the pins took
            for (var e : t.getValue().entrySet()) {
                String v = finalInts.get(t.getKey() + "/" + e.getKey());
                // A pinned id that aapt placed elsewhere ends the build; a given id absent from
                // R.txt is not checked.
                if (v != null && Integer.decode(v).intValue() != e.getValue())
                    throw new RuntimeException("id of " + t.getKey() + "/" + e.getKey() + " is " + v + ", not the given " + e.getValue());
            }
        // android attribute ids of the SDK the tests run on (android-all's android.R$attr), for styleables
        Map<String, Integer> androidAttrs = new HashMap<>();
        // Optional: without androidJar, a styleable child named android_x is found only if
        // attr/android_x happens to be in finalInts, and is otherwise left out with a warning.
        if (opt.containsKey("androidJar")) {
            // A null parent loader keeps the tool's own classpath out, so android.R$attr comes
            // from the given jar; its fields are static, hence getInt(null).
            try (var cl = new java.net.URLClassLoader(new java.net.URL[] { Paths.get(opt.get("androidJar")).toUri().toURL() }, null)) {
                for (var f : cl.loadClass("android.R$attr").getFields()) androidAttrs.put(f.getName(), f.getInt(null));
            }
        }
        Map<String, Map<String, String>> perPackage = new TreeMap<>(); // package -> "type/name" -> java field declaration
        int missing = 0;
        // Libraries with a missing or empty R.txt, a missing manifest, or an empty or app package
        // get no R class; AARs that share a package fill one symbol map and so one R class.
        for (Path lib : libDirs) {
            Path rtxt = lib.resolve("R.txt"), m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(m) || Files.size(rtxt) == 0) continue;
            String pkg = parse(m).getDocumentElement().getAttribute("package");
            if (pkg.isEmpty() || pkg.equals(appPackage)) continue;
            Map<String, String> syms = perPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            String styleable = null;
            List<String[]> children = new ArrayList<>();   // {childName, attrKey}
            List<String> lines = new ArrayList<>(Files.readAllLines(rtxt));
            // A closing sentinel, so the last styleable in the file is still emitted; "<end>"
            // itself never is, since no line follows it.
            lines.add("int[] styleable <end> { }");
            for (String line : lines) {
                // At most four fields: value type, resource type, name and value, e.g. "int
                // styleable Foo_android_lStar 0" or "int[] styleable Foo { 0x..., 0x... }".
                String[] f = line.trim().split("\\s+", 4);
                if (f.length < 3) continue;
                String key = f[1] + "/" + f[2];
                if (f[1].equals("styleable")) {
                    // R.txt lists a styleable's int[] line followed by one "int styleable Foo_attr
                    // index" line per child; the attr key is the name after "Foo_", so
                    // Foo_android_lStar gives android_lStar.
                    if (f[0].equals("int") && styleable != null && f[2].startsWith(styleable + "_")) {
                        children.add(new String[] { f[2], f[2].substring(styleable.length() + 1) });
                        continue;
                    }
                    // Any other styleable line closes the pending styleable; a plain int styleable
                    // line that is no child of it sets styleable to null and is emitted nowhere.
                    if (styleable != null) missing += emitStyleable(syms, styleable, children, finalInts, androidAttrs);
                    styleable = f[0].equals("int[]") ? f[2] : null;
                    children.clear();
                    continue;
                }
                String v = finalInts.get(key);
                // Every other symbol takes aapt's final id; one aapt did not link, e.g. a value
                // the filters dropped, becomes 0 and is counted in the summary.
                if (v == null) { missing++; System.err.println("WARNING: " + pkg + ".R." + key + " not in the resource table -> 0"); v = "0"; }
                // A TreeMap keyed by "type/name": declarations come out sorted, and the same
                // symbol from two AARs of one package is written once, the later one kept.
                syms.put(key, "public static final int " + f[2] + " = " + v + ";");
            }
        }
        // Packages listed in givenPackages are still read and counted but get no generated R class
        // here.
        Set<String> givenPackages = new HashSet<>(opt.containsKey("givenPackages") ? Arrays.asList(opt.get("givenPackages").split(",")) : List.of());
        for (var e : perPackage.entrySet()) {
            if (givenPackages.contains(e.getKey())) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (var s : e.getValue().entrySet())
                byType.computeIfAbsent(s.getKey().split("/", 2)[0], k -> new StringBuilder()).append("    ").append(s.getValue()).append("\n");
            StringBuilder src = new StringBuilder("// generated by tools/AndroidResources.java\npackage " + e.getKey() + ";\n\npublic final class R {\n  private R() {}\n");
            for (var t : byType.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src.toString());
        }

        // ---- 5. Robolectric's build-system API
        Path props = testConfig.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Properties pr = new Properties();
        // Absolute paths, so the properties hold wherever the tests are run from.
        pr.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        pr.setProperty("android_merged_manifest", mergedManifest.toAbsolutePath().toString());
        pr.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(props)) { pr.store(w, "generated by tools/AndroidResources.java"); }

        // missing counts both symbols written as 0 and styleable children left out.
        System.out.printf("AndroidResources: %d libraries, %d library R classes (%d symbols not in the table -> 0), %d ids pinned, %d references dropped -> %s%n",
            libDirs.size(), perPackage.size(), missing, pinned, dropped, apk);
    }

    /** styleable = attr ids sorted ascending (as aapt does); android: attrs take the run-time SDK's ids. */
    static int emitStyleable(Map<String, String> syms, String name, List<String[]> children, Map<String, String> finalInts, Map<String, Integer> androidAttrs) {
        int missing = 0;
        // The long pairs keep each id with its child's index, and the & 0xffffffffL below makes
        // the sort unsigned. Example: with attr/bar = 0x7f040010 and the SDK's android:x =
        // 0x01010100, the array is { 0x01010100, 0x7f040010 }, Foo_android_x = 0 and Foo_bar = 1,
        // whatever their order in R.txt.
        List<long[]> ids = new ArrayList<>();   // {id, childIndex}
        for (int i = 0; i < children.size(); i++) {
            String attr = children.get(i)[1];
            Integer id = null;
            // "android_" is 8 characters, so android_lStar looks up lStar among the SDK's attr
            // ids, ahead of any aapt id.
            if (attr.startsWith("android_")) id = androidAttrs.get(attr.substring(8));
            if (id == null && finalInts.containsKey("attr/" + attr)) id = Integer.decode(finalInts.get("attr/" + attr));
            // A child with no id is left out of the array, so the children after it in sort order
            // move down one index.
            if (id == null) { missing++; System.err.println("WARNING: styleable " + name + ": no id for " + attr + " (left out)"); continue; }
            ids.add(new long[] { id & 0xffffffffL, i });
        }
        ids.sort(Comparator.comparingLong(a -> a[0]));
        StringBuilder arr = new StringBuilder();
        for (int k = 0; k < ids.size(); k++) {
            arr.append(k == 0 ? "" : ", ").append(String.format("0x%08x", ids.get(k)[0]));
            // Each child constant is its position in the sorted array, not its index in the
            // library's R.txt.
            syms.put("styleable/" + children.get((int) ids.get(k)[1])[0],
                "public static final int " + children.get((int) ids.get(k)[1])[0] + " = " + k + ";");
        }
        syms.put("styleable/" + name, "public static final int[] " + name + " = { " + arr + " };");
        return missing;
    }

    // ------------------------------------------------------------------ merge
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(?=$|-)");

    static void mergeRes(Path res, boolean library, Path merged, Map<String, Map<String, Element>> values, Set<String> files) throws Exception {
        // An AAR without a res folder contributes nothing.
        if (!Files.isDirectory(res)) return;
        List<Path> dirs;
        // Folders and files are sorted so the first definition, which wins, is the same on every
        // file system.
        try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path dir : dirs) {
            String dn = dir.getFileName().toString();
            // Only library folders are skipped for a language or a too-new -vNN qualifier; the
            // app's are always kept.
            if (library && (isLocalized(dn) || tooNew(dn))) continue;
            current = res.getParent().getFileName() + "/" + dn;
            List<Path> fs;
            try (Stream<Path> s = Files.list(dir)) { fs = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
            for (Path f : fs) {
                String fn = f.getFileName().toString();
                // values files merge element by element into the map for their folder; non-xml
                // files there are ignored.
                if (dn.equals("values") || dn.startsWith("values-")) {
                    if (!fn.endsWith(".xml")) continue;
                    Map<String, Element> m = values.computeIfAbsent(dn, k -> new LinkedHashMap<>());
                    Document d = parse(f);
                    for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (!(n instanceof Element)) continue;
                        Element el = (Element) n;
                        if (el.getTagName().equals("id")) {          // aapt2 shorthand, unknown to aapt1
                            Element item = d.createElement("item");
                            item.setAttribute("type", "id");
                            item.setAttribute("name", el.getAttribute("name"));
                            el = item;
                        }
                        String key = valueKey(el);
                        // Unnamed or excluded tags give no key; a key already present in this
                        // folder keeps its first definition, so the app's value beats every
                        // library's, while the same name in values and values-night stays as two
                        // entries.
                        if (key == null || m.containsKey(key)) continue;
                        // Filtering comes after the duplicate check, so when filterValue drops one
                        // library's definition, a later library may still define the same key.
                        if (library && !filterValue(el)) continue;
                        m.put(key, el);
                    }
                } else {
                    // Other files are keyed by folder and file name; the first wins and later
                    // copies are not written. Names differing only in extension, such as icon.png
                    // and icon.xml, both pass.
                    String rel = dn + "/" + fn;
                    if (!files.add(rel)) continue;
                    Path t = merged.resolve(rel);
                    Files.createDirectories(t.getParent());
                    // Library XML outside raw is parsed, filtered and written anew; app files,
                    // binary files and raw files are copied byte for byte.
                    if (library && fn.endsWith(".xml") && !dn.startsWith("raw")) {
                        Document d = parse(f);
                        filterXml(d.getDocumentElement());
                        write(d, t);
                    } else {
                        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Skips mcc/mnc qualifiers, then treats the next qualifier as a language if it is two or three
     * lowercase letters or a b+ tag: values-fr, values-mcc310-en and values-b+sr+Latn count as
     * localized; values-car, values-night and values-v21 do not.
     */
    static boolean isLocalized(String dir) {
        String[] q = dir.split("-");
        int i = 1;
        while (i < q.length && q[i].matches("mcc\\d+|mnc\\d+")) i++;
        return i < q.length && (q[i].matches("[a-z]{2,3}") && !q[i].equals("car") || q[i].startsWith("b+"));
    }

    static boolean tooNew(String dir) {
        Matcher m = VERSION.matcher(dir);
        // -vNN folders are kept by default (unknown android: references in them are filtered like any other);
        // maxQualifierApi=29 would drop every folder newer than the framework-res.apk used for linking
        return m.find() && Integer.parseInt(m.group(1)) > Integer.parseInt(opt.getOrDefault("maxQualifierApi", "1000"));
    }

    /**
     * Gives the "type/name" used for merging: <string name="a"> gives string/a, <item type="id"
     * name="b"/> gives id/b, and string-array, integer-array and array all share array/x. Unnamed
     * elements, eat-comment, public and java-symbol give null and are not merged.
     */
    static String valueKey(Element el) {
        String tag = el.getTagName(), name = el.getAttribute("name");
        if (name.isEmpty() || tag.equals("eat-comment") || tag.equals("public") || tag.equals("java-symbol")) return null;
        switch (tag) {
            case "item": return el.getAttribute("type") + "/" + name;
            case "string-array": case "integer-array": case "array": return "array/" + name;
            case "declare-styleable": return "styleable/" + name;
            default: return tag + "/" + name;
        }
    }

    /**
     * Keeps the folder's type and cuts the file name at its first dot: drawable-hdpi/ic_nav.9.png
     * gives drawable/ic_nav.
     */
    static String fileKey(String rel) {
        String dir = rel.substring(0, rel.indexOf('/')), fn = rel.substring(rel.indexOf('/') + 1);
        String type = dir.split("-")[0];
        return type + "/" + fn.replaceAll("\\..*$", "");
    }

    /** false = drop this values element. Also removes children that reference unknown android: names. */
    static boolean filterValue(Element el) {
        // The listed aapt2 tags, and any element whose parent= names a framework resource that is
        // not exported, are dropped whole.
        if (Set.of("macro", "overlayable", "staging-public-group", "public-group").contains(el.getTagName())
            || !refOk(el.getAttribute("parent"))) { dropped++; droppedLog.add(current + ": " + valueKey(el)); return false; }
        // Children are collected first and removed after the walk, since removing a node mid-walk
        // would break getNextSibling.
        List<Element> kill = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            String nm = c.getAttribute("name");
            // An item or attr named android:x survives only if the framework exports attr/x; any
            // other child goes when its text references an unknown android: resource.
            if ((c.getTagName().equals("item") || c.getTagName().equals("attr")) && nm.startsWith("android:")
                && !frameworkNames.contains("attr/" + nm.substring(8))) kill.add(c);
            else if (!refOk(c.getTextContent().trim())) kill.add(c);
        }
        for (Element k : kill) { el.removeChild(k); dropped++; droppedLog.add(current + ": " + valueKey(el) + " / " + k.getAttribute("name") + " " + k.getTextContent().trim()); }
        // The element is kept only if its own text, not that of its children, passes refOk; an
        // element with no children left passes.
        return refOk(el.getChildNodes().getLength() == 0 ? "" : directText(el));
    }

    /**
     * Joins only the element's own text nodes, trimmed, so <item>?android:colorAccent</item>
     * yields the reference while nested elements' text is ignored.
     */
    static String directText(Element el) {
        StringBuilder sb = new StringBuilder();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Text) sb.append(n.getNodeValue());
        return sb.toString().trim();
    }

    static final Pattern REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");
    static boolean refOk(String v) {
        Matcher m = REF.matcher(v);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (v.startsWith("@") && m.group(1) == null) continue;
            if (!frameworkNames.contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }

    /**
     * Walks the whole element tree, removing android: attributes the framework does not export and
     * any attribute whose value references an unknown android: resource; elements themselves are
     * always kept.
     */
    static void filterXml(Element el) {
        NamedNodeMap as = el.getAttributes();
        // Removal waits until the scan ends because the NamedNodeMap is live and would shift under
        // the loop.
        List<Attr> kill = new ArrayList<>();
        for (int i = 0; i < as.getLength(); i++) {
            Attr a = (Attr) as.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !frameworkNames.contains("attr/" + a.getLocalName())) kill.add(a);
            else if (!refOk(a.getValue())) kill.add(a);
        }
        for (Attr a : kill) { el.removeAttributeNode(a); dropped++; droppedLog.add(current + ": <" + el.getTagName() + "> " + a.getName() + "=" + a.getValue()); }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) filterXml((Element) n);
    }

    // ------------------------------------------------------------------ R files
    static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    static final Pattern FIELD = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

    /**
     * Scans each R.java line by line: a "class X {" line other than R sets the current type, and
     * each int field after it is read as type/name = id; fields before the first nested class and
     * all of styleable are ignored.
     */
    static void readGivenR(Path root, Map<String, Map<String, Integer>> given, String appPackage) throws IOException {
        if (!Files.isDirectory(root)) return;
        List<Path> rs;
        try (Stream<Path> s = Files.walk(root)) { rs = s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList()); }
        for (Path r : rs) {
            String src = Files.readString(r);
            // Reset per file, so fields are never filed under the previous file's last class.
            String type = null;
            for (String line : src.split("\n")) {
                Matcher c = CLASS.matcher(line);
                if (c.find() && !c.group(1).equals("R")) type = c.group(1);
                Matcher f = FIELD.matcher(line);
                if (type != null && !type.equals("styleable") && f.find()) {
                    // Decoded as a long and then narrowed, so a hex id up to 0xffffffff fits an
                    // int.
                    int id = (int) Long.decode(f.group(2)).longValue();
                    Integer prev = given.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), id);
                    // The same symbol in several R.java files is fine when the ids agree;
                    // differing ids end the run.
                    if (prev != null && prev != id) throw new RuntimeException(r + ": " + type + "/" + f.group(1) + " given twice with different ids");
                }
            }
        }
    }

    static void readRTxt(Path f, Map<String, String> ints, Map<String, String> arrays) throws IOException {
        for (String line : Files.readAllLines(f)) {
            String[] p = line.trim().split("\\s+", 4);
            // The split limit of 4 keeps an int[] value's "{ ... }" whole; lines with fewer fields
            // are skipped.
            if (p.length < 4) continue;
            (p[0].equals("int[]") ? arrays : ints).put(p[1] + "/" + p[2], p[3]);
        }
    }

    static void readFramework(String aapt, String framework) throws Exception {
        // Error text is merged in and the output read to the end before waitFor, so aapt cannot
        // block on a full pipe.
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/([\\w.]+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) frameworkNames.add(m.group(1) + "/" + m.group(2));
            }
        }
        // A nonzero exit or no matched line ends the run; with an empty set the filters would drop
        // every android: reference in the libraries.
        if (p.waitFor() != 0 || frameworkNames.isEmpty()) throw new RuntimeException("cannot read " + framework + " with " + aapt);
    }

    // ------------------------------------------------------------------ xml utils
    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what gives filterXml a non-null getNamespaceURI and getLocalName
        // for android: attributes.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        // A plain identity transform: no indentation is added, and an existing file is
        // overwritten.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream o = Files.newOutputStream(f)) { t.transform(new DOMSource(d), new StreamResult(o)); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts every path before its parent, so files go before the folders holding
        // them; a failed delete is ignored.
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
