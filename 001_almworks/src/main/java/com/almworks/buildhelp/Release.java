/*
 * Prepares built output for release. It copies the English bundle as the default bundle, rewrites
 * the plugin descriptor so that each web-resource with a squashedFile attribute points at one
 * combined script, and minifies JavaScript by running the Closure Compiler jar. It then passes the
 * combined scripts marked for it through the external Jasob tool and finally removes empty
 * directories. run fixes the order: the descriptor must be read before processWebResources fills
 * myWebResources, which processJavaScript and prepareForJsob both read later. External tools run
 * as child processes through exec, and most failures end the run with a RuntimeException thrown by
 * abort.
 */
package com.almworks.buildhelp;

import com.almworks.structure.commons.i18n.HtmlTemplateConverter;
import com.almworks.structure.commons.util.ToolHelper;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Release {
  /**
   * A version counts as beta when a whole word is beta, dev, snapshot, rc or p, optionally
   * followed by digits, in any case: "2.1-beta3" and "1.0-SNAPSHOT" match, "1.0p2" does not,
   * because there is no word boundary between 0 and p.
   */
  private static final Pattern BETAMODE_VERSIONS = Pattern.compile("\\b(beta|dev|snapshot|rc|p)\\d*\\b", Pattern.CASE_INSENSITIVE);
  /**
   * Total number of delete tries in safeDelete before it aborts.
   */
  private static final int DELETE_ATTEMPTS = 5;
  /**
   * Name of the Jasob project template, which is read as a class resource next to Release and also
   * written into target/jasob.
   */
  private static final String JASOB_PROJECT_NAME = "structure-obfuscate.jsbp";
  private final File myBasedir;
  /**
   * Passed to the Closure Compiler as the STRUCTURE_BETAMODE define, but only for the widget
   * target.
   */
  private final boolean myBetaMode;
  /**
   * Parsed descriptor; processWebResources changes it in place before writeDescriptorXml saves it.
   */
  private Document myDescriptor;
  /**
   * Filled by processWebResources, or by withResources; it stays null until one of them runs.
   */
  private List<WebResource> myWebResources;

  /**
   * One squashed web-resource: the ordered source locations that are combined into one file, and
   * whether that file goes through Jasob.
   */
  static class WebResource {
    private final String mySquashedFile;
    private final boolean myObfuscate;
    private final List<String> mySources = new ArrayList<String>();

    WebResource(String squashedFile, boolean obfuscate) {
      mySquashedFile = squashedFile;
      myObfuscate = obfuscate;
    }

    /**
     * Replaces every ".js" in the name, so "structure.js" becomes "structure-min.js".
     */
    private String getMinJsName() {
      return mySquashedFile.replace(".js", "-min.js");
    }
  }

  /**
   * labels is only echoed to the log after null is turned into an empty string.
   */
  public Release(String basedir, String projectVersion, String labels) {
    myBetaMode = BETAMODE_VERSIONS.matcher(projectVersion).find();
    if (labels == null) labels = "";
    myBasedir = new File(basedir);
    System.out.println(String.format("Running release procedure: project.version=%s, betamode=%s, release.labels=%s",
      projectVersion, myBetaMode, labels));
  }

  /**
   * Sets the resource list directly, without reading a descriptor.
   */
  Release withResources(List<WebResource> resources) {
    myWebResources = resources;
    return this;
  }

  public void run(String mainJsRelativePath, Collection<String> excludes, Collection<String> dirsToDelete, String i18nResourcePrefix,
                  boolean obfuscateJsProperties) throws Exception {

    copyEnglishBundleAsDefault(i18nResourcePrefix);
    readDescriptorXml();
    processWebResources(mainJsRelativePath);
    writeDescriptorXml();
    processJavaScript(mainJsRelativePath, excludes);
    obfuscateWithJasob(mainJsRelativePath, obfuscateJsProperties);
    deleteDirs(dirsToDelete);
  }

  /**
   * A bundle file with no locale suffix is the fallback that Java's ResourceBundle lookup finds
   * when no locale-specific bundle matches, so the English text becomes that fallback.
   */
  private void copyEnglishBundleAsDefault(String resourcePrefix) throws IOException {
    System.out.println("copying " + resourcePrefix + "_en.properties as default bundle");
    File i18ndir = new File(myBasedir, "target/classes/i18n");
    mkdirs(i18ndir);
    FileUtils.copyFile(
      new File(myBasedir, "src/main/resources/i18n/" + resourcePrefix + "_en.properties"),
      new File(i18ndir, resourcePrefix + ".properties"));
  }

  private void readDescriptorXml() throws Exception {
    myDescriptor = ToolHelper.readXML(new File(myBasedir, "target/classes/atlassian-plugin.xml"));
  }

  private void writeDescriptorXml() throws Exception {
    System.out.println("writing descriptor xml");
    writeXML(myDescriptor, new File(myBasedir, "target/classes/atlassian-plugin.xml"));
  }

  /**
   * Uses an identity Transformer, so the DOM is written out as it is, without indentation or other
   * changes.
   */
  private static void writeXML(Document dom, File targetFile) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    DOMSource source = new DOMSource(dom);
    StreamResult result = new StreamResult(targetFile);
    transformer.transform(source, result);
  }

  private String readFile(String file) throws IOException {
    return FileUtils.readFileToString(new File(myBasedir, file), "UTF-8");
  }

  /**
   * The scripts map links reference names such as "js/structure/a.js" to files under target: the
   * sources are listed from src, but each entry points to the copy in target/classes. generated-js
   * is listed last, so on a duplicate key its file replaces the earlier one.
   */
  private void processJavaScript(String mainJsRelativePath, Collection<String> excludes) throws ParseException, IOException, InterruptedException {
    String mainPrefix = mainJsRelativePath + "/";

    Map<String, File> scripts = new HashMap<String, File>();
    listAll(new File(myBasedir, "src/main/resources/" + mainJsRelativePath), mainPrefix, "target/classes/" + mainPrefix, scripts);
    listAll(new File(myBasedir, "src/main/resources/gadgets"), "gadgets/", "target/classes/gadgets/", scripts);
    listAll(new File(myBasedir, "target/generated-js"), mainPrefix, "target/generated-js/", scripts);

    // Each squashed resource is compiled into mainJsRelativePath/<name>-min.js, and then its
    // sources are deleted from target.
    for (WebResource wr : myWebResources) {
      String target = mainJsRelativePath + "/" + wr.getMinJsName();
      jscomp(wr.mySources, scripts, target);
      for (String source : wr.mySources) {
        System.out.println("Removing source: " + source);
        // Sources that are not scripts, such as .html templates, are not in the map, so their
        // built copy is looked up directly under target/classes.
        File file = scripts.containsKey(source) ? scripts.get(source) : new File(myBasedir, "target/classes/" + source);
        // Taking a .js source out of the map also keeps it from being minified again on its own in
        // the loop below.
        if (source.endsWith(".js"))
          if (scripts.remove(source) == null)
            throw new IllegalArgumentException("referencing non-existing file " + source);
        if (!file.exists()) System.out.println("file not found '" + file.getPath() + "'");
        else if (!file.delete()) abort("cannot delete '" + file.getPath() + "'");
      }
      // The descriptor now names squashedFile, so the minified result is also copied to that plain
      // name.
      FileUtils.copyFile(new File(myBasedir, "target/classes/" + target), new File(myBasedir, "target/classes/" + mainJsRelativePath + "/" + wr.mySquashedFile));
    }
    Set<String> scriptRefs = Sets.newHashSet(scripts.keySet());
    // Excludes are prefixes of reference names; any script whose name starts with one of them is
    // left unminified.
    excludes.forEach(prefix -> scriptRefs.removeIf(s -> s.startsWith(prefix)));
    for (String script : scriptRefs) {
      // Each remaining script, for example "gadgets/g.js", is compiled to "gadgets/g-min.js" and
      // then copied over the original, so both names hold the minified code.
      String min = script.replace(".js", "-min.js");
      jscomp(Collections.singletonList(script), scripts, min);
      FileUtils.copyFile(new File(myBasedir, "target/classes/" + min), new File(myBasedir, "target/classes/" + script));
    }
  }

  private void obfuscateWithJasob(String mainJsRelativePath, boolean obfuscateJsProperties)
    throws Exception
  {
    File jasobDir = new File(myBasedir, "target/jasob");
    // The result is ignored, because an existing directory is fine; the copy steps that follow
    // fail if the directory is still missing.
    jasobDir.mkdir();
    Collection<String> obfuscatedFiles = prepareForJsob(mainJsRelativePath, jasobDir, obfuscateJsProperties);
    List<String> arguments = new ArrayList<String>();
    // The tool is chosen by platform: the Windows executable runs with command-line switches and
    // the project name, while Linux and macOS run a remote wrapper script with no arguments.
    String os = System.getProperty("os.name").toLowerCase(Locale.US);
    if (os.contains("windows")) {
      System.out.println("running jsob locally");
      arguments.add(file("../structure-commons/lib/jasob/jasob.exe"));
      arguments.add("/nosp");
      arguments.add("/log:jasob.log");
      arguments.add("/cpuusage:0");
      arguments.add("/exitonerror");
      arguments.add("/exitoninn");
      arguments.add("/exitonas");
      arguments.add("/nomarkall");
      arguments.add("/src:" + JASOB_PROJECT_NAME);
      arguments.add("/destsuff:_obf");
    } else if (os.contains("linux") || os.contains("mac")) {
      System.out.println("running jsob remotely");
      arguments.add(file("../structure-commons/lib/jasob/remote_jasob.sh"));
    } else {
      abort("Unsupported operating system: " + os);
    }
    // Runs inside target/jasob, so the relative project name, the log and the _obf outputs all
    // resolve there.
    int status = exec(arguments, jasobDir);
    if (status != 0) abort("Jasob Failed (" + status + ")");
    for (String file : obfuscatedFiles) {
      String obfName = toJasobedFile(file);
      File obf = new File(jasobDir, obfName);
      Validate.isTrue(obf.isFile(), "cannot find " + obf);
      // Each processed file overwrites both the -min.js name and the plain .js name, so both
      // references serve the Jasob result.
      FileUtils.copyFile(obf, new File(myBasedir, "target/classes/" + mainJsRelativePath + "/" + file));
      FileUtils.copyFile(obf, new File(myBasedir, "target/classes/" + mainJsRelativePath + "/" + file.replace("-min.js", ".js")));
    }
    String log = readFile("target/jasob/jasob.log");
    System.out.println("done, jasob log:");
    System.out.println(log);
  }

  /**
   * Generates jasob project and copies javascript files from webresource definitions to /target/jasob/ directory
   */
  @NotNull
  List<String> prepareForJsob(String mainJsRelativePath, File jasobDir, boolean obfuscateJsProperties) throws Exception {
    Map<String, String> jsobReplacements = obfuscateJsProperties ? getJsobReplacements(JASOB_PROJECT_NAME) : null;

    try (InputStream inputStream = this.getClass().getResourceAsStream(JASOB_PROJECT_NAME)) {
      String jsbp = IOUtils.toString(inputStream, "UTF-8");
      // The template must contain <files>…</files>, and the first self-closing element inside it
      // serves as the pattern for each file entry.
      int replaceFrom = jsbp.indexOf("<files>");
      Validate.isTrue(replaceFrom >= 0, "no <files> in jsbp");
      replaceFrom += "<files>".length();
      int replaceTo = jsbp.indexOf("</files>", replaceFrom);
      Validate.isTrue(replaceTo >= 0, "no </files> in jsbp");
      int sampleTo = jsbp.indexOf("/>", replaceFrom);
      // sampleTo must fall strictly between the opening and closing tags; otherwise the first "/>"
      // would belong to some later element.
      Validate.isTrue(sampleTo > replaceFrom && sampleTo < replaceTo, "no sample: " + replaceFrom + " " + replaceTo + " " + sampleTo);
      String sample = jsbp.substring(replaceFrom, sampleTo + 2).trim();
      // The per-resource extra size only sets the starting capacity and does not limit the length.
      StringBuilder newJsbp = new StringBuilder(jsbp.length() + myWebResources.size() * 320);
      newJsbp.append(jsbp.substring(0, replaceFrom));
      List<String> obfuscatedFiles = new ArrayList<String>();
      for (WebResource wr : myWebResources) {
        if (!wr.myObfuscate) continue;
        String jsFileName = wr.getMinJsName();
        obfuscatedFiles.add(jsFileName);
        File js = new File(myBasedir, "target/classes/" + mainJsRelativePath + "/" + jsFileName);
        Validate.isTrue(js.isFile(), "cannot find " + js);
        System.out.println("obfuscating " + js);
        File fileForObfuscation = new File(jasobDir, jsFileName);
        FileUtils.copyFile(js, fileForObfuscation);
        if (obfuscateJsProperties) {
          obfuscateJsProperties(fileForObfuscation, jsobReplacements);
        }
        // sample is reused between passes; each replaceAll overwrites whatever path the previous
        // pass put in, so every entry keeps the template's other attributes.
        sample = sample.replaceAll("srcPath=\"[^\"]*\"", "srcPath=\"" + jsFileName + "\"");
        sample = sample.replaceAll("obfsPath=\"[^\"]*\"", "obfsPath=\"" + toJasobedFile(jsFileName) + "\"");
        newJsbp.append("\n\t").append(sample);
      }
      // Every entry from the original template is dropped and replaced by one entry per resource
      // marked for Jasob.
      newJsbp.append("\n").append(jsbp.substring(replaceTo));
      FileUtils.writeStringToFile(new File(myBasedir, "target/jasob/" + JASOB_PROJECT_NAME),
        newJsbp.toString(), "UTF-8");
      return obfuscatedFiles;
    }
  }

  private void obfuscateJsProperties(File file, @Nullable Map<String, String> jsobReplacements) throws IOException {
    String content = FileUtils.readFileToString(file, "UTF-8");
    String withPropertiesReplaced = obfuscateJsProperties(content, jsobReplacements);
    FileUtils.writeStringToFile(file, withPropertiesReplaced, "UTF-8");
  }

  /**
   * Group 1 captures "Object.defineProperty(" plus a first argument that has no commas, and group
   * 2 captures the quoted property name.
   */
  private static final Pattern PROPERTY_REGEX = Pattern.compile("(Object\\.defineProperty\\s*\\([^,]+,\\s*)\"([^\"]+)\"");

  @NotNull
  static String obfuscateJsProperties(String content, @Nullable Map<String, String> jsobReplacements) {
    if (jsobReplacements == null) return content;
    StringBuffer replaced = new StringBuffer();
    Matcher matcher = PROPERTY_REGEX.matcher(content);
    while (matcher.find()) {
      String prefix = matcher.group(1);
      String name = matcher.group(2);
      String replacement = jsobReplacements.getOrDefault(name, name);
      // quoteReplacement keeps any $ or \ in the new name from being read as a group reference.
      matcher.appendReplacement(replaced, prefix + "\"" + Matcher.quoteReplacement(replacement) + "\"");
    }
    matcher.appendTail(replaced);
    return replaced.toString();
  }

  public static SortedMap<String, String> getJsobReplacements(String jasobResourceName) throws Exception {
    try (InputStream stream = Release.class.getResourceAsStream(jasobResourceName)) {
      return getJasobReplacements(stream);
    }
  }

  @NotNull
  static SortedMap<String, String> getJasobReplacements(InputStream stream) throws Exception {
    Document document = ToolHelper.readXML(stream);
    NodeList list = document.getElementsByTagName("item");
    SortedMap<String, String> replacements = Maps.newTreeMap();
    for (int i = 0; i < list.getLength(); i++) {
      Element item = ((Element) list.item(i));
      if ("true".equals(item.getAttribute("marked"))) {
        String name = item.getAttribute("name");
        String newName = item.getAttribute("newName");
        Validate.notEmpty(name);
        Validate.notEmpty(newName);
        replacements.put(name, newName);
      }
    }
    return replacements;
  }

  /**
   * For example, "structure-min.js" becomes "structure-min_obf.js"; this matches the obfsPath
   * written into the project.
   */
  private static String toJasobedFile(String jsFileName) {
    return jsFileName.replace(".js", "_obf.js");
  }

  private static void abort(String message) {
    throw new RuntimeException(message);
  }

  private void deleteDirs(Iterable<String> dirsToDelete) {
    dirsToDelete.forEach(d -> deleteDirs(new File(myBasedir, d), true));
  }

  /**
   * Recurses into subdirectories first, so a parent whose children were all removed counts as
   * empty on the second listing. With onlyEmpty true, files are never deleted; only directories
   * left empty are.
   */
  private void deleteDirs(File dir, boolean onlyEmpty) {
    File[] files = dir.listFiles();
    if (files != null)
      for (File file : files) {
        if (file.isDirectory())
          deleteDirs(file, onlyEmpty);
        else if (!onlyEmpty)
          safeDelete(file);
      }
    files = dir.listFiles();
    // listFiles also returns null for a missing path, so each listed directory must exist or
    // safeDelete aborts after its retries.
    if (files == null || files.length == 0) safeDelete(dir);
  }

  /**
   * Makes up to DELETE_ATTEMPTS tries, with a 250 ms pause after each failure except the last, so
   * it waits about one second before aborting.
   */
  private void safeDelete(File file) {
    int attempts = DELETE_ATTEMPTS;
    for (; ; ) {
      boolean success = file.delete();
      if (success) {
        System.out.println(file.getPath() + " has been deleted");
        return;
      }
      attempts--;
      if (attempts == 0) abort("cannot delete " + file + ", terminating");
      try {
        Thread.sleep(250);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Collapses each web-resource that has squashedFile: its resource and transformation children
   * are removed and one download resource pointing to mainJsRelativePath/squashedFile is added in
   * their place.
   */
  private void processWebResources(String mainJsRelativePath) throws ParseException {
    System.out.println("processing descriptor xml");
    myWebResources = new ArrayList<WebResource>();
    NodeList nodes = myDescriptor.getElementsByTagName("web-resource");
    Set<String> locations = new HashSet<String>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) continue;
      Element el = (Element) node;
      if (el.hasAttribute("squashedFile")) {
        String squashedFile = el.getAttribute("squashedFile");
        // Boolean.valueOf is true only for "true", ignoring case, so any other value means no
        // Jasob pass.
        boolean obfuscate = el.hasAttribute("obfuscate") ? Boolean.valueOf(el.getAttribute("obfuscate")) : false;
        WebResource wr = new WebResource(squashedFile, obfuscate);
        myWebResources.add(wr);
        NodeList childNodes = el.getChildNodes();
        for (int c = 0; c < childNodes.getLength(); c++) {
          Node n = childNodes.item(c);
          if (n == null || n.getNodeType() != Node.ELEMENT_NODE) continue;
          Element e = (Element) n;
          if ("resource".equals(e.getTagName())) {
            String location = e.getAttribute("location");
            // Locations must be unique across all squashed resources, because each source file is
            // deleted after its first use.
            if (!locations.add(location))
              abort("location '" + location + "' is already present in squashed resource");
            wr.mySources.add(location);
            el.removeChild(e);
            // getChildNodes is a live list, so after a removal the next child moves into index c
            // and has to be visited again.
            c--;
          } else if ("transformation".equals(e.getTagName())) {
            el.removeChild(e);
            c--;
          }
        }
        Element squashed = myDescriptor.createElement("resource");
        squashed.setAttribute("type", "download");
        squashed.setAttribute("name", squashedFile);
        squashed.setAttribute("location", mainJsRelativePath + "/" + squashedFile);
        node.appendChild(squashed);
        el.removeAttribute("squashedFile");
        el.removeAttribute("obfuscate");
      }
    }
  }

  /**
   * Builds one Closure Compiler command line per target and aborts on a non-zero exit status.
   */
  private void jscomp(List<String> sources, Map<String, File> scripts, String target) throws IOException, InterruptedException {
    System.out.println("building " + target + " from sources " + sources);
    List<String> arguments = new ArrayList<String>();
    arguments.add(javaExec());
    arguments.add("-jar");
    arguments.add(file("../structure-commons/lib/google-closure/compiler.jar"));
    arguments.add("--language_in");
    arguments.add("ECMASCRIPT5");
    arguments.add("--summary_detail_level");
    arguments.add("3");
    arguments.add("--warning_level");
    arguments.add("VERBOSE");
    arguments.add("--jscomp_off");
    arguments.add("missingProperties");
    // Only this exact target gets the build-time defines; STRUCTURE_DEBUG is always false.
    if ("js/structure/structure-widget-min.js".equals(target)) {
      arguments.add("--define='STRUCTURE_BETAMODE=" + myBetaMode + "'");
      arguments.add("--define='STRUCTURE_DEBUG=false'");
    }
    // Externs are found by target name: "js/structure/x-min.js" looks for
    // src/buildhelp/js/structure/x.externs.js.
    String externs = file("src/buildhelp/" + target.replace("-min.js", ".externs.js"));
    if (new File(externs).isFile()) {
      arguments.add("--externs");
      arguments.add(externs);
    } else {
      // no target-specific externs, fall back to the shared defaults
      arguments.add("--externs");
      arguments.add(file("src/buildhelp/js/default.externs.js"));
    }
    if (sources.isEmpty()) abort("Nothing to compile with Closure Compiler for target " + target);
    for (String source : sources) {
      arguments.add("--js");
      if (source.endsWith(".html")) {
        String html = readFile("src/main/resources/" + source);
        HtmlTemplateConverter.HtmlTemplateJs templateJs = HtmlTemplateConverter.convert(html, source);
        if (templateJs.hasWarnings()) {
          for (String warning : templateJs.getWarnings())
            System.err.println(warning);
          abort("HTML Template converter failed");
        }
        String js = templateJs.getResult();
        source = source.replace(".html", ".js");
        FileUtils.writeStringToFile(new File(myBasedir, "target/templates/" + source), js, "UTF-8");
        arguments.add(file("target/templates/" + source));
      } else if (source.endsWith(".js") && scripts.containsKey(source))
        arguments.add(scripts.get(source).getCanonicalPath());
      else
        arguments.add(file("src/main/resources/" + source));
    }
    arguments.add("--js_output_file");
    arguments.add(file("target/classes/" + target));
    int status = exec(arguments);
    if (status != 0) abort("Closure Compiler Failed (" + status + ")");
  }

  private int exec(List<String> arguments) throws IOException, InterruptedException {
    return exec(arguments, null);
  }

  /**
   * stderr is merged into stdout, and a separate thread copies the lines to the console so the
   * child does not block on a full pipe while waitFor runs.
   */
  private int exec(List<String> arguments, File directory) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder(arguments);
    if (directory != null) {
      pb.directory(directory);
    }
    final Process process = pb.redirectErrorStream(true).start();
    Thread readThread = new Thread(() -> {
      InputStream inputStream = null;
      try {
        //noinspection IOResourceOpenedButNotSafelyClosed
        inputStream = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String s;
        while (!Thread.currentThread().isInterrupted() && (s = reader.readLine()) != null)
          System.out.println(s);
      } catch (IOException e) {
        // ignore
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
    readThread.start();
    int status = process.waitFor();
    // Stops the reader once the process has ended; a pending readLine still finishes at the end of
    // the stream.
    readThread.interrupt();
    return status;
  }

  /**
   * Uses the java binary of the running JVM when java.home is set, and otherwise relies on "java"
   * being on the PATH.
   */
  private String javaExec() throws IOException {
    String home = System.getProperty("java.home");
    if (home != null) {
      return new File(home + "/bin/java").getCanonicalPath();
    }
    return "java";
  }

  private String file(String relativeName) throws IOException {
    return new File(myBasedir, relativeName).getCanonicalPath();
  }

  /**
   * Keys are refPrefix plus the path relative to directory; files are placed under basedir plus
   * pathPrefix. Hidden entries and files that do not end in .js are skipped, and a missing
   * directory adds nothing.
   */
  private void listAll(File directory, String refPrefix, String pathPrefix, Map<String, File> target) throws IOException {
    File[] files = directory.listFiles();
    if (files == null) return;
    for (File file : files) {
      String name = file.getName();
      if (name.startsWith(".")) continue;
      String refName = refPrefix + name;
      if (file.isDirectory())
        listAll(file, refName + "/", pathPrefix + name + "/", target);
      else if (file.isFile() && name.endsWith(".js")) {
        File scriptFile = new File(myBasedir, pathPrefix + name);
        target.put(refName, scriptFile);
      }
    }
  }

  private void mkdirs(File dir) throws IOException {
    // Tries up to five times with one-second pauses; a path that exists but is a regular file
    // fails at once.
    for (int i = 0; i < 5; i++) {
      if (dir.exists() && !dir.isDirectory()) throw new IOException("dir " + dir + " is not a dir");
      if (dir.exists() || dir.mkdirs()) return;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // ignore
      }
    }
    throw new IOException("cannot create dir " + dir);
  }
}
