package com.almworks.structure.gantt;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import launcher.Launcher;
import org.joda.time.DateTime;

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

import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the tests of the served add-on share: the start licensed by the test's own call, the browser's call as admin, a find in an answer. */
public final class ServedGantt {
  private ServedGantt() {}

  /**
   * Both plug-ins started in the launcher on this seed, licensed by the test's own call; back once the add-on's start
   * (its starter thread) has made the standard calendar and the default configuration.
   */
  public static Launcher startLicensed(Path home, String seed) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher pick a free port. Requests read the actual one back from port().
    config.port = 0;
    config.home = home;
    config.seed = Paths.get(seed);
    config.services.register(PluginLicenseManager.class, licences);
    // The paths are relative, so tests must run from the module directory. The structure plug-in
    // is added before the gantt one.
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    // The licence is set only after start. The structure licence manager's caches are then cleared
    // so it reads the new licence instead of the state it cached at startup.
    licences.setLicense(licence());
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
    // Polls up to 200 times 50 ms, about 10 s, while the config list is still empty. After that it
    // returns anyway, without failing.
    for (int i = 0; i < 200 && call(launcher, "GET", "/rest/structure-gantt/1.0/config", null).body().equals("[]"); i++) Thread.sleep(50);
    return launcher;
  }

  public static HttpResponse<String> call(Launcher launcher, String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The regex needs a capturing group, because group 1 is returned. When nothing matches, the
   * assertion fails and shows the whole text.
   */
  public static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  public static PluginLicense licence() {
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
