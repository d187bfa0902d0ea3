package com.almworks.cfd.service;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.time.Instant;
import java.util.*;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AverageScopeModelTest {
  private static final Instant NOW = Instant.parse("2024-03-01T00:00:00Z");

  private static SimulationParameters params(Map<String, TeamAdjustment> adjustments) {
    return new SimulationParameters() {
      public Instant getNow() { return NOW; }
      public TimeZone getTimeZone() { return TimeZone.getTimeZone("UTC"); }
      // 10 simulations with an ignore threshold of 0, so no team is left out.
      public int getSimulations() { return 10; }
      public Map<String, TeamAdjustment> getAdjustments() { return adjustments; }
      public int getIgnoreThreshold() { return 0; }
    };
  }

  /**
   * One to-do epic holding one story, which appeared an hour before NOW and is neither started nor
   * done.
   */
  private static DeliveryScope scopeWithOneTodoEpicOfOneStory() {
    ItemIdentity epic = CoreIdentities.issue(1);
    ItemIdentity story = CoreIdentities.issue(2);
    Epic e = new Epic(epic, "E-1", "red", IssueState.TODO, Collections.singleton(story));
    Story s = new Story(story, "S-2", "red", epic, NOW.minusSeconds(3600), null, null);
    return new DeliveryScope(10, Collections.singletonMap(IssueState.TODO, Collections.singletonList(e)),
      Collections.singletonList(s), Collections.singleton("red"));
  }

  @Test
  void todoEpicIsToppedUpToTheTeamAverage() {
    // Red's average is 3 stories per epic.
    AverageScopeModel model = new AverageScopeModel(new StoryGenerator(), Collections.singletonMap("red", 3));
    ScopeStories result = model.getStories(scopeWithOneTodoEpicOfOneStory(), params(Collections.emptyMap()));
    assertEquals(3, result.getStories().get("red").size());
    // The one existing story plus 2 generated ones make red's 3.
    assertEquals(new TeamPredictedStatistics(2, 2), result.getPredictedStatistics().get("red"));
  }

  @Test
  void adjustmentBelowMinusHundredPercentGeneratesNothing() {
    AverageScopeModel model = new AverageScopeModel(new StoryGenerator(), Collections.singletonMap("red", 3));
    ScopeStories result = model.getStories(scopeWithOneTodoEpicOfOneStory(),
      params(Collections.singletonMap("red", new TeamAdjustment(0, -150))));
    assertEquals(1, result.getStories().get("red").size());
    assertEquals(0, result.getPredictedStatistics().get("red").getPredictedStories());
  }
}
