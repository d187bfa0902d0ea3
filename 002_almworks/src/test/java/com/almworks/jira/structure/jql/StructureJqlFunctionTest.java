package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: the host runs a clause {@code issue in structure(id, "S-JQL")} through the plug-in's JQL function
 * (a JQL filter of a generated structure keeps the issues it gives), checks it when a gadget's JQL is validated, and
 * the S-JQL troubleshooting resource checks a structure and query pair and captures the query's log.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StructureJqlFunctionTest {
  /**
   * This is the item type of generator rows. Its values name the generator module and its
   * parameters.
   */
  private static final String GENERATOR = "com.almworks.jira.structure:type-generator";
  @TempDir
  Path home;

  private Launcher launcher;
  private long tree;

  @BeforeAll
  void start() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/generator-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    // The licence is set after start, and then the licence manager's cache is cleared so that the
    // plug-in sees it.
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    // DES-1 > DES-2 > DES-4
    tree = createStructure("Tree");
    // Each entry is row:depth:item, and negative row ids are new rows. For example, -2:1:10101
    // puts DES-2 at depth 1 under DES-1.
    update(tree, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:1:10101,-3:2:10103\",\"under\":0,\"after\":0,\"before\":0}");
  }

  @AfterAll
  void stop() throws Exception {
    launcher.stop();
  }

  private HttpResponse<String> call(String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json");
    // A null body means GET; any body is sent as a POST of that JSON.
    request = json == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    // A missing match fails with the whole text as the message.
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static String encode(String text) {
    // URLEncoder writes a space as "+", which means a space only in form encoding. %20 is read as
    // a space anywhere in the URI.
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private long createStructure(String name) throws Exception {
    // The new id is the last segment of the Location header. With no header, the empty string
    // makes parseLong throw.
    String location = call("2.0/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
  }

  private String latest(long structureId) throws Exception {
    return call("2.0/forest/latest?s=" + encode("{\"structureId\":" + structureId + "}"), null).body();
  }

  private String version(long structureId) throws Exception {
    // [^}]* stops at the first closing brace, so this works only while the version object holds no
    // nested object.
    return find("(\"version\":\\{[^}]*\\})", latest(structureId));
  }

  private void update(long structureId, String action) throws Exception {
    // Each update carries the forest version read just before it.
    HttpResponse<String> response = call("2.0/forest/update", "{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId)
      + ",\"actions\":[" + action + "]}");
    assertEquals(200, response.statusCode(), response.body());
  }

  private void addGenerator(long structureId, String module, String params) throws Exception {
    // Row -100 is a new row. Its item is a generator whose module key and parameters JSON are
    // inlined as given.
    HttpResponse<String> response = call("2.0/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId) + "},"
      + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,"
      + "\"parameters\":{\"0:PrimaryGenerator\":0},"
      + "\"item\":{\"type\":\"" + GENERATOR + "\",\"values\":{\"moduleKey\":\"com.almworks.jira.structure:" + module + "\",\"params\":"
      + params + "}}}");
    assertEquals(200, response.statusCode(), response.body());
  }

  /** The issues of the forest's rows, as "depth:issue id". */
  private String issueRows(long structureId) throws Exception {
    StringBuilder rows = new StringBuilder();
    // Formula rows are row:depth:item, and the lookahead keeps only rows whose item is all digits
    // up to the comma. So "5:1:10101" gives "1:10101", and rows with other items are skipped.
    Matcher m = Pattern.compile("\\d+:(\\d+):(\\d+)(?=,|$)").matcher(find("\"formula\":\"([^\"]*)\"", latest(structureId)));
    while (m.find()) rows.append(rows.length() == 0 ? "" : " ").append(m.group(1)).append(':').append(m.group(2));
    return rows.toString();
  }

  @Test
  void jqlFilterKeepsTheIssuesTheFunctionGives() throws Exception {
    long found = createStructure("Found");
    addGenerator(found, "inserter-substructure", "{\"forestSpec\":{\"structureId\":" + tree + "}}");
    // The \\\" in the Java source becomes \" in the JSON and a plain quote in the JQL.
    addGenerator(found, "filter-jql", "{\"jql\":\"issue in structure(" + tree + ", \\\"child of DES-1\\\")\"}");
    // DES-4 is a grandchild of DES-1, so only DES-2 is found; the filter keeps DES-1 above it
    assertEquals("0:10100 1:10101", issueRows(found));
  }

  @Test
  void gadgetValidationChecksTheFunctionsQuery() throws Exception {
    String validate = "1.0/gadget/validate?viewId=1&numRows=10&filterType=jql&filterQuery=";
    String valid = call(validate + encode("issue in structure(" + tree + ", \"child of DES-1\")"), null).body();
    // A valid clause leaves no error on the filterQuery field.
    assertFalse(valid.contains("filterQuery"), valid);
    String unclosed = call(validate + encode("issue in structure(" + tree + ", \"child of (DES-1\")"), null).body();
    // 'child of (DES-1' is 15 characters long, so column 15 is its last: the query ends with the
    // bracket still open.
    assertTrue(unclosed.contains("{\"field\":\"filterQuery\",\"error\":\"The query ends too early at 'child of (DES-1' (line 1, column 15)"), unclosed);
  }

  @Test
  void searchDataOffersTheStructureFunction() throws Exception {
    URI uri = URI.create("http://localhost:" + launcher.port() + "/secure/StructureSearchData.jspa");
    String data = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Authorization", "Basic "
      + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(data.contains("{\"value\":\"structure()\",\"displayName\":\"structure()\",\"isList\":\"true\"}"), data);
    assertTrue(data.contains("\"value\":\"issuekey\""), data);
    String anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    // Without credentials, the search data carries the unavailable marker and does not offer the
    // function.
    assertTrue(anonymous.contains("structure-unavailable") && !anonymous.contains("structure()"), anonymous);
  }

  @Test
  void troubleshootingChecksTheQueryAndCapturesItsLog() throws Exception {
    String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port()
        + "/secure/StructuredJqlTroubleshooting.jspa")).header("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(page.contains("sjqlTroubleshooting/logs"), page);

    String pair = "structure=" + tree + "&query=";
    assertEquals(200, call("1.0/sjqlTroubleshooting/check?" + pair + encode("child of DES-1"), null).statusCode());
    HttpResponse<String> unclosed = call("1.0/sjqlTroubleshooting/check?" + pair + encode("child of (DES-1"), null);
    // A query that does not parse is refused with 400.
    assertEquals(400, unclosed.statusCode());
    assertTrue(unclosed.body().contains("The query ends too early at 'child of (DES-1'"), unclosed.body());

    // The %m%n pattern writes each message followed by a line break, so the check below can match
    // a message's text.
    HttpResponse<byte[]> logs = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port()
        + "/rest/structure/1.0/sjqlTroubleshooting/logs?" + pair + encode("child of DES-1") + "&includeRelOutput=true&messagePattern=" + encode("%m%n")))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
      HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, logs.statusCode());
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(logs.body()))) {
      // The logs come as a zip whose first entry is the troubleshooting log.
      assertEquals("S-JQL_Troubleshooting.log", zip.getNextEntry().getName());
      String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(log.contains("Running Structure query {child of DES-1} for structure #" + tree), log);
    }
  }
}
