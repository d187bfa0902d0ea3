package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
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
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: a perspective shared by one user is read by another by its id; a perspective sent with an id refused.
 * A view made a structure's default without a page, then for the board page; an unknown page refused.
 */
class PerspectiveResourceTest {
  @TempDir
  Path home;

  @Test
  void sharedPerspectiveReadBack() throws Exception {
    // The licence is in the store before start, so no cache needs clearing.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return Option.none(); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    });
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // A perspective sent with an id is refused with 400, even with a valid spec.
      assertEquals(400, send(launcher, "alice", "1.0/perspective/share", "{\"id\":5,\"spec\":{\"view\":2}}").statusCode());
      HttpResponse<String> shared = send(launcher, "alice", "1.0/perspective/share", "{\"spec\":{\"structure\":1,\"view\":2}}");
      assertEquals(200, shared.statusCode(), shared.body());
      // The first "id" in the answer is taken as the new perspective's id.
      Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(shared.body());
      assertTrue(id.find(), shared.body());
      HttpResponse<String> read = send(launcher, "bob", "1.0/perspective/" + id.group(1), null);
      // the spec comes back as the JSON text of the stored spec (a JSON string), as the resource writes it
      assertEquals("\"{\\\"structure\\\":1,\\\"view\\\":2}\"", read.body());
      // Only one perspective is shared in this test, so the next id is not stored and answers 404.
      assertEquals(404, send(launcher, "bob", "1.0/perspective/" + (Long.parseLong(id.group(1)) + 1), null).statusCode());

      String location = send(launcher, "admin", "2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      String structure = location.substring(location.lastIndexOf('/') + 1);
      // At least two views must be listed. After the second find, group(1) holds the second view's
      // id, and that view is the one made default.
      Matcher views = Pattern.compile("\\{\"id\":(\\d+)").matcher(send(launcher, "admin", "1.0/view/menu?forStructure=" + structure + "&forPage=board", null).body());
      assertTrue(views.find() && views.find(), "two views");
      String view = "1.0/view/" + views.group(1) + "/makeDefault?forStructure=" + structure;
      // An empty string still sends a POST, with an empty body.
      assertEquals(200, send(launcher, "admin", view, "").statusCode());
      assertEquals(200, send(launcher, "admin", view + "&forPage=board", "").statusCode());
      assertTrue(send(launcher, "admin", "1.0/view/default?forStructure=" + structure + "&forPage=board", null).body().startsWith("{\"id\":" + views.group(1) + ","));
      // An unknown page name is refused with 400.
      assertEquals(400, send(launcher, "admin", view + "&forPage=nosuch", "").statusCode());
    } finally {
      launcher.stop();
    }
  }

  /**
   * A null body makes a GET; anything else, even "", makes a POST with a JSON content type.
   */
  private static HttpResponse<String> send(Launcher launcher, String user, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json");
    if (json != null) {
      request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
