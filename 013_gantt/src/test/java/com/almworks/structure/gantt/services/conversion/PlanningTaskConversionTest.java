package com.almworks.structure.gantt.services.conversion;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.leveling.LevelingDelayIO;
import com.almworks.structure.gantt.storage.entity.BarAttributesAO;
import com.almworks.structure.gantt.storage.id.GanttIdUtilsKt;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import net.java.ao.DBParam;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import static com.almworks.structure.commons.db.AOHelper.whereEq;
import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * The conversion listener: the main plug-in's conversion effector turns a structure's two planning tasks into issues
 * (its StructureItemConvertedEvent); the structure's main gantt copies a task's bar attributes and leveling delay to its
 * issue. The other task has none: its issue gets none.
 */
class PlanningTaskConversionTest {
  private static final String GANTT = "com.almworks.structure.gantt";
  private static final String TASK = "com.almworks.jira.structure:type-planning-task";
  private static final String ISSUE = "com.almworks.jira.structure:type-issue";

  @TempDir
  Path home;

  private Launcher launcher;

  @Test
  void convertedTaskGivesItsBarAttributesAndDelayToItsIssue() throws Exception {
    // the effector apply job runs every 200 ms (2 s by default)
    System.setProperty("structure.effector.apply.interval", "200");
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/conversion-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      licences.setLicense(licence());
      launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
      // Adds project 10000, the project the tasks below are created in.
      assertEquals(200, call("POST", "/rest/structure/2.0/configuration/projects/add", "[10000]").statusCode());
      String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      long plan = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
      HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
        "{\"structureId\":" + plan + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
      long gantt = Long.parseLong(find("\"id\":(\\d+)", created.body()));
      // Only the site task's id is kept; the logo task matters only as a second row with no
      // per-item data.
      long site = Long.parseLong(createTask(plan, "Plan the site"));
      createTask(plan, "Plan the logo");

      // the site's task: a milestone of the gantt, delayed by an hour by the leveling
      AOHelper ao = launcher.plugins().getPlugin(GANTT).component(AOHelper.class);
      // The key must be built the way the conversion handlers build it, or the copied rows will
      // not be found under the issue's key.
      String siteId = ganttId(ItemIdentity.longId(TASK, site));
      // C_ITEM_ID_HASH is the SHA-1 hex of C_ITEM_ID; lookups below go by the hash, so both must
      // come from the same string.
      BarAttributesAO attributes = ao.create(BarAttributesAO.class, new DBParam("C_GANTT_ID", gantt),
        new DBParam("C_ITEM_ID_HASH", DigestUtils.sha1Hex(siteId)), new DBParam("C_ITEM_ID", siteId));
      attributes.setType("milestone");
      attributes.setLevelingPriority(7);
      attributes.save();
      // 3,600,000 ms is one hour.
      new LevelingDelayIO(gantt, ao).update(bean -> bean.getDelays().put(siteId, 3600_000L));

      String processId = convert(plan);
      String formula = find("\"formula\":\"([^\"]*)\"", call("GET", "/rest/structure/2.0/forest/latest?s="
        + URLEncoder.encode("{\"structureId\":" + plan + "}", StandardCharsets.UTF_8), null).body());
      // Two entries, each ending in 10102 or 10103, in either order; the process id is included in
      // the failure message.
      assertTrue(formula.matches("\\d+:0:1010[23],\\d+:0:1010[23]"), processId + ": " + formula);
      // the issues in the order of the tasks' rows: the logo's first
      String siteIssue = ganttId(ItemIdentity.longId(ISSUE, Long.parseLong(find("\\d+:0:\\d+,\\d+:0:(\\d+)", formula))));
      String logoIssue = ganttId(ItemIdentity.longId(ISSUE, Long.parseLong(find("\\d+:0:(\\d+),", formula))));
      // Exactly one bar-attributes row may carry the site issue's hash for this gantt.
      List<BarAttributesAO> copied = ao.find(BarAttributesAO.class, whereEq("C_GANTT_ID", gantt),
        whereEq("C_ITEM_ID_HASH", DigestUtils.sha1Hex(siteIssue)));
      assertEquals(1, copied.size());
      assertEquals("milestone", copied.get(0).getType());
      assertEquals(7, copied.get(0).getLevelingPriority());
      assertTrue(ao.find(BarAttributesAO.class, whereEq("C_GANTT_ID", gantt), whereEq("C_ITEM_ID_HASH", DigestUtils.sha1Hex(logoIssue))).isEmpty());
      // update() also serves as a read here: the lambda's result is returned, and <Long> fixes its
      // type.
      assertEquals(Long.valueOf(3600_000L), new LevelingDelayIO(gantt, ao).<Long>update(bean -> bean.getDelays().get(siteIssue)));
      // The logo task had no delay, so its issue must have none either.
      assertNull(new LevelingDelayIO(gantt, ao).<Long>update(bean -> bean.getDelays().get(logoIssue)));
    } finally {
      launcher.stop();
    }
  }

  /** The gantt's key of an item's per-item data, as the conversion handlers name it. */
  private String ganttId(ItemIdentity itemId) {
    // The type id comes from the main plug-in's registry, the same one the handlers use.
    int typeId = launcher.plugins().getPlugin("com.almworks.jira.structure").component(ItemTypeRegistry.class).getOrCreateTypeId(itemId.getItemType());
    return GanttIdUtilsKt.strong(GanttIdUtilsKt.serializeItemId(itemId, typeId)).serialize();
  }

  private String createTask(long structureId, String summary) throws Exception {
    // Creates the task as a new row (rowId -100) with CreateAnyway set, in project 10000; returns
    // the digits after "<type>/" in itemId.
    String body = call("POST", "/rest/structure/2.0/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + structureId
      + "},\"version\":{\"signature\":0,\"version\":0}},\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,"
      + "\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},\"item\":{\"type\":\"" + TASK + "\",\"values\":{\"summary\":\""
      + summary + "\",\"params\":{\"project\":10000,\"issuetype\":\"10001\"}}}}").body();
    return find("\"itemId\":\"" + TASK + "/(\\d+)\"", body);
  }

  /** The conversion effector run over the structure as its page does: started with a preview, then applied. */
  private String convert(long structureId) throws Exception {
    JiraAuthenticationContext context = launcher.host().get(JiraAuthenticationContext.class);
    context.setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
    String token;
    try {
      // The XSRF token is generated as admin, and the signed-in user is cleared in finally, so a
      // failure never leaves admin signed in on the host context.
      token = launcher.host().get(XsrfTokenGenerator.class).generateToken(null);
    } finally {
      context.setLoggedInUser(null);
    }
    String runParams = "{\"moduleKey\":\"com.almworks.jira.structure:effector-conversion\",\"params\":{},\"forestSpec\":{\"structureId\":"
      + structureId + "}}";
    // With showPreview the process stops at CALCULATED without applying; the redirect's Location
    // carries its processId.
    HttpResponse<String> started = form("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true&showPreview=true&runParams="
      + URLEncoder.encode(runParams, StandardCharsets.UTF_8));
    String processId = find("processId=(\\d+)", started.headers().firstValue("Location").orElse(""));
    assertEquals("CALCULATED", status(processId));
    form("StructureEffectorProcess!applyEffects.jspa", "atl_token=" + token + "&processId=" + processId);
    // If applying stops as APPLY_INTERRUPTED, it is resumed once over REST before the final status
    // must be COMPLETED.
    if (status(processId).equals("APPLY_INTERRUPTED")) {
      assertEquals(200, call("POST", "/rest/structure/2.0/effectorProcess/" + processId + "/resume", "").statusCode());
    }
    assertEquals("COMPLETED", status(processId));
    return processId;
  }

  /**
   * Polls up to 200 × 100 ms = 20 s and stops at the first status that does not end in "ING" and
   * is not PENDING, QUEUED or IN_PROGRESS; it returns the last status read, even if still running.
   */
  private String status(String processId) throws Exception {
    String status = "";
    for (int i = 0; i < 200; i++) {
      status = find("\"status\":\"([A-Z_]+)\"", call("GET", "/rest/structure/2.0/effectorProcess/" + processId + "/status", null).body());
      if (!status.endsWith("ING") && !Set.of("PENDING", "QUEUED", "IN_PROGRESS").contains(status)) break;
      Thread.sleep(100);
    }
    return status;
  }

  private HttpResponse<String> form(String action, String form) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
