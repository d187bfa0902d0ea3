package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.AfterAll;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the generated-forest tests share: the licensed start and stop of the launcher, the browser's calls as admin, a structure, its forest and its updates. */
abstract class ServedForestSupport {
  /**
   * Item type key of generator rows, used when adding them.
   */
  static final String GENERATOR = "com.almworks.jira.structure:type-generator";
  Launcher launcher;

  /** The main plug-in started on this seed in a new home, licensed by the test's own call. */
  void startLicensed(String seed, String home) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get(seed);
    config.home = Files.createTempDirectory(home);
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    licences.setLicense(StructureResourceTest.licence());
    // Cleared so the licence manager reads the licence just set.
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
  }

  /**
   * Non-static, so subclasses must use the PER_CLASS lifecycle.
   */
  @AfterAll
  void stop() throws Exception {
    launcher.stop();
  }

  HttpResponse<String> call(String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json");
    // Null JSON means GET; anything else is sent as POST.
    request = json == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Fails the test when nothing matches; the regex must have a capturing group 1.
   */
  static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  long createStructure(String name) throws Exception {
    String location = call("/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    // Long.parseLong throws if the reply had no Location header.
    return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
  }

  String latest(long structureId) throws Exception {
    String spec = URLEncoder.encode("{\"structureId\":" + structureId + "}", StandardCharsets.UTF_8);
    return call("/forest/latest?s=" + spec, null).body();
  }

  String version(long structureId) throws Exception {
    // Returns the whole "version":{...} fragment, key included, ready to splice into a request
    // body. [^}]* allows no nested object inside it.
    return find("(\"version\":\\{[^}]*\\})", latest(structureId));
  }

  /**
   * Reads the latest version right before updating, so each update targets the current forest. A
   * 200 reply can still report failed actions in its body.
   */
  String update(long structureId, String action) throws Exception {
    HttpResponse<String> response = call("/forest/update", "{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId)
      + ",\"actions\":[" + action + "]}");
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }
}
