package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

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

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: a new structure's forest loaded (empty, at its first version), polled for the changes since a version,
 * its copied rows in another structure mapped back to it; an update that does not name the version it was made from
 * refused. An issue added at the loaded version; rows moved and removed, a removal undone and redone through its
 * effect batch; a question asked (sub-tasks moved to another parent) and answered.
 */
class ForestResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  /** The plug-in started with the test's licence; the spec of a new structure. */
  private String startWithStructure() throws Exception {
    // The spec of the new structure, as {"structureId":N}.
    return startWithStructure("seed.json");
  }

  private String startWithStructure(String seed) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources", seed);
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    // Waits at most 200 × 50 ms = 10 s for the plug-in to run. The licence is then set and caches
    // cleared, so it is seen.
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    return newStructure("Plan");
  }

  private String newStructure(String name) throws Exception {
    String location = call("POST", "/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    // The structure id is the last segment of the Location header.
    return "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
  }

  private String latest(String spec) throws Exception {
    return call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
  }

  /** One action at the latest version; the answer must be a success. */
  private String update(String spec, String action) throws Exception {
    // The version is read just before each update, so every action is made from the current
    // forest.
    String version = find("(\"version\":\\{[^}]*\\})", latest(spec));
    HttpResponse<String> response = call("POST", "/forest/update", "{\"spec\":" + spec + "," + version + ",\"actions\":[" + action + "]}");
    assertEquals(200, response.statusCode(), response.body());
    assertTrue(response.body().contains("\"updateError\":null"), response.body());
    return response.body();
  }

  @Test
  void loadForestAndRefuseUpdateWithoutVersion() throws Exception {
    try {
      String spec = startWithStructure();
      HttpResponse<String> first = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null);
      String latest = first.body();
      // A new structure's forest has an empty formula.
      assertEquals("", find("\"formula\":\"([^\"]*)\"", latest), latest);
      assertTrue(latest.contains("\"version\":{\"signature\":"), latest);

      // an update must name the version it was made from
      String add = "\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100\",\"under\":0,\"after\":0,\"before\":0}]";
      // The same add with no version gives 400.
      HttpResponse<String> refused = call("POST", "/forest/update", "{\"spec\":" + spec + "," + add + "}");
      assertEquals(400, refused.statusCode(), refused.body());
      assertTrue(refused.body().contains("Version is required"), refused.body());

      // an issue added at the loaded version, then found at the end of the forest
      String version = find("(\"version\":\\{[^}]*\\})", latest);
      HttpResponse<String> added = call("POST", "/forest/update", "{\"spec\":" + spec + "," + version + "," + add + "}");
      assertEquals(200, added.statusCode(), added.body());
      assertTrue(added.body().contains("\"updateError\":null"), added.body());
      String loaded = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      // Only the ending is checked, because the row id is assigned by the server.
      assertTrue(find("\"formula\":\"([^\"]*)\"", loaded).endsWith(":0:10100"), loaded);
    } finally {
      launcher.stop();
    }
  }

  @Test
  void moveRemoveUndoRedo() throws Exception {
    try {
      String spec = startWithStructure();
      // The first of newRowIds is the real row id that replaced -1.
      long first = Long.parseLong(find("\"newRowIds\":\\[(\\d+)", update(spec, "{\"action\":\"add\",\"forest\":\"-1:0:10100\",\"under\":0,\"after\":0,\"before\":0}")));
      long second = Long.parseLong(find("\"newRowIds\":\\[(\\d+)", update(spec, "{\"action\":\"add\",\"forest\":\"-1:0:10101\",\"under\":0,\"after\":" + first + ",\"before\":0}")));
      // Rows are row:depth:item. For example, with rows 5 and 6 the formula is
      // "5:0:10100,6:0:10101".
      assertEquals(first + ":0:10100," + second + ":0:10101", find("\"formula\":\"([^\"]*)\"", latest(spec)));

      // Moved under the first row, the second drops to depth 1.
      update(spec, "{\"action\":\"move\",\"rowIds\":[" + second + "],\"under\":" + first + ",\"after\":0,\"before\":0}");
      String nested = first + ":0:10100," + second + ":1:10101";
      assertEquals(nested, find("\"formula\":\"([^\"]*)\"", latest(spec)));

      // The removal's answer lists its effect ids. The pattern expects exactly one.
      String removed = update(spec, "{\"action\":\"remove\",\"rowId\":" + second + "}");
      assertEquals(first + ":0:10100", find("\"formula\":\"([^\"]*)\"", latest(spec)));

      // the removal undone through its effect batch, then done again
      String undo = "{\"forest\":{\"spec\":" + spec + "},\"effectIds\":[" + find("\"undoEffects\":\\[(\\d+)\\]", removed) + "]}";
      HttpResponse<String> undone = call("POST", "/effect/undo", undo);
      assertEquals(200, undone.statusCode(), undone.body());
      assertEquals(nested, find("\"formula\":\"([^\"]*)\"", latest(spec)));
      // Redo removes the row again.
      HttpResponse<String> redone = call("POST", "/effect/redo", undo);
      assertEquals(200, redone.statusCode(), redone.body());
      assertEquals(first + ":0:10100", find("\"formula\":\"([^\"]*)\"", latest(spec)));

      // an undo must name the effects it undoes
      HttpResponse<String> refused = call("POST", "/effect/undo", "{\"forest\":{\"spec\":" + spec + "},\"effectIds\":[]}");
      assertEquals(400, refused.statusCode(), refused.body());
      assertTrue(refused.body().contains("Effect IDs are required"), refused.body());
    } finally {
      launcher.stop();
    }
  }

  @Test
  void pollGetsTheChangesSinceAVersionAndMappingLeadsCopiedRowsToTheirSource() throws Exception {
    try {
      String source = startWithStructure();
      // The version before the add, so the poll returns the add as an update.
      String since = find("(\\{\"signature\":[^}]*\\})", latest(source));
      String rows = find("\"newRowIds\":\\[([\\d,]+)\\]", update(source, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}"));
      HttpResponse<String> polled = call("POST", "/poll", "{\"forests\":[{\"spec\":" + source + ",\"version\":" + since + "}]}");
      assertEquals(200, polled.statusCode(), polled.body());
      // With rows 7 and 8, for example, the update is "a.0.0.7:0:10100,8:0:10101".
      assertTrue(polled.body().contains("\"updates\":\"a.0.0." + rows.replace(",", ":0:10100,") + ":0:10101\""), polled.body());

      // a mirror of the source: its rows are copies, which the mapping leads back to the source's rows
      String mirror = newStructure("Mirror");
      // A generator that inserts the source structure. The mirror's rows are generated copies with
      // their own row ids.
      call("POST", "/item/create", "{\"forest\":{\"spec\":" + mirror + "," + find("(\"version\":\\{[^}]*\\})", latest(mirror)) + "},"
        + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{},"
        + "\"item\":{\"type\":\"com.almworks.jira.structure:type-generator\",\"values\":{\"moduleKey\":"
        + "\"com.almworks.jira.structure:inserter-substructure\",\"params\":{\"forestSpec\":" + source + "}}}}");
      String mirrored = latest(mirror);
      // The copies in the order of their source rows.
      String copies = find("(\\d+):0:10100", mirrored) + "," + find("(\\d+):0:10101", mirrored);
      HttpResponse<String> mapped = call("POST", "/mapping", "{\"forestSpecs\":[" + source + "],\"rows\":[" + copies + "]}");
      // The mapping answers with the source row ids, in the order asked.
      assertTrue(mapped.body().contains("\"mappedRows\":[" + rows + "]"), copies + " " + mapped.body());
    } finally {
      launcher.stop();
    }
  }

  @Test
  void movingSubTasksToAnotherParentAsksToConfirm() throws Exception {
    try {
      // DES-1 with its sub-tasks DES-3 and DES-4 (shown by the sub-tasks extender), and DES-2
      String spec = startWithStructure("question-seed.json");
      // The sub-tasks extender puts DES-3 (10102) and DES-4 (10103) under DES-1.
      HttpResponse<String> extender = call("POST", "/item/create", "{\"forest\":{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest(spec)) + "},"
        + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,"
        + "\"parameters\":{},\"item\":{\"type\":\"com.almworks.jira.structure:type-generator\","
        + "\"values\":{\"moduleKey\":\"com.almworks.jira.structure:extender-subtasks\",\"params\":{}}}}");
      assertEquals(200, extender.statusCode(), extender.body());
      update(spec, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
      String forest = latest(spec);
      // Any depth is matched, since the extender adds its own rows.
      String des2 = find("(\\d+):\\d+:10101", forest);
      // The sub-task rows are moved under DES-2. The object is left without its closing brace, so
      // parameters can be appended.
      String move = "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):\\d+:10102", forest) + "," + find("(\\d+):\\d+:10103", forest)
        + "],\"under\":" + des2 + ",\"after\":0,\"before\":0";

      // two issues would change their parent: the user is asked first, and nothing changes
      HttpResponse<String> asked = call("POST", "/forest/update", "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", forest)
        + ",\"actions\":[" + move + "}]}");
      assertEquals(200, asked.statusCode(), asked.body());
      assertTrue(asked.body().contains("\"parameter\":\"0:Confirm\"") && asked.body().contains("\"successfulActions\":0")
        && asked.body().contains("This change affects 2 items."), asked.body());
      IssueManager issues = launcher.host().get(IssueManager.class);
      // DES-3 still has DES-1 as its parent.
      assertEquals(Long.valueOf(10100L), issues.getIssueObject(10102L).getParentId());

      // the answer: the same action, confirmed
      update(spec, move + ",\"parameters\":{\"0:Confirm\":true}}");
      assertEquals(Long.valueOf(10101L), issues.getIssueObject(10102L).getParentId());
      assertEquals(Long.valueOf(10101L), issues.getIssueObject(10103L).getParentId());
    } finally {
      launcher.stop();
    }
  }
}
