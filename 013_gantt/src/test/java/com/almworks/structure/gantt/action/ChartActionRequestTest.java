package com.almworks.structure.gantt.action;

import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.gantt.ServerGanttIdFactory;
import com.almworks.structure.gantt.action.data.ServerGanttRestChangeConverter;
import com.almworks.structure.gantt.action.user.MoveBarAction;
import com.almworks.structure.gantt.action.user.StartDateChangeAction;
import com.almworks.structure.gantt.action.user.UserAction;
import com.almworks.structure.gantt.rest.data.change.GanttChangeRequest;
import com.almworks.structure.gantt.util.JsonUtil;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * G6 (in part): the body that the chart posts to {@code /chart/{id}/actions} read as the resource reads it, its
 * changes turned into user actions (a bar moved, a start date set), and a change of an unknown type refused.
 */
class ChartActionRequestTest {
  @Test
  void clientChangesBecomeUserActions() {
    String body = "{\"zoneId\":\"Europe/Berlin\",\"changes\":["
      + "{\"type\":\"moveBarAction\",\"rowId\":11,\"startDate\":20260112090000,\"finishDate\":20260114170000,\"milestoneDate\":null},"
      + "{\"type\":\"changeStartDate\",\"rowId\":12,\"newStartDate\":20260115080000}]}";
    GanttChangeRequest request = JsonUtil.fromJson(body, GanttChangeRequest.class);
    ServerGanttRestChangeConverter converter = new ServerGanttRestChangeConverter(
      new GreenHopperIntegration(null, null, null, null, null, null), ServerGanttIdFactory.INSTANCE);
    ZoneId zone = ZoneId.of(request.zoneId);
    List<UserAction> actions = request.changes.stream().map(c -> converter.convert(zone, c)).collect(Collectors.toList());

    assertEquals(List.of(
      new MoveBarAction(11, zone, LocalDateTime.of(2026, 1, 12, 9, 0), LocalDateTime.of(2026, 1, 14, 17, 0)),
      new StartDateChangeAction(12, zone, LocalDateTime.of(2026, 1, 15, 8, 0))), actions);

    // a change type the chart does not send: the request is not read (the resource answers 400)
    assertNull(JsonUtil.fromJson("{\"zoneId\":\"UTC\",\"changes\":[{\"type\":\"teleport\",\"rowId\":11}]}", GanttChangeRequest.class));
  }
}
