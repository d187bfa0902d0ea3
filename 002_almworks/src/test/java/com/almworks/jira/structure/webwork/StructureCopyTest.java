package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A structure of two seed issues copied through the copy page; the copy of a structure that is not there. */
class StructureCopyTest {
  @TempDir
  Path home;

  @Test
  void copiesAStructureWithItsIssuesAndRefusesAnUnknownOne() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      ForestService forests = plugin.component(ForestService.class);
      long id = StructureAuth.sudo(admin, false, () -> {
        long made = plugin.component(StructureManager.class).createStructure().setName("Design").setOwner(admin).saveChanges().getId();
        // DES-1 with DES-2 under it
        forests.getForestSource(ForestSpec.unsecuredStructure(made)).apply(new ForestAction.Add(
          new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10100)).nextLevel().nextRow(CoreIdentities.issue(10101)).build(), 0, 0, 0));
        return made;
      });
      String base = "http://localhost:" + launcher.port() + "/secure/";

      HttpResponse<String> form = StructureSyncActionsTest.send(base + "StructureCopy.jspa?id=" + id, null);
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form.body());
      // The token must come from the copy form, and the form's title must name the source
      // structure with its id.
      assertTrue(token.find() && form.body().contains("Copy Structure: Design (#" + id + ")"), form.body());
      HttpResponse<String> started = StructureSyncActionsTest.send(base + "StructureCopy!apply.jspa",
        "atl_token=" + token.group(1) + "&id=" + id + "&execute=true&generatorMode=copy");
      assertEquals(302, started.statusCode(), started.body());
      String status = started.headers().firstValue("Location").orElseThrow();
      assertTrue(status.contains("StructureCopy.jspa?processId="), status);

      HttpResponse<String> done = StructureSyncActionsTest.send(base + status.substring(status.indexOf("StructureCopy.jspa")), null);
      // While the status page answers 200 the copy is still shown as running. A finished copy
      // redirects. Polling stops after 50 tries of 100 ms each.
      for (int i = 0; i < 50 && done.statusCode() == 200; i++) {
        Thread.sleep(100);
        done = StructureSyncActionsTest.send(base + status.substring(status.indexOf("StructureCopy.jspa")), null);
      }
      // A redirect's target is searched for the edit link. Without one, the page body is searched,
      // so a failure prints that page.
      String copied = done.headers().firstValue("Location").orElse(done.body());
      Matcher copy = Pattern.compile("EditStructure\\.jspa\\?id=(\\d+)&justCopied=true").matcher(copied);
      assertTrue(copy.find(), copied);
      long copyId = Long.parseLong(copy.group(1));
      StructureAuth.sudo(admin, false, () -> {
        // Only the name's prefix is checked.
        assertTrue(plugin.component(StructureManager.class).getStructure(copyId, null).getName().startsWith("Copy of Design"));
        Forest forest = forests.getForestSource(ForestSpec.skeleton(copyId)).getLatest().getForest();
        RowManager rows = plugin.component(RowManager.class);
        assertEquals(2, forest.size());
        // Row 1 is still DES-2 at depth 1, so the copy keeps the hierarchy as well as the issues.
        assertEquals(CoreIdentities.issue(10101), rows.getRow(forest.getRow(1)).getItemId());
        assertEquals(1, forest.getDepth(1));
        return null;
      });

      // cloning: the copy holds new issues of the project, which the host finds
      String cloned = copy(base, token.group(1), id, "&cloneIssues=true&summaryPrefix=Clone+of+");
      // The redirect must report no synchronizer copy error and zero issue clone errors.
      Matcher clone = Pattern.compile("EditStructure\\.jspa\\?id=(\\d+)&justCloned=true&syncCopyError=false&issueCloneErrors=0").matcher(cloned);
      assertTrue(clone.find(), cloned);
      long cloneId = Long.parseLong(clone.group(1));
      IssueManager issues = launcher.host().find(IssueManager.class);
      StructureAuth.sudo(admin, false, () -> {
        Forest forest = forests.getForestSource(ForestSpec.skeleton(cloneId)).getLatest().getForest();
        RowManager rows = plugin.component(RowManager.class);
        assertEquals(2, forest.size());
        Issue top = issues.getIssueObject(rows.getRow(forest.getRow(0)).getItemId().getLongId());
        Issue under = issues.getIssueObject(rows.getRow(forest.getRow(1)).getItemId().getLongId());
        // The clones get the project's next keys, DES-3 and DES-4, in row order. The summary is
        // DES-1's with the prefix.
        assertEquals("DES-3", top.getKey());
        assertEquals("Clone of Logo", top.getSummary());
        assertEquals("DES-4", under.getKey());
        assertEquals(1, forest.getDepth(1));
        return null;
      });
      // into a project where admin may not create issues: the cloner stops before cloning
      String refused = copy(base, token.group(1), id, "&cloneIssues=true&targetProject=10001");
      assertTrue(refused.contains("data-step=\"VALIDATE_INPUT\"") && refused.contains("data-status=\"FAILED\"")
        && refused.contains("<p class=\"clone-message error\">Error: User admin cannot create issues in project Operations.</p>"), refused);
      // No OPS-2 exists, so no issue was cloned into that project.
      assertTrue(issues.getIssueByKeyIgnoreCase("OPS-2") == null);

      HttpResponse<String> unknown = StructureSyncActionsTest.send(base + "StructureCopy.jspa?id=999", null);
      assertTrue(unknown.body().contains("Structure #999 is not found."), unknown.body());
    } finally {
      launcher.stop();
    }
  }

  /**
   * Starts a copy of the structure with the form's extra fields and follows it as the browser does (polls it, goes on
   * past a step that only warns): where it went at the end, or the page where it stopped.
   */
  private static String copy(String base, String token, long id, String fields) throws Exception {
    HttpResponse<String> step = StructureSyncActionsTest.send(base + "StructureCopy!apply.jspa",
      "atl_token=" + token + "&id=" + id + "&execute=true&generatorMode=copy" + fields);
    String page = null;
    // The matches are taken in page order: the SUCCESS status, then the processId and stepId
    // fields of the form that continues. [\s\S] spans newlines.
    Pattern next = Pattern.compile("data-status=\"SUCCESS\"[\\s\\S]*name=\"processId\" value=\"(\\d+)\"[\\s\\S]*name=\"stepId\" value=\"(\\d+)\"");
    // This runs at most 100 rounds. Each round follows a redirect, continues past a warning, or
    // waits on a running process.
    for (int i = 0; i < 100; i++) {
      if (step.statusCode() == 302) {
        String location = step.headers().firstValue("Location").orElseThrow();
        // A redirect away from the copy pages means the copy has ended, and its target is the
        // result.
        if (!location.contains("StructureCopy.jspa")) {
          return location;
        }
        page = base + location.substring(location.indexOf("StructureCopy.jspa"));
        step = StructureSyncActionsTest.send(page, null);
        continue;
      }
      Matcher warned = next.matcher(step.body());
      if (warned.find()) {
        step = StructureSyncActionsTest.send(base + "StructureCopy!apply.jspa",
          "atl_token=" + token + "&processId=" + warned.group(1) + "&execute=true&stepId=" + warned.group(2));
      } else if (page != null && step.body().matches("(?s).*data-status=\"(QUEUED|RUNNING)\".*")) {
        Thread.sleep(100);
        step = StructureSyncActionsTest.send(page, null);
      } else {
        // Any other page is where the copy stopped, and that page is returned.
        break;
      }
    }
    return step.body();
  }

}
