package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Generators in a structure's forest over HTTP: generator rows created inline (the generator item type),
 * then the forest loaded as the browser does; an effector process over such a structure. Seed: DES-1 (with sub-task DES-3), DES-2, DES-4; the launcher numbers
 * them from 10100 in seed order (DES-3 is 10102).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GeneratedForestTest extends ServedForestSupport {
  private long backlog;

  @AfterAll
  void clearBatchSize() {
    System.clearProperty("structure.feature.links.ofbizBatchSize");
  }

  @BeforeAll
  void start() throws Exception {
    // the effector apply job runs every 200 ms (2 s by default)
    System.setProperty("structure.effector.apply.interval", "200");
    // the links source queries one issue at a time (a batch of 2 ids, halved for links in both directions)
    System.setProperty("structure.feature.links.ofbizBatchSize", "2");
    startLicensed("src/test/resources/generator-seed.json", "generated-forest");
    // the structure the sub-structure inserter reads: DES-2, DES-1, DES-4 at the top level
    backlog = createStructure("Backlog");
    update(backlog, "{\"action\":\"add\",\"forest\":\"-1:0:10101,-2:0:10100,-3:0:10103\",\"under\":0,\"after\":0,\"before\":0}");
  }

  /**
   * A generator row made inline at the top of the forest (or under a row), as the automation menu does; where a
   * generator there could take the new row, the answer to the question is: a row of the structure itself.
   */
  private String addGenerator(long structureId, String module, String params) throws Exception {
    return addGenerator(structureId, module, params, "0");
  }

  private String addGenerator(long structureId, String module, String params, String under) throws Exception {
    return call("/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId) + "},"
      + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":" + under + ",\"after\":0,\"before\":0,"
      + "\"parameters\":{\"0:PrimaryGenerator\":0},"
      + "\"item\":{\"type\":\"" + GENERATOR + "\",\"values\":{\"moduleKey\":\"com.almworks.jira.structure:" + module + "\",\"params\":"
      + params + "}}}").body();
  }

  /** A folder made inline at the top of the structure, as the browser makes it; its row. */
  private String addFolder(long structureId, String name) throws Exception {
    String folder = call("/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId) + "},"
      + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-folder\",\"values\":{\"summary\":\"" + name + "\"}}}").body();
    return find("\"newRowIds\":\\[(\\d+)", folder);
  }

  /**
   * The forest's rows as "depth:item", generator rows left out, an issue by its id and another item by its type's name
   * (e.g. "0:folder//%2FLogo 1:10100").
   */
  private String rows(long structureId) throws Exception {
    String latest = latest(structureId);
    StringBuilder rows = new StringBuilder();
    String formula = find("\"formula\":\"([^\"]*)\"", latest);
    for (String row : formula.isEmpty() ? new String[0] : formula.split(",")) {
      String[] parts = row.split(":");
      String item = parts[2];
      int slash = item.indexOf('/');
      if (slash > 0) {
        String type = find("\"" + item.substring(0, slash) + "\":\"[^\"]*:type-([^\"]*)\"", latest);
        if (type.equals("generator")) continue;
        item = type + item.substring(slash);
      }
      rows.append(rows.length() == 0 ? "" : " ").append(parts[1]).append(':').append(item);
    }
    return rows.toString();
  }

  private long plan(String name) throws Exception {
    long plan = createStructure(name);
    addGenerator(plan, "inserter-substructure", "{\"forestSpec\":{\"structureId\":" + backlog + "}}");
    return plan;
  }

  @Test
  void generatorItemTypeMakesGeneratorRowsAndRefusesBlankModule() throws Exception {
    // a query's forest is the row of its transient inserter, an item of the generator type
    String query = URLEncoder.encode("{\"sQuery\":{\"type\":\"jql\",\"query\":\"project = DES\"}}", StandardCharsets.UTF_8);
    String queried = call("/forest/latest?s=" + query, null).body();
    assertTrue(queried.contains("\"" + GENERATOR + "\""), queried);

    long plan = createStructure("Empty");
    String refused = call("/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + plan + "}," + version(plan) + "},"
      + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{},"
      + "\"item\":{\"type\":\"" + GENERATOR + "\",\"values\":{\"moduleKey\":\" \"}}}").body();
    assertTrue(refused.contains("\"fieldErrors\":{\"moduleKey\""), refused);
    assertEquals("", rows(plan));
    String made = addGenerator(plan, "inserter-substructure", "{\"forestSpec\":{\"structureId\":" + backlog + "}}");
    assertTrue(made.contains("\"itemId\":\"" + GENERATOR + "/"), made);
  }

  @Test
  void subStructureInserterInsertsTheOtherStructuresRows() throws Exception {
    assertEquals("0:10101 0:10100 0:10103", rows(plan("sub-structure")));
  }

  @Test
  void subTasksExtenderAddsSubTaskAndMovesItToAnotherParent() throws Exception {
    long plan = createStructure("sub-tasks");
    addGenerator(plan, "extender-subtasks", "{}");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
    assertEquals("0:10100 1:10102 0:10101", rows(plan));
    String forest = latest(plan);
    String des2 = find("(\\d+):0:10101", forest);
    String des3 = find("(\\d+):1:10102", forest);
    // the sub-task dragged under DES-2: the host makes DES-2 its parent, the extender shows it there
    String moved = update(plan, "{\"action\":\"move\",\"rowIds\":[" + des3 + "],\"under\":" + des2 + ",\"after\":0,\"before\":0}");
    assertTrue(moved.contains("\"successfulActions\":1") && moved.contains("\"problems\":[]"), moved);
    assertEquals("0:10100 0:10101 1:10102", rows(plan));
    assertEquals(Long.valueOf(10101L), launcher.host().get(IssueManager.class).getIssueObject(10102L).getParentId());
  }

  @Test
  void jqlInserterInsertsTheIssuesItFindsAndTheExtenderTheirSubTasks() throws Exception {
    long plan = createStructure("JQL");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\",\"limit\":1000}");
    addGenerator(plan, "extender-subtasks", "{}");
    // DES-3 under its parent (DES-1, or DES-2 once another test has moved it)
    assertTrue(rows(plan).matches("0:10100( 1:10102)? 0:10101( 1:10102)? 0:10103") && rows(plan).contains("1:10102"), rows(plan));
    // a query that does not parse inserts nothing
    long broken = createStructure("broken JQL");
    addGenerator(broken, "inserter-jql", "{\"jql\":\"issuetype = (\"}");
    assertEquals("", rows(broken));
  }

  // the issues the user viewed (/browse/KEY), the one viewed last first; a negative limit is no limit
  @Test
  void recentIssuesInserterInsertsTheViewedIssuesLastViewedFirst() throws Exception {
    for (String key : new String[]{"DES-4", "DES-1"}) {
      HttpRequest view = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/browse/" + key))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
      assertEquals(200, HttpClient.newHttpClient().send(view, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
    long recent = createStructure("recent");
    addGenerator(recent, "inserter-recent-issues", "{\"limit\":-5}");
    assertEquals("0:10100 0:10103", rows(recent));
  }

  @Test
  void linksExtenderAddsTheLinkedIssues() throws Exception {
    long plan = createStructure("links");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10101,-2:0:10100\",\"under\":0,\"after\":0,\"before\":0}");
    // DES-2 blocks DES-4: under DES-2 by its outward links
    addGenerator(plan, "extender-links", "{\"linkTypeId\":101,\"direction\":\"outward\"}");
    assertEquals("0:10101 1:10103 0:10100", rows(plan));
    // DES-4 dragged under DES-1, the links extender chosen to take it: the link moves, DES-1 blocks DES-4 now
    String forest = latest(plan);
    String move = "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10103", forest) + "],\"under\":"
      + find("(\\d+):0:10100", forest) + ",\"after\":0,\"before\":0";
    String asked = call("/forest/update", "{\"spec\":{\"structureId\":" + plan + "}," + version(plan) + ",\"actions\":[" + move + "}]}").body();
    String extender = find("\"value\":(\\d+),\"iconHtml\":\"<span class=.{0,2}s-generator-icon s-gen-extender-links", asked);
    String moved = update(plan, move + ",\"parameters\":{\"0:PrimaryGenerator\":" + extender + "}}");
    assertTrue(moved.contains("\"successfulActions\":1"), moved);
    assertEquals("0:10101 0:10100 1:10103", rows(plan));
    // a link type the host does not have extends nothing
    long other = createStructure("no such link type");
    update(other, "{\"action\":\"add\",\"forest\":\"-1:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
    addGenerator(other, "extender-links", "{\"linkTypeId\":999,\"direction\":\"outward\"}");
    assertEquals("0:10101", rows(other));
    // both ways over DES-1 and DES-4, read one issue at a time: the link is found once from each end
    long both = createStructure("links both ways");
    update(both, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10103\",\"under\":0,\"after\":0,\"before\":0}");
    addGenerator(both, "extender-links", "{\"linkTypeId\":101,\"direction\":\"any\"}");
    assertEquals("0:10100 1:10103 2:loop-marker 0:10103 1:10100 2:loop-marker", rows(both).replaceAll("/\\d+", ""));
  }

  // the marks the grid draws left of the rows an inserter made (depth * 16 + type): the attached inserter's own row
  // (type 7), the rows it inserted (type 0); a row added by hand has none
  @Test
  void inserterMarksOfTheRowsAnInserterMade() throws Exception {
    long plan = createStructure("marks");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\"}");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10102\",\"under\":0,\"after\":0,\"before\":0}");
    String forest = latest(plan);
    String formula = find("\"formula\":\"([^\"]*)\"", forest);
    String rows = formula.replaceAll(":[^,]*", "");
    String window = "{\"forestSpec\":{\"structureId\":" + plan + "},\"attributes\":[{\"id\":\"inserter-marks\",\"format\":\"json_array\"}],"
      + "\"rows\":[" + rows + "]}";
    String values = call("/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", window).body();
    String generator = find("(\\d+):0:\\d+/", formula);
    assertTrue(values.contains("\"" + generator + "\":[7]"), formula + " " + values);
    for (String issue : new String[] {"10100", "10101", "10103"}) {
      assertTrue(values.contains("\"" + find("(\\d+):0:" + issue, formula) + "\":[0]"), formula + " " + values);
    }
    assertFalse(values.contains("\"" + find("(\\d+):0:10102", formula) + "\":"), formula + " " + values);
  }

  @Test
  void attributeSorterOrdersTheRowsByTheAttribute() throws Exception {
    long plan = createStructure("attribute");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\"}");
    addGenerator(plan, "sorter-attribute", "{\"attribute\":{\"id\":\"key\",\"format\":\"order\"},\"desc\":true}");
    assertEquals("0:10103 0:10101 0:10100", rows(plan));
  }

  @Test
  void jqlFilterKeepsTheIssuesItFinds() throws Exception {
    long plan = plan("JQL filter");
    addGenerator(plan, "extender-subtasks", "{}");
    addGenerator(plan, "filter-jql", "{\"jql\":\"summary ~ Logo\"}");
    assertEquals("0:10100 1:10102", rows(plan));
  }

  // the issues whose status is one of the chosen ones (by id: Open, then Done); a field the filter cannot
  // use refused in the dialog
  @Test
  void fieldFilterKeepsTheIssuesWithTheChosenValues() throws Exception {
    long plan = plan("field filter");
    String filter = find("\"itemId\":\"[^\"]*/(\\d+)\"", addGenerator(plan, "filter-field", "{\"fieldId\":\"status\",\"fieldValues\":[\"1\"]}"));
    assertEquals("0:10101 0:10100", rows(plan));
    // the dialog's look-up of the field's options: the statuses of the projects' workflows
    String options = call("/field-options?fieldId=status", null).body();
    assertTrue(options.contains("\"id\":\"1\",\"label\":\"Open\"") && options.contains("\"label\":\"Done\""), options);
    String token = find("name=\"atl_token\" value=\"([^\"]+)\"", page("StructureGeneratorEdit.jspa?generatorId=" + filter));
    HttpResponse<String> saved = post("StructureGeneratorEdit!apply.jspa", "atl_token=" + token + "&generatorId=" + filter
      + "&execute=true&inline=true&fieldId=status&fieldValues=3");
    assertEquals("DONE", saved.headers().firstValue("X-Atlassian-Dialog-Control").orElse(""), saved.body());
    assertEquals("0:10103", rows(plan));
    HttpResponse<String> refused = post("StructureGeneratorEdit!apply.jspa", "atl_token=" + token + "&generatorId=" + filter
      + "&execute=true&inline=true&fieldId=nosuchfield&fieldValues=3");
    assertTrue(refused.body().contains("This field cannot be used to filter."), refused.body());
    assertEquals("0:10103", rows(plan));
  }

  @Test
  void sjqlFilterKeepsTheRowsTheQueryFinds() throws Exception {
    long plan = plan("S-JQL filter");
    addGenerator(plan, "extender-subtasks", "{}");
    // the roots are DES-2, DES-1, DES-4; DES-3 is a sub-task (of DES-1, or DES-2 once another test has moved it)
    addGenerator(plan, "filter-sjql", "{\"sjql\":\"root and not DES-2 or children of DES-4\"}");
    assertEquals("0:10100 0:10103", rows(plan));
  }

  // the S-JQL constraint of folders in a structure with a folder; a constraint's own check answers with its text
  @Test
  void sjqlFolderConstraintFindsTheFolderByName() throws Exception {
    long plan = createStructure("folders");
    String folderRow = addFolder(plan, "Backlog");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10100\",\"under\":" + folderRow + ",\"after\":0,\"before\":0}");
    update(plan, "{\"action\":\"add\",\"forest\":\"-2:0:10101\",\"under\":0,\"after\":" + folderRow + ",\"before\":0}");
    addGenerator(plan, "filter-sjql", "{\"sjql\":\"child of folder(Backlog)\"}");
    assertTrue(rows(plan).matches("0:folder/\\d+ 1:10100"), rows(plan));
    String invalid = call("/query/validate?type=sjql&q=rowId(x)", null).body();
    assertTrue(invalid.contains("Row id is not a number: x"), invalid);
    // a bare argument may end a clause in brackets
    assertEquals(call("/query/validate?type=sjql&q=child%20of%20folder%20Backlog", null).body(),
      call("/query/validate?type=sjql&q=(child%20of%20folder%20Backlog)", null).body());
  }

  @Test
  void attributeGrouperPutsRowsUnderGroups() throws Exception {
    long plan = plan("attribute groups");
    addGenerator(plan, "grouper-attribute", "{\"attribute\":{\"id\":\"expr\",\"format\":\"text\",\"params\":{"
      + "\"formula\":\"IF(i = 10100; \\\"Logo\\\"; \\\"Other\\\")\",\"variables\":{\"i\":{\"id\":\"issueid\",\"format\":\"number\"}}}}}");
    assertEquals("0:folder//%2FLogo 1:10100 0:folder//%2FOther 1:10101 1:10103", rows(plan));
    // by the text of the summary: a group a summary, in alphabetical order
    long byText = plan("text groups");
    addGenerator(byText, "grouper-text", "{\"attribute\":{\"id\":\"summary\",\"format\":\"text\"}}");
    assertEquals("0:folder//%2FColours 1:10101 0:folder//%2FFonts 1:10103 0:folder//%2FLogo 1:10100", rows(byText));
  }

  // the tasks a JQL query finds, with their sub-tasks, grouped by status; a task moved to another
  // status's group goes through the issue's workflow (and back); a field the host does not have groups nothing
  @Test
  void fieldGrouperGroupsByStatusAndAMoveTransitionsTheIssue() throws Exception {
    long plan = createStructure("status");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\"}");
    addGenerator(plan, "extender-subtasks", "{}");
    addGenerator(plan, "grouper-field", "{\"fieldId\":\"status\"}");
    assertTrue(rows(plan).matches("0:status//1 1:10100( 2:10102)? 1:10101( 2:10102)? 0:status//3 1:10103"), rows(plan));
    // DES-1 dragged into the Done group (after DES-4): the workflow's "Finish" takes it there
    String forest = latest(plan);
    String move = "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10100", forest) + "],\"under\":"
      + find("(\\d+):0:\\d+//3:", forest) + ",\"after\":" + find("(\\d+):1:10103", forest) + ",\"before\":0";
    update(plan, move + "}");
    assertEquals("3", launcher.host().get(IssueManager.class).getIssueObject(10100L).getStatusId());
    assertTrue(rows(plan).matches("0:status//1 1:10101( 2:10102)? 0:status//3 1:10100( 2:10102)? 1:10103"), rows(plan));
    // and back into the Open group ("Reopen")
    forest = latest(plan);
    update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10100", forest) + "],\"under\":"
      + find("(\\d+):0:\\d+//1:", forest) + ",\"after\":" + find("(\\d+):1:10101", forest) + ",\"before\":0}");
    assertEquals("1", launcher.host().get(IssueManager.class).getIssueObject(10100L).getStatusId());
    // a field the host does not have: no groups
    long other = createStructure("no such field");
    update(other, "{\"action\":\"add\",\"forest\":\"-1:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
    addGenerator(other, "grouper-field", "{\"fieldId\":\"nosuchfield\"}");
    assertEquals("0:10101", rows(other));
  }

  // issues grouped by their fix versions' names; a row moved to another version's group takes that
  // fix version instead; a field that is not a version field groups nothing
  @Test
  void versionNameGrouperGroupsByFixVersionAndAMoveChangesIt() throws Exception {
    long plan = createStructure("versions");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101,-3:0:10103\",\"under\":0,\"after\":0,\"before\":0}");
    addGenerator(plan, "grouper-version-name", "{\"fieldId\":\"fixVersions\"}");
    assertEquals("0:version-name//1.0 1:10100 0:version-name//2.0 1:10101 0:folder//i18n%3As.grouper.field.%2Bno-fix-version 1:10103",
      rows(plan));
    // DES-1 dragged into the 2.0 group: its fix version 1.0 is replaced by 2.0
    String forest = latest(plan);
    update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("(\\d+):1:10100", forest) + "],\"under\":"
      + find("(\\d+):0:\\d+//2\\.0:", forest) + ",\"after\":0,\"before\":0}");
    assertEquals(List.of("2.0"), launcher.host().get(IssueManager.class).getIssueObject(10100L).getFixVersions().stream()
      .map(Version::getName).collect(Collectors.toList()));
    assertEquals("0:version-name//2.0 1:10100 1:10101 0:folder//i18n%3As.grouper.field.%2Bno-fix-version 1:10103", rows(plan));
    // not a version field: no groups
    long other = createStructure("not a version field");
    update(other, "{\"action\":\"add\",\"forest\":\"-1:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
    addGenerator(other, "grouper-version-name", "{\"fieldId\":\"status\"}");
    assertEquals("0:10101", rows(other));
  }

  // DES-4 in both version groups dragged from 1.0 to 2.0, then undone: both versions are back
  @Test
  void versionNameGrouperMoveIntoAGroupTheIssueIsInUndone() throws Exception {
    setFixVersions(10103L, 10200L, 10201L);
    long plan = createStructure("versions undone");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10103\",\"under\":0,\"after\":0,\"before\":0}");
    addGenerator(plan, "grouper-version-name", "{\"fieldId\":\"fixVersions\"}");
    String forest = latest(plan);
    String moved = update(plan, "{\"action\":\"move\",\"rowIds\":[" + find("//1\\.0:[^,]*,(\\d+):1:10103", forest) + "],\"under\":"
      + find("(\\d+):0:\\d+//2\\.0:", forest) + ",\"after\":0,\"before\":0}");
    HttpResponse<String> undone = call("/effect/undo", "{\"forest\":{\"spec\":{\"structureId\":" + plan + "}},\"effectIds\":["
      + find("\"undoEffects\":\\[(\\d+)\\]", moved) + "]}");
    assertEquals(200, undone.statusCode(), undone.body());
    assertEquals(List.of("1.0", "2.0"), launcher.host().get(IssueManager.class).getIssueObject(10103L).getFixVersions().stream()
      .map(Version::getName).sorted().collect(Collectors.toList()));
    setFixVersions(10103L);
  }

  private void setFixVersions(long issueId, Long... versionIds) {
    IssueService issues = launcher.host().get(IssueService.class);
    ApplicationUser admin = launcher.host().get(UserManager.class).getUserByName("admin");
    assertTrue(issues.update(admin, issues.validateUpdate(admin, issueId, issues.newIssueInputParameters().setFixVersionIds(versionIds))).isValid());
  }

  @Test
  void manualSorterKeepsTheOrderARowWasMovedTo() throws Exception {
    long plan = createStructure("manual order");
    String folderRow = addFolder(plan, "Sprint");
    addGenerator(plan, "inserter-substructure", "{\"forestSpec\":{\"structureId\":" + backlog + "}}", folderRow);
    addGenerator(plan, "sorter-manual", "{}", folderRow);
    String forest = latest(plan);
    String des2 = find("(\\d+):1:10101", forest);
    String des4 = find("(\\d+):1:10103", forest);
    update(plan, "{\"action\":\"move\",\"rowIds\":[" + des4 + "],\"under\":" + folderRow + ",\"after\":0,\"before\":" + des2 + "}");
    // the sorter keeps the order the rows were shown in; the inserted structure stays as it was
    assertTrue(rows(plan).matches("0:folder/\\d+ 1:10103 1:10101 1:10100"), rows(plan));
    assertEquals("0:10101 0:10100 0:10103", rows(backlog));
  }

  // an issue added under a row that a JQL inserter made is refused until the structure's edit page allows manual
  // adjustments; then it stays there
  @Test
  void manualAdjustmentsAllowedOnTheEditPageKeepAnIssueAddedUnderAGeneratedRow() throws Exception {
    long plan = createStructure("adjusted");
    addGenerator(plan, "inserter-jql", "{\"jql\":\"issuetype = Task\",\"limit\":1000}");
    String add = "{\"action\":\"add\",\"forest\":\"-1:0:10102\",\"under\":" + find("(\\d+):0:10100", latest(plan)) + ",\"after\":0,\"before\":0}";
    assertTrue(update(plan, add).contains("This generator cannot make this change."));
    String edit = page("EditStructure.jspa?id=" + plan);
    post("EditStructure!apply.jspa", "atl_token=" + find("name=\"atl_token\" value=\"([^\"]+)\"", edit) + "&id=" + plan + "&confirm=true"
      + "&name=adjusted&permissions=%5B%5D&generationTimeLimit=" + find("name=\"generationTimeLimit\" value=\"(\\d+)\"", edit)
      + "&allowManualAdjustments=true");
    update(plan, add);
    assertTrue(rows(plan).startsWith("0:10100 1:10102 "), rows(plan));
  }

  // the automation menu lists the generators and effectors; a generator's parameters edited in its dialog, the
  // forest following them, its description following them too; the dialog without a generator refused
  @Test
  void automationListedAndGeneratorEditedInItsDialog() throws Exception {
    String automation = call("/automation", null).body();
    assertTrue(automation.contains("\"com.almworks.jira.structure:inserter-substructure\"") && automation.contains("\"com.almworks.jira.structure:effector-delay\"")
      && automation.contains("\"generatorConfigurationAllowed\":true"), automation);

    long plan = plan("generator edit");
    String filter = find("\"itemId\":\"[^\"]*/(\\d+)\"", addGenerator(plan, "filter-jql", "{\"jql\":\"summary ~ Logo\"}"));
    assertEquals("0:10100", rows(plan));
    String dialog = page("StructureGeneratorEdit.jspa?generatorId=" + filter);
    String token = find("name=\"atl_token\" value=\"([^\"]+)\"", dialog);
    HttpResponse<String> saved = post("StructureGeneratorEdit!apply.jspa", "atl_token=" + token + "&generatorId=" + filter
      + "&execute=true&inline=true&jql=" + URLEncoder.encode("summary ~ Colours", StandardCharsets.UTF_8));
    assertEquals("DONE", saved.headers().firstValue("X-Atlassian-Dialog-Control").orElse(""), saved.body());
    assertEquals("0:10101", rows(plan));
    // its description as the stop dialog shows it: its module's summary over its query
    String described = call("/generation/generatorDescriptions", "[" + filter + "]").body();
    assertTrue(described.contains("Issues matching JQL <span class=\\\"automation-parameter\\\">summary ~ Colours</span>"), described);
    assertTrue(page("StructureGeneratorEdit.jspa").contains("either generatorId or moduleKey should be passed"));
    // the attribute filter's description names its condition in words (the condition's text, not its key)
    String byAttribute = find("\"itemId\":\"[^\"]*/(\\d+)\"", addGenerator(plan, "filter-attribute",
      "{\"attribute\":{\"id\":\"summary\",\"format\":\"text\"},\"operator\":\"CONTAINS\",\"value\":\"Logo\"}"));
    String condition = call("/generation/generatorDescriptions", "[" + byAttribute + "]").body();
    assertTrue(condition.contains(">contains</span>"), condition);
  }

  private String page(String action) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /** An action of the plug-in, posted as the browser's form does (no redirect followed). */
  private HttpResponse<String> post(String action, String form) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private String status(String processId) throws Exception {
    String status = "";
    for (int i = 0; i < 200; i++) {
      status = find("\"status\":\"([A-Z_]+)\"", call("/effectorProcess/" + processId + "/status", null).body());
      if (!status.endsWith("ING") && !Set.of("PENDING", "QUEUED", "IN_PROGRESS").contains(status)) break;
      Thread.sleep(100);
    }
    return status;
  }

  // an effector run once over a structure (the testing effector, on by the seed's dark feature): the start without
  // its parameters refused, its preview calculated, applied, then undone
  @Test
  void effectorProcessPreviewedAppliedAndUndone() throws Exception {
    long plan = createStructure("effector");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
    // the form's token, as the page gives it to the administrator
    JiraAuthenticationContext context = launcher.host().get(JiraAuthenticationContext.class);
    context.setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
    String token;
    try {
      token = launcher.host().get(XsrfTokenGenerator.class).generateToken(null);
    } finally {
      context.setLoggedInUser(null);
    }
    HttpResponse<String> refused = post("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true");
    assertTrue(refused.body().contains("The run parameters are missing."), refused.body());

    String runParams = "{\"moduleKey\":\"com.almworks.jira.structure:effector-delay\",\"params\":{\"previewDelay\":0,\"applyDelay\":0},"
      + "\"forestSpec\":{\"structureId\":" + plan + "}}";
    HttpResponse<String> started = post("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true&showPreview=true&runParams="
      + URLEncoder.encode(runParams, StandardCharsets.UTF_8));
    String processId = find("processId=(\\d+)", started.headers().firstValue("Location").orElse(""));
    // the preview is calculated, then applied by the administrator's confirmation
    assertEquals("CALCULATED", status(processId));
    HttpResponse<String> applied = post("StructureEffectorProcess!applyEffects.jspa", "atl_token=" + token + "&processId=" + processId);
    assertTrue(applied.headers().firstValue("Location").orElse("").contains("processId=" + processId), applied.body());
    // a process queued before the apply job's first run is taken for one left from before a restart: interrupted, to
    // be resumed (the job's first run comes once the plug-in's database and work node are ready)
    if (status(processId).equals("APPLY_INTERRUPTED")) {
      assertEquals(200, call("/effectorProcess/" + processId + "/resume", "").statusCode());
    }
    assertEquals("COMPLETED", status(processId));
    // undone: a new process of the recorded effects' inverses, applied in turn
    String undo = call("/effectorProcess/" + processId + "/undo", "").body();
    assertTrue(undo.matches("\\d+"), undo);
    assertEquals("COMPLETED", status(undo));
  }

  // the attribute-to-field effector writes each issue's key into its description: the preview shows the two
  // effects, the apply writes them, the undo restores them; an unknown field gives its error in the preview
  @Test
  void attributeToFieldEffectorPreviewedAppliedAndUndone() throws Exception {
    long plan = createStructure("field");
    update(plan, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}");
    JiraAuthenticationContext context = launcher.host().get(JiraAuthenticationContext.class);
    context.setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
    String token;
    try {
      token = launcher.host().get(XsrfTokenGenerator.class).generateToken(null);
    } finally {
      context.setLoggedInUser(null);
    }
    IssueManager issues = launcher.host().get(IssueManager.class);
    String before = issues.getIssueObject(10100L).getDescription();
    String processId = startEffector(token, plan, "description");
    assertEquals("CALCULATED", status(processId));
    String preview = call("/effectorProcess/" + processId + "/preview", "{\"maxResults\":10}").body();
    assertTrue(preview.contains("\"total\":2,\"errors\":0") && preview.contains("type-issue/10101"), preview);
    String pastEnd = call("/effectorProcess/" + processId + "/preview", "{\"startAt\":5,\"maxResults\":10}").body();
    assertTrue(pastEnd.contains("\"total\":2,\"errors\":0"), pastEnd);
    post("StructureEffectorProcess!applyEffects.jspa", "atl_token=" + token + "&processId=" + processId);
    if (status(processId).equals("APPLY_INTERRUPTED")) {
      assertEquals(200, call("/effectorProcess/" + processId + "/resume", "").statusCode());
    }
    assertEquals("COMPLETED", status(processId));
    assertEquals("DES-1", issues.getIssueObject(10100L).getDescription());
    assertEquals("DES-2", issues.getIssueObject(10101L).getDescription());
    String undo = call("/effectorProcess/" + processId + "/undo", "").body();
    assertEquals("COMPLETED", status(undo));
    assertEquals(before, issues.getIssueObject(10100L).getDescription());

    String failed = startEffector(token, plan, "nosuchfield");
    status(failed);
    String errors = call("/effectorProcess/" + failed + "/preview", "{\"maxResults\":10}").body();
    assertTrue(errors.matches(".*(Unknown field: nosuchfield|attribute-to-field.error.illegal-field).*") && errors.contains("\"total\":1,\"errors\":1"), errors);
  }

  private String startEffector(String token, long structureId, String fieldId) throws Exception {
    String runParams = "{\"moduleKey\":\"com.almworks.jira.structure:effector-attribute-to-field\",\"params\":{\"fieldId\":\"" + fieldId
      + "\",\"attributeJson\":\"{\\\"id\\\":\\\"key\\\",\\\"format\\\":\\\"text\\\"}\"},\"forestSpec\":{\"structureId\":" + structureId + "}}";
    HttpResponse<String> started = post("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true&showPreview=true&runParams="
      + URLEncoder.encode(runParams, StandardCharsets.UTF_8));
    return find("processId=(\\d+)", started.headers().firstValue("Location").orElse(""));
  }
}
