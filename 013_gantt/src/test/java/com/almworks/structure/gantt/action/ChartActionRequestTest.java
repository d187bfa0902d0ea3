package com.almworks.structure.gantt.action;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.gantt.ServerGanttIdFactory;
import com.almworks.structure.gantt.action.data.SequenceUpdate;
import com.almworks.structure.gantt.action.data.ServerGanttRestChangeConverter;
import com.almworks.structure.gantt.action.data.SetJiraSchedulingFieldChange;
import com.almworks.structure.gantt.action.user.MoveBarAction;
import com.almworks.structure.gantt.action.user.StartDateChangeAction;
import com.almworks.structure.gantt.action.user.UserAction;
import com.almworks.structure.gantt.action.user.UserActionContext;
import com.almworks.structure.gantt.action.user.handler.StartDateActionHandler;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttConfigBean;
import com.almworks.structure.gantt.config.SchedulingField;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.config.SliceQueryDescription;
import com.almworks.structure.gantt.rest.data.config.SliceQueryType;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.settings.GanttFeatures;
import com.almworks.structure.gantt.rest.data.change.GanttChangeRequest;
import com.almworks.structure.gantt.util.JsonUtil;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The body that the chart posts to {@code /chart/{id}/actions} read as the resource reads it, its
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

  /** A start date set: written to the issue's start field; with no start field configured the handler refuses it. */
  @Test
  void startDateSetGoesToTheIssuesStartField() throws Exception {
    ZoneId zone = ZoneId.of("Europe/Berlin");
    StartDateChangeAction action = new StartDateChangeAction(12, zone, LocalDateTime.of(2026, 1, 15, 8, 0));
    SchedulingField start = field(new AttributeSpec<>("customfield_10100", ValueFormat.TIME), SchedulingField.SchedulingKind.START);

    Result<SequenceUpdate> result = handle(action, start);
    // The local time is placed in the request zone. The zone passed on is the resource zone from
    // the context, UTC here.
    assertEquals(List.of(new SetJiraSchedulingFieldChange(12, start, LocalDateTime.of(2026, 1, 15, 8, 0).atZone(zone),
      ZoneOffset.UTC, GanttAttribute.START)), result.get().orderedDataChanges());

    // A start field with no attribute spec counts as not configured.
    Result<SequenceUpdate> refused = handle(action, field(null, SchedulingField.SchedulingKind.START));
    assertFalse(refused.isValid());
    assertEquals(Result.ErrorType.UPDATE_FAILURE, refused.getErrorType());
    assertEquals("s.gantt.update.manual-cf-not-configured", refused.getError());
  }

  @SuppressWarnings("unchecked")
  private static Result<SequenceUpdate> handle(StartDateChangeAction action, SchedulingField start) throws InterruptedException {
    SliceParams base = new SliceParams(new SliceQueryDescription(SliceQueryType.ALL, null, null, null), "base", true, Collections.emptyList(), Collections.emptyMap());
    // The bean proxy answers false or null to everything, so only the scheduling fields given here
    // shape the handler's result.
    Config<GanttConfigBean> config = new Config<>(proxy(GanttConfigBean.class), base, LongObjMap.EMPTY, new ArrayList<>(),
      params -> new SchedulingSettings(start, field(null, SchedulingField.SchedulingKind.FINISH), field(null, SchedulingField.SchedulingKind.MILESTONE),
        field(null, SchedulingField.SchedulingKind.FINISH), false, false, false, null, null, null, proxy(GanttFeatures.class)), slice -> null);
    // the host side of the context: the issue-field change factory records what it is asked to write
    UserActionContext<?, ?> context = (UserActionContext<?, ?>) Proxy.newProxyInstance(UserActionContext.class.getClassLoader(),
      new Class<?>[]{UserActionContext.class}, (p, method, args) -> {
        switch (method.getName()) {
          case "getConfig": return config;
          case "getResourceZone": return ZoneOffset.UTC;
          // Returns its first argument, the key, which is why the refusal's error equals the i18n
          // key.
          case "getI18n": return Proxy.newProxyInstance(UserActionContext.class.getClassLoader(),
            new Class<?>[]{com.almworks.jira.structure.api.i18n.I18n.class}, (i, m, a) -> a[0]);
          // Builds the change straight from the handler's arguments, so the expected list shows
          // exactly what the handler asked to write.
          case "getExternalChangeFactory": return Proxy.newProxyInstance(UserActionContext.class.getClassLoader(),
            new Class<?>[]{com.almworks.structure.gantt.action.data.ExternalChangeFactory.class}, (f, m, a) ->
              new SetJiraSchedulingFieldChange((Long) a[0], (SchedulingField) a[1], (java.time.ZonedDateTime) a[2], (ZoneId) a[3], (GanttAttribute) a[4]));
          case "getConflictChangeFactory": return proxy(com.almworks.structure.gantt.action.data.ConflictChangeFactory.class);
          default: return method.getReturnType() == boolean.class ? false : null;
        }
      });
    StartDateActionHandler handler = new StartDateActionHandler();
    // The handler is a suspend function. runBlocking passes the continuation through the lambda.
    return (Result<SequenceUpdate>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> handler.handle(action, context, cont));
  }

  private static SchedulingField field(AttributeSpec<Long> spec, SchedulingField.SchedulingKind kind) {
    return new SchedulingField(spec, false, kind, false, ZoneOffset.UTC, false);
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
      (p, method, args) -> method.getReturnType() == boolean.class ? false : null);
  }
}
