package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: two memos created inline in a structure, one edited; a memo's fields read back through /memo/info;
 * an edit that would change a memo's type refused; an unknown memo not found.
 */
class MemoResourceTest {
  /**
   * Sent as both the forest's and the items' version in every create and update below; the calls
   * rely on the server accepting it for the structure this test made.
   */
  private static final String VERSION = "{\"signature\":0,\"version\":0}";

  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * A new client per call; every call is made as admin over basic auth. A null body sends the
   * request with no body, whatever the method.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Starts the plug-in on the seed in this test's temporary home, licenses it, creates one
   * structure and returns its forest spec, such as {"structureId":5} for a Location ending in /5.
   */
  private String startWithStructure() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 leaves the choice to the launcher, so the URL is built from launcher.port() on each
    // call.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    // Waits up to 200 × 50 ms = 10 s and does not fail if the plug-in is still not running; the
    // calls after it fail instead.
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    // The licence is set only after start-up, and the licence manager's caches are cleared so that
    // it reads this licence.
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    return "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
  }

  /**
   * Inserts a new memo row at the forest's top level (under, after and before all 0) and returns
   * the digits of its item id. Fails the test unless the reply is 200 and carries that id.
   */
  private String createMemo(String spec, String values) throws Exception {
    HttpResponse<String> created = call("POST", "/item/create", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
      + "\"items\":{\"version\":" + VERSION + "},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-memo\",\"values\":" + values + "}}");
    assertEquals(200, created.statusCode(), created.body());
    Matcher id = Pattern.compile("\"itemId\":\"com.almworks.jira.structure:type-memo/(\\d+)\"").matcher(created.body());
    assertTrue(id.find(), created.body());
    return id.group(1);
  }

  /**
   * Returns the raw reply because the caller checks the success flag itself, including for an edit
   * that is refused.
   */
  private HttpResponse<String> updateMemo(String spec, String id, String values) throws Exception {
    return call("POST", "/item/update", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
      + "\"items\":{\"version\":" + VERSION + "},"
      + "\"item\":{\"itemId\":\"com.almworks.jira.structure:type-memo/" + id + "\",\"values\":" + values + "}}");
  }

  @Test
  void memosCreatedEditedAndRead() throws Exception {
    try {
      String spec = startWithStructure();
      String first = createMemo(spec, "{\"summary\":\"Call Ann\",\"description\":\"About the *logo*\",\"params\":{\"color\":\"red\"}}");
      String second = createMemo(spec, "{\"summary\":\"Book a room\"}");
      assertTrue(!first.equals(second), first);

      HttpResponse<String> edited = updateMemo(spec, first, "{\"summary\":\"Call Ann and Bob\"}");
      assertTrue(edited.body().contains("\"success\":true"), edited.body());
      // The refusal shows only as "success":false in the body; the status code is not checked.
      HttpResponse<String> refused = updateMemo(spec, second, "{\"params\":{\"memoType\":\"planningtask\"}}");
      assertTrue(refused.body().contains("\"success\":false"), refused.body());

      HttpResponse<String> info = call("GET", "/memo/info/" + first, null);
      assertEquals(200, info.statusCode(), info.body());
      assertTrue(info.body().contains("\"summary\":\"Call Ann and Bob\""), info.body());
      // The description's *logo* is rendered as <b>logo</b> inside a paragraph.
      assertTrue(info.body().contains("\"descriptionHtml\":\"<p>About the <b>logo</b></p>\""), info.body());
      assertTrue(info.body().contains("\"color\":\"red\""), info.body());
      assertTrue(info.body().contains("\"type\":\"memo\""), info.body());

      // No memo with this id is created in this test.
      assertEquals(404, call("GET", "/memo/info/999", null).statusCode());
    } finally {
      // Stopped even when an assertion fails; each test starts its own launcher.
      launcher.stop();
    }
  }

  // the fields of two memos as columns (GenericItemFieldsProvider, GenericItemHistoryBasedFieldsProvider); a field
  // that no memo has gives no value
  @Test
  void memoFieldsAsColumns() throws Exception {
    try {
      String spec = startWithStructure();
      createMemo(spec, "{\"summary\":\"Call Ann\",\"description\":\"About the *logo*\",\"params\":{\"assignee\":\"alice\"}}");
      createMemo(spec, "{\"summary\":\"Book a room\"}");
      String formula = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      // Rows in the formula read as rowId:depth:item. For "7:0:…,6:0:…" this gives 7 and 6, the
      // first two top-level rows.
      Matcher rows = Pattern.compile("\"formula\":\"(\\d+):0:[^,]*,(\\d+):0:").matcher(formula);
      assertTrue(rows.find(), formula);
      HttpResponse<String> cells = call("POST", "/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", "{\"forestSpec\":" + spec
        + ",\"rows\":[" + rows.group(1) + "," + rows.group(2) + "],\"attributes\":[{\"id\":\"summary\",\"format\":\"text\"},"
        + "{\"id\":\"description\",\"format\":\"html\"},{\"id\":\"assignee\",\"format\":\"html\"},{\"id\":\"creator\",\"format\":\"html\"},"
        + "{\"id\":\"created\",\"format\":\"time\"},{\"id\":\"updated\",\"format\":\"time\"},{\"id\":\"no-such-field\",\"format\":\"text\"}]}");
      assertEquals(200, cells.statusCode(), cells.body());
      JsonNode data = new ObjectMapper().readTree(cells.body()).at("/valuesUpdate/data");
      Map<String, JsonNode> values = new HashMap<>();
      // Columns keyed by attribute id; each column's values are keyed by row id.
      for (JsonNode column : data) values.put(column.at("/attribute/id").asText(), column.get("values"));
      // the second memo was put first
      String first = rows.group(2), second = rows.group(1);
      // path() gives a missing node, not null, for a row with no value, so an absent cell reads as
      // "" here and as isMissingNode() below.
      assertEquals("Call Ann", values.get("summary").path(first).asText());
      assertEquals("Book a room", values.get("summary").path(second).asText());
      assertEquals("<p>About the <b>logo</b></p>", values.get("description").path(first).asText());
      assertTrue(values.get("assignee").path(first).asText().contains("rel=\"alice\""), cells.body());
      assertTrue(values.get("assignee").path(second).isMissingNode(), cells.body());
      // read from each memo's history: created by admin (the avatar and the display name), not changed since
      String creator = values.get("creator").path(second).asText();
      // The & in the avatar URL comes back escaped as &amp; in the HTML value.
      assertTrue(creator.contains("/secure/useravatar?size=small&amp;ownerId=admin") && creator.endsWith("Ada Admin</span>"), creator);
      assertTrue(values.get("created").path(first).asLong() > 0, cells.body());
      // The second memo is never edited, so its updated time equals its created time.
      assertEquals(values.get("created").path(second).asLong(), values.get("updated").path(second).asLong());
      // The unknown attribute still gets a column, with an empty value map; get() would return
      // null if the column were left out.
      assertEquals(0, values.get("no-such-field").size(), cells.body());
    } finally {
      launcher.stop();
    }
  }
}
