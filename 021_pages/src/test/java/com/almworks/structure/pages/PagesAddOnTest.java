package com.almworks.structure.pages;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.platform.LocalSyncToolsFactory;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.pages.bean.ConfluenceInfo;
import com.almworks.structure.pages.bean.SpaceInfo;
import com.almworks.structure.pages.services.RemoteIssueLinkEventBridge;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettings.AuthChannel;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Multimap;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.almworks.structure.pages.WikiPagesTest.proxy;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The add-on loaded from its descriptor in the tracker's launcher (the main plug-in's public components given by
 * the test), its integration 1 (from the host's seed) going to the test wiki.
 */
class PagesAddOnTest {
  @Test
  void startsAndKeepsIssuePageLinksAndSpaces() throws Exception {
    try (TestWiki wiki = new TestWiki()) {
      Launcher.Config config = new Launcher.Config();
      // Port 0 lets the launcher take any free port; requests go to tracker.port().
      config.port = 0;
      config.seed = Paths.get("src/test/resources/pages-tracker-seed.json");
      config.services.register(ReadOnlyApplicationLinkService.class, wiki.links);
      // The add-on is loaded from its compiled classes, so it must be built first.
      config.plugins.add(Paths.get("target/classes"));
      config.components.put(StructurePluginHelper.class, WikiPagesTest.helper());
      config.components.put(SyncToolsFactory.class, new LocalSyncToolsFactory());
      // the test's own licence: none
      config.components.put(StructureLicenseManager.class, proxy(StructureLicenseManager.class, (name, args) -> null));
      Launcher tracker = Launcher.start(config);
      try {
        LoadedPlugin addOn = tracker.plugins().getPlugin(PageUtils.PAGES_PLUGIN_KEY);
        assertTrue(addOn.isEnabled());
        List<ConfluencePageId> changed = new ArrayList<>();
        // Added before the first link so its event is caught.
        addOn.component(RemoteIssueLinkEventBridge.class).addListener(changed::add);

        ConfluenceLinkHelper links = addOn.component(ConfluenceLinkHelper.class);
        RemoteIssueLinkManager hostLinks = tracker.host().get(RemoteIssueLinkManager.class);
        // Only getId and getKey answer; any other method of the proxy returns null.
        Issue issue = proxy(Issue.class, (name, args) -> name.equals("getId") ? 10001L : name.equals("getKey") ? "PAG-1" : null);
        // Integration 1, page 22.
        ConfluencePageId plans = new ConfluencePageId(1, 22);
        links.addLink(issue, plans, 5);
        assertEquals(Set.of(plans), links.getLinkedPages(issue));
        // The only remote link on the issue.
        RemoteIssueLink link = hostLinks.getRemoteIssueLinksForIssue(issue).get(0);
        assertEquals(wiki.url() + "/pages/viewpage.action?pageId=22", link.getUrl());
        // the add-on's lifecycle component hears the host's link events once the add-on is enabled
        assertEquals(List.of(plans), changed);

        links.removeLink(issue, plans);
        assertTrue(links.getLinkedPages(issue).isEmpty());
        // The removal reports the page too, so it is listed twice.
        assertEquals(List.of(plans, plans), changed);
        // a page id past the int range is read back from the link's id
        IntegrationSettingsManager settings = addOn.component(IntegrationSettingsManager.class);
        ConfluencePageId large = new ConfluencePageId(1, 3_000_000_000L);
        // Encoding then decoding must give back an equal id.
        assertEquals(large, ConfluencePageId.decodePageId(ConfluencePageId.encodePageId(large, settings), settings));

        // spaces the user may view in the wiki (the link goes there as nobody: OPS is not open to anonymous users)
        ApplicationUser admin = proxy(ApplicationUser.class, (name, args) -> name.equals("getKey") ? "admin" : null);
        SpaceManager spaces = addOn.component(SpaceManager.class);
        Multimap<ConfluenceInfo, SpaceInfo> visible = StructureAuth.sudo(admin, false, spaces::getAllForView);
        assertEquals(List.of("DEV"), visible.values().stream().map(SpaceInfo::getKey).toList());
        assertEquals("21", spaces.get(1, "DEV").getHome());
        assertNull(spaces.get(1, "OPS"));
        // what the link may do in a space, asked over the wiki's XML-RPC; a space it cannot see is the wiki's fault
        IntegrationSettings integration = addOn.component(IntegrationSettingsManager.class).getById(1);
        assertEquals(List.of("view", "modify"),
          spaces.getPermissionsEager(integration, AuthChannel.USER, "DEV", true).getResponse().getStringList("value"));
        // The message comes from the wiki's answer.
        assertEquals("No space with key OPS", spaces.getPermissionsEager(integration, AuthChannel.USER, "OPS", true).getError().getMessage());

        // disabled, the add-on stops hearing the events
        tracker.plugins().disablePlugin(PageUtils.PAGES_PLUGIN_KEY);
        hostLinks.createRemoteIssueLink(new com.atlassian.jira.issue.link.RemoteIssueLinkBuilder().issueId(10001L)
          .url(link.getUrl()).globalId(link.getGlobalId()).build(), null);
        // Still two: the link made after disabling was not heard.
        assertEquals(2, changed.size());
      } finally {
        // In finally so the tracker stops even when an assertion fails.
        tracker.stop();
      }
    }
  }

  /**
   * A new directory for each test, so one test's stored state cannot reach the next.
   */
  @TempDir
  Path home;

  // the main plug-in finds the add-on's inserters by the keys its search asks for ("cql" queries); an inserter asks
  // the wiki as the tracker's user (alice may see Secrets), an unknown key is refused
  @Test
  void mainPluginResolvesTheInserters() throws Exception {
    try (TestWiki wiki = new TestWiki()) {
      Launcher.Config config = new Launcher.Config();
      config.port = 0;
      config.home = home;
      config.seed = Paths.get("src/test/resources/pages-tracker-seed.json");
      config.services.register(ReadOnlyApplicationLinkService.class, wiki.links);
      // Both plug-ins load from their compiled classes; the inserters are found through the main
      // plug-in's ExtensionService.
      config.plugins.add(Paths.get("../002_almworks/target/classes"));
      config.plugins.add(Paths.get("target/classes"));
      Launcher tracker = Launcher.start(config);
      try {
        ExtensionService.StructureGenerators generators =
          tracker.plugins().getPlugin("com.almworks.jira.structure").component(ExtensionService.class).getStructureGenerators();
        StructureGenerator.Inserter inserter = (StructureGenerator.Inserter) generators.resolve(
          "com.almworks.structure.pages:inserter-confluence-pages", Map.of(), null).getGenerator();
        assertTrue(generators.isPresent("com.almworks.structure.pages:inserter-recent-pages"));
        // An unknown generator key throws rather than resolving to nothing.
        assertThrows(com.almworks.jira.structure.api.error.StructureException.class,
          () -> generators.resolve("com.almworks.structure.pages:inserter-pages", Map.of(), null));

        // Sorted by title, Notes (23) comes before Plans (22); the limit is far above the three
        // pages that can match.
        Map<String, Object> query = Map.of("cql", "space = DEV and title ~ s order by title", "limit", 1000);
        // With no logged-in user, Secrets (24) is not listed.
        assertEquals(List.of(23L, 22L), insert(inserter, query));
        JiraAuthenticationContext context = tracker.host().get(JiraAuthenticationContext.class);
        context.setLoggedInUser(tracker.host().find(UserManager.class).getUserByName("alice"));
        try {
          assertEquals(List.of(23L, 22L, 24L), insert(inserter, query));
        } finally {
          // Reset so the context does not stay on alice.
          context.setLoggedInUser(null);
        }
      } finally {
        tracker.stop();
      }
    }
  }

  // over HTTP: a CQL query's forest lists the wiki's pages as the tracker's user sees them (the main plug-in's generator item
  // type runs the add-on's inserter), none while the add-on is disabled; a page item created in a structure, in the wiki under its
  // parent page; child pages (a move checked against the add-on's own licence)
  @Test
  void cqlForestAndPageItemOverHttp() throws Exception {
    try (TestWiki wiki = new TestWiki()) {
      InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
      Launcher.Config config = new Launcher.Config();
      config.port = 0;
      config.home = home;
      config.seed = Paths.get("src/test/resources/pages-tracker-seed.json");
      config.services.register(ReadOnlyApplicationLinkService.class, wiki.links);
      config.services.register(PluginLicenseManager.class, licences);
      config.plugins.add(Paths.get("../002_almworks/target/classes"));
      config.plugins.add(Paths.get("target/classes"));
      Launcher tracker = Launcher.start(config);
      try {
        LoadedPlugin main = tracker.plugins().getPlugin("com.almworks.jira.structure");
        StructureLifecycle lifecycle = main.component(StructureLifecycle.class);
        // Waits up to 200 × 50 ms = 10 s for the main plug-in to run.
        for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
          Thread.sleep(50);
        }
        // Licensed once the plug-in runs; the main plug-in's licence caches are cleared so the new
        // licence is read at once.
        licences.setLicense(licence());
        main.component(StructureLicenseManagerImpl.class).clearCaches();
        String query = URLEncoder.encode("{\"sQuery\":{\"type\":\"cql\",\"query\":\"space = DEV and title ~ s order by title\"}}", StandardCharsets.UTF_8);
        String pages = call(tracker, "alice", "GET", "/forest/latest?s=" + query, null).body();
        // the inserter's row, then Notes, Plans and alice's Secrets (page items of integration 1, as alice sees them)
        assertTrue(pages.contains("\"com.almworks.structure.pages:type-confluence-page\""), pages);
        // Each row reads row:depth:type/item; all four rows sit at depth 0, and each page's item
        // id is 1 and then the page id in nine digits.
        assertTrue(pages.matches(".*\"formula\":\"\\d+:0:\\d+/\\d+,\\d+:0:\\d+/1000000023:\\d+,\\d+:0:\\d+/1000000022:\\d+,\\d+:0:\\d+/1000000024:\\d+\".*"), pages);
        // the add-on disabled by the admin, a new CQL forest lists no pages; enabled again, it does
        assertEquals(200, send(tracker, "admin", "PUT", "/rest/plugins/1.0/com.almworks.structure.pages-key", "{\"enabled\":false}").statusCode());
        // Polled until the disabled add-on's pages are gone from the forest.
        String off = cqlForest(tracker, query, false);
        assertFalse(off.contains("\"com.almworks.structure.pages:type-confluence-page\""), off);
        assertEquals(200, send(tracker, "admin", "PUT", "/rest/plugins/1.0/com.almworks.structure.pages-key", "{\"enabled\":true}").statusCode());
        String on = cqlForest(tracker, query, true);
        assertTrue(on.contains("/1000000022:"), on);

        String location = call(tracker, "admin", "POST", "/structure", "{\"name\":\"Docs\"}").headers().firstValue("Location").orElse("");
        String spec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
        String latest = call(tracker, "admin", "GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
        // The version object is cut out by text, up to its first closing brace, so it must hold no
        // nested object.
        int at = latest.indexOf("\"version\":{\"signature\"");
        String version = latest.substring(at, latest.indexOf('}', at) + 1);
        // The page goes into space DEV of integration 1, under page 21, the home page of DEV.
        String created = call(tracker, "admin", "POST", "/item/create", "{\"forest\":{\"spec\":" + spec + "," + version + "},"
          + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{},"
          + "\"item\":{\"type\":\"com.almworks.structure.pages:type-confluence-page\",\"values\":{\"spaceKey\":\"DEV\",\"confluenceId\":\"1\","
          + "\"summary\":\"Minutes\",\"parentId\":\"21\"}}}").body();
        assertTrue(created.contains("\"itemId\":\"com.almworks.structure.pages:type-confluence-page/1"), created);
        // E.g. "…/1000000022" gives "000000022", then "22".
        String pageId = created.replaceAll(".*\"itemId\":\"[^\"]*/1(\\d{9})\".*", "$1").replaceFirst("^0+", "");
        String page = wikiPage(wiki, pageId + "?expand=ancestors");
        assertTrue(page.contains("\"title\":\"Minutes\"") && page.contains("\"id\":\"21\""), page);

        // the child-pages extender at the top of the structure, then the Home page's row: its child pages under it
        String extender = call(tracker, "admin", "POST", "/item/create", "{\"forest\":{\"spec\":" + spec + "," + version(tracker, spec) + "},"
          + "\"items\":{\"version\":{\"signature\":0,\"version\":0}},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,"
          + "\"parameters\":{\"0:PrimaryGenerator\":0},\"item\":{\"type\":\"com.almworks.jira.structure:type-generator\","
          + "\"values\":{\"moduleKey\":\"com.almworks.structure.pages:extender-child-pages\",\"params\":{}}}}").body();
        assertTrue(extender.contains("\"successfulActions\":1"), extender);
        // The Home page's item id, percent-encoded: %3A is ":" and %2F is "/".
        HttpResponse<String> added = call(tracker, "admin", "POST", "/forest/update", "{\"spec\":" + spec + "," + version(tracker, spec)
          + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:com.almworks.structure.pages%3Atype-confluence-page%2F1000000021\","
          + "\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:PrimaryGenerator\":0}}]}");
        assertEquals(200, added.statusCode(), added.body());
        String extended = call(tracker, "admin", "GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
        // Home at depth 0, then Plans (22) and Notes (23) at depth 1 under it.
        assertTrue(extended.matches(".*\\d+:0:\\d+/1000000021,\\d+:1:\\d+/1000000022:\\d+,\\d+:1:\\d+/1000000023:\\d+,.*"), extended);
        // Notes (23) dragged above Plans (22) under Home: refused while the add-on has no licence of its own (the main
        // plug-in keeps its licence), moved in the wiki once it has one
        String move = "{\"spec\":" + spec + "," + version(tracker, spec) + ",\"actions\":[{\"action\":\"move\",\"rowIds\":["
          + extended.replaceAll(".*\\D(\\d+):1:\\d+/1000000023:.*", "$1") + "],\"under\":" + extended.replaceAll(".*\\D(\\d+):0:\\d+/1000000021,.*", "$1")
          + ",\"after\":0,\"before\":" + extended.replaceAll(".*\\D(\\d+):1:\\d+/1000000022:.*", "$1") + "}]}";
        // Only the add-on's licence is taken away.
        licences.setLicense(PageUtils.PAGES_PLUGIN_KEY, null);
        String refused = call(tracker, "admin", "POST", "/forest/update", move).body();
        assertTrue(refused.contains("\"description\":\"The pages add-on is not licensed\""), refused);
        // Notes keeps position 1 in the wiki: the refused move never reached it.
        assertTrue(wikiPage(wiki, "23").contains("\"position\":1"));
        licences.setLicense(PageUtils.PAGES_PLUGIN_KEY, licence());
        String moved = call(tracker, "admin", "POST", "/forest/update", move).body();
        assertTrue(moved.contains("\"problems\":[]"), moved);
        assertTrue(wikiPage(wiki, "23").contains("\"position\":0"));
      } finally {
        tracker.stop();
      }
    }
  }

  /** The CQL query's forest once it does (or does not) list page 22: the main plug-in clears its caches at most once a second. */
  private static String cqlForest(Launcher tracker, String query, boolean listed) throws Exception {
    String forest = call(tracker, "alice", "GET", "/forest/latest?s=" + query, null).body();
    // Up to 40 × 100 ms = 4 s, until page 22's presence matches what is expected.
    for (int i = 0; i < 40 && forest.contains("/1000000022:") != listed; i++) {
      Thread.sleep(100);
      forest = call(tracker, "alice", "GET", "/forest/latest?s=" + query, null).body();
    }
    return forest;
  }

  private static String wikiPage(TestWiki wiki, String id) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(wiki.url() + "/rest/api/content/" + id)).build(),
      HttpResponse.BodyHandlers.ofString()).body();
  }

  private static String version(Launcher tracker, String spec) throws Exception {
    String latest = call(tracker, "admin", "GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    int at = latest.indexOf("\"version\":{\"signature\"");
    return latest.substring(at, latest.indexOf('}', at) + 1);
  }

  private static HttpResponse<String> call(Launcher tracker, String user, String method, String path, String json) throws Exception {
    return send(tracker, user, method, "/rest/structure/2.0" + path, json);
  }

  private static HttpResponse<String> send(Launcher tracker, String user, String method, String path, String json) throws Exception {
    // Test users have their name as password.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + tracker.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A valid, non-evaluation licence with no error.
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

  private static List<Long> insert(StructureGenerator.Inserter inserter, Map<String, Object> parameters) {
    List<Long> pages = new ArrayList<>();
    // A one-element array so the lambda can return the builder itself, letting calls chain.
    ItemForestBuilder[] builder = new ItemForestBuilder[1];
    builder[0] = proxy(ItemForestBuilder.class, (name, args) -> {
      // Records the page id of each row the inserter adds.
      if (name.equals("nextRow")) pages.add(ConfluencePageId.fromItemId((ItemIdentity) args[0]).getPageId());
      return builder[0];
    });
    // Map.of is immutable; the inserter gets a mutable copy, and the context answers null to
    // everything.
    inserter.createFragment(new java.util.HashMap<>(parameters), proxy(StructureGenerator.GenerationContext.class, (name, args) -> null), builder[0]);
    return pages;
  }
}
