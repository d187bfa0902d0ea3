package com.almworks.structure.gantt.estimate;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService;
import com.almworks.structure.gantt.attributes.ForceCacheAttributeLoaderProvider;
import com.almworks.structure.gantt.config.*;
import com.almworks.structure.gantt.services.Result;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import kotlin.LazyKt;
import kotlin.Pair;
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
import java.time.Duration;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** G8: a gantt's story-point estimates read as bar durations and written back, through the components the launcher makes. */
class GanttEstimatesTest {
  private static final String POINTS = "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10200}}";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("src/test/resources/estimate-seed.json");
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
  @SuppressWarnings("unchecked")
  void storyPointsReadAsDurationsAndWrittenBack() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String issue : new String[]{"10100", "10101"}) {
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    // estimates from the story points only: one point is an hour (3600 s)
    Map<String, Object> params = new HashMap<>();
    params.put(GanttConfigKeys.USE_ORIGINAL_ESTIMATE, false);
    params.put(GanttConfigKeys.USE_CUSTOM_ESTIMATE, true);
    params.put(GanttConfigKeys.CUSTOM_ESTIMATE_SPEC, POINTS);
    params.put(GanttConfigKeys.CUSTOM_ESTIMATE_FORMAT, CustomEstimateFormat.STORY_POINTS.getStringValue());
    params.put(GanttConfigKeys.STORY_POINTS_RATIO, "3600");
    long configId = gantt(AOGanttConfigBeanManager.class).createConfig(new GanttConfigDto(0, "Plan", "", params,
      Collections.emptyList(), ServerGanttPermissions.noOwnerPublic(), null, Collections.emptyList()));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"configId\":" + configId + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    Config<GanttConfigDto> config = gantt(ServerSlicesProvider.class).get(Long.parseLong(find("\"id\":(\\d+)", created.body())));

    // read as the chart's user reads them
    launcher.host().get(JiraAuthenticationContext.class).setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
    EstimationSettings settings = config.getEstimationSettings();
    EstimateProvider<IssueInputParameters> provider =
      ((EstimateProviderFactory<IssueInputParameters>) gantt(EstimateProviderFactory.class)).createProvider(settings);
    LongArray rows = new LongArray(config.getSlices().get(0).getRows());
    List<AttributeSpec<?>> specs = provider.getRequiredAttributesList().stream()
      .map(ForceCacheAttributeLoaderProvider::wrapIfStandard).collect(Collectors.toList());
    AttributeValuesProvider values = new CacheSpecWrappingValuesProvider(launcher.plugins().getPlugin("com.almworks.jira.structure")
      .component(StructureAttributeService.class).getAttributeValues(ForestSpec.structure(structure).getUnsecured(), rows, specs));
    RowManager rowManager = launcher.plugins().getPlugin("com.almworks.jira.structure").component(RowManager.class);
    Map<Long, Duration> durations = new HashMap<>();
    for (int i = 0; i < rows.size(); i++) {
      long row = rows.get(i);
      durations.put(rowManager.getRow(row).getItemId().getLongId(),
        provider.getEstimates(row, values).getEstimate().orElse(provider.getDefaultEstimate()));
    }
    assertEquals(Duration.ofHours(5), durations.get(10100L));   // DES-1: 5 points
    assertEquals(Duration.ofHours(1), durations.get(10101L));   // DES-2: none, the default of one point

    // written back: 3 hours are 3 points of the field
    Result<IssueInputParameters> update = provider.updateEstimate(Duration.ofHours(3), () -> Duration.ZERO);
    assertTrue(update.isValid(), String.valueOf(update));
    assertArrayEquals(new String[]{"3"}, update.getResult().getActionParameters().get("customfield_10200"));
    EstimateUpdateService service = gantt(EstimateUpdateService.class);
    Result<List<Pair<AttributeSpec<?>, Duration>>> changes =
      service.createEstimateChanges(Duration.ofHours(3), LazyKt.lazyOf(Duration.ZERO), settings);
    assertEquals(List.of(new Pair<>(settings.readCustomEstimateSpec(), Duration.ofHours(3))), changes.getResult());

    // time tracking: an estimate below the time spent is refused
    EstimationSettings timeTracking = gantt(EstimationSettingsFactory.class).create(new SliceParams(
      new SliceQueryDescription(com.almworks.structure.gantt.rest.data.config.SliceQueryType.JQL, "", null), "TT", true,
      Collections.emptyList(), Map.of(GanttConfigKeys.USE_ORIGINAL_ESTIMATE, true)));
    Result<List<Pair<AttributeSpec<?>, Duration>>> refused =
      service.createEstimateChanges(Duration.ofHours(1), LazyKt.lazyOf(Duration.ofHours(2)), timeTracking);
    assertFalse(refused.isValid());
    assertEquals(Result.ErrorType.UPDATE_FAILURE, refused.getErrorType());
  }

  private <T> T gantt(Class<T> type) {
    return launcher.plugins().getPlugin("com.almworks.structure.gantt").component(type);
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
