package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP with the host's agile add-on (seed {@code agile-seed.json}: board 1 on {@code project = DES}, epic DES-5
 * (10104) of DES-1 (10100) and DES-2 (10101), epic DES-6 (10105)): the agile synchronizer is offered; a form that syncs
 * neither epics nor rank is shown again with its error; installed for the board's epics, a resync puts the epics'
 * stories under them.
 */
class AgileSyncTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @Test
  void agileSynchronizerFollowsTheBoardsEpics() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    // the agile seed with the synchronization feature on (the synchronization worker runs)
    String seed = Files.readString(Paths.get("src/test/resources/agile-seed.json"));
    // Puts the property just inside "properties": {. The seed must contain that exact text with
    // one space, or nothing changes and the sync worker stays off. Its properties object must not
    // be empty either, or the trailing ", " leaves invalid JSON.
    config.seed = Files.writeString(home.resolve("seed.json"), seed.replace("\"properties\": {", "\"properties\": {\"structure.sync.enabled\": \"true\", "));
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits up to 200 × 50 ms = 10 s for the plug-in to run before the licence is set.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      licences.setLicense(licence());
      // Cleared after the licence is set, so later requests see it.
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      long id = createStructure("Board");
      String spec = "{\"structureId\":" + id + "}";
      // the epics DES-5 and DES-6, made over REST; the resync fills in their stories
      String version = find("(\"version\":\\{[^}]*\\})", forest(spec));
      // Adds the two epics, 10104 and 10105, under the root (under 0) and with no neighbours.
      String add = "\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10104,-2:0:10105\",\"under\":0,\"after\":0,\"before\":0}]";
      assertEquals(200, rest("POST", "/forest/update", "{\"spec\":" + spec + "," + version + "," + add + "}").statusCode());
      String page = send("StructureSync.jspa?id=" + id, null).body();
      assertTrue(page.contains("com.almworks.jira.structure:sync-agile"), page);
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page);
      assertTrue(token.find(), page);
      String install = "atl_token=" + token.group(1) + "&create=true&execute=true&sourceOfTruth=jira&id=" + id
        + "&synctype=com.almworks.jira.structure:sync-agile&mode=rapidview&viewId=1";

      // Neither syncEpics nor rank is set, so the form comes back with its error. The same form
      // plus syncEpics=true then installs the synchronizer.
      HttpResponse<String> nothing = send("StructureSync!apply.jspa", install);
      assertTrue(nothing.body().contains("Please select what the synchronizer does: epics, rank or both."), nothing.body());
      resync(send("StructureSync!apply.jspa", install + "&syncEpics=true"), token.group(1));
      // The resync runs in the background, so this polls for the story 10101 to show in the
      // formula.
      assertTrue(waitForForest(spec, ":1:10101"), forest(spec));
      String formula = find("\"formula\":\"([^\"]*)\"", forest(spec));
      // Epic 10104 comes first with its stories 10100 and 10101 under it in either order, then
      // epic 10105 with nothing under it. Row ids vary between runs, hence \d+.
      assertTrue(formula.matches("\\d+:0:10104,\\d+:1:1010[01],\\d+:1:1010[01],\\d+:0:10105"), formula);
    } finally {
      launcher.stop();
    }
  }

  /** The installed synchronizer (the page it was created on names it) run once, as a process. */
  private void resync(HttpResponse<String> installed, String token) throws Exception {
    assertEquals(302, installed.statusCode(), installed.body());
    String syncId = find("syncId=(\\d+)", installed.headers().firstValue("Location").orElse(""));
    assertEquals(302, send("StructureResync!apply.jspa", "atl_token=" + token + "&syncId=" + syncId + "&execute=true").statusCode());
  }

  /**
   * The new id is the Location header's last path segment, so ".../structure/17" gives 17. A
   * missing header throws NumberFormatException.
   */
  private long createStructure(String name) throws Exception {
    String location = rest("POST", "/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
  }

  private String forest(String spec) throws Exception {
    // The spec JSON is URL-encoded into the s parameter.
    return rest("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
  }

  private boolean waitForForest(String spec, String row) throws Exception {
    // Polls 100 times at 100 ms, about 10 s, and returns false rather than failing the test.
    for (int i = 0; i < 100; i++) {
      if (find("\"formula\":\"([^\"]*)\"", forest(spec)).contains(row)) return true;
      Thread.sleep(100);
    }
    return false;
  }

  private HttpResponse<String> rest(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", auth())
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> send(String action, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", auth());
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String auth() {
    // Every request, REST and form alike, is made as admin.
    return "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Fails the test when the pattern does not match, and returns group 1.
   */
  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static PluginLicense licence() {
    return new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return Option.none(); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    };
  }
}
