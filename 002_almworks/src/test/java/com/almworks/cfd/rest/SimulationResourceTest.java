package com.almworks.cfd.rest;

import com.almworks.cfd.rest.data.*;
import com.almworks.cfd.service.*;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.*;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SimulationResourceTest {
  /**
   * Every call returns null except getAuthenticationContext, and that context itself returns null
   * for everything, so no user is logged in.
   */
  static StructurePluginHelper anonymousHelper() {
    JiraAuthenticationContext auth = (JiraAuthenticationContext) Proxy.newProxyInstance(SimulationResourceTest.class.getClassLoader(),
      new Class<?>[] {JiraAuthenticationContext.class}, (p, m, a) -> null);
    return (StructurePluginHelper) Proxy.newProxyInstance(SimulationResourceTest.class.getClassLoader(),
      new Class<?>[] {StructurePluginHelper.class}, (p, m, a) -> m.getName().equals("getAuthenticationContext") ? auth : null);
  }

  private static Instant daysAgo(Instant now, int days) {
    return now.minus(Duration.ofDays(days));
  }

  /** Red: training of 4 stories done 10 days apart in one epic; scope of one groomed epic (one story done, one in
   *  progress, one to do) and one epic to do without stories, to be topped up to the average of 4. */
  private static RestSimulationCFDResult simulate(Instant now, List<Story> otherScope, Integer ignoreThreshold) {
    ItemIdentity trainingEpic = CoreIdentities.issue(10), groomed = CoreIdentities.issue(1), todo = CoreIdentities.issue(2);
    List<Story> training = new ArrayList<>();
    for (int i = 0; i < 4; i++)
      training.add(new Story(CoreIdentities.issue(11 + i), "T-" + i, "red", trainingEpic, null, null, daysAgo(now, 40 - 10 * i)));
    Set<ItemIdentity> trainingIds = new HashSet<>();
    training.forEach(s -> trainingIds.add(s.getId()));
    List<Story> scope = new ArrayList<>(Arrays.asList(
      new Story(CoreIdentities.issue(3), "S-3", "red", groomed, daysAgo(now, 6), daysAgo(now, 5), daysAgo(now, 3)),
      new Story(CoreIdentities.issue(4), "S-4", "red", groomed, daysAgo(now, 5), daysAgo(now, 2), null),
      new Story(CoreIdentities.issue(5), "S-5", "red", groomed, daysAgo(now, 5), null, null)));
    Set<ItemIdentity> scopeIds = new HashSet<>();
    scope.forEach(s -> scopeIds.add(s.getId()));
    // The extra stories join the scope list but not the groomed epic's id set.
    scope.addAll(otherScope);
    // Structure 2 loads as the training hierarchy; any other id loads as the scope.
    DeliveryHierarchyLoader<StructureAgileHierarchyConfig> loader = (structureId, config) -> structureId == 2
      ? new DeliveryHierarchy(Collections.singletonList(new Epic(trainingEpic, "T-E", "red", IssueState.DONE, trainingIds)), training)
      : new DeliveryHierarchy(Arrays.asList(new Epic(groomed, "E-1", "red", IssueState.IN_PROGRESS, scopeIds),
      new Epic(todo, "E-2", "red", IssueState.TODO, Collections.emptySet())), scope);
    // Every TimeZoneManager call answers UTC.
    TimeZoneManager zones = (TimeZoneManager) Proxy.newProxyInstance(SimulationResourceTest.class.getClassLoader(),
      new Class<?>[] {TimeZoneManager.class}, (p, m, a) -> TimeZone.getTimeZone("UTC"));
    SimulationResource resource = new SimulationResource(anonymousHelper(),
      new TeamCompletionServiceImpl<>(loader, new GeometricDistributionCreator()), zones);

    RestStructureAgileHierarchyConfig config = new RestStructureAgileHierarchyConfig();
    config.setTeamAttributeSpec(new RestAttributeSpec("team", "text", null));
    config.setWhenAppearedAttributeSpec(new RestAttributeSpec("created", "time", null));
    config.setWhenWorkStartedAttributeSpec(new RestAttributeSpec("started", "time", null));
    config.setWhenCompletedAttributeSpec(new RestAttributeSpec("resolved", "time", null));
    config.setEstimationIssueTypes(Collections.singletonList("10"));
    config.setScopeIssueTypes(Collections.singletonList("11"));
    RestSimulationParameters request = new RestSimulationParameters();
    request.setScopeStructureId(1L);
    request.setTrainingStructureId(2L);
    request.setConfig(config);
    request.setSimulations(5);
    request.setIgnoreThreshold(ignoreThreshold);

    // The flag is set only around the call and is cleared even when the call throws.
    System.setProperty("structure.pcfd.enabled", "true");
    try {
      return resource.simulateCFD(request);
    } finally {
      System.clearProperty("structure.pcfd.enabled");
    }
  }

  @Test
  void forecastCompletesOpenAndPredictedStoriesAfterNow() {
    Instant now = Instant.now();
    RestSimulationCFDResult result = simulate(now, Collections.emptyList(), null);

    RestTeamStats red = result.getTeamStats().get("red");
    // 6 is the 2 open groomed stories plus 4 predicted for the empty epic. The final done count of
    // 7 also counts S-3, which is already done.
    assertEquals(6, red.getTotalStories());
    assertEquals(4, red.getPredictedStories());
    assertFalse(red.getCompleted());
    assertTrue(red.getCompletion().getMean() > now.toEpochMilli());
    // With red as the only counted team, the overall completion is red's own object.
    assertSame(red.getCompletion(), result.getCompletion());
    Map<String, List<Integer>> series = result.getOverallChart().getSeries();
    assertEquals(7, last(series.get("done")));
    assertEquals(0, last(series.get("todo")));
    assertEquals(0, last(series.get("inProgress")));
    assertEquals(red.getCompletion().getMean(), last(result.getOverallChart().getTimestamps()));
    assertTrue(result.getTrace().contains("running PCFD calculation"));
  }

  @Test
  void teamsUnderTheIgnoreThresholdAreJoinedAsOther() {
    Instant now = Instant.now();
    // 8 stories to do in all: at 20% the threshold is 1 story, so blue and green (one story each) are ignored
    RestSimulationCFDResult result = simulate(now, Arrays.asList(
      new Story(CoreIdentities.issue(6), "S-6", "blue", null, daysAgo(now, 1), null, null),
      new Story(CoreIdentities.issue(7), "S-7", "green", null, daysAgo(now, 1), null, null)), 20);

    // Teams under the threshold are merged into "Other", which is flagged ignored and has no
    // completion, so the overall completion stays red's.
    assertEquals(new HashSet<>(Arrays.asList("red", "Other")), result.getTeamStats().keySet());
    RestTeamStats other = result.getTeamStats().get("Other");
    assertTrue(other.getIgnore());
    assertEquals(2, other.getTotalStories());
    assertNull(other.getCompletion());
    assertSame(result.getTeamStats().get("red").getCompletion(), result.getCompletion());
  }

  /**
   * Throws on an empty list.
   */
  private static <T> T last(List<T> list) {
    return list.get(list.size() - 1);
  }
}
