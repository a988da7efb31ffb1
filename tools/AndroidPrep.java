// Android resource step of the Maven build (run by exec-maven-plugin as `java tools/AndroidPrep.java <basedir> <android-all.jar>`):
// unpacks the AARs (classes into target/classes), builds the framework stub apk, rewrites res/ for aapt v1,
// merges the manifests, runs aapt once, writes the R classes, BuildConfig and Robolectric's test_config.properties.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Prepares the Android resources that the JVM build and Robolectric tests need, using the older
 * aapt tool. main runs the steps in a fixed order, since each step reads what the one before it
 * wrote: unpack the AARs, build the framework stub, rewrite each res tree, copy assets, merge
 * manifests, run aapt package once, then write R, BuildConfig and the test config. Stamp files
 * under out/stamps let a rerun skip unpacking and rewriting that is already done. Per-AAR ledgers
 * record the class files each AAR wrote, so those of a dropped AAR can be deleted. The static
 * paths base, target and out are set at the start of main and are read by every other method.
 */
public class AndroidPrep {
    /**
     * ANDROID and TOOLS are the namespace URIs matched on manifest attributes, AAPT_NS marks
     * inline <aapt:attr> elements, and FRAMEWORK is the installed framework-res.apk that every
     * aapt run is given with -I.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android", TOOLS = "http://schemas.android.com/tools",
            AAPT_NS = "http://schemas.android.com/aapt", FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * base is the project directory, target its target folder and out target/android, which holds
     * every intermediate file, stamp and log.
     */
    static Path base, target, out;

    /**
     * pkg is null when the unpacked AAR has no AndroidManifest.xml, and empty when the manifest
     * has no package attribute.
     */
    record Lib(String name, Path dir, String pkg) {}

    public static void main(String[] a) throws Exception {
        // a[0] is the project directory and a[1] the android-all jar whose android.R classes feed
        // frameworkStub.
        base = Path.of(a[0]).toAbsolutePath(); target = base.resolve("target"); out = target.resolve("android");
        Files.createDirectories(out.resolve("stamps"));
        List<Path> comp = aarList("aars-compile.txt"), test = aarList("aars-test.txt");
        // An AAR on both lists is unpacked only into target/classes; test-only AARs give no Lib,
        // so their res, assets and manifests are never used.
        test.removeAll(comp);
        List<Lib> libs = new ArrayList<>();
        // Collects the ledger name of every AAR seen in this run; dropStale must run after both
        // loops, or it would delete the classes of AARs not yet reached.
        Set<String> used = new HashSet<>();
        for (Path p : comp) libs.add(unpack(p, target.resolve("classes"), used));
        for (Path p : test) unpack(p, target.resolve("test-classes"), used);
        dropStale(used);
        // The android attribute names that API 29 or the stub define; strip uses them for the aapt
        // copy of the manifest.
        Set<String> known = frameworkStub(Path.of(a[1]));
        // res/: app first, then the libraries in pom order (dependents before dependencies)
        List<String> sArgs = new ArrayList<>();
        // The app tree is rebuilt on every run and passed to aapt first; with several -S dirs aapt
        // gives the leftmost match precedence, so app resources override library ones.
        Path appRes = out.resolve("res/0-app");
        rmrf(appRes);
        if (Files.isDirectory(base.resolve("src/main/res"))) { rewriteRes(base.resolve("src/main/res"), appRes, true); sArgs.add(appRes.toString()); }
        int i = 1;
        for (Lib l : libs) {
            Path src = l.dir.resolve("res"), dst = out.resolve("res/" + l.name);
            if (!Files.isDirectory(src)) continue;
            Path stamp = out.resolve("stamps/res-" + l.name);
            // A library tree is rewritten only when its stamp is missing; the old output is
            // removed first so files dropped from the AAR do not linger.
            if (!Files.exists(stamp)) { rmrf(dst); rewriteRes(src, dst, false); Files.createFile(stamp); }
            sArgs.add(dst.toString());
        }
        Path assets = out.resolve("assets");
        // Assets are rebuilt every run; libraries are copied after the app with REPLACE_EXISTING,
        // so a library asset at the same path overwrites the app's.
        rmrf(assets); Files.createDirectories(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        for (Lib l : libs) copyTree(l.dir.resolve("assets"), assets);
        // Writes both the full and the aapt manifest and returns the app package used for R and
        // BuildConfig.
        String appPkg = mergeManifests(libs, known);
        // -m with -J writes R.java into aapt-r, --output-text-symbols writes the R.txt that writeR
        // reads, and --auto-add-overlay lets later -S dirs add resources the first ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--no-crunch",
                "-M", out.resolve("aapt/AndroidManifest.xml").toString(), "-I", FRAMEWORK, "-I", out.resolve("framework-stub.apk").toString(),
                "-J", out.resolve("aapt-r").toString(), "--output-text-symbols", out.toString(), "-F", out.resolve("resources.ap_").toString()));
        for (String s : sArgs) { cmd.add("-S"); cmd.add(s); }
        // -A is given only when the assets dir has at least one entry.
        if (Files.list(assets).findAny().isPresent()) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The -J output directory is created before the run, since R.java is written into it.
        Files.createDirectories(out.resolve("aapt-r"));
        run(cmd, out.resolve("aapt.log"));
        // Must follow the aapt run, because writeR reads the R.txt that run produces.
        writeR(appPkg, libs);
        // Robolectric looks this file up on the test classpath; its keys point at the full merged
        // manifest, the packaged resources and the assets, and name the app package.
        Path tc = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        Files.writeString(tc, "android_merged_manifest=" + out.resolve("AndroidManifest.xml") + "\nandroid_resource_apk=" + out.resolve("resources.ap_")
                + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=" + appPkg + "\n");
    }

    static List<Path> aarList(String f) throws Exception {
        // The file holds AAR paths joined with the platform path separator; empty pieces are
        // skipped, so an empty file gives an empty list.
        String s = Files.readString(out.resolve(f)).trim();
        List<Path> r = new ArrayList<>();
        for (String p : s.split(File.pathSeparator)) if (!p.isEmpty()) r.add(Path.of(p));
        return r;
    }

    // ---- AARs: unpack once; copy classes.jar + libs/*.jar into a class dir, with a ledger of the files written
    static Lib unpack(Path aar, Path classDir, Set<String> used) throws Exception {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = out.resolve("aar/" + name), stamp = out.resolve("stamps/aar-" + name);
        // The AAR is extracted whole only once, because written is null here; deleting its stamp
        // forces a fresh extraction.
        if (!Files.exists(stamp)) { rmrf(dir); unzip(aar, dir, null); Files.createFile(stamp); }
        Path ledger = out.resolve("stamps/classes-" + name);
        used.add(ledger.getFileName().toString());
        // Classes are copied again when the ledger is missing or the first file it lists is gone
        // from classDir; for an empty ledger "." checks that classDir itself exists.
        if (!Files.exists(ledger) || !Files.exists(classDir.resolve(Files.readAllLines(ledger).stream().findFirst().orElse(".")))) {
            List<String> written = new ArrayList<>();
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path j : jars) if (Files.exists(j)) unzip(j, classDir, written);
            // The ledger lists entry names relative to the class dir, which dropStale resolves
            // against both class dirs.
            Files.write(ledger, written);
        }
        String pkg = null;
        Path man = dir.resolve("AndroidManifest.xml");
        // The manifest's package names the R class that writeR generates for this library.
        if (Files.exists(man)) pkg = parse(man).getDocumentElement().getAttribute("package");
        return new Lib(name, dir, pkg);
    }

    static void dropStale(Set<String> used) throws Exception {
        try (Stream<Path> s = Files.list(out.resolve("stamps"))) {
            for (Path l : s.filter(p -> p.getFileName().toString().startsWith("classes-") && !used.contains(p.getFileName().toString())).toList()) {
                // A ledger does not record which class dir it filled, so its files are deleted
                // from both.
                for (String f : Files.readAllLines(l)) { Files.deleteIfExists(target.resolve("classes").resolve(f)); Files.deleteIfExists(target.resolve("test-classes").resolve(f)); }
                Files.delete(l);
            }
        }
    }

    /**
     * With written null the whole archive is extracted; with a list, only class-dir content is
     * kept and each written entry name is recorded.
     */
    static void unzip(Path zip, Path to, List<String> written) throws Exception {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // Entry names containing ".." are skipped, so nothing is written outside the
                // destination dir.
                if (e.isDirectory() || n.contains("..")) continue;
                // module-info, multi-release versions, signature files and MANIFEST.MF are
                // dropped, since every jar has its own and they would overwrite one another in the
                // shared class dir.
                if (written != null && (n.equals("module-info.class") || n.matches("META-INF/(versions/.*|.*\\.(SF|RSA|DSA)|MANIFEST\\.MF)"))) continue;
                Path p = to.resolve(n);
                Files.createDirectories(p.getParent());
                // Reading from the ZipInputStream copies only the current entry's bytes.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
                if (written != null) written.add(n);
            }
        }
    }

    // ---- framework stub: public resources of API 30-35 (from android.R in android-all) that API 29's framework-res.apk lacks
    static Set<String> frameworkStub(Path allJar) throws Exception {
        Path apk = out.resolve("framework-stub.apk"), attrs = out.resolve("framework-attrs.txt");
        // Both cached outputs must exist; attrs is written only after the stub aapt run succeeds,
        // so a failed run is redone next time.
        if (Files.exists(apk) && Files.exists(attrs)) return new HashSet<>(Files.readAllLines(attrs));
        Map<String, Integer> have = new HashMap<>();
        Map<String, Integer> typeIds = new HashMap<>();
        // Parses aapt's dump lines; for a line such as "resource 0x0101abcd android:attr/foo:",
        // group 1 is the type byte 01, group 2 the type attr and group 3 the name foo.
        Matcher m = Pattern.compile("resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:(\\^?[\\w-]+)/(\\S+?):").matcher(run(List.of("aapt", "dump", "resources", FRAMEWORK), null));
        Set<String> known = new TreeSet<>();
        while (m.find()) {
            // Private attrs listed as ^attr-private count as attr, so android.R has no field that
            // duplicates them.
            have.put(m.group(2).replace("^attr-private", "attr") + "/" + m.group(3), 1);
            // Maps each type name to its type byte in API 29, which newer ids must match to be
            // added.
            typeIds.put(m.group(2), Integer.parseInt(m.group(1), 16));
            if (m.group(2).equals("attr")) known.add(m.group(3));
        }
        StringBuilder pub = new StringBuilder(), defs = new StringBuilder();
        // A null parent loader means only android-all's classes are seen, and initialize=false
        // keeps their static initializers from running.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{allJar.toUri().toURL()}, null)) {
            for (Class<?> c : Class.forName("android.R", false, cl).getClasses()) {
                String type = c.getSimpleName();
                for (java.lang.reflect.Field f : c.getFields()) {
                    if (f.getType() != int.class) continue;
                    int id = f.getInt(null);
                    // Style names contain dots, which R fields spell as underscores: Theme_Foo
                    // becomes Theme.Foo.
                    String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    // (id >> 16) & 0xff is the type byte, e.g. 0x0102abcd gives 0x02; an entry is
                    // skipped when API 29 has it, when its type byte differs, or when API 29 has
                    // no such type (null never equals).
                    if (have.containsKey(type + "/" + name) || !Objects.equals(typeIds.get(type), (id >> 16) & 0xff)) continue;
                    // Pins each new resource to the same id as in android-all, so constants
                    // compiled against android.R find it.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                    // Placeholder definitions only give each name a resource of the right type;
                    // the values carry no meaning.
                    defs.append(switch (type) {
                        case "attr" -> "<attr name=\"" + name + "\"/>";
                        case "style" -> "<style name=\"" + name + "\"/>";
                        case "string" -> "<string name=\"" + name + "\">" + name + "</string>";
                        case "color" -> "<color name=\"" + name + "\">#ff000000</color>";
                        case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
                        case "integer" -> "<integer name=\"" + name + "\">0</integer>";
                        case "bool" -> "<bool name=\"" + name + "\">false</bool>";
                        case "drawable" -> "<drawable name=\"" + name + "\">#00000000</drawable>";
                        default -> "<item type=\"" + type + "\" name=\"" + name + "\"/>";
                    }).append('\n');
                    // Newly defined attrs join known so strip keeps them in the aapt manifest.
                    if (type.equals("attr")) known.add(name);
                }
            }
        }
        Path res = out.resolve("framework-stub/res/values");
        Files.createDirectories(res);
        Files.writeString(res.resolve("public.xml"), "<resources>\n" + pub + "</resources>\n");
        Files.writeString(res.resolve("defs.xml"), "<resources>\n" + defs + "</resources>\n");
        Path man = out.resolve("framework-stub/AndroidManifest.xml");
        // package="android", together with aapt's -x flag below, makes the stub's resources take
        // package id 0x01 like the framework's.
        Files.writeString(man, "<manifest xmlns:android=\"" + ANDROID + "\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", man.toString(), "-S", res.getParent().toString(), "-I", FRAMEWORK, "-F", apk.toString()), out.resolve("framework-stub/aapt.log"));
        Files.write(attrs, known);
        return known;
    }

    // ---- res/ rewriting for aapt v1
    static void rewriteRes(Path src, Path dst, boolean app) throws Exception {
        // All <macro> definitions are collected before any file is written, so a file sorted
        // before its macros' definition still expands them.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        // Sorting fixes the order of files and of generated inline names across runs.
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().toList(); }
        for (Path f : files)
            if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml") && Files.readString(f).contains("<macro"))
                for (Element e : list(parse(f).getDocumentElement().getElementsByTagName("macro"))) macros.put(e.getAttribute("name"), e.getTextContent().trim());
        boolean nine = false;
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString(), n = f.getFileName().toString();
            // Hidden files such as .DS_Store are never copied.
            if (n.startsWith(".")) continue;
            Path d = dst.resolve(dir).resolve(n);
            Files.createDirectories(d.getParent());
            nine |= n.endsWith(".9.png");
            if (!n.endsWith(".xml")) { Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING); continue; }
            String text = Files.readString(f);
            if (dir.startsWith("values")) {
                Document doc = parse(f);
                // <id> becomes <item type="id">, a dimen ending in "%" becomes a fraction item,
                // e.g. 50% stays 50% with format="fraction", and android: attrs inside
                // declare-styleable lose their format and children, so they only refer to the
                // framework attr.
                for (Element e : list(doc.getDocumentElement().getChildNodes())) {
                    String t = e.getTagName();
                    // Macros are always removed once collected; public and overlayable
                    // declarations are kept only in the app tree.
                    if (t.equals("macro") || (!app && Set.of("public", "public-group", "staging-public-group", "staging-public-group-final", "overlayable").contains(t)))
                        e.getParentNode().removeChild(e);
                    else if (t.equals("id")) rename(e, "item").setAttribute("type", "id");
                    else if (t.equals("dimen") && e.getTextContent().trim().endsWith("%")) { Element r = rename(e, "item"); r.setAttribute("type", "dimen"); r.setAttribute("format", "fraction"); }
                    else if (t.equals("declare-styleable"))
                        for (Element at : list(e.getChildNodes())) if (at.getAttribute("name").startsWith("android:")) { at.removeAttribute("format"); while (at.hasChildNodes()) at.removeChild(at.getFirstChild()); }
                }
                // Expansion runs after the rewrites so renamed elements are covered as well.
                if (!macros.isEmpty()) expandMacros(doc.getDocumentElement(), macros);
                write(doc, d);
            } else if (text.contains("aapt:attr") || text.contains("@macro/") || text.contains("\"@id/")) {
                Document doc = parse(f);
                if (!macros.isEmpty()) expandMacros(doc.getDocumentElement(), macros);
                // The base name ends at the first dot, so ic_x.xml gives ic_x and its inline files
                // ic_x__inline_0, ic_x__inline_1 and so on.
                extractInline(doc, dst, dir, n.substring(0, n.indexOf('.')), new int[]{0});
                write(doc, d);
                // Done on the written text: an id that is only referenced with @id still gets
                // defined when written as @+id.
                Files.writeString(d, Files.readString(d).replace("\"@id/", "\"@+id/"));
            } else Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
        }
        if (nine) { // aapt package does not compile 9-patches of overlay dirs: crunch them here
            // tmp is a sibling such as res/<name>.crunch; the crunched 9-patches are copied back
            // over the sources in dst.
            Path tmp = dst.resolveSibling(dst.getFileName() + ".crunch");
            rmrf(tmp);
            run(List.of("aapt", "crunch", "-S", dst.toString(), "-C", tmp.toString()), null);
            try (Stream<Path> s = Files.walk(tmp)) {
                for (Path p : s.filter(p -> p.toString().endsWith(".9.png")).toList()) Files.copy(p, dst.resolve(tmp.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
            }
            rmrf(tmp);
        }
    }

    /**
     * Walks attributes, text nodes and child elements recursively, replacing each value that is a
     * macro reference.
     */
    static void expandMacros(Element e, Map<String, String> macros) {
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) at.item(i).setNodeValue(macro(at.item(i).getNodeValue(), macros));
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element ce) expandMacros(ce, macros);
            else if (c instanceof Text t) t.setData(macro(t.getData(), macros));
    }

    static String macro(String v, Map<String, String> macros) {
        // Follows up to 10 levels of macro-to-macro references, e.g. @macro/a to @macro/b to 16dp;
        // an unknown name is kept as written.
        for (int i = 0; i < 10 && v.trim().startsWith("@macro/"); i++) v = macros.getOrDefault(v.trim().substring(7), v);
        return v;
    }

    // inline <aapt:attr name="android:drawable"><vector …/></aapt:attr> → own file <name>__inline_N.xml referenced by the attribute
    static void extractInline(Document doc, Path dst, String dir, String baseName, int[] n) throws Exception {
        // The live NodeList is copied first, because the loop removes the aapt:attr elements it
        // visits.
        for (Element e : list(doc.getElementsByTagNameNS(AAPT_NS, "attr"))) {
            if (e.getParentNode() == null || !(e.getParentNode() instanceof Element parent)) continue;
            Element child = list(e.getChildNodes()).stream().findFirst().orElse(null);
            if (child == null) continue;
            String root = child.getLocalName() != null ? child.getLocalName() : child.getTagName();
            // The root tag of the inline content decides the resource folder: animator tags give
            // animator, any *Interpolator gives interpolator, all else drawable.
            String type = Set.of("objectAnimator", "animator", "set", "propertyValuesHolder").contains(root) ? "animator"
                    : root.endsWith("Interpolator") ? "interpolator" : "drawable";
            // The folder qualifier is kept, so an inline from drawable-v24 lands in drawable-v24;
            // n is shared across recursion, keeping names unique within one source file.
            String q = dir.contains("-") ? dir.substring(dir.indexOf('-')) : "", name = baseName + "__inline_" + n[0]++;
            Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element r = (Element) nd.importNode(child, true);
            nd.appendChild(r);
            NamedNodeMap ra = doc.getDocumentElement().getAttributes();
            // Namespace declarations of the source root are copied onto the new root so prefixes
            // such as android: still resolve there.
            for (int i = 0; i < ra.getLength(); i++) if (ra.item(i).getNodeName().startsWith("xmlns:")) r.setAttributeNS("http://www.w3.org/2000/xmlns/", ra.item(i).getNodeName(), ra.item(i).getNodeValue());
            // Nested aapt:attr elements in the extracted content are pulled out into files of
            // their own before this file is written.
            extractInline(nd, dst, type + q, name, n);
            Path f = dst.resolve(type + q).resolve(name + ".xml");
            Files.createDirectories(f.getParent());
            write(nd, f);
            String an = e.getAttribute("name");
            // The parent gets the attribute named by the aapt:attr, pointing at the new file, e.g.
            // android:drawable="@drawable/ic_x__inline_0".
            if (an.startsWith("android:")) parent.setAttributeNS(ANDROID, an, "@" + type + "/" + name); else parent.setAttribute(an, "@" + type + "/" + name);
            parent.removeChild(e);
        }
    }

    // ---- manifests: app + stubs/AndroidManifest.xml + library manifests
    static String mergeManifests(List<Lib> libs, Set<String> knownAttrs) throws Exception {
        // The app manifest is the base; stubs/AndroidManifest.xml, then each library manifest, are
        // merged into it.
        Document doc = parse(base.resolve("src/main/AndroidManifest.xml"));
        Element man = doc.getDocumentElement();
        String appPkg = man.getAttribute("package");
        Element app = first(man, "application");
        // An application element is created if missing so library components have somewhere to go.
        if (app == null) app = (Element) man.appendChild(doc.createElement("application"));
        // Relative component names are made absolute with the app package before any merge, so
        // matching by android:name compares full names.
        abs(app, appPkg);
        List<Path> libMans = new ArrayList<>();
        if (Files.exists(base.resolve("stubs/AndroidManifest.xml"))) libMans.add(base.resolve("stubs/AndroidManifest.xml"));
        for (Lib l : libs) if (Files.exists(l.dir.resolve("AndroidManifest.xml"))) libMans.add(l.dir.resolve("AndroidManifest.xml"));
        for (Path lm : libMans) {
            Path tmp = out.resolve("lib-manifest.xml");
            // ${applicationId} is replaced as text before parsing; the temporary file is
            // overwritten for each manifest.
            Files.writeString(tmp, Files.readString(lm).replace("${applicationId}", appPkg));
            Document ld = parse(tmp);
            Element lman = ld.getDocumentElement();
            // A library manifest with no package attribute resolves its relative names against the
            // app package.
            String lpkg = lman.getAttribute("package").isEmpty() ? appPkg : lman.getAttribute("package");
            for (Element c : list(lman.getChildNodes())) {
                // Only the children of a library's application element are merged, never its
                // attributes; uses-sdk is skipped so a library's SDK levels do not enter the app
                // manifest.
                if (c.getTagName().equals("application")) {
                    abs(c, lpkg);
                    for (Element comp : list(c.getChildNodes())) merge(app, comp);
                } else if (!c.getTagName().equals("uses-sdk")) merge(man, c);
            }
        }
        // The first strip removes only tools attributes and gives the full manifest Robolectric
        // reads; the second also drops android attributes unknown to API 29 plus the stub, for
        // aapt only, so the order matters.
        strip(man, null);
        write(doc, out.resolve("AndroidManifest.xml"));
        strip(man, knownAttrs);
        Files.createDirectories(out.resolve("aapt"));
        write(doc, out.resolve("aapt/AndroidManifest.xml"));
        return appPkg;
    }

    static void abs(Element app, String pkg) {
        for (Element c : list(app.getChildNodes())) {
            String n = c.getAttributeNS(ANDROID, "name");
            // With package com.example, ".Main" and "Main" both become com.example.Main and
            // "a.b.Main" stays; meta-data and uses-library names are left alone.
            if (!c.getTagName().equals("meta-data") && !c.getTagName().equals("uses-library") && !n.isEmpty() && (n.startsWith(".") || !n.contains(".")))
                c.setAttributeNS(ANDROID, "android:name", pkg + (n.startsWith(".") ? n : "." + n));
        }
    }

    // adds `in` under `into`, merging an element of the same tag and android:name child by child; honours tools:node="remove"
    static void merge(Element into, Element in) {
        // Elements match on tag plus android:name; if several match, the last one is used.
        String name = in.getAttributeNS(ANDROID, "name");
        Element same = null;
        for (Element e : list(into.getChildNodes()))
            if (e.getTagName().equals(in.getTagName()) && e.getAttributeNS(ANDROID, "name").equals(name)) same = e;
        // tools:node="remove" deletes the matching element, and when nothing matches, nothing is
        // added.
        if ("remove".equals(in.getAttributeNS(TOOLS, "node"))) { if (same != null) into.removeChild(same); return; }
        // An element with no match is copied in whole, including its children.
        if (same == null) { into.appendChild(into.getOwnerDocument().importNode(in, true)); return; }
        // Nameless elements such as intent-filter are added only if no identical node exists yet,
        // since every nameless element of a tag would otherwise match; queries elements are merged
        // child by child instead.
        if (name.isEmpty() && !in.getTagName().equals("queries")) {
            if (list(into.getChildNodes()).stream().noneMatch(in::isEqualNode)) into.appendChild(into.getOwnerDocument().importNode(in, true));
            return;
        }
        NamedNodeMap at = in.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            Attr x = (Attr) at.item(i);
            // Only namespaced attributes that the existing element lacks are copied, so values
            // already present win over library values; attributes without a namespace and the
            // xmlns declarations are not copied.
            if (x.getNamespaceURI() != null && !x.getNamespaceURI().startsWith("http://www.w3.org/") && !same.hasAttributeNS(x.getNamespaceURI(), x.getLocalName()))
                same.setAttributeNS(x.getNamespaceURI(), x.getName(), x.getValue());
        }
        // Children are merged recursively under the matched element by the same rules.
        for (Element c : list(in.getChildNodes())) merge(same, c);
    }

    // removes tools:* (and, for aapt, android:* attributes that API 29 + the stub do not know)
    static void strip(Element e, Set<String> known) {
        NamedNodeMap at = e.getAttributes();
        // Iterates backwards because removing an attribute shifts the indices of the later ones.
        for (int i = at.getLength() - 1; i >= 0; i--) {
            Attr x = (Attr) at.item(i);
            // The value test also removes the xmlns:tools declaration, whose value is the tools
            // URI.
            if (TOOLS.equals(x.getNamespaceURI()) || TOOLS.equals(x.getValue()) || (known != null && ANDROID.equals(x.getNamespaceURI()) && !known.contains(x.getLocalName())))
                e.removeAttributeNode(x);
        }
        for (Element c : list(e.getChildNodes())) strip(c, known);
    }

    // ---- R classes: the app's R from aapt's R.txt; per library package an R with the symbols of its own R.txt, at the final ids
    static void writeR(String appPkg, List<Lib> libs) throws Exception {
        Map<String, String[]> fin = new LinkedHashMap<>();
        // R.txt lines read "int drawable icon 0x7f020000"; the split limit of 4 keeps a styleable
        // value such as "{ 0x7f010000, 0x7f010001 }" in one piece, and the key is "drawable icon".
        for (String l : Files.readAllLines(out.resolve("R.txt"))) { String[] p = l.split(" ", 4); if (p.length == 4) fin.put(p[1] + " " + p[2], p); }
        Path src = target.resolve("app-src");
        Map<String, Map<String, String>> byPkg = new TreeMap<>();
        byPkg.put(appPkg, new LinkedHashMap<>());
        // The app's R gets every symbol aapt produced, with its kind taken from the same line.
        fin.forEach((k, p) -> byPkg.get(appPkg).put(k, p[0]));
        for (Lib l : libs) {
            Path rt = l.dir.resolve("R.txt");
            // Libraries with no package, the app's own package or no R.txt get no R class of their
            // own.
            if (l.pkg == null || l.pkg.equals(appPkg) || !Files.exists(rt)) continue;
            Map<String, String> s = byPkg.computeIfAbsent(l.pkg, k -> new LinkedHashMap<>());
            // A library's R.txt gives only the symbol names and kinds it expects; its values are
            // ignored in favour of the final ids from the app's R.txt.
            for (String line : Files.readAllLines(rt)) { String[] p = line.split(" ", 4); if (p.length == 4) s.put(p[1] + " " + p[2], p[0]); }
        }
        List<String> missing = new ArrayList<>();
        for (var e : byPkg.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (var d : e.getValue().entrySet()) {
                String k = d.getKey(), kt[] = k.split(" "), p[] = fin.get(k);
                boolean arr = d.getValue().equals("int[]");
                // A symbol aapt did not produce gets 0, or {} for an int[], and is listed in
                // missing-symbols.txt.
                String v = p != null ? p[3] : arr ? "{}" : "0";
                if (p == null) missing.add(e.getKey() + " " + k);
                // Fields are grouped by resource type into nested classes, sorted by type name.
                types.computeIfAbsent(kt[0], t -> new StringBuilder()).append("public static final int").append(arr ? "[] " : " ").append(kt[1]).append('=').append(v).append(";\n");
            }
            StringBuilder j = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            types.forEach((t, b) -> j.append("public static final class ").append(t).append(" {\n").append(b).append("}\n"));
            Path f = src.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, j.append("}\n"));
        }
        // Written every run, even empty, so an old list never lingers.
        Files.write(out.resolve("missing-symbols.txt"), missing);
        // Reads the full merged manifest rather than the aapt copy, which may lack android
        // attributes that strip removed.
        Element m = parse(out.resolve("AndroidManifest.xml")).getDocumentElement();
        Path bc = src.resolve(appPkg.replace('.', '/')).resolve("BuildConfig.java");
        // An empty versionCode becomes 1 through replaceAll("^$", "1"); versionName is written as
        // found, empty if absent.
        Files.writeString(bc, "package " + appPkg + ";\npublic final class BuildConfig {\npublic static final boolean DEBUG = false;\npublic static final String APPLICATION_ID = \""
                + appPkg + "\";\npublic static final String BUILD_TYPE = \"release\";\npublic static final int VERSION_CODE = " + m.getAttributeNS(ANDROID, "versionCode").replaceAll("^$", "1")
                + ";\npublic static final String VERSION_NAME = \"" + m.getAttributeNS(ANDROID, "versionName") + "\";\n}\n");
    }

    // ---- helpers
    static String run(List<String> cmd, Path log) throws Exception {
        // stderr is merged into stdout, so one stream holds all output and the log gets both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String o = new String(p.getInputStream().readAllBytes());
        if (log != null) Files.writeString(log, o);
        if (p.waitFor() != 0) {
            // Known noisy lines are filtered from the console echo only; the log keeps everything,
            // and the exception names the first two command words, e.g. "aapt package".
            System.err.println(o.lines().filter(l -> !l.contains("warning") && !l.contains("Package not found for resource") && !l.contains("entry count inconsistent")).collect(Collectors.joining("\n")));
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)) + (log != null ? " (log: " + log + ")" : ""));
        }
        return o;
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for every getAttributeNS and getElementsByTagNameNS call
        // here.
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        // Output is not indented, so text content is written back unchanged.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static List<Element> list(NodeList nl) {
        List<Element> r = new ArrayList<>();
        // Only element children are kept, and the result is a copy, so callers can remove or
        // rename nodes while looping over it.
        for (int i = 0; i < nl.getLength(); i++) if (nl.item(i) instanceof Element e) r.add(e);
        return r;
    }

    static Element first(Element e, String tag) { return list(e.getChildNodes()).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElse(null); }

    /**
     * Passing a null namespace gives the renamed element a plain, unprefixed tag.
     */
    static Element rename(Element e, String tag) { return (Element) e.getOwnerDocument().renameNode(e, null, tag); }

    static void copyTree(Path from, Path to) throws Exception {
        // A missing source dir is simply skipped.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                Path d = to.resolve(from.relativize(p).toString());
                Files.createDirectories(d.getParent());
                Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void rmrf(Path p) throws Exception {
        if (!Files.exists(p)) return;
        // Reverse path order deletes children before their parents, so each directory is empty
        // when deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x); }
    }
}
