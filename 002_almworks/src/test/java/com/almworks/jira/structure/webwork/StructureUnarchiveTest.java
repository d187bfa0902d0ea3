package com.almworks.jira.structure.webwork;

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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Over HTTP: an archived structure unarchived by its page's link; another one stays archived; an unknown id refused. */
class StructureUnarchiveTest {
  @TempDir
  Path home;
  private Launcher launcher;

  /**
   * The launcher is kept in a field so it is stopped even when an assertion fails partway through
   * the test.
   */
  @AfterEach
  void stop() throws Exception {
    if (launcher != null) launcher.stop();
  }

  @Test
  void unarchive() throws Exception {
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
    launcher = Launcher.start(config);
    StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    String base = "http://localhost:" + launcher.port();
    String rest = base + "/rest/structure/2.0/structure";
    // Created in this order, so Plan gets id 1 and Ops id 2, as the update and read URLs below
    // assume.
    for (String name : new String[] {"Plan", "Ops"}) {
      assertEquals(201, send(rest, "application/json", "{\"name\":\"" + name + "\"}").statusCode());
    }
    // These responses are not checked; each archived state is checked by reading the structure
    // after the unarchive.
    send(rest + "/1/update", "application/json", "{\"isArchived\":true}");
    send(rest + "/2/update", "application/json", "{\"isArchived\":true}");

    // The token comes from an admin page and is passed to the unarchive as a query parameter on a
    // GET.
    Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"")
      .matcher(send(base + "/secure/admin/StructureAOSupport.jspa", null, null).body());
    assertTrue(token.find());
    HttpResponse<String> done = send(base + "/secure/StructureUnarchive!apply.jspa?id=1&atl_token=" + token.group(1), null, null);
    // A successful unarchive redirects to the structure management page instead of showing a page.
    assertEquals(302, done.statusCode(), done.body());
    assertTrue(done.headers().firstValue("Location").orElse("").endsWith("/secure/ManageStructure.jspa"));
    assertTrue(send(rest + "/1", null, null).body().contains("\"isArchived\":false"));
    // Only the structure named by id changes; the other stays archived.
    assertTrue(send(rest + "/2", null, null).body().contains("\"isArchived\":true"));

    // An unknown id is refused with a message naming it, not with a redirect.
    String unknown = send(base + "/secure/StructureUnarchive!apply.jspa?id=99&atl_token=" + token.group(1), null, null).body();
    assertTrue(unknown.contains("Structure #99 is not found."), unknown);
  }

  private static HttpResponse<String> send(String url, String contentType, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json")
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    if (body != null) request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
