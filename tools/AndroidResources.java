/*
 * Prepares Android resources for Robolectric tests using aapt v1. main unpacks every AAR, copies
 * its jars into one classes folder and calls sanitize, which rewrites each library's res so aapt
 * v1 accepts it and lists the outputs in libs.tsv. main then builds a small extra framework
 * package declaring lStar and copies the app's res through pinIds, which fixes every resource id
 * to the checked-in R.java. Finally it runs aapt with the app res first and every listed library
 * after it, deletes the generated app R.java and writes the test config. Order matters: libs.tsv
 * and android-extra.apk must both exist before the main aapt run reads them.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Makes AAR resource folders digestible by aapt v1 (Debian's aapt, built against API 29 framework-res).
 * usage: java SanitizeRes.java <maxApi> <outDir> <aarDir>...   (each aarDir = an unpacked AAR, i.e. holds res/ and AndroidManifest.xml)
 * For each AAR with a res/ folder writes <outDir>/<aarName>/res and appends "<resDir>\t<package>" to <outDir>/libs.tsv.
 */
public class AndroidResources {
  /**
   * Matches a trailing API qualifier in a folder name, such as "-v31" in values-v31.
   */
  static final Pattern QUAL_V = Pattern.compile("-v(\\d+)$");
  /**
   * Non-greedy with DOTALL, so a macro body can span lines and ends at its own closing tag.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  /**
   * An attr inside a styleable, either self-closing or with a body up to its </attr>. Group 1 is
   * its name.
   */
  static final Pattern ATTR_IN_STYLEABLE = Pattern.compile("<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

  /**
   * Arguments are a[0] max API, a[1] output folder, then unpacked AAR folders. Macros from every
   * library are gathered first, so a reference in one library can expand a macro defined in
   * another. If two libraries define the same macro name, the later one wins.
   */
  static void sanitize(String[] a) throws IOException {
    int maxApi = Integer.parseInt(a[0]);
    Path out = Paths.get(a[1]);
    List<Path> aars = new ArrayList<>();
    for (int i = 2; i < a.length; i++) aars.add(Paths.get(a[i]));
    // 1. collect macros from every library
    Map<String, String> macros = new HashMap<>();
    for (Path aar : aars) {
      Path res = aar.resolve("res");
      if (!Files.isDirectory(res)) continue;
      try (Stream<Path> s = Files.walk(res)) {
        // Macros are looked for only in XML files whose folder name starts with "values".
        for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
          Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
          while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
      }
    }
    Files.createDirectories(out);
    StringBuilder tsv = new StringBuilder();
    for (Path aar : aars) {
      Path res = aar.resolve("res");
      if (!Files.isDirectory(res)) continue;
      String name = aar.getFileName().toString();
      Path dst = out.resolve(name).resolve("res");
      try (Stream<Path> s = Files.walk(res)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          String dir = f.getParent().getFileName().toString();
          Matcher v = QUAL_V.matcher(dir);
          // With maxApi 29, a file in values-v31 is dropped while values-v21 and unqualified
          // folders are kept.
          if (v.find() && Integer.parseInt(v.group(1)) > maxApi) continue;   // API level aapt's framework can't resolve
          Path t = dst.resolve(res.relativize(f).toString());
          Files.createDirectories(t.getParent());
          // Non-XML files, such as images, are copied unchanged. XML is rewritten, with the values
          // flag choosing which rewrites apply.
          if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
          String x = Files.readString(f, StandardCharsets.UTF_8);
          x = fix(x, dir.startsWith("values"), macros);
          Files.writeString(t, x, StandardCharsets.UTF_8);
        }
      }
      // If every file was filtered out, no res folder exists and the library is left out of
      // libs.tsv.
      if (!Files.isDirectory(dst)) continue;   // nothing left after filtering
      String manifest = Files.readString(aar.resolve("AndroidManifest.xml"));
      Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
      // The first package attribute in the AAR manifest becomes the library's package.
      pm.find();
      // Each line holds the res path, the package and "R" when a non-empty R.txt exists, otherwise
      // "-". main reads the third column to decide which packages get an R.java.
      tsv.append(dst.toAbsolutePath()).append('\t').append(pm.group(1)).append('\t')
         .append(Files.exists(aar.resolve("R.txt")) && Files.size(aar.resolve("R.txt")) > 0 ? "R" : "-").append('\n');
    }
    Files.writeString(out.resolve("libs.tsv"), tsv.toString());
    System.out.println("[android-resources] sanitized " + aars.size() + " AARs, " + macros.size() + " macros");
  }


  /**
   * usage: java AndroidResources.java aarDir outDir manifest appRes frameworkApk genDir classesDir testConfig maxApi rJava
   *  - unzips every *.aar of aarDir into outDir/aar/NAME, its classes.jar (and libs/*.jar) into classesDir
   *  - sanitizes the AARs' res for aapt v1 into outDir/res/NAME/res
   *  - builds outDir/android-extra.apk (framework attrs newer than the API-29 framework-res: android:lStar)
   *  - copies appRes to outDir/appres with values/public.xml pinning every defined resource to its id in rJava
   *  - runs aapt v1: outDir/resources.ap_ and genDir/<pkg>/R.java for every library with an R.txt
   *  - writes testConfig (com/android/tools/test_config.properties) for Robolectric
   */
  public static void main(String[] a) throws Exception {
    // Arguments in order: aar folder, output folder, merged manifest, app res, framework apk,
    // generated-source folder, classes folder, test config path, max API and the checked-in R.java
    // as a[9].
    Path aarDir = Paths.get(a[0]), out = Paths.get(a[1]).toAbsolutePath(), manifest = Paths.get(a[2]).toAbsolutePath(),
        appRes = Paths.get(a[3]).toAbsolutePath(), framework = Paths.get(a[4]), gen = Paths.get(a[5]).toAbsolutePath(),
        classes = Paths.get(a[6]), testConfig = Paths.get(a[7]);
    String maxApi = a[8];
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    // material first: on a name clash across libraries the first -S wins
    aars.sort(Comparator.comparing((Path p) -> !p.getFileName().toString().startsWith("material-")));
    List<String> unpacked = new ArrayList<>();
    // These become sanitize's arguments: the max API, out/res, then each unpacked AAR folder.
    unpacked.add(maxApi); unpacked.add(out.resolve("res").toString());
    Files.createDirectories(classes);
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = out.resolve("aar").resolve(name);
      unzip(aar, dir);
      // All jars go into the same classes folder, so a later jar overwrites an earlier entry with
      // the same path.
      for (Path jar : jarsOf(dir)) unzip(jar, classes);
      unpacked.add(dir.toString());
    }
    sanitize(unpacked.toArray(new String[0]));
    // fake framework package with the attrs that API 29 lacks (ids from android-all 35 android.R.attr)
    Path fw = out.resolve("android-extra");
    Files.createDirectories(fw.resolve("res/values"));
    Files.writeString(fw.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    // The public entry fixes lStar's id, so resources built against this package get that id.
    Files.writeString(fw.resolve("res/values/attrs.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
    // -x asks aapt for extending (non-application) resource ids when building the extra package.
    run(List.of("aapt", "package", "-f", "-x", "-M", fw.resolve("AndroidManifest.xml").toString(), "-S", fw.resolve("res").toString(),
        "-F", out.resolve("android-extra.apk").toString()));
    // --auto-add-overlay lets later -S folders add resources as well as override them.
    // --non-constant-id makes the generated R fields non-final, and -m creates package folders
    // under -J. The app's pinned res is the first -S, so it wins any name clash.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--no-crunch", "-m", "--auto-add-overlay", "--non-constant-id",
        "-M", manifest.toString(), "-I", framework.toString(), "-I", out.resolve("android-extra.apk").toString(),
        "-S", pinIds(appRes, Paths.get(a[9]), out.resolve("appres")).toString()));
    List<String> pkgs = new ArrayList<>();
    for (String line : Files.readAllLines(out.resolve("res/libs.tsv"))) {
      String[] f = line.split("\t");
      cmd.add("-S"); cmd.add(f[0]);
      // Only libraries marked "R" get an R.java, through --extra-packages joined with ':'.
      if (f[2].equals("R")) pkgs.add(f[1]);
    }
    cmd.addAll(List.of("--extra-packages", String.join(":", pkgs), "-J", gen.toString(), "-F", out.resolve("resources.ap_").toString()));
    Files.createDirectories(gen);
    // The command is saved before it runs, so it is there even when aapt fails.
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    run(cmd);
    // the app's own R is checked in (fixed ids): drop aapt's copy of it
    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    pm.find();
    // The app's R.java path comes from its manifest package, with dots turned into folders.
    Files.deleteIfExists(gen.resolve(pm.group(1).replace('.', '/')).resolve("R.java"));
    Files.createDirectories(testConfig.getParent());
    // These three keys tell Robolectric which manifest, resource apk and package to use.
    Files.writeString(testConfig,
        "android_merged_manifest=" + manifest + "\n" +
        "android_resource_apk=" + out.resolve("resources.ap_") + "\n" +
        "android_custom_package=" + pm.group(1) + "\n");
  }
  static final Pattern R_CLASS = Pattern.compile("class (\\w+) \\{");
  /**
   * Matches fields only in the compact "int name=0x…;" form, with no spaces around '='.
   */
  static final Pattern R_FIELD = Pattern.compile("int (\\w+)=(0x[0-9a-fA-F]+);");
  /**
   * Value tags whose name attribute defines a resource. For a bare item, the type comes from its
   * type attribute.
   */
  static final Pattern VALUE = Pattern.compile("<(string|color|style|plurals|dimen|bool|integer|string-array|item)\\s([^>]*)>");
  static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
  static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

  /** The checked-in R.java is the one source of ids: each resource that res defines is pinned to its value there. */
  static Path pinIds(Path appRes, Path rJava, Path dst) throws IOException {
    Set<String> defined = new HashSet<>();
    if (Files.exists(dst)) try (Stream<Path> s = Files.walk(dst)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    try (Stream<Path> s = Files.walk(appRes)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // The type is the folder name up to its first '-': drawable-night-v26 gives drawable.
        // Everything from the first dot of the file name is dropped, so ic_x.xml gives
        // drawable/ic_x.
        String dir = f.getParent().getFileName().toString(), type = dir.replaceAll("-.*", "");
        Path t = dst.resolve(appRes.relativize(f).toString());
        Files.createDirectories(t.getParent());
        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
        String x = f.toString().endsWith(".xml") ? Files.readString(f, StandardCharsets.UTF_8) : "";
        if (!type.equals("values")) defined.add(type + "/" + f.getFileName().toString().replaceAll("\\..*", ""));
        else for (Matcher m = VALUE.matcher(x); m.find(); ) {
          Matcher n = NAME.matcher(m.group(2));
          if (!n.find()) continue;
          String tag = m.group(1).equals("string-array") ? "array" : m.group(1);
          if (tag.equals("item")) { Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2)); if (!it.find()) continue; tag = it.group(1); }
          // string-array is stored as array. Dots become underscores to match R field names: a
          // style Theme.App is stored as style/Theme_App.
          defined.add(tag + "/" + n.group(1).replace('.', '_'));
        }
        // Any @+id in any XML file, layouts and values alike, defines an id.
        for (Matcher m = NEW_ID.matcher(x); m.find(); ) defined.add("id/" + m.group(1));
      }
    }
    StringBuilder ids = new StringBuilder(), pub = new StringBuilder();
    String type = "";
    for (String line : Files.readAllLines(rJava)) {
      Matcher c = R_CLASS.matcher(line), f = R_FIELD.matcher(line);
      // A class line such as "class string {" sets the type for the fields that follow it.
      if (c.find()) type = c.group(1);
      else if (f.find() && defined.contains(type + "/" + f.group(1))) {
        // Style field names are turned back into dotted names: Theme_App becomes Theme.App.
        String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
        // Ids also get an item declaration, so each public id has a definition inside public.xml
        // itself.
        if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
        pub.append("  <public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(f.group(2)).append("\"/>\n");
      }
    }
    Files.createDirectories(dst.resolve("values"));
    Files.writeString(dst.resolve("values/public.xml"), "<resources>\n" + ids + pub + "</resources>\n");
    return dst;
  }

  static List<Path> jarsOf(Path dir) throws IOException {
    List<Path> r = new ArrayList<>();
    // classes.jar plus every jar under libs, when present.
    if (Files.exists(dir.resolve("classes.jar"))) r.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(r::add); }
    return r;
  }
  /**
   * Entries are extracted over any existing files. An entry whose normalised path falls outside
   * the target is skipped, and so are signature files ending in .SF under META-INF.
   */
  static void unzip(Path zip, Path to) throws IOException {
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path t = to.resolve(e.getName()).normalize();
        if (!t.startsWith(to.normalize())) continue;
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        if (e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
  static void run(List<String> cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor so aapt cannot block on a full pipe. Resource warnings and
    // blank lines are filtered out; a non-zero exit throws with the command.
    String o = new String(p.getInputStream().readAllBytes());
    for (String l : o.split("\n")) if (!l.contains("ResourceType W") && !l.isBlank()) System.out.println("aapt: " + l);
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
  }

  static String fix(String x, boolean values, Map<String, String> macros) {
    // expand @macro/ references (macros may nest)
    for (int i = 0; i < 5 && x.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(x);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      m.appendTail(sb);
      x = sb.toString();
    }
    // aapt2 accepts forward references to ids declared later with @+id; aapt v1 does not
    if (!values) return x.replace("\"@id/", "\"@+id/");
    x = MACRO.matcher(x).replaceAll("");
    // aapt2 takes a fraction in <dimen>; aapt v1 only in <item type="dimen">
    x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
    // aapt2 shorthand <id name="x"/>  ->  <item type="id" name="x"/>
    x = x.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
    // aapt v1 rejects an attr listed twice in one declare-styleable
    Matcher m = STYLEABLE.matcher(x);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      // The seen set is per styleable, so an attr may appear once in each styleable. The first
      // copy is kept and later ones become empty text.
      Set<String> seen = new HashSet<>();
      Matcher am = ATTR_IN_STYLEABLE.matcher(m.group(2));
      StringBuilder body = new StringBuilder();
      while (am.find()) {
        String attr = am.group();
        // a framework attr inside a styleable must not carry a format for aapt v1 ("already defined")
        if (am.group(1).startsWith("android:")) attr = attr.replaceFirst("\\sformat=\"[^\"]*\"", "");
        am.appendReplacement(body, Matcher.quoteReplacement(seen.add(am.group(1)) ? attr : ""));
      }
      am.appendTail(body);
      // quoteReplacement keeps any '$' or '\' in the rebuilt text from being read as group
      // references.
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
