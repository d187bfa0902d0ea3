package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService;
import com.almworks.structure.gantt.config.*;
import com.almworks.structure.gantt.services.Result;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import kotlin.LazyKt;
import kotlin.Pair;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * A gantt's story-point estimates as the chart's bar durations over HTTP, and written back through the components the
 * launcher makes.
 */
class GanttEstimatesTest {
  private static final String POINTS = "{\"id\":\"customfield\",\"format\":\"number\",\"params\":{\"fieldId\":10200}}";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "src/test/resources/estimate-seed.json");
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
    // estimates from the story points, 3600 s a point, preferred to the original estimates, configured as the dialog
    // sends it; first on a field that does not exist: refused by the configuration's validation
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    String params = defaults.substring(0, defaults.length() - 1) + ",\"useOriginalEstimate\":true,\"preferCustomEstimate\":true,\"useCustomEstimate\":true,"
      + "\"customEstimateFormat\":\"" + CustomEstimateFormat.STORY_POINTS.getStringValue() + "\",\"storyPointsCoefficient\":\"3600\",\"customEstimateSpec\":";
    HttpResponse<String> wrong = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + params
      + quoted(POINTS.replace("10200", "99999")) + "},\"overrides\":[]}");
    assertEquals(400, wrong.statusCode(), wrong.body());
    assertTrue(wrong.body().contains("customEstimateSpec"), wrong.body());
    HttpResponse<String> configured = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + params
      + quoted(POINTS) + "},\"overrides\":[]}");
    assertEquals(200, configured.statusCode(), configured.body());
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", configured.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    long ganttId = Long.parseLong(find("\"id\":(\\d+)", created.body()));

    // the chart as the browser asks for it: both bars from 9:00 on the start day in the standard calendar, DES-1's
    // 5 points 5 hours (not its original estimate of 3), DES-2 (no points) its original estimate, 2 hours
    HttpResponse<String> chart = call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":" + spec
      + ",\"version\":{\"signature\":0,\"version\":0},\"actions\":[],\"extensionRequests\":{\"com.almworks.structure.gantt:gantt-core-extension\":"
      + "{\"structureId\":" + structure + ",\"ganttId\":" + ganttId + "}}}");
    assertEquals(200, chart.statusCode(), chart.body());
    assertTrue(chart.body().contains(",20260105090000,20260105140000,\"TASK\""), chart.body());
    assertTrue(chart.body().contains(",20260105090000,20260105110000,\"TASK\""), chart.body());

    launcher.host().get(JiraAuthenticationContext.class).setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
    EstimationSettings settings = gantt(ServerSlicesProvider.class).get(ganttId).getEstimationSettings();
    EstimateProvider<IssueInputParameters> provider =
      ((EstimateProviderFactory<IssueInputParameters>) gantt(EstimateProviderFactory.class)).createProvider(settings);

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

  /** The text as a JSON string. */
  private static String quoted(String text) {
    return "\"" + text.replace("\"", "\\\"") + "\"";
  }

  private <T> T gantt(Class<T> type) {
    return launcher.plugins().getPlugin("com.almworks.structure.gantt").component(type);
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
