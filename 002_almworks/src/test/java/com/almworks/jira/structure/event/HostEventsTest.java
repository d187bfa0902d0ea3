package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssuesArchivedEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: the host deletes an issue and sends its event, the plug-in's forest drops the issue (an issue deleted
 * without an event stays, as nothing reports it); a deleted structure's properties are removed; a version's update
 * changes the version's items, and issues archived together change their items.
 */
class HostEventsTest {
  @TempDir
  Path home;

  private Launcher launcher;

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    // Requests are made as admin.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private String formula(String spec) throws Exception {
    // Takes the first formula in the latest forest. The test fails with the body if there is none.
    String latest = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    Matcher m = Pattern.compile("\"formula\":\"([^\"]*)\"").matcher(latest);
    assertTrue(m.find(), latest);
    return m.group(1);
  }

  @Test
  void hostChangesReachForestsAndItems() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureResourceTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/host-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      String created = call("POST", "/structure", "{\"name\":\"Plan\"}").body();
      Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created);
      assertTrue(id.find(), created);
      long structureId = Long.parseLong(id.group(1));
      String spec = "{\"structureId\":" + structureId + "}";
      String latest = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      // The forest version read here is sent back with the update. The pattern takes the object up
      // to its first closing brace.
      Matcher version = Pattern.compile("(\"version\":\\{[^}]*\\})").matcher(latest);
      assertTrue(version.find(), latest);
      // DES-1 with DES-2 and DES-10 under it
      String add = "\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:1:10101,-3:1:10102\",\"under\":0,\"after\":0,\"before\":0}]";
      assertEquals(200, call("POST", "/forest/update", "{\"spec\":" + spec + "," + version.group(1) + "," + add + "}").statusCode());
      // \d+ cannot match a leading minus, so every row now has an id that is not negative.
      assertTrue(formula(spec).matches("\\d+:0:10100,\\d+:1:10101,\\d+:1:10102"), formula(spec));

      IssueManager issues = launcher.host().get(IssueManager.class);
      // Deleted without an event, so the plug-in is never told and row 10102 stays.
      issues.deleteIssue(null, issues.getIssueObject("DES-10"), EventDispatchOption.DO_NOT_DISPATCH, false);
      // Deleted with its event, so row 10101 leaves the forest.
      issues.deleteIssue(null, issues.getIssueObject("DES-2"), EventDispatchOption.ISSUE_DELETED, false);
      assertTrue(formula(spec).matches("\\d+:0:10100,\\d+:1:10102"), formula(spec));

      ItemTracker tracker = launcher.plugins().getPlugin("com.almworks.jira.structure").component(ItemTracker.class);
      // getUpdate(before) reports only the items changed after this version.
      DataVersion before = tracker.getCurrentVersion();
      // Version 401 comes from the host seed.
      Version two = launcher.host().get(VersionManager.class).getVersion(401L);
      launcher.host().get(EventPublisher.class).publish(new VersionUpdatedEvent(two, two));
      // Exactly the version's two items change, and nothing else.
      assertEquals(java.util.Set.of(CoreIdentities.version(two), CoreIdentities.versionName(two)),
        tracker.getUpdate(before).getAffectedItems());
      // issues archived together in one event
      before = tracker.getCurrentVersion();
      // Both issues arrive in one event, and each of them is reported.
      launcher.host().get(EventPublisher.class).publish(new IssuesArchivedEvent(java.util.List.of(10100L, 10102L)));
      assertEquals(java.util.Set.of(CoreIdentities.issue(10100L), CoreIdentities.issue(10102L)),
        tracker.getUpdate(before).getAffectedItems());

      StructurePropertyService properties = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructurePropertyService.class);
      // The property exists before the delete, so the empty key list below shows it was removed
      // with the structure.
      properties.setValue(structureId, "s.test", "kept until the structure goes");
      assertEquals(200, call("DELETE", "/structure/" + structureId, null).statusCode());
      assertTrue(properties.getAllKeys(structureId).isEmpty(), properties.getAllKeys(structureId).toString());
    } finally {
      launcher.stop();
    }
  }
}
