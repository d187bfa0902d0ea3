package com.almworks.structure.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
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
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import launcher.Launcher;
import launcher.LoadedPlugin;
import launcher.wiki.WikiHost;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.applinks.HttpApplicationLinkService;

/**
 * The wiki's structure macro (012, in the wiki host stand-in) asks the main plug-in's REST for its choices over the
 * application link, as the wiki's user (signed with the secret the two hosts share), and shows the structure in a page.
 * Kept with the add-on's tests, whose class path has both hosts' REST without the main plug-in's Jersey 1.
 */
class WikiMacroTest {
  private static final String SECRET = "w1-secret";

  @TempDir
  Path home;

  @Test
  void macroAsksTheTrackerAsTheWikiUser() throws Exception {
    // the wiki first: the host's static component look-up is the tracker's, started last
    HttpApplicationLinkService wikiLinks = new HttpApplicationLinkService("");
    // The tracker's links get the same secret below, so the tracker accepts what the wiki signs as
    // its user.
    wikiLinks.setSecret(SECRET);
    Launcher.Config wikiConfig = new Launcher.Config();
    wikiConfig.port = 0;
    wikiConfig.flavour = new WikiHost();
    wikiConfig.seed = Paths.get("../012_confluence/src/test/resources/wiki-seed.json");
    wikiConfig.services.register(ReadOnlyApplicationLinkService.class, wikiLinks);
    wikiConfig.plugins.add(Paths.get("../012_confluence/target/classes/atlassian-plugin.xml"));
    Launcher wiki = Launcher.start(wikiConfig);
    // Stays null until the tracker is up, so the finally block stops only what has started.
    Launcher tracker = null;
    try {
      InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
      HttpApplicationLinkService trackerLinks = new HttpApplicationLinkService("");
      trackerLinks.setSecret(SECRET);
      Launcher.Config config = new Launcher.Config();
      config.port = 0;
      config.home = home;
      config.seed = Paths.get("src/test/resources/wiki-macro-seed.json");
      config.services.register(PluginLicenseManager.class, licences);
      config.services.register(ReadOnlyApplicationLinkService.class, trackerLinks);
      config.plugins.add(Paths.get("../002_almworks/target/classes"));
      tracker = Launcher.start(config);
      // Only now is the tracker's port known; "tracker" is the link name the macro's REST is asked
      // with.
      wikiLinks.addLink("tracker", "tracker", URI.create("http://localhost:" + tracker.port()));
      String base = "http://localhost:" + wiki.port();

      // nobody logged in to the wiki: the tracker asks for a log-in, and the link has no authorisation page
      assertEquals("The issue tracker asks to log in, but the application link gives no address to do so.",
        json(get(base + "/rest/structure-macro/1.0/macro/settings?link=tracker", null)).path("error").asText());
      // a link the wiki does not have
      assertTrue(json(get(base + "/rest/structure-macro/1.0/macro/settings?link=nosuch", "alice:alice-pw")).path("error").asText().contains("nosuch"));

      // the test's own licence
      licences.setLicense(licence());
      LoadedPlugin main = tracker.plugins().getPlugin("com.almworks.jira.structure");
      // The licence is set after start, so the caches are cleared for the new licence to be seen.
      main.component(StructureLicenseManagerImpl.class).clearCaches();
      StructureManager structures = main.component(StructureManager.class);
      // the administrator's structure, which anyone may see
      long plan = StructureAuth.sudo(tracker.host().find(UserManager.class).getUserByName("admin"), false,
        () -> structures.createStructure().setName("Plan").setPermissions(List.of(
          new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW))).saveChanges().getId());

      // Asked as alice; the wiki signs the forwarded request as her.
      JsonNode settings = json(get(base + "/rest/structure-macro/1.0/macro/settings?link=tracker", "alice:alice-pw"));
      assertEquals(plan + " Plan", settings.path("structures").path(0).path("key").asText() + " " + settings.path("structures").path(0).path("value").asText());
      assertEquals("10100 My open issues", settings.path("savedfilters").path(0).path("key").asText() + " "
        + settings.path("savedfilters").path(0).path("value").asText());
      // Exactly one saved filter, the one the tracker's seed gives.
      assertEquals(1, settings.path("savedfilters").size());

      // the macro in a page: a frame of the tracker's structure page
      String page = get(base + "/pages/viewpage.action?pageId=15", "bob:bob-pw").body();
      // The frame's address carries the tracker's actual port, and is matched as a prefix of its
      // src.
      assertTrue(page.contains("src=\"http://localhost:" + tracker.port() + "/secure/StructureExternalGadget.jspa?s=1"), page);
    } finally {
      if (tracker != null) tracker.stop();
      wiki.stop();
    }
  }

  /**
   * With null credentials no Authorization header is sent, and the request goes anonymously.
   */
  private static HttpResponse<String> get(String url, String credentials) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    if (credentials != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static JsonNode json(HttpResponse<String> response) throws Exception {
    assertEquals(200, response.statusCode(), response.body());
    return new ObjectMapper().readTree(response.body());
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
