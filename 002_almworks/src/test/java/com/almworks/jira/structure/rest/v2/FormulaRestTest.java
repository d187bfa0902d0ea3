package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/**
 * Over HTTP as the browser calls them: a formula validated (variables, functions, a syntax error with its
 * place), the formula presets, the saved columns of the user.
 */
class FormulaRestTest {
  @TempDir
  Path home;

  @Test
  void validatesFormulasAndListsPresetsAndColumns() throws Exception {
    // The licence manager is registered before the host starts, so the plug-in finds a valid
    // licence when it loads.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // The server URL takes its port from launcher.port(), not from this field.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s for the plug-in to run. After that the test goes on
      // anyway, and the requests below fail instead.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      String base = "http://localhost:" + launcher.port() + "/rest/structure/2.0";

      // The formula sent is IF(a > 1; "x"; UPPER(b)). The answer must name the variables a and b
      // and the function UPPER.
      HttpResponse<String> valid = post(base + "/expr/validate", "{\"expr\": \"IF(a > 1; \\\"x\\\"; UPPER(b))\"}");
      assertEquals(200, valid.statusCode(), valid.body());
      assertTrue(valid.body().contains("\"valid\":true"), valid.body());
      assertTrue(valid.body().contains("\"a\"") && valid.body().contains("\"b\""), valid.body());
      assertTrue(valid.body().contains("UPPER"), valid.body());

      // "1 + (2" is 6 characters long, so errorIndex 6 is just past the end, where the closing
      // bracket is missing.
      HttpResponse<String> broken = post(base + "/expr/validate", "{\"expr\": \"1 + (2\"}");
      // A formula that does not parse still answers 200. Validity is only in the body.
      assertEquals(200, broken.statusCode(), broken.body());
      assertTrue(broken.body().contains("\"valid\":false"), broken.body());
      assertTrue(broken.body().contains("\"errorIndex\":6"), broken.body());

      HttpResponse<String> presets = get(base + "/formula-preset");
      assertEquals(200, presets.statusCode(), presets.body());
      assertTrue(presets.body().contains("formula"), presets.body());

      HttpResponse<String> columns = get(base + "/saved-column");
      assertEquals(200, columns.statusCode(), columns.body());
    } finally {
      // Stopped in finally, so a failed assertion does not leave the host running.
      launcher.stop();
    }
  }

  private static HttpResponse<String> post(String url, String json) throws Exception {
    return HttpClient.newHttpClient().send(request(url).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> get(String url) throws Exception {
    return HttpClient.newHttpClient().send(request(url).GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Every request authenticates with Basic auth as the seed's admin user.
   */
  private static HttpRequest.Builder request(String url) {
    return HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * A valid, non-evaluation licence with no error, enough for the plug-in to serve its REST
   * resources.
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
