package com.almworks.jira.structure.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The periodic clean-up of the value caches, started with the plug-in: the values the browser's cells loaded (the
 * issues' keys and summaries) are over the count limit (set to 1 here), so the clean-up removes the oldest generations
 * that no load uses, here all of them.
 */
class ValueCacheCleanerTest {
  @TempDir
  Path home;
  /**
   * Set once the launcher is running; request() reads it.
   */
  private int port;

  @Test
  void removesValuesOverTheCountLimit() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureResourceTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/host-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    // read when the cleaner is made; cleared at once so that other launchers keep the defaults
    System.setProperty("structure.attribute.cleanup.valuesInCacheLimit", "1");
    // Taken in milliseconds like the interval below, so clean-ups may follow each other 0.2 s
    // apart.
    System.setProperty("structure.attribute.cleanup.minInterval", "200");
    // cleans at most every 2 s unless new values come: the clean that removed them stays the last one long enough to be read
    System.setProperty("structure.attribute.cleanup.interval", "2000");
    Launcher launcher = Launcher.start(config);
    // Stored before any request is built.
    port = launcher.port();
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // the components start after the launcher returns: the cleaner reads its settings then
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      System.clearProperty("structure.attribute.cleanup.valuesInCacheLimit");
      System.clearProperty("structure.attribute.cleanup.minInterval");
      System.clearProperty("structure.attribute.cleanup.interval");
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      // a query forest of the seed's DES issues; the cells of its rows: key and summary
      String spec = "{\"sQuery\":{\"type\":\"jql\",\"query\":\"project = DES\"}}";
      String rows = HttpClient.newHttpClient().send(request("GET", "/forest/latest?s="
        + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null), HttpResponse.BodyHandlers.ofString()).body();
      // Picks the forest's formula. Each entry holds a row id, a depth and an item, separated by
      // colons, and the entries are separated by commas.
      String formula = rows.replaceAll("(?s).*\"formula\":\"([^\"]*)\".*", "$1");
      StringBuilder rowIds = new StringBuilder();
      // Keeps each entry's part before the first colon: "5:0:10100,6:0:10101" gives "5,6".
      for (String row : formula.split(",")) rowIds.append(rowIds.length() == 0 ? "" : ",").append(row.split(":")[0]);
      // Asks for the key and the summary of exactly those rows.
      String window = "{\"forestSpec\":" + spec + ",\"attributes\":[{\"id\":\"key\",\"format\":\"text\"},"
        + "{\"id\":\"summary\",\"format\":\"text\"}],\"rows\":[" + rowIds + "]}";
      AttributePerformanceTracker tracker = plugin.component(AttributePerformanceTracker.class);
      Map<String, Long> clean = null;
      HttpResponse<String> values = null;
      // the cells are loaded again if they left the caches by another way (a reset) before a clean-up counted them
      for (int attempt = 0; attempt < 3 && clean == null; attempt++) {
        values = HttpClient.newHttpClient().send(request("POST",
          "/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", window), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, values.statusCode(), values.body());
        // Polls at most 100 × 100 ms = 10 s per attempt, over at most three attempts.
        for (int i = 0; i < 100; i++) {
          AttributePerformanceTracker.RequestInfo last = tracker.getLastCacheCleanupInfo();
          // A clean-up that removed nothing does not count. The wait goes on for one that removed
          // values.
          if (last != null && last.getCounters().getOrDefault("removed", 0L) > 0) {
            clean = last.getCounters();
            break;
          }
          Thread.sleep(100);
        }
      }
      // The loop runs at least once, so values is set. The message shows the formula and the body
      // to trace what was loaded.
      assertNotNull(clean, formula + " " + values.body());
      // at least the six cells (three DES issues, two attributes each), none kept
      assertTrue(clean.get("removed") >= 6, clean.toString());
      // With a limit of 1, not even one value is kept, since no load uses them any more.
      assertEquals(0L, clean.get("retained"), clean.toString());
    } finally {
      launcher.stop();
    }
  }

  private HttpRequest request(String method, String path, String json) {
    // Requests are made as admin and ask for JSON back.
    return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json").header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
  }
}
