package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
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
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: two issues added to a new structure show as two entries of the activity stream; a stream filtered on a
 * structure that does not exist is empty.
 */
class StructureActivityStreamTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * A new client per call, made as admin. A null body sends the request with no body.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The stream servlet lives outside /rest/structure/2.0. The query is appended as given and must
   * start with "?".
   */
  private HttpResponse<String> stream(String query) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/plugins/servlet/streams" + query))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  // the stream's filters as the gadget's configuration asks for them: the structures the reader may view, the
  // synchronizers of the structures the reader administers (with "none" and "any"), the item activities
  @Test
  void filterOptionsOfTheReader() throws Exception {
    // Here the licence is set before start-up; the caches are still cleared once the plug-in runs.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureResourceTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits up to 10 s without failing.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();
      String plan = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      String roadmap = call("POST", "/structure", "{\"name\":\"Roadmap\"}").headers().firstValue("Location").orElse("");

      String options = config("admin");
      // Admin may view both structures. They are listed as index:id in creation order, for example
      // "0:<id of Plan>".
      assertTrue(options.contains("\"values\":{\"0:" + plan.substring(plan.lastIndexOf('/') + 1) + "\":\"Plan\",\"1:"
        + roadmap.substring(roadmap.lastIndexOf('/') + 1) + "\":\"Roadmap\"}"), options);
      // The synchronizer filter offers -2 for none and -1 for any ahead of real synchronizers.
      assertTrue(options.contains("{\"0:-2\":\"No synchronizer\",\"1:-1\":\"Any synchronizer\"}"), options);
      assertTrue(options.contains("\"key\":\"ancestor\",\"name\":\"Under item\",\"type\":\"list\",\"unique\":true"), options);
      assertTrue(options.contains("{\"key\":\"item:move\",\"name\":\"Items moved\"}"), options);
      // another user may view neither structure: no structure to pick
      assertTrue(config("alice").contains("\"key\":\"structure\",\"name\":\"Structure\",\"type\":\"select\",\"unique\":false,\"values\":{}"),
        config("alice"));
    } finally {
      launcher.stop();
    }
  }

  /**
   * Logs in with the password equal to the user name and requires a 200 reply.
   */
  private String config(String user) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/activity-stream/1.0/config"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
      .build();
    HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  @Test
  void addedIssuesShowInStream() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      licences.setLicense(StructureResourceTest.licence());
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      String id = location.substring(location.lastIndexOf('/') + 1);
      String spec = "{\"structureId\":" + id + "}";
      for (String issue : new String[] {"10100", "10101"}) {
        // Read again for each issue, because every add changes the forest's version.
        String latest = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
        String version = find("(\"version\":\\{[^}]*\\})", latest);
        // Adds one new row (id -1) at depth 0 holding the issue.
        String add = "\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}]";
        assertEquals(200, call("POST", "/forest/update", "{\"spec\":" + spec + "," + version + "," + add + "}").statusCode());
      }

      HttpResponse<String> stream = stream("?maxResults=10");
      assertEquals(200, stream.statusCode(), stream.body());
      // Counts occurrences as split pieces minus one: two add entries give three pieces.
      assertEquals(2, stream.body().split("\"verb\":\"http://activitystrea.ms/schema/1.0/add\"").length - 1, stream.body());
      assertTrue(stream.body().contains("DES-1"), stream.body());
      assertTrue(stream.body().contains("DES-2"), stream.body());
      // Each entry links to the board with the structure id and a version parameter.
      assertTrue(stream.body().contains("StructureBoard.jspa?s=" + id + "&v="), stream.body());

      // "+" encodes the spaces of "structure IS 999". A structure that does not exist gives 200
      // with no entries, not an error.
      HttpResponse<String> unknown = stream("?structure-activity-provider=structure+IS+999");
      assertEquals(200, unknown.statusCode(), unknown.body());
      assertTrue(unknown.body().contains("\"entries\":[]"), unknown.body());
    } finally {
      // Stopped even when an assertion fails.
      launcher.stop();
    }
  }
}
