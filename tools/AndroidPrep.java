// Build step for a Maven-built Android app that runs under Robolectric (no Android SDK, no Gradle).
// Run by exec-maven-plugin in generate-sources as a single-file Java program:
//   java tools/AndroidPrep.java --aars target/android/aars.txt ... (see pom.xml)
// It
//  1. reads the AARs Maven resolved (dependency:list output, with scope and absolute path),
//  2. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test scope: target/test-classes),
//     so kotlinc, javac and surefire see them with no further class-path configuration,
//  3. copies each AAR's res/ and filters references to framework attributes that the Debian
//     framework-res.apk (API 29) lacks (today only android:lStar in androidx.core),
//  4. merges the app manifest with the AAR manifests (application children by name, uses-permission,
//     ${applicationId}, tools:* dropped),
//  5. runs Debian's aapt: R.java for every AAR package with resources (the app keeps its own), and a resource apk
//     that Robolectric loads in its default (binary) resource mode.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Prepares a Maven and Robolectric Android build without the Android SDK. main reads the AAR list
 * and hashes every input, and it returns early when the stored stamp matches. Otherwise it unpacks
 * each AAR's jars into the class directories, filters its resource XML, merges the library
 * manifests into the app manifest and runs aapt. aapt produces R.java files and resources.apk. One
 * set of public framework attribute names, built first, drives both the resource filter and the
 * manifest merge. The stamp files are written last, so a run that stops early leaves no matching
 * stamp, and the next run repeats the work.
 */
public class AndroidPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  /**
   * id() joins group and artifact with an underscore to name the AAR's unpack directory, so
   * androidx.core:core becomes "androidx.core_core"; test is true only for the "test" scope.
   */
  record Aar(String group, String artifact, String version, boolean test, Path file) {
    String id() { return group + "_" + artifact; }
  }

  /**
   * Holds the arguments with their leading "--" removed. It is a TreeMap so that its string form,
   * which fingerprint hashes, keeps a stable key order.
   */
  static Map<String, String> opt = new TreeMap<>();

  /**
   * A missing option throws instead of calling fail, so the run ends with a stack trace.
   */
  static Path path(String key) {
    String v = opt.get(key);
    if (v == null) throw new IllegalArgumentException("missing --" + key);
    return Paths.get(v).toAbsolutePath().normalize();
  }

  public static void main(String[] args) throws Exception {
    // Arguments are read as key/value pairs: a trailing unpaired argument is ignored, and a
    // repeated key keeps its last value.
    for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    Path aarList = path("aars"), manifest = path("manifest"), res = path("res"), assets = path("assets");
    Path fw = path("framework-res"), out = path("out"), classes = path("classes"), testClasses = path("test-classes");
    Path rMain = path("r-main"), rTest = path("r-test");
    String aapt = opt.getOrDefault("aapt", "aapt");
    if (!Files.isRegularFile(fw))
      fail(fw + " not found: install Debian's android-framework-res and aapt (apt-get install aapt android-framework-res)");

    List<Aar> aars = readAarList(aarList);
    // Hashing the "self" path makes any edit to this tool invalidate the stamp.
    String stamp = fingerprint(aars, manifest, res, assets, fw, path("self"));
    Path stampFile = out.resolve("prep.stamp");
    Path classesMarker = classes.resolve("META-INF/android-prep.stamp");
    // The classes marker lives inside the class directory, so wiping that directory forces the
    // jars to be unpacked again even when the stamp under out still matches.
    if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(classesMarker)
        && Files.exists(out.resolve("resources.apk"))) {
      System.out.println("[android-prep] up to date (" + aars.size() + " AARs)");
      return;
    }
    long t0 = System.nanoTime();
    // Old unpack and R output is cleared so that resources or R files from AARs no longer listed
    // do not linger; the class directories are not cleared, and unpacked files simply overwrite.
    deleteTree(out.resolve("aar"));
    deleteTree(out.resolve("r"));
    deleteTree(rMain);
    deleteTree(rTest);
    Files.createDirectories(out);

    Set<String> fwPublic = frameworkPublic(aapt, fw);
    // Keeps only attribute names, without their prefix: "attr/textColor" becomes "textColor".
    Set<String> fwAttrs = fwPublic.stream().filter(s -> s.startsWith("attr/")).map(s -> s.substring(5))
        .collect(Collectors.toSet());

    List<Path> resDirs = new ArrayList<>();
    Set<String> mainPkgs = new TreeSet<>(), testPkgs = new TreeSet<>();
    List<Document> libManifests = new ArrayList<>();
    Path mergedAssets = out.resolve("assets");
    deleteTree(mergedAssets);
    // The app's assets are copied first, and AAR assets are added only where no file exists yet,
    // so the app wins over libraries and earlier AARs win over later ones.
    if (Files.isDirectory(assets)) copyTree(assets, mergedAssets);
    int jars = 0;
    for (Aar aar : aars) {
      Path dir = out.resolve("aar").resolve(aar.id());
      Path target = aar.test() ? testClasses : classes;
      Files.createDirectories(target);
      String pkg = null;
      boolean hasR = false;
      try (ZipFile zip = new ZipFile(aar.file().toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = zip.getInputStream(e)) { unpackJar(in, target); jars++; }
          } else if (n.startsWith("res/")) {
            Path f = dir.resolve(n);
            Files.createDirectories(f.getParent());
            try (InputStream in = zip.getInputStream(e)) {
              if (n.endsWith(".xml")) Files.writeString(f, filterRes(new String(in.readAllBytes(), StandardCharsets.UTF_8), fwAttrs, n, aar));
              else Files.copy(in, f);
            }
          } else if (n.startsWith("assets/")) {
            Path f = mergedAssets.resolve(n.substring(7));
            if (!Files.exists(f)) { Files.createDirectories(f.getParent()); try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f); } }
          } else if (n.equals("AndroidManifest.xml")) {
            try (InputStream in = zip.getInputStream(e)) {
              Document d = parse(in);
              // The package is attached to the parsed document because mergeManifest needs it to
              // qualify relative component names.
              pkg = d.getDocumentElement().getAttribute("package");
              d.setUserData("pkg", pkg, null);
              libManifests.add(d);
            }
          } else if (n.equals("R.txt")) {
            // An entry whose size is unknown reports -1, which also counts as having an R.txt.
            hasR = e.getSize() != 0;
          }
        }
      }
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
      // Only AARs with a non-empty R.txt and a package get an R.java, through --extra-packages.
      if (hasR && pkg != null && !pkg.isEmpty()) (aar.test() ? testPkgs : mainPkgs).add(pkg);
    }
    // A package found in both scopes counts as main only, so its R.java goes to r-main.
    testPkgs.removeAll(mainPkgs);

    // merged manifest
    Document app = parse(Files.newInputStream(manifest));
    String appPkg = app.getDocumentElement().getAttribute("package");
    // Removals have to be collected before merging, because library elements are checked against
    // them.
    Set<String> removed = takeRemoved(app);
    for (Document lib : libManifests) mergeManifest(app, lib, removed, fwAttrs);
    // stripTools runs after the merge so that tools attributes brought in by libraries are dropped
    // too; a value such as "${applicationId}.provider" then becomes the app package followed by
    // ".provider".
    stripTools(app.getDocumentElement());
    replacePlaceholders(app.getDocumentElement(), appPkg);
    Path mergedManifest = out.resolve("AndroidManifest.xml");
    write(app, mergedManifest);

    // aapt
    Path rOut = out.resolve("r");
    Files.createDirectories(rOut);
    Set<String> extra = new TreeSet<>(mainPkgs);
    extra.addAll(testPkgs);
    // The app package is left out of the extra packages because aapt already generates its R from
    // the manifest package.
    extra.remove(appPkg);
    // With -m, aapt writes each R.java under directories named after its package;
    // --auto-add-overlay lets later -S directories add resources that earlier ones lack.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", mergedManifest.toString(), "-I", fw.toString(), "-J", rOut.toString(),
        "-F", out.resolve("resources.apk").toString()));
    if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    if (Files.isDirectory(mergedAssets)) { cmd.add("-A"); cmd.add(mergedAssets.toString()); }
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    // The command is saved so the failure message can point to it.
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      fail("cannot run '" + aapt + "' (" + e.getMessage() + "): install Debian's aapt (apt-get install aapt android-framework-res)");
      // fail has already exited the process; the return only satisfies definite assignment of p.
      return;
    }
    // The merged output is read to its end before waitFor, so aapt cannot block on a full pipe.
    String aaptOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) fail("aapt failed:\n" + aaptOut + "\ncommand: " + out.resolve("aapt-command.txt"));

    // R.java: app + main AAR packages -> r-main, test-only AAR packages -> r-test
    try (Stream<Path> s = Files.walk(rOut)) {
      for (Path f : s.filter(x -> x.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
        // The package is recovered from the directory layout that -m creates, for example
        // rOut/androidx/core/R.java gives "androidx.core".
        String pkg = rOut.relativize(f.getParent()).toString().replace(File.separatorChar, '.');
        if (pkg.equals(appPkg)) continue; // the app keeps its own R.java, whose ids res/values/public.xml fixes
        // Only packages that come from test-scope AARs alone go to r-test.
        Path dest = (testPkgs.contains(pkg) ? rTest : rMain).resolve(rOut.relativize(f));
        Files.createDirectories(dest.getParent());
        Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Files.createDirectories(classesMarker.getParent());
    Files.writeString(classesMarker, stamp);
    Files.writeString(stampFile, stamp);
    // The count adds one to extra for the app's own package.
    System.out.printf("[android-prep] %d AARs (%d jars unpacked), R for %d packages, %s in %.1f s%n", aars.size(), jars,
        extra.size() + 1, out.relativize(out.resolve("resources.apk")), (System.nanoTime() - t0) / 1e9);
  }

  // --- dependency list -----------------------------------------------------------------------
  // lines like "   androidx.core:core:aar:1.13.1:compile:/root/.m2/.../core-1.13.1.aar" (maybe " -- module x")
  static final Pattern LIST_LINE = Pattern.compile("^\\s*([^:\\s]+):([^:\\s]+):aar:([^:\\s]+):(\\w+):(.+?\\.aar)(\\s.*)?$");

  /**
   * Lines that do not match are ignored. The lazy path group stops at ".aar", so a trailing " --
   * module x" is not part of the path. The list must contain at least one AAR, or the run fails.
   */
  static List<Aar> readAarList(Path list) throws IOException {
    List<Aar> r = new ArrayList<>();
    for (String line : Files.readAllLines(list)) {
      Matcher m = LIST_LINE.matcher(line);
      if (m.matches()) r.add(new Aar(m.group(1), m.group(2), m.group(3), m.group(4).equals("test"), Paths.get(m.group(5))));
    }
    if (r.isEmpty()) fail("no AAR found in " + list);
    return r;
  }

  // --- classes ---------------------------------------------------------------------------------
  static final Set<Path> written = new HashSet<>();

  /**
   * The jar manifest, module-info classes and META-INF signature files are skipped, because many
   * jars are merged into one directory.
   */
  static void unpackJar(InputStream in, Path target) throws IOException {
    ZipInputStream z = new ZipInputStream(new BufferedInputStream(in));
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
      Path f = target.resolve(n).normalize();
      // Entries whose normalized path falls outside the target directory, such as "../x", are not
      // written.
      if (!f.startsWith(target)) continue;
      Files.createDirectories(f.getParent());
      // The mismatch warning is shown only when this run itself wrote the file earlier; a file
      // left by a previous run is replaced silently.
      if (n.endsWith(".kotlin_module") && Files.exists(f)) {
        // all AARs share one directory: two different Kotlin modules of the same name would hide each other's top-level functions
        byte[] b = z.readAllBytes();
        if (written.contains(f) && !Arrays.equals(b, Files.readAllBytes(f)))
          System.out.println("[android-prep] WARNING: two different " + n + " in " + target);
        Files.write(f, b);
        written.add(f);
        continue;
      }
      // Files.copy reads only the current entry from the zip stream.
      Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
      if (n.endsWith(".kotlin_module")) written.add(f);
    }
  }

  // --- resources -----------------------------------------------------------------------------
  static Set<String> frameworkPublic(String aapt, Path fw) throws Exception {
    // Keeps the "type/name" part of each spec line whose flags text starts with 0x4, such as
    // "attr/textColor".
    Process p = new ProcessBuilder(aapt, "dump", "resources", fw.toString()).redirectErrorStream(true).start();
    Set<String> s = new HashSet<>();
    Pattern sp = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+/[^:]+): flags=0x4");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) { Matcher m = sp.matcher(l); if (m.find()) s.add(m.group(1)); }
    }
    // An empty set is treated as a failure, because filtering against it would strip every android
    // attribute.
    if (p.waitFor() != 0 || s.isEmpty()) fail("aapt dump resources " + fw + " failed");
    return s;
  }

  /**
   * Captures the attributes of a self-closing <id .../> so they can be moved onto an <item
   * type="id">.
   */
  static final Pattern ID_TAG = Pattern.compile("<id(\\s[^>]*?)/>");
  static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*/>");
  /**
   * The match includes the leading whitespace, so a dropped attribute leaves no extra space
   * behind.
   */
  static final Pattern XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
  /**
   * Matches only items that contain text and no nested elements.
   */
  static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>");

  // framework-res.apk of Debian is API 29: references to newer framework attributes
  // (android:lStar, API 31, in androidx.core's ColorStateListItem) make aapt fail.
  // A declare-styleable entry becomes a local attr of the same R field name (ColorStateListItem_android_lStar
  // keeps existing), an XML attribute or a style item naming it is dropped.
  static String filterRes(String xml, Set<String> fwAttrs, String name, Aar aar) {
    StringBuilder note = new StringBuilder();
    // aapt2 shorthand <id name="x"/> (androidx lifecycle, savedstate, activity) is unknown to aapt 1
    String r = ID_TAG.matcher(xml).replaceAll("<item type=\"id\"$1/>");
    // An unknown styleable entry turns into a local attr named android_X. Its broad format accepts
    // any value, and the generated field, such as ColorStateListItem_android_lStar, keeps its
    // name.
    r = replaceAll(STYLEABLE_ATTR, r, m -> fwAttrs.contains(m.group(1)) ? m.group()
        : log(note, m.group(1), "<attr name=\"android_" + m.group(1) + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"));
    // This applies to every XML resource, layouts included: any android attribute the framework
    // lacks is removed.
    r = replaceAll(XML_ATTR, r, m -> fwAttrs.contains(m.group(1)) ? m.group() : log(note, m.group(1), ""));
    r = replaceAll(STYLE_ITEM, r, m -> fwAttrs.contains(m.group(1)) ? m.group() : log(note, m.group(1), ""));
    // Each match adds its name to the note, so an attribute filtered twice is listed twice.
    if (note.length() > 0) System.out.println("[android-prep] " + aar.group() + ":" + aar.artifact() + " " + name + ": API>29 attribute(s) filtered:" + note);
    return r;
  }

  /**
   * Records the attribute and returns the replacement, so it can be used inside the replacement
   * lambda.
   */
  static String log(StringBuilder note, String attr, String replacement) { note.append(" android:").append(attr); return replacement; }

  /**
   * Each replacement is quoted, so "$" or "\" in generated text is inserted literally rather than
   * read as a group reference.
   */
  static String replaceAll(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
    Matcher m = p.matcher(s);
    StringBuilder b = new StringBuilder();
    while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(b);
    return b.toString();
  }

  // --- manifest merge ------------------------------------------------------------------------
  /** Elements of the app's <application> marked tools:node="remove" (e.g. a library's provider): taken out, and kept out. */
  static Set<String> takeRemoved(Document app) {
    // Each key is "tag:name", such as "provider:androidx.startup.InitializationProvider"; removing
    // while looping is possible because children returns a copy.
    Set<String> removed = new HashSet<>();
    Element application = child(app.getDocumentElement(), "application");
    if (application != null)
      for (Element c : children(application))
        if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) {
          removed.add(c.getTagName() + ":" + name(c));
          application.removeChild(c);
        }
    return removed;
  }

  /**
   * uses-sdk is skipped. Application children are merged by tag and name, and other top-level
   * elements are added before <application> unless one with the same tag and name exists. Unnamed
   * elements are always added.
   */
  static void mergeManifest(Document app, Document lib, Set<String> removed, Set<String> fwAttrs) {
    Element appRoot = app.getDocumentElement();
    String libPkg = (String) lib.getUserData("pkg");
    Element appApplication = child(appRoot, "application");
    for (Element e : children(lib.getDocumentElement())) {
      switch (e.getTagName()) {
        case "uses-sdk":
          break;
        case "application": {
          if (appApplication == null) { appApplication = app.createElement("application"); appRoot.appendChild(appApplication); }
          copyMissingAttributes(e, appApplication, fwAttrs);
          for (Element c : children(e)) {
            // Qualifying comes first, so ".Foo" is compared with removal keys and existing names
            // in its full form.
            qualifyName(c, libPkg);
            if (removed.contains(c.getTagName() + ":" + name(c))) continue;
            Element existing = byName(appApplication, c.getTagName(), name(c));
            if (existing == null) appApplication.appendChild(importClean(app, c, fwAttrs));
            else mergeInto(app, existing, c, fwAttrs);
          }
          break;
        }
        default: {
          Element existing = byName(appRoot, e.getTagName(), name(e));
          if (existing == null || name(e).isEmpty()) {
            Node imported = importClean(app, e, fwAttrs);
            if (appApplication != null) appRoot.insertBefore(imported, appApplication); else appRoot.appendChild(imported);
          }
        }
      }
    }
  }

  /**
   * Attributes only fill gaps in the app's element. Library children are appended even when they
   * repeat one already there, except meta-data whose name already exists.
   */
  static void mergeInto(Document app, Element existing, Element libEl, Set<String> fwAttrs) {
    copyMissingAttributes(libEl, existing, fwAttrs);
    for (Element c : children(libEl)) {
      if (c.getTagName().equals("meta-data") && byName(existing, "meta-data", name(c)) != null) continue;
      existing.appendChild(importClean(app, c, fwAttrs));
    }
  }

  static void copyMissingAttributes(Element from, Element to, Set<String> fwAttrs) {
    NamedNodeMap attrs = from.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (!ANDROID_NS.equals(a.getNamespaceURI())) continue;
      if (!fwAttrs.contains(a.getLocalName())) continue;
      // Only android attributes known to the framework are copied, and a value the app already
      // sets is kept.
      if (!to.hasAttributeNS(ANDROID_NS, a.getLocalName())) to.setAttributeNS(ANDROID_NS, "android:" + a.getLocalName(), a.getValue());
    }
  }

  static Node importClean(Document app, Element e, Set<String> fwAttrs) {
    Element c = (Element) app.importNode(e, true);
    dropUnknownAttrs(c, fwAttrs);
    return c;
  }

  static void dropUnknownAttrs(Element e, Set<String> fwAttrs) {
    NamedNodeMap attrs = e.getAttributes();
    // The loop walks backwards because removing from the live attribute map shifts the later
    // indexes.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (ANDROID_NS.equals(a.getNamespaceURI()) && !fwAttrs.contains(a.getLocalName())) {
        System.out.println("[android-prep] manifest: dropped android:" + a.getLocalName() + " on <" + e.getTagName() + ">");
        e.removeAttributeNode(a);
      }
    }
    for (Element c : children(e)) dropUnknownAttrs(c, fwAttrs);
  }

  static void qualifyName(Element e, String pkg) {
    String n = e.getAttributeNS(ANDROID_NS, "name");
    // For example, ".Foo" in package "a.b" becomes "a.b.Foo"; names without a leading dot stay as
    // they are.
    if (n.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:name", pkg + n);
  }

  static void stripTools(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      // && binds before ||: this removes attributes in the tools namespace and also the xmlns
      // declaration whose value is that namespace.
      if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue()) && "xmlns".equals(a.getPrefix()))
        e.removeAttributeNode(a);
    }
    for (Element c : children(e)) stripTools(c);
  }

  static void replacePlaceholders(Element e, String appPkg) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      // Only attribute values are rewritten; text content is left unchanged.
      if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", appPkg));
    }
    for (Element c : children(e)) replacePlaceholders(c, appPkg);
  }

  static String name(Element e) { return e.getAttributeNS(ANDROID_NS, "name"); }

  static Element byName(Element parent, String tag, String name) {
    // An empty name matches elements that have no android:name.
    for (Element c : children(parent)) if (c.getTagName().equals(tag) && name(c).equals(name)) return c;
    return null;
  }

  static Element child(Element parent, String tag) {
    for (Element c : children(parent)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static List<Element> children(Element e) {
    List<Element> r = new ArrayList<>();
    // Returns a snapshot list, so callers may add or remove children while they iterate.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
    return r;
  }

  // --- helpers -------------------------------------------------------------------------------
  static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for every getAttributeNS and getNamespaceURI call here.
    f.setNamespaceAware(true);
    // The stream is closed after parsing, including the one main opens for the app manifest.
    try (in) { return f.newDocumentBuilder().parse(in); }
  }

  static void write(Document d, Path f) throws Exception {
    // Comments and whitespace-only text are removed first, so re-indenting does not pile up blank
    // lines.
    stripBlanks(d.getDocumentElement());
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try (OutputStream o = Files.newOutputStream(f)) { t.transform(new DOMSource(d), new StreamResult(o)); }
  }

  static void stripBlanks(Node n) {
    for (Node c = n.getFirstChild(); c != null; ) {
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.COMMENT_NODE || c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) n.removeChild(c);
      else stripBlanks(c);
      c = next;
    }
  }

  /**
   * Hashes the AAR records, every option and, for each existing input, every file and directory
   * path with its size and modification time in sorted order. File contents are not read, so
   * touching a file changes the fingerprint, and missing inputs add nothing.
   */
  static String fingerprint(List<Aar> aars, Path... inputs) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    for (Aar a : aars) md.update((a + "\n").getBytes(StandardCharsets.UTF_8));
    md.update(String.valueOf(opt).getBytes(StandardCharsets.UTF_8));
    for (Path in : inputs) {
      if (!Files.exists(in)) continue;
      try (Stream<Path> s = Files.walk(in)) {
        for (Path f : s.sorted().collect(Collectors.toList())) {
          BasicFileAttributes at = Files.readAttributes(f, BasicFileAttributes.class);
          md.update((f + ":" + at.size() + ":" + at.lastModifiedTime().toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    return HexFormat.of().formatHex(md.digest());
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : s.collect(Collectors.toList())) {
        Path t = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Deepest paths come first in reverse order, so files are deleted before their directories.
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }

  static void fail(String msg) {
    System.err.println("[android-prep] ERROR: " + msg);
    // Exits with status 1, so nothing after a call to fail ever runs.
    System.exit(1);
  }
}
