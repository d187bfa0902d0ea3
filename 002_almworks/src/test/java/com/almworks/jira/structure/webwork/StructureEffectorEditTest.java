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

/**
 * Over HTTP: a new effector's form (the testing delay effector, shown with its dark feature) and its parameters
 * built from the posted form; a form without a name refused.
 */
class StructureEffectorEditTest {
  /**
   * Set as a system property before the launcher starts, so the delay effector is offered, and
   * cleared after each test so later tests in the same JVM do not see it.
   */
  private static final String DARK_FEATURE = "structure.testing.effectors.showDelayEffector";

  @TempDir
  Path home;
  private Launcher launcher;

  @AfterEach
  void stop() throws Exception {
    // Cleared before the stop, so the property is gone even if stopping the launcher throws.
    System.clearProperty(DARK_FEATURE);
    if (launcher != null) launcher.stop();
  }

  @Test
  void newEffectorParameters() throws Exception {
    System.setProperty(DARK_FEATURE, "true");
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
    // Port 0 lets the launcher choose a free port; launcher.port() gives the one it chose.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
    // Waits up to 200 × 50 ms = 10 s for the plug-in to report running, then goes on either way.
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    String base = "http://localhost:" + launcher.port();
    // This must be the first structure made, so that structureId=1 in the form and the post below
    // names it.
    assertEquals(201, send(base + "/rest/structure/2.0/structure", "application/json", "{\"name\":\"Plan\"}").statusCode());
    String edit = base + "/secure/StructureEffectorEdit";
    String form = send(edit + ".jspa?moduleKey=com.almworks.jira.structure:effector-delay&structureId=1", null, null).body();
    assertTrue(form.contains("data-configurable=\"true\""), form);
    // The form's token is posted back with each save; a post without it is not expected to reach
    // the action.
    Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form);
    assertTrue(token.find());
    String post = "atl_token=" + token.group(1) + "&execute=true&moduleKey=com.almworks.jira.structure:effector-delay&structureId=1"
      + "&formAction=save&previewDelay=5&applyDelay=7";

    HttpResponse<String> saved = send(edit + "!apply.jspa", "application/x-www-form-urlencoded", post + "&effectorName=Wait");
    assertEquals(200, saved.statusCode());
    // Whitespace is removed so the checks hold however the JSON is laid out; this also strips
    // spaces inside strings, and none of the expected values has any.
    String json = saved.body().replaceAll("\\s", "");
    for (String value : new String[] {"\"previewDelay\":5", "\"applyDelay\":7", "\"effectorName\":\"Wait\""}) {
      assertTrue(json.contains(value), json);
    }

    // The same post without effectorName: the form comes back with that field flagged instead of a
    // saved effector.
    String unnamed = send(edit + "!apply.jspa", "application/x-www-form-urlencoded", post).body();
    assertTrue(unnamed.contains("data-field=\"effectorName\""), unnamed);
    // the error is the plug-in's text, not its key
    assertTrue(unnamed.contains("Enter the name of the effector."), unnamed);
  }

  private static HttpResponse<String> send(String url, String contentType, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json")
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    if (body != null) request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
