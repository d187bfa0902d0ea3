package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.almworks.structure.gantt.rest.data.config.SliceQueryType;
import com.almworks.structure.gantt.services.GanttNotFoundException;
import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** A stored gantt's configuration as its rows see it: its slice takes the rows its query matches, the base slice the rest. */
class GanttSlicesTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    licences.setLicense(licence());
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void sliceTakesMatchedRowsBaseSliceTheRest() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String issue : new String[]{"10100", "10101"}) {
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    SliceParams slice = new SliceParams(new SliceQueryDescription(SliceQueryType.JQL, "key = DES-1", null), "Logo", true,
      Collections.singletonList(GanttConfigKeys.SliceSection.APPEARANCE), Collections.emptyMap());
    long configId = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(AOGanttConfigBeanManager.class)
      .createConfig(new GanttConfigDto(0, "Plan", "", Collections.emptyMap(), Collections.singletonList(slice),
        ServerGanttPermissions.noOwnerPublic(), null, Collections.emptyList()));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"configId\":" + configId + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    long gantt = Long.parseLong(find("\"id\":(\\d+)", created.body()));

    ServerSlicesProvider slices = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(ServerSlicesProvider.class);
    Config<GanttConfigDto> config = slices.get(gantt);
    assertEquals(2, config.getSlices().size());
    assertEquals(1, config.getSlices().get(0).getRows().size());
    assertEquals(1, config.getSlices().get(1).getRows().size());
    long matched = config.getSlices().get(0).getRows().get(0);
    assertEquals(0, config.getSliceIndex(matched));
    assertEquals("Logo", config.getParams(matched).getName());
    assertEquals(ConfigKt.BASE_SLICE_INDEX, config.getSliceIndex(config.getSlices().get(1).getRows().get(0)));

    assertThrows(GanttNotFoundException.class, () -> slices.get(999));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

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
