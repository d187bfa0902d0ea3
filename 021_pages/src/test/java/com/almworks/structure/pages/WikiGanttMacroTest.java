package com.almworks.structure.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.wiki.WikiHost;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.applinks.HttpApplicationLinkService;

/**
 * The wiki's Gantt macro (012, in the wiki host stand-in) asks the tracker's Gantt add-on (013, on the main plug-in)
 * over the application link, as the wiki's user: the structure with a gantt in the settings, its baseline and sandbox
 * options, and an unknown link. Started as in WikiMacroTest: the wiki first, the tracker last.
 */
class WikiGanttMacroTest {
  private static final String SECRET = "w2-secret";
  private static final String REST = "/rest/structure-macro/1.0/ganttmacro";

  @TempDir
  Path home;

  @Test
  void ganttMacroListsTheTrackersGantts() throws Exception {
    HttpApplicationLinkService wikiLinks = new HttpApplicationLinkService("");
    wikiLinks.setSecret(SECRET);
    Launcher.Config wikiConfig = new Launcher.Config();
    wikiConfig.port = 0;
    wikiConfig.flavour = new WikiHost();
    wikiConfig.seed = Paths.get("../012_confluence/src/test/resources/wiki-seed.json");
    wikiConfig.services.register(ReadOnlyApplicationLinkService.class, wikiLinks);
    wikiConfig.plugins.add(Paths.get("../012_confluence/target/classes/atlassian-plugin.xml"));
    // Started before the tracker: the tracker, started last, owns the host's static component
    // look-up.
    Launcher wiki = Launcher.start(wikiConfig);
    // Stays null until the tracker is up, so the finally block stops only what has started.
    Launcher tracker = null;
    try {
      InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
      HttpApplicationLinkService trackerLinks = new HttpApplicationLinkService("");
      // The same secret as the wiki's link service, so the tracker accepts requests the wiki signs
      // as its user.
      trackerLinks.setSecret(SECRET);
      Launcher.Config config = new Launcher.Config();
      config.port = 0;
      config.home = home;
      config.seed = Paths.get("src/test/resources/gantt-macro-seed.json");
      config.services.register(PluginLicenseManager.class, licences);
      config.services.register(ReadOnlyApplicationLinkService.class, trackerLinks);
      config.plugins.add(Paths.get("../002_almworks/target/classes"));
      config.plugins.add(Paths.get("../013_gantt/target/classes"));
      tracker = Launcher.start(config);
      // Only now is the tracker's port known; "tracker" is the link name the macro's REST is asked
      // with below.
      wikiLinks.addLink("tracker", "tracker", URI.create("http://localhost:" + tracker.port()));
      licences.setLicense(licence());
      // The licence is set after start, so the main plug-in's licence caches are cleared for it to
      // be seen.
      tracker.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
      String trackerBase = "http://localhost:" + tracker.port();
      String base = "http://localhost:" + wiki.port();

      // the administrator's structure of DES-1 and DES-2, open to anyone, with a main gantt
      StructureManager structures = tracker.plugins().getPlugin("com.almworks.jira.structure").component(StructureManager.class);
      // Created through sudo as admin; the VIEW rule for anyone is what lets alice see it over the
      // link.
      long plan = StructureAuth.sudo(tracker.host().find(UserManager.class).getUserByName("admin"), false,
        () -> structures.createStructure().setName("Plan").setPermissions(List.of(
          new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW))).saveChanges().getId());
      String spec = "{\"structureId\":" + plan + "}";
      // One update per issue, with the forest version read again each time, so every update
      // carries the version the previous one left.
      for (long issue : new long[] {10100, 10101}) {
        String latest = call(trackerBase + "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
        // The regex takes the first "version" object, which must hold no nested braces.
        assertEquals(200, call(trackerBase + "/rest/structure/2.0/forest/update", "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest)
          + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}]}").statusCode());
      }
      tracker.plugins().getPlugin("com.almworks.structure.gantt").component(AOWorkCalendarManager.class).create8hoursCalendar();
      // This relies on "issueTypes" directly following "defaults"; the lazy match then runs up to
      // the first }, "issueTypes", nested objects included.
      String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call(trackerBase + "/rest/structure-gantt/1.0/config/meta", null).body());
      HttpResponse<String> ganttConfig = call(trackerBase + "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + defaults + ",\"overrides\":[]}");
      assertEquals(200, ganttConfig.statusCode(), ganttConfig.body());
      // The config's id is the first "id" in the config response.
      HttpResponse<String> created = call(trackerBase + "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + plan
        + ",\"configId\":" + find("\"id\":(\\d+)", ganttConfig.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
      assertEquals(200, created.statusCode(), created.body());
      // The gantt's id is the first "id" in the creation response; the macro's options are checked
      // against it.
      String gantt = find("\"id\":(\\d+)", created.body());

      // the wiki's macro settings, asked as alice: the structure with its gantt; its gantt's options
      JsonNode settings = json(get(base + REST + "/settings?link=tracker", "alice:alice-pw"));
      // Only Plan is expected here, and as an id and name pair.
      assertEquals(1, settings.path("structures").size(), settings.toString());
      assertEquals(plan + " Plan", settings.path("structures").path(0).path("key").asText() + " " + settings.path("structures").path(0).path("value").asText());
      JsonNode more = json(get(base + REST + "/additionalsettings?link=tracker&structureId=" + plan, "alice:alice-pw"));
      // The original schedule option is the main gantt just created.
      assertEquals(gantt, more.path("originalScheduleOption").path("key").asText(), more.toString());
      // No sandbox was created, so the list is empty.
      assertEquals(0, more.path("sandboxes").size(), more.toString());
      // a link the wiki does not have
      assertEquals("The application link nosuch has been deleted.",
        json(get(base + REST + "/settings?link=nosuch", "alice:alice-pw")).path("error").asText());
    } finally {
      if (tracker != null) tracker.stop();
      wiki.stop();
    }
  }

  /** The tracker's own REST, as its administrator. */
  private static HttpResponse<String> call(String url, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json").header("Content-Type", "application/json")
      .method(json == null ? "GET" : "POST", json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Credentials are required here; a null would throw, unlike the helper in WikiMacroTest.
   */
  private static HttpResponse<String> get(String url, String credentials) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).build(),
      HttpResponse.BodyHandlers.ofString());
  }

  private static JsonNode json(HttpResponse<String> response) throws Exception {
    assertEquals(200, response.statusCode(), response.body());
    return new ObjectMapper().readTree(response.body());
  }

  /**
   * Fails the test with the whole text when nothing matches; returns group 1, so every pattern
   * needs a capturing group.
   */
  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  /**
   * A valid, non-evaluation licence with no error, for the main plug-in's licence check.
   */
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
