package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The links synchronizer as the browser runs it on a structure holding DES-1 (links: DES-1 is parent of DES-2 and DES-3): the links
 * synchronizer installed through its form (a form without a link type shown again with the error), resynced, then run
 * once as an export and an import; each run's redirect followed to its process page until it has finished.
 */
class LinksSyncInstallTest {
  /**
   * The module key is both the synctype value posted by the install form and the key the installed
   * instance must report.
   */
  private static final String LINKS = "com.almworks.jira.structure:sync-links";

  @TempDir
  Path home;

  @Test
  void installsResyncsExportsAndImportsTheLinksSynchronizer() throws Exception {
    Launcher launcher = StructureRestoreTest.start(home, "src/test/resources/sync-seed.json");
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      long id = StructureAuth.sudo(admin, false,
        () -> StructureRestoreTest.make(plugin, admin, "Plan", new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10100)).build()));
      String base = "http://localhost:" + launcher.port() + "/secure/";

      // the synchronizers page's install form, then the links synchronizer's form
      String form = submit(get(base + "StructureSync.jspa?id=" + id), "synctype=" + LINKS).body();
      // Link type 200 is the form's "Parent" option, and every later post uses linktype=200.
      assertTrue(form.contains("<option value=\"200\">Parent</option>"), form);
      // These fields are shared by the install, export and import posts. The runs below change
      // only sourceOfTruth.
      String fields = "sourceOfTruth=jira&parentfilter=&childfilter=&expandchild=true&orphanaction=moveup&direction=out";
      // An empty link type has to bring the form back with the error on the linktype field instead
      // of installing.
      HttpResponse<String> noType = submit(form, fields + "&linktype=");
      assertTrue(noType.body().contains("data-field=\"linktype\">Please select a link type."), noType.body());
      HttpResponse<String> installed = submit(form, fields + "&linktype=200");
      assertEquals(302, installed.statusCode(), installed.body());
      List<SyncInstance> instances = plugin.component(StructureSyncManager.class).getInstalledSynchronizersForStructure(id);
      // Exactly one instance exists, so the refused post installed nothing.
      assertEquals(1, instances.size());
      assertEquals(LINKS, instances.get(0).getSynchronizerModuleKey());
      assertEquals("admin", instances.get(0).getUserKey());

      // the created page leads to the resync page, whose form runs the resync as a process: DES-2, DES-3 put under DES-1
      String created = get(installed.headers().firstValue("Location").orElseThrow());
      // The resync page is reached by the link on the created page, as a browser would reach it.
      String resync = get(find("href=\"([^\"]*StructureResync.jspa[^\"]*)\"", created));
      assertTrue(resync.contains("<li>Parent is parent of child</li>") && resync.contains("<li>The linked children of the issues in the structure are added</li>"), resync);
      String process = finished(submit(resync, ""));
      assertTrue(process.contains("<h1>Resync: Links synchronizer (Parent)</h1>") && process.contains("href=\"StructureSync.jspa?id=" + id + "\""), process);
      // DES-2 (10101) and DES-3 (10102) now follow DES-1 (10100) one level under it.
      assertEquals(List.of("10100:0", "10101:1", "10102:1"), StructureRestoreTest.rows(plugin, id));

      // an export with the structure as the source of truth: DES-4 put under DES-1 in the structure is linked to it
      ForestSource source = plugin.component(ForestService.class).getForestSource(ForestSpec.unsecuredStructure(id));
      // The parent given is the first row of the latest forest, which is DES-1's row.
      StructureAuth.sudo(admin, false, () -> source.apply(new ForestAction.Add(
        new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10103)).build(), source.getLatest().getForest().getRow(0), 0, 0)));
      // The export runs before the import. It links DES-4 in Jira first, so the import reads that
      // link and keeps DES-4 under DES-1.
      for (String run : new String[] {"StructureExport", "StructureImport"}) {
        String select = get(base + run + ".jspa?id=" + id);
        // The href holds "&amp;" as HTML escaping, so it is unescaped before the URL is requested.
        String runForm = get(find("href=\"([^\"]*" + run + ".jspa\\?id=" + id + "&amp;synctype=" + LINKS + ")\"", select).replace("&amp;", "&"));
        // An export takes the structure as the source of truth; an import takes Jira.
        String truth = run.equals("StructureExport") ? "structure" : "jira";
        process = finished(submit(runForm, fields.replace("sourceOfTruth=jira", "sourceOfTruth=" + truth) + "&linktype=200"));
        assertTrue(process.contains("href=\"StructureBoard.jspa?s=" + id + "\""), process);
      }
      // The export must have created an outward link from DES-1 (10100) to DES-4 (10103).
      List<IssueLink> links = launcher.host().find(IssueLinkManager.class).getOutwardLinks(10100L);
      assertTrue(links.stream().anyMatch(link -> link.getDestinationId() == 10103L), links.toString());
      // DES-4 comes first under DES-1, before the children the resync had put there.
      assertEquals(List.of("10100:0", "10103:1", "10101:1", "10102:1"), StructureRestoreTest.rows(plugin, id));

      // No process 999 exists, so its status page has to say so.
      String unknown = get(base + "StructureProcessStatus.jspa?processId=999");
      assertTrue(unknown.contains("Process #999 is not found."), unknown);
    } finally {
      launcher.stop();
    }
  }

  /**
   * Any status other than 200 fails the test and prints the body.
   */
  private static String get(String url) throws Exception {
    HttpResponse<String> page = StructureSyncActionsTest.send(url, null);
    assertEquals(200, page.statusCode(), page.body());
    return page.body();
  }

  /** The page's form posted as the browser posts it: to its action, with its hidden fields and the fields filled in. */
  static HttpResponse<String> submit(String page, String fields) throws Exception {
    // Only the first form on the page is posted, to its action exactly as written.
    Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">").matcher(page);
    assertTrue(form.find(), page);
    StringBuilder body = new StringBuilder(fields);
    Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
    // Hidden inputs are collected from the form's opening tag to the end of the page. Each value
    // is URL-encoded, and each name is appended as it stands.
    for (int from = form.end(); hidden.find(from); from = hidden.end()) {
      // The given fields come first and the hidden ones follow, so the given fields must already
      // be encoded by the caller.
      body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
    }
    return StructureSyncActionsTest.send(form.group(1), body.toString());
  }

  /** The process page that a run redirected to, refreshed as the browser refreshes it until the process has finished. */
  static String finished(HttpResponse<String> started) throws Exception {
    // A started run must redirect to its process status page.
    assertEquals(302, started.statusCode(), started.body());
    String url = started.headers().firstValue("Location").orElseThrow();
    assertTrue(url.contains("/secure/StructureProcessStatus.jspa?processId="), url);
    String page = get(url);
    // Polls at most 100 times, 100 ms apart (about 10 seconds), before the assertion below fails.
    for (int i = 0; i < 100 && !page.contains("data-status=\"FINISHED\""); i++) {
      Thread.sleep(100);
      page = get(url);
    }
    assertTrue(page.contains("data-status=\"FINISHED\"") && page.contains(">Finished</p>"), page);
    return page;
  }

  /**
   * Returns the first group of the first match. If nothing matches, the test fails and prints the
   * searched text.
   */
  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }
}
