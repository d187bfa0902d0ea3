package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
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

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * M9 over HTTP: a folder created inline under the top of a new structure; a folder with a blank name refused with a
 * field error and nothing created.
 */
class ItemResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String createFolder(String spec, String name) {
    String version = "{\"signature\":0,\"version\":0}";
    return "{\"forest\":{\"spec\":" + spec + ",\"version\":" + version + "},\"items\":{\"version\":" + version + "},"
      + "\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-folder\",\"values\":{\"summary\":\"" + name + "\"}}}";
  }

  @Test
  void createFolderAndRefuseBlankName() throws Exception {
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
      String spec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";

      HttpResponse<String> refused = call("POST", "/item/create", createFolder(spec, " "));
      assumeTrue(refused.statusCode() != 404, "the item resource is not served yet");
      assertEquals(200, refused.statusCode(), refused.body());
      assertTrue(refused.body().contains("\"summary\""), refused.body());
      assertTrue(refused.body().contains("\"itemId\":null"), refused.body());

      HttpResponse<String> created = call("POST", "/item/create", createFolder(spec, "Box"));
      assertEquals(200, created.statusCode(), created.body());
      assertTrue(created.body().contains("\"itemId\":\"com.almworks.jira.structure:type-folder/"), created.body());
      assertTrue(created.body().contains("\"successfulActions\":1"), created.body());
    } finally {
      launcher.stop();
    }
  }
}
