package com.almworks.cfd.rest;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** M52: the flow chart gadget's checks, over HTTP on the main plug-in started in the launcher. */
class CfdGadgetResourceTest {
  @TempDir
  Path home;

  @Test
  void validateChecksStructuresAndThreshold() throws Exception {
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
    System.setProperty("structure.pcfd.enabled", "true");
    Launcher launcher = Launcher.start(config);
    try {
      StructureManager structures = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureManager.class);
      long scope = StructureAuth.sudo(() -> structures.createStructure().setName("Scope").saveChanges().getId());
      long training = StructureAuth.sudo(() -> structures.createStructure().setName("Training").saveChanges().getId());

      String status = get(launcher, "/gadget/status").body();
      assertEquals("{\"enabled\":true}", status);

      String query = "/gadget/validate?scopeStructureId=" + scope + "&trainingStructureId=" + training
        + "&trainingPeriod=30&estimationIssueTypes=10&scopeIssueTypes=10&targetDate=2030-01-31"
        + "&teamAttributeSpec=" + URLEncoder.encode("{\"id\":\"team\",\"format\":\"text\"}", StandardCharsets.UTF_8)
        + "&whenCompletedAttributeSpec=" + URLEncoder.encode("{\"id\":\"resolved\",\"format\":\"time\"}", StandardCharsets.UTF_8);
      HttpResponse<String> response = get(launcher, query + "&ignoreThreshold=150");
      assertEquals(400, response.statusCode());
      assertTrue(response.body().contains("\"field\":\"ignoreThreshold\""), response.body());
      assertFalse(response.body().contains("scopeStructureId"), response.body());

      response = get(launcher, query.replace("scopeStructureId=" + scope, "scopeStructureId=999") + "&ignoreThreshold=50");
      assertEquals(400, response.statusCode());
      assertTrue(response.body().contains("\"field\":\"scopeStructureId\""), response.body());
    } finally {
      launcher.stop();
      System.clearProperty("structure.pcfd.enabled");
    }
  }

  private static HttpResponse<String> get(Launcher launcher, String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
