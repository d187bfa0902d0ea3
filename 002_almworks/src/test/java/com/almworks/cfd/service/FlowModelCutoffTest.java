package com.almworks.cfd.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FlowModelCutoffTest {
  private static long day(int d) {
    return TimeUnit.DAYS.toMillis(d);
  }

  @Test
  void longLeadIsCutTwoWeeksBeforeTenPercentIsDone() {
    FlowSeries<IssueState> series = new FlowSeries<>(Arrays.asList(day(0), day(10), day(20), day(30), day(40), day(50)),
      Collections.singletonMap(IssueState.DONE, Arrays.asList(1, 1, 1, 1, 1, 20)));
    FlowSeries<IssueState> cut = FlowModelCutoffKt.cutoffLongLead(series);
    // Ten percent of the final 20 is 2, first reached at day 50. Fourteen days before that is day
    // 36, which becomes the first point.
    assertEquals(Arrays.asList(day(36), day(40), day(50)), cut.getTimePoints());
    // The point at day 36 takes the value 1 held since day 30. Later points keep their values.
    assertEquals(Arrays.asList(1, 1, 20), cut.getSeries().get(IssueState.DONE));
  }
}
