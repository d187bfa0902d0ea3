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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Over HTTP as the browser asks for cells: a structure of seed issues (DES-1 with DES-2 and DES-10 under it,
 * DES-2 again under DES-10, OPS-1 beside DES-1), its columns subscribed to and their values read for the rows: structural and issue attributes,
 * a sum over the children and row numbers down the hierarchy, a formula column, a saved formula column; an unknown attribute
 * and a formula that does not parse answer as errors.
 */
class AttributeValuesRestTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static Path home;
  private static Launcher launcher;
  /** The rows of DES-1, DES-2, DES-10, DES-2 (again), OPS-1. */
  private static final List<Long> rows = new ArrayList<>();
  private static String forestSpec;

  @BeforeAll
  static void structureOfSeedIssues() throws Exception {
    home = Files.createTempDirectory("attribute-values");
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    // The licence is in place before the launcher starts; its caches are still cleared once the
    // plugin runs.
    licences.setLicense(StructureResourceTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/host-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();

    String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    forestSpec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
    JsonNode latest = json(call("GET", "/forest/latest?s=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8), null));
    // seed issue ids in seed order from 10100: DES-1, DES-2, DES-10, OPS-1
    String add = "{\"spec\":" + forestSpec + ",\"version\":" + latest.get("version") + ",\"actions\":[{\"action\":\"add\","
      + "\"forest\":\"-1:0:10100,-2:1:10101,-3:1:10102,-4:2:10101,-5:0:10103\",\"under\":0,\"after\":0,\"before\":0}]}";
    // The negative row ids in the add formula are temporary; the server assigns real ones, read
    // back from the latest forest below.
    HttpResponse<String> added = call("POST", "/forest/update", add);
    assertEquals(200, added.statusCode(), added.body());
    String formula = json(call("GET", "/forest/latest?s=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8), null))
      .get("formula").asText();
    // Row ids kept in forest order: indexes 0..4 in every test mean DES-1, DES-2, DES-10, DES-2
    // (again), OPS-1.
    for (String row : formula.split(",")) rows.add(Long.parseLong(row.split(":")[0]));
    assertEquals(5, rows.size(), formula);
  }

  @AfterAll
  static void stop() throws Exception {
    if (launcher != null) launcher.stop();
  }

  /** The subscription's first values update for the attributes (the browser's first poll). */
  private static JsonNode subscribe(String attributes) throws Exception {
    // List.toString writes "[a, b, ...]", which is also a valid JSON array of the row ids.
    String window = "{\"forestSpec\":" + forestSpec + ",\"attributes\":[" + attributes + "],\"rows\":" + rows + "}";
    // valuesUpdate=true puts the first values into the creation answer; valuesTimeout is the wait
    // for them, in ms.
    HttpResponse<String> created = call("POST", "/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", window);
    assertEquals(200, created.statusCode(), created.body());
    JsonNode update = json(created).get("valuesUpdate");
    return update;
  }

  /** The values of the attribute with this id and format, by row. */
  private static JsonNode values(JsonNode update, String id, String format) {
    return data(update, id, format).get("values");
  }

  /** The rows without a value of the attribute. */
  private static JsonNode emptyRows(JsonNode update, String id, String format) {
    return data(update, id, format).get("emptyValueRows");
  }

  /**
   * The first entry with this id and format: one attribute id asked in several formats (priority)
   * is told apart by its format.
   */
  private static JsonNode data(JsonNode update, String id, String format) {
    for (JsonNode data : update.get("data")) {
      JsonNode attribute = data.get("attribute");
      if (attribute.get("id").asText().equals(id) && attribute.get("format").asText().equals(format)) return data;
    }
    // Lists the whole update, so a failure shows what the subscription did return.
    throw new AssertionError(id + ":" + format + " not in " + update);
  }

  /**
   * Null when the row has no entry at all, unlike "" for a value that is present but empty.
   */
  private static String value(JsonNode values, int row) {
    JsonNode v = values.get(String.valueOf(rows.get(row)));
    return v == null ? null : v.asText();
  }

  @Test
  void cellValuesOfIssueRows() throws Exception {
    JsonNode update = subscribe("{\"id\":\"depth\",\"format\":\"number\"},{\"id\":\"issueid\",\"format\":\"number\"},"
      + "{\"id\":\"count\",\"format\":\"number\"},{\"id\":\"seq\",\"format\":\"text\"},{\"id\":\"no-such-attribute\",\"format\":\"text\"}");
    assertTrue(update.get("full").asBoolean(), update.toString());
    JsonNode depth = values(update, "depth", "number");
    // Depth counts from 1 at the top; DES-10 sits at 2.
    assertEquals("1", value(depth, 0));
    assertEquals("2", value(depth, 2));
    assertEquals("10102", value(values(update, "issueid", "number"), 2));
    // Three rows under DES-1: DES-2, DES-10 and DES-2 again.
    assertEquals("3", value(values(update, "count", "number"), 0));
    // row numbers passed down the hierarchy (a propagate loader)
    JsonNode seq = values(update, "seq", "text");
    // DES-1 is 1; its children are 1.1 and 1.2; DES-2 under DES-10 is 1.2.1; OPS-1 is 2.
    assertEquals("1|1.1|1.2|1.2.1|2", value(seq, 0) + "|" + value(seq, 1) + "|" + value(seq, 2) + "|" + value(seq, 3) + "|" + value(seq, 4));
    // no provider loads it: no value in any row, the other columns load
    assertEquals(0, values(update, "no-such-attribute", "text").size());
    assertEquals(rows.size(), emptyRows(update, "no-such-attribute", "text").size());

    // the browser's next poll, from the version it has: nothing changed, no value sent again
    JsonNode version = update.get("version");
    JsonNode next = json(call("GET", "/attribute/subscription/" + update.get("id") + "?valuesUpdate=true&valuesTimeout=5000&signature="
      + version.get("signature") + "&version=" + version.get("version"), null)).get("valuesUpdate");
    // Asked from the version just received: not a full update, and every data entry is empty.
    assertEquals(false, next.get("full").asBoolean(), next.toString());
    for (JsonNode data : next.get("data")) assertEquals(0, data.get("values").size(), next.toString());
  }

  // the summary in HTML (converted from its text, a row value over an item value) is polled as the text is: nothing
  // changed, the poll sends no value and keeps the version; one issue's summary changed, that issue's row only
  @Test
  void summaryHtmlPolledForChanges() throws Exception {
    JsonNode update = subscribe("{\"id\":\"key\",\"format\":\"html\"},{\"id\":\"summary\",\"format\":\"html\"}");
    // Nothing changed: the poll waits out its 3000 ms and returns the same version.
    JsonNode next = poll(update.get("id").asText(), update.get("version"), 3000);
    assertEquals(update.get("version"), next.get("version"), next.toString());
    for (JsonNode data : next.get("data")) assertEquals(0, data.get("values").size(), next.toString());
    // alice may edit DES issues: DES-10 renamed (from a structure of her own), then named back
    String location = call("alice", "POST", "/structure", "{\"name\":\"Desk\"}").headers().firstValue("Location").orElse("");
    String item = "{\"forest\":{\"spec\":{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "},\"version\":{\"signature\":0,\"version\":0}},\"items\":{\"version\":"
      + "{\"signature\":0,\"version\":0}},\"item\":{\"itemId\":\"com.almworks.jira.structure:type-issue/10102\",\"values\":{\"summary\":\"";
    // The ampersand shows the HTML is converted from text: it comes back escaped as &amp;.
    HttpResponse<String> edited = call("alice", "POST", "/item/update", item + "Fonts &\"}}}");
    assertTrue(edited.body().contains("\"success\":true"), edited.body());
    try {
      next = poll(update.get("id").asText(), next.get("version"), 3000);
      // Only DES-10's row (index 2, its one row) is sent, and only the summary column.
      assertEquals("{\"" + rows.get(2) + "\":\"Fonts &amp;\"}", values(next, "summary", "html").toString(), next.toString());
      for (JsonNode data : next.get("data")) assertEquals("summary", data.at("/attribute/id").asText(), next.toString());
      JsonNode after = poll(update.get("id").asText(), next.get("version"), 3000);
      assertEquals(next.get("version"), after.get("version"), after.toString());
    } finally {
      // DES-10 is named back to "Fonts" even on failure: the JOIN test expects that summary.
      call("alice", "POST", "/item/update", item + "Fonts\"}}}");
    }
  }

  private static JsonNode poll(String id, JsonNode version, int timeout) throws Exception {
    return json(call("GET", "/attribute/subscription/" + id + "?valuesUpdate=true&valuesTimeout=" + timeout + "&signature="
      + version.get("signature") + "&version=" + version.get("version"), null)).get("valuesUpdate");
  }

  // the issue field columns (summary and key as the browser asks for them, in HTML; status as its id)
  @Test
  void issueFieldColumns() throws Exception {
    JsonNode update = subscribe("{\"id\":\"summary\",\"format\":\"html\"},{\"id\":\"key\",\"format\":\"html\"},"
      + "{\"id\":\"status\",\"format\":\"text\"},{\"id\":\"project\",\"format\":\"number\"},{\"id\":\"displayable\",\"format\":\"text\"},"
      + "{\"id\":\"icon\",\"format\":\"html\"},{\"id\":\"project.icon\",\"format\":\"html\"}");
    assertEquals("Logo", value(values(update, "summary", "html"), 0));
    assertEquals("Servers", value(values(update, "summary", "html"), 4));
    assertEquals("DES-1", value(values(update, "key", "html"), 0));
    assertEquals("OPS-1", value(values(update, "key", "html"), 4));
    // The status as text is its id.
    assertEquals("6", value(values(update, "status", "text"), 0));
    assertEquals("10001", value(values(update, "project", "number"), 4));
    // the item as messages and errors name it (ItemResource, effect records)
    assertEquals("issue DES-1 (Logo)", value(values(update, "displayable", "text"), 0));
    assertEquals("issue OPS-1 (Servers)", value(values(update, "displayable", "text"), 4));
    // icons (the Gantt's search and resources ask for icon): the issue's project avatar; the host's issue types have no icon
    assertTrue(value(values(update, "project.icon", "html"), 4).contains("/secure/projectavatar?pid=10001&"), update.toString());
    // Present but empty: the issue type has no icon, so the value is "", not null.
    assertEquals("", value(values(update, "icon", "html"), 0));

    // summary as text; priority by name, item and in HTML; the description as written and rendered; the time created
    update = subscribe("{\"id\":\"summary\",\"format\":\"text\"},{\"id\":\"priority\",\"format\":\"text\"},"
      + "{\"id\":\"priority\",\"format\":\"id\"},{\"id\":\"priority\",\"format\":\"html\"},{\"id\":\"description\",\"format\":\"text\"},"
      + "{\"id\":\"description\",\"format\":\"html\"},{\"id\":\"created\",\"format\":\"time\"}");
    assertEquals("Logo", value(values(update, "summary", "text"), 0));
    assertEquals("Critical", value(values(update, "priority", "text"), 0));
    // DES-2 has no priority: no entry for its row.
    assertEquals(null, value(values(update, "priority", "text"), 1));
    assertTrue(values(update, "priority", "id").toString().contains("priority"), update.toString());
    assertEquals("Critical", value(values(update, "priority", "html"), 0));
    assertEquals("A *bold* <logo>", value(values(update, "description", "text"), 0));
    // Rendered: *bold* becomes <b>, and the angle brackets are escaped.
    assertEquals("<p>A <b>bold</b> &lt;logo&gt;</p>", value(values(update, "description", "html"), 0));
    assertEquals("1767225600000", value(values(update, "created", "time"), 0));
  }

  // a custom field column (the seed's number field "Story Points", 10200, set on DES-1 and DES-2); a field id the
  // host does not have gives no value
  @Test
  void customFieldColumn() throws Exception {
    JsonNode update = subscribe("{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10200}},"
      + "{\"id\":\"customfield\",\"format\":\"text\",\"params\":{\"fieldId\":99999}}");
    JsonNode points = values(update, "customfield", "number");
    // Number values read as doubles.
    assertEquals(5.0, points.get(String.valueOf(rows.get(0))).asDouble());
    assertEquals(3.0, points.get(String.valueOf(rows.get(1))).asDouble());
    assertEquals(null, value(points, 2));
    assertEquals(0, values(update, "customfield", "text").size());
    // the field's value passed down to a row without one (DES-10 under DES-1); a top row without one has none
    JsonNode inherited = values(subscribe("{\"id\":\"inherit\",\"format\":\"number\",\"params\":{\"attribute\":"
      + "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10200}}}}"), "inherit", "number");
    // DES-10 (row 2) has no points and takes DES-1's 5; row 3 is DES-2, which keeps its own 3;
    // OPS-1 is top level with none.
    assertEquals(5.0, inherited.get(String.valueOf(rows.get(2))).asDouble());
    assertEquals(3.0, inherited.get(String.valueOf(rows.get(3))).asDouble());
    assertEquals(null, value(inherited, 4));
  }

  @Test
  void timeAndHistoryAttributes() throws Exception {
    // DES-1: created 2026-01-01 in Open, Open -> Done on 2026-01-03 (seed history)
    JsonNode update = subscribe("{\"id\":\"timeinstatus\",\"format\":\"duration\",\"params\":{\"statuses\":[\"status:1\"]}},"
      + "{\"id\":\"transition-date\",\"format\":\"time\",\"params\":{\"status\":\"done\"}},"
      + "{\"id\":\"transition-date\",\"format\":\"time\",\"params\":{\"status\":\"No such status\"}},"
      + "{\"id\":\"expr\",\"format\":\"number\",\"params\":{\"formula\":\"SIZE(h)\",\"variables\":{\"h\":{\"id\":\"history\",\"format\":\"text\"}}}}");
    // Two days in Open: 2 × 24 × 3600 × 1000 = 172800000 ms.
    assertEquals(String.valueOf(2 * 24 * 3600 * 1000L), value(values(update, "timeinstatus", "duration"), 0));
    for (JsonNode data : update.get("data")) {
      if (!data.at("/attribute/id").asText().equals("transition-date")) continue;
      // the last move into Done; a status the host does not know gives no loader: no value
      boolean known = data.at("/attribute/params/status").asText().equals("done");
      // The seed's Done transition time in ms for DES-1; the unknown status gives no entry.
      assertEquals(known ? "1767398400000" : null, value(data.get("values"), 0), data.toString());
    }
    // the history as a formula's variable: one change of DES-1, none of DES-2
    JsonNode changes = values(update, "expr", "number");
    assertEquals("1", value(changes, 0));
    assertEquals("0", value(changes, 1));
  }

  @Test
  void sumOverChildren() throws Exception {
    JsonNode update = subscribe("{\"id\":\"sum\",\"format\":\"number\",\"params\":{\"attribute\":{\"id\":\"depth\",\"format\":\"number\"}}},"
      + "{\"id\":\"sum\",\"format\":\"number\",\"params\":{\"distinct\":true,\"attribute\":{\"id\":\"issueid\",\"format\":\"number\"}}}");
    for (JsonNode data : update.get("data")) {
      JsonNode sum = data.get("values");
      if (data.at("/attribute/params/distinct").asBoolean()) {
        // each issue once: DES-1 + DES-2 + DES-10, the second DES-2 not again
        assertEquals("30303", value(sum, 0), data.toString());
      } else {
        // DES-1 1 + DES-2 2 + DES-10 2 + DES-2 3; OPS-1 alone
        assertEquals("8", value(sum, 0), data.toString());
        // OPS-1 has no children: its own depth, 1.
        assertEquals("1", value(sum, 4), data.toString());
      }
    }
  }

  @Test
  void formulaColumn() throws Exception {
    JsonNode update = subscribe("{\"id\":\"expr\",\"format\":\"number\",\"params\":{\"formula\":\"IF(level > 1; id - 10000; 0)\","
      + "\"variables\":{\"level\":{\"id\":\"depth\",\"format\":\"number\"},\"id\":{\"id\":\"issueid\",\"format\":\"number\"}}}},"
      + "{\"id\":\"expr\",\"format\":\"text\",\"params\":{\"formula\":\"1 + (2\"}},"
      + "{\"id\":\"expr\",\"format\":\"duration\",\"params\":{\"formula\":\"SUM#all{level}\",\"variables\":{\"level\":{\"id\":\"depth\",\"format\":\"number\"}}}}");
    JsonNode formula = values(update, "expr", "number");
    // DES-1 has level 1, which is not > 1, so 0; DES-2 has level 2, so 10101 - 10000 = 101.
    assertEquals("0", value(formula, 0));
    assertEquals("101", value(formula, 1));
    // a formula that does not parse evaluates to its error: no value in any row
    assertEquals(0, values(update, "expr", "text").size());
    assertEquals(rows.size(), emptyRows(update, "expr", "text").size());
    // an aggregation in a formula: the sum of the depth over DES-1's subtree, every row (#all: not distinct)
    assertEquals("8", value(values(update, "expr", "duration"), 0), update.toString());
  }

  // JOIN# over the rows of a tree type (the inner values read as one list); an unknown modifier fails the formula
  @Test
  void joinOverTreeTypes() throws Exception {
    // Answers are matched back to their formulas by text, since the order of the data entries is
    // not relied on.
    String[] formulas = {"JOIN#children{s}", "JOIN#subtree{s}", "JOIN#ancestors#separator='/'{s}", "JOIN#nosuch{s}"};
    StringBuilder columns = new StringBuilder();
    for (String f : formulas) {
      columns.append(columns.length() == 0 ? "" : ",").append("{\"id\":\"expr\",\"format\":\"text\",\"params\":{\"formula\":\"")
        .append(f).append("\",\"variables\":{\"s\":{\"id\":\"summary\",\"format\":\"html\"}}}}");
    }
    JsonNode[] byFormula = new JsonNode[formulas.length];
    for (JsonNode data : subscribe(columns.toString()).get("data")) {
      // A formula text not in the list gives index -1, and the store into the array throws.
      byFormula[List.of(formulas).indexOf(data.at("/attribute/params/formula").asText())] = data;
    }
    JsonNode children = byFormula[0].get("values");
    // DES-1's children are Colours (DES-2) and Fonts (DES-10); DES-10's only child is Colours;
    // DES-2 at row 1 has none.
    assertEquals("Colours, Fonts", value(children, 0), byFormula[0].toString());
    assertEquals("Colours", value(children, 2));
    assertEquals(null, value(children, 1));
    // the row, then its descendants in forest order; a row without children alone
    assertEquals("Logo(Colours, Fonts, Colours)", value(byFormula[1].get("values"), 0));
    assertEquals("Servers", value(byFormula[1].get("values"), 4));
    // from the top-level row down to the row itself
    assertEquals("Logo/Fonts/Colours", value(byFormula[2].get("values"), 3), byFormula[2].toString());
    assertEquals(0, byFormula[3].get("values").size());
    // The unknown modifier #nosuch: every row ends up among the empty rows.
    assertEquals(rows.size(), byFormula[3].get("emptyValueRows").size());
  }

  // SUM (#all: every row) over the children, the leaves, the descendants; MAX and MIN over the subtree or the
  // children. x is 1, 3, 5 for DES-1, DES-2, DES-10: DES-1 has the children 3 and 5, and 3 again under DES-10
  @Test
  void aggregationsOverTreeTypes() throws Exception {
    String[] formulas = {"SUM#all#children{x}", "SUM#all#leaves{x}", "SUM#all#strict{x}", "COUNT#all#children{x}", "MAX{x}", "MIN{x}",
      "MAX#children{x}"};
    StringBuilder columns = new StringBuilder();
    for (String f : formulas) {
      columns.append(columns.length() == 0 ? "" : ",").append("{\"id\":\"expr\",\"format\":\"number\",\"params\":{\"formula\":\"")
        .append(f.replace("x", "(id - 10100) * 2 + 1")).append("\",\"variables\":{\"id\":{\"id\":\"issueid\",\"format\":\"number\"}}}}");
    }
    String[] top = new String[formulas.length];
    JsonNode update = subscribe(columns.toString());
    for (JsonNode data : update.get("data")) {
      // The reverse replacement gives back the formula's index in the list.
      int f = List.of(formulas).indexOf(data.at("/attribute/params/formula").asText().replace("(id - 10100) * 2 + 1", "x"));
      top[f] = value(data.get("values"), 0);
      // MAX#children at DES-10 (row 2): its only child, DES-2, gives 3.
      if (f == 6) assertEquals("3", value(data.get("values"), 2), data.toString());
    }
    // For DES-1: children 3+5 = 8; leaves 3+3 = 6; strict descendants 3+5+3 = 11; 2 children; max
    // 5 and min 1 over the subtree, self included; max of the children 5.
    assertEquals(List.of("8", "6", "11", "2", "5", "1", "5"), List.of(top), update.toString());
  }

  @Test
  void savedFormulaColumn() throws Exception {
    HttpResponse<String> created = call("POST", "/saved-column/stored/user",
      "{\"name\":\"Twice\",\"type\":\"formula\",\"parameters\":{\"formula\":\"2 * depth\"}}");
    assertEquals(200, created.statusCode(), created.body());
    HttpResponse<String> list = call("GET", "/saved-column/stored/user", null);
    assertTrue(list.body().contains("Twice"), list.body());
    // An unknown column source is refused with 400.
    HttpResponse<String> unknown = call("POST", "/saved-column/no-such-source/user", "{\"name\":\"X\",\"type\":\"formula\"}");
    assertEquals(400, unknown.statusCode(), unknown.body());
  }

  private static JsonNode json(HttpResponse<String> response) throws Exception {
    return JSON.readTree(response.body());
  }

  private static HttpResponse<String> call(String method, String path, String json) throws Exception {
    return call("admin", method, path, json);
  }

  /**
   * Basic credentials use the user name as its own password; a null body sends no body at all.
   */
  private static HttpResponse<String> call(String user, String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
