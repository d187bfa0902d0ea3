package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.properties.IssuePropertyService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The portfolio children extender over HTTP with the host's roadmaps add-on (the launcher's stand-in, seed
 * {@code roadmaps-seed.json}): initiatives DES-1 (10100) and DES-2 (10101); epics DES-3 (10102) and DES-4 (10103)
 * with parent DES-1, DES-5 (10104) with parent DES-2; story DES-6 (10105) with parent DES-1, a link the hierarchy
 * does not allow (a story's parent is an epic).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PortfolioChildrenExtenderTest extends ServedForestSupport {

  @BeforeAll
  void start() throws Exception {
    startLicensed("src/test/resources/roadmaps-seed.json", "portfolio-children");
  }

  // the initiatives' epics under them (the story, not allowed under an initiative, left out); DES-4 dragged under
  // DES-2 gets DES-2 as its parent link; an epic dropped under an epic (no valid parent) is refused; with the add-on
  // off, the extender adds nothing
  @Test
  void portfolioChildrenUnderTheirParentsAndAMoveSetsTheParent() throws Exception {
    long plan = createStructure("portfolio");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Initiative\",\"limit\":1000}");
    addGenerator(plan, "extender-portfolio-children", "{}");
    // Rows as depth:issue id. The story 10105 does not appear, since an initiative may not hold a
    // story.
    assertEquals("0:10100 1:10102 1:10103 0:10101 1:10104", rows(plan));
    String forest = latest(plan);
    // Row ids differ for each structure, so the rows to move are read from the latest forest.
    String moved = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10103", forest) + "],\"under\":"
      + find("(\\d+):0:10101", forest) + ",\"after\":0,\"before\":0}");
    assertTrue(moved.contains("\"successfulActions\":1"), moved);
    assertEquals("0:10100 1:10102 0:10101 1:10103 1:10104", rows(plan));
    // The move is written to the issue's "jpo-issue-properties" property as the new parent id.
    assertEquals("{\"parent_id\":\"10101\"}", launcher.host().get(IssuePropertyService.class)
      .getProperty(null, 10103L, "jpo-issue-properties").getEntityProperty().getOrNull().getValue());
    // Read again, because the move changed the forest's version.
    forest = latest(plan);
    String refused = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10104", forest) + "],\"under\":"
      + find("(\\d+):1:10102", forest) + ",\"after\":0,\"before\":0}");
    // A refused move reports 0 successful actions and leaves the rows as they were.
    assertTrue(refused.contains("\"successfulActions\":0") && refused.contains("The hierarchy does not allow this parent"), refused);
    assertEquals("0:10100 1:10102 0:10101 1:10103 1:10104", rows(plan));

    // the add-on turned off by the administrator: the extender is unavailable and extends nothing
    HttpRequest off = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/plugins/1.0/com.atlassian.jpo-key"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"enabled\": false}")).build();
    assertEquals(200, HttpClient.newHttpClient().send(off, HttpResponse.BodyHandlers.ofString()).statusCode());
    long without = createStructure("without the add-on");
    addGenerator(without, "inserter-jql", "{\"jql\":\"issuetype = Initiative\",\"limit\":1000}");
    addGenerator(without, "extender-portfolio-children", "{}");
    // Only the inserter's initiatives are shown.
    assertEquals("0:10100 0:10101", rows(without));
  }

  /**
   * Adds a generator row of this module at the top. The version is read fresh each time, so
   * repeated adds do not reuse a stale one. The reply is returned unchecked.
   */
  private String addGenerator(long structureId, String module, String params) throws Exception {
    return call("/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId) + "},"
      + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,"
      + "\"parameters\":{\"0:PrimaryGenerator\":0},"
      + "\"item\":{\"type\":\"" + GENERATOR + "\",\"values\":{\"moduleKey\":\"com.almworks.jira.structure:" + module + "\",\"params\":"
      + params + "}}}").body();
  }

  /** The forest's rows as "depth:item", generator rows left out, an issue by its id, another item by its type's name. */
  private String rows(long structureId) throws Exception {
    // Each formula entry reads as rowId:depth:item, for example "8:1:10102" → "1:10102". An empty
    // formula is skipped because "".split gives one empty entry, which has no parts[2].
    String latest = latest(structureId);
    StringBuilder rows = new StringBuilder();
    String formula = find("\"formula\":\"([^\"]*)\"", latest);
    for (String row : formula.isEmpty() ? new String[0] : formula.split(",")) {
      String[] parts = row.split(":");
      String item = parts[2];
      int slash = item.indexOf('/');
      // Issues carry no slash and are kept as their id. Other items are typeKey/id, and the type
      // key is looked up in the reply's map of types.
      if (slash > 0) {
        String type = find("\"" + item.substring(0, slash) + "\":\"[^\"]*:type-([^\"]*)\"", latest);
        if (type.equals("generator")) continue;
        item = type + item.substring(slash);
      }
      rows.append(rows.length() == 0 ? "" : " ").append(parts[1]).append(':').append(item);
    }
    return rows.toString();
  }
}
