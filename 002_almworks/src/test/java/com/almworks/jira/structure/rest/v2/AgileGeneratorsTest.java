package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.greenhopper.service.issuelink.EpicService;
import com.atlassian.greenhopper.service.issuelink.IssueLinkRequest;
import com.atlassian.greenhopper.service.issuelink.IssueUnlinkRequest;
import com.atlassian.jira.issue.IssueManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The agile generators over HTTP with the host's agile add-on (the launcher's stand-in, seed
 * {@code agile-seed.json}): DES-1 (10100, in closed Sprint 1), DES-2 (10101, in active Sprint 2), DES-4 (10103, in no
 * sprint) are tasks; DES-5 (10104, epic "Branding" of DES-1 and DES-2) and DES-6 (10105, epic "Website") are epics.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgileGeneratorsTest extends ServedForestSupport {

  @BeforeAll
  void start() throws Exception {
    startLicensed("src/test/resources/agile-seed.json", "agile-generators");
  }

  // issues grouped by sprint; a structure of those rows with the sprint filter hiding the closed sprint; the
  // filter's dialog with no sprint state chosen refused. DES-4 dropped after DES-2 in the active sprint's group (as the
  // browser sends it): the agile add-on puts it there
  @Test
  void sprintFilterHidesClosedSprintsAndAMoveChangesTheSprint() throws Exception {
    long sprints = createStructure("Sprints");
    addGenerator(sprints, "inserter-jql", "{\"jql\":\"issuetype = Task\",\"limit\":1000}");
    addGenerator(sprints, "grouper-sprint", "{}");
    // The no-sprint group's folder item as rows() prints it: a URL-encoded i18n key ("%3A" is
    // ":").
    String noSprint = "folder//i18n%3As.grouper.sprint.no-sprint";
    // The active sprint 2 comes before the closed sprint 1; issues in no sprint go last in their
    // own group.
    assertEquals("0:sprint/2 1:10101 0:sprint/1 1:10100 0:" + noSprint + " 1:10103", rows(sprints));

    long plan = createStructure("sprints");
    addGenerator(plan, "inserter-substructure", "{\"forestSpec\":{\"structureId\":" + sprints + "}}");
    // The sprint filter's generator id, from the item id the create answer returns; the edit
    // dialog below is opened by it.
    String filter = find("\"itemId\":\"[^\"]*/(\\d+)\"", addGenerator(plan, "filter-sprint", "{\"active\":true,\"future\":true,\"backlog\":true,\"level\":1}"));
    assertEquals("0:sprint/2 1:10101 0:" + noSprint + " 1:10103", rows(plan));
    assertTrue(call("/generator", null).body().contains("com.almworks.jira.structure:filter-sprint"));
    // not one state: the dialog's form is refused, the filter stays
    String dialog = page("StructureGeneratorEdit.jspa?generatorId=" + filter);
    String token = find("name=\"atl_token\" value=\"([^\"]+)\"", dialog);
    // All four sprint states false: at least one must be chosen.
    HttpResponse<String> refused = post("StructureGeneratorEdit!apply.jspa", "atl_token=" + token + "&generatorId=" + filter
      + "&execute=true&inline=true&active=false&future=false&closed=false&backlog=false");
    // An accepted dialog answers with X-Atlassian-Dialog-Control; without it the form came back
    // with its error, and the rows below are unchanged.
    assertTrue(refused.headers().firstValue("X-Atlassian-Dialog-Control").isEmpty(), refused.body());
    assertEquals("0:sprint/2 1:10101 0:" + noSprint + " 1:10103", rows(plan));

    String forest = latest(sprints);
    // The sprint type's numeric key in the forest answer; a sprint row's item is "key/sprintId",
    // so the active sprint's row is "key/2".
    String sprintType = find("\"(\\d+)\":\"com.almworks.jira.structure:type-sprint\"", forest);
    // Row ids from the latest forest: DES-4 moved under the sprint 2 group, after DES-2, with no
    // row before it (0).
    String moved = update(sprints, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10103", forest) + "],\"under\":"
      + find("(\\d+):0:" + sprintType + "/2", forest) + ",\"after\":" + find("(\\d+):1:10101", forest) + ",\"before\":0}");
    assertTrue(moved.contains("\"successfulActions\":1"), moved);
    assertEquals("0:sprint/2 1:10101 1:10103 0:sprint/1 1:10100", rows(sprints));
  }

  // tasks grouped under their epics; DES-4 dropped after DES-2 in the epic's group gets that epic; a rank field
  // that is none groups nothing
  @Test
  void epicGrouperGroupsByEpicAndAMoveSetsTheEpic() throws Exception {
    long plan = createStructure("epics");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\",\"limit\":1000}");
    // Rank field 10402 groups nothing: the tasks stay flat at depth 0.
    String grouper = find("\"itemId\":\"[^\"]*/(\\d+)\"", addGenerator(plan, "grouper-agile-epic", "{\"rankFieldId\":10402}"));
    assertEquals("0:10100 0:10101 0:10103", rows(plan));
    // The generator's own row ("typeKey/generatorId" at depth 0) removed, so only the grouper
    // added next shapes the forest.
    update(plan, "{\"action\":\"remove\",\"rowIds\":[" + find("(\\d+):0:\\d+/" + grouper, latest(plan)) + "]}");
    addGenerator(plan, "grouper-agile-epic", "{\"rankFieldId\":10403}");
    // DES-1 and DES-2 under their epic DES-5; DES-4 in the no-epic group.
    assertEquals("0:10104 1:10100 1:10101 0:folder//i18n%3As.grouper.agileepic.no-epic 1:10103", rows(plan));
    String forest = latest(plan);
    String moved = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10103", forest) + "],\"under\":"
      + find("(\\d+):0:10104", forest) + ",\"after\":" + find("(\\d+):1:10101", forest) + ",\"before\":0}");
    assertTrue(moved.contains("\"successfulActions\":1"), moved);
    assertEquals("0:10104 1:10100 1:10101 1:10103", rows(plan));
    // DES-4 back in no epic, for the other tests
    launcher.plugins().getPlugin("com.pyxis.greenhopper.jira").component(EpicService.class)
      .removeEpicFromIssues(IssueUnlinkRequest.unlinkEpic(null, Set.of(launcher.host().get(IssueManager.class).getIssueObject(10103L))));
  }

  // the epics extender puts the epics' tasks under them; DES-2 dragged under the other epic changes its epic; a
  // reorder under an epic (which the epic link does not keep) is refused
  @Test
  void epicsExtenderAddsTheEpicsTasksAndAMoveChangesTheEpic() throws Exception {
    long plan = createStructure("epics");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Epic\",\"limit\":1000}");
    addGenerator(plan, "extender-agile", "{}");
    assertEquals("0:10104 1:10100 1:10101 0:10105", rows(plan));
    String forest = latest(plan);
    // DES-2 before DES-1 under the same epic: a reorder that the epic link cannot keep, so no
    // action succeeds.
    String refused = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10101", forest) + "],\"under\":"
      + find("(\\d+):0:10104", forest) + ",\"after\":0,\"before\":" + find("(\\d+):1:10100", forest) + "}");
    assertTrue(refused.contains("\"successfulActions\":0"), refused);
    forest = latest(plan);
    // The forest read again after the refused update, so the move uses the current version and row
    // ids.
    String moved = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10101", forest) + "],\"under\":"
      + find("(\\d+):0:10105", forest) + ",\"after\":0,\"before\":0}");
    assertTrue(moved.contains("\"successfulActions\":1"), moved);
    assertEquals("0:10104 1:10100 0:10105 1:10101", rows(plan));
    // DES-2 back in its epic, for the other tests
    IssueManager issues = launcher.host().get(IssueManager.class);
    launcher.plugins().getPlugin("com.pyxis.greenhopper.jira").component(EpicService.class)
      .addIssuesToEpic(IssueLinkRequest.linkEpic(null, issues.getIssueObject(10104L), Set.of(issues.getIssueObject(10101L))));
  }

  // a board's issues inserted, its epics or its other issues (not sub-tasks); a board the add-on does not have
  // inserts nothing
  @Test
  void agileInserterInsertsTheBoardsEpicsOrIssues() throws Exception {
    long epics = createStructure("board epics");
    // Board 1's epics only; a limit of 1000 keeps every one.
    addGenerator(epics, "agile-board", "{\"rapidViewId\":1,\"insertEpics\":true,\"limit\":1000}");
    assertEquals("0:10104 0:10105", rows(epics));
    long issues = createStructure("board issues");
    addGenerator(issues, "agile-board", "{\"rapidViewId\":1,\"insertEpics\":false}");
    // Board 99 is not on the agile add-on: this inserter adds nothing, and the rows are board 1's
    // tasks only.
    addGenerator(issues, "agile-board", "{\"rapidViewId\":99,\"insertEpics\":true}");
    assertEquals("0:10100 0:10101 0:10103", rows(issues));
  }

  // issues in rank order; DES-1 moved to the top is ranked first; a field that is no rank field sorts nothing
  @Test
  void rankSorterOrdersByRankAndAMoveRanksTheIssue() throws Exception {
    long plan = createStructure("rank");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\",\"limit\":1000}");
    String sorter = find("\"itemId\":\"[^\"]*/(\\d+)\"", addGenerator(plan, "sorter-agile-rank", "{\"fieldId\":10402}"));
    // Rank field 10402 sorts nothing: the JQL order stays.
    assertEquals("0:10100 0:10101 0:10103", rows(plan));
    update(plan, "{\"action\":\"remove\",\"rowIds\":[" + find("(\\d+):0:\\d+/" + sorter, latest(plan)) + "]}");
    addGenerator(plan, "sorter-agile-rank", "{\"fieldId\":10403}");
    // Rank field 10403 orders the seed's tasks DES-4, DES-2, DES-1.
    assertEquals("0:10103 0:10101 0:10100", rows(plan));
    String forest = latest(plan);
    // Under 0 and after 0, before DES-4's row: DES-1 moved to the very top.
    String moved = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):0:10100", forest) + "],\"under\":0,\"after\":0,"
      + "\"before\":" + find("(\\d+):0:10103", forest) + "}");
    assertTrue(moved.contains("\"successfulActions\":1"), moved);
    assertEquals("0:10100 0:10103 0:10101", rows(plan));
  }

  // a structure from the agile template through the wizard's pages (the board's epics, their stories, by rank); the
  // boards step without a board refused
  @Test
  void agileTemplateMakesTheBoardsStructure() throws Exception {
    String choose = page("CreateStructure.jspa");
    assertTrue(choose.contains("data-template-key=\"com.almworks.jira.structure:template-agile\""), choose);
    // The wizard keeps its state in hidden fields: every step posts them back along with that
    // step's own fields.
    Map<String, String> form = hidden(choose);
    form.put("__templateKey", "com.almworks.jira.structure:template-agile");
    String step = post("CreateStructure!apply.jspa", encode(form)).body();
    assertTrue(step.contains("data-step=\"epics\""), step);
    form = hidden(step);
    // No board chosen: the step comes back with its message and does not advance.
    form.put("agile-boards", "");
    String refused = post("CreateStructure!apply.jspa", encode(form)).body();
    assertTrue(refused.contains("data-step=\"epics\"") && refused.contains("Please select a board."), refused);
    form.put("agile-boards", "1");
    step = post("CreateStructure!apply.jspa", encode(form)).body();
    assertTrue(step.contains("data-step=\"stories\""), step);
    step = post("CreateStructure!apply.jspa", encode(hidden(step))).body();
    assertTrue(step.contains("data-step=\"sorting\""), step);
    // the rank sorter's checkbox checked: its value beside its hidden one
    step = post("CreateStructure!apply.jspa", encode(hidden(step)) + "&agile-rank-sorter=false").body();
    assertTrue(step.contains("data-step=\"__end\""), step);
    form = hidden(step);
    form.put("name", "Design board");
    // Permissions for nobody else: only the creating admin sees the structure.
    form.put("roles", "private.nobody");
    HttpResponse<String> created = post("CreateStructure!apply.jspa", encode(form));
    assertEquals(302, created.statusCode(), created.body());
    // The new structure's id, from the s= parameter in the redirect's Location; a missing header
    // gives "", and find() fails.
    long id = Long.parseLong(find("s=(\\d+)", created.headers().firstValue("Location").orElse("")));
    // The two stories under DES-5 may come in either order.
    assertTrue(rows(id).matches("0:10105 0:10104 1:1010[01] 1:1010[01]"), rows(id));
  }

  /**
   * Hidden field values unescaped from HTML. &amp; goes last so that "&amp;lt;" becomes "&lt;",
   * not "<".
   */
  private static Map<String, String> hidden(String page) {
    Map<String, String> fields = new LinkedHashMap<>();
    Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
    while (m.find()) {
      fields.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&#39;", "'").replace("&amp;", "&"));
    }
    return fields;
  }

  /**
   * Form-encoded as UTF-8 in the map's order; LinkedHashMap in hidden() keeps the page's field
   * order.
   */
  private static String encode(Map<String, String> form) {
    return form.entrySet().stream()
      .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
  }

  /**
   * A generator row added at the top (under, after, before all 0) with the temporary row id -100;
   * returns the answer body, which holds the new item id.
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
    String latest = latest(structureId);
    StringBuilder rows = new StringBuilder();
    String formula = find("\"formula\":\"([^\"]*)\"", latest);
    // An empty formula gives no rows: "".split(",") would yield one empty row, and parts[2] would
    // fail.
    for (String row : formula.isEmpty() ? new String[0] : formula.split(",")) {
      // Each row is "rowId:depth:item".
      String[] parts = row.split(":");
      String item = parts[2];
      int slash = item.indexOf('/');
      // An item with a slash is "typeKey/id"; it is printed as the type's short name plus "/id".
      // Issues have no slash and print as their id.
      if (slash > 0) {
        String type = find("\"" + item.substring(0, slash) + "\":\"[^\"]*:type-([^\"]*)\"", latest);
        if (type.equals("generator")) continue;
        item = type + item.substring(slash);
      }
      rows.append(rows.length() == 0 ? "" : " ").append(parts[1]).append(':').append(item);
    }
    return rows.toString();
  }

  /**
   * Pages and form posts go to /secure as admin; page() returns only the body, and post() returns
   * the whole response for its headers.
   */
  private String page(String action) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  private HttpResponse<String> post(String action, String form) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
