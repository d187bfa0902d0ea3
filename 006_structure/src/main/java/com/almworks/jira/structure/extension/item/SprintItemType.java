/*
 * Exposes agile sprints as structure items, read through the sprint services wrapper of the
 * GreenHopper integration. accessItem fetches the sprint without a user, while isVisible fetches
 * it again on behalf of the given user. Expressions can read the name, the dates as epoch
 * milliseconds, state, sequence, goal and board id. Rows are ordered by sprint sequence.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.atlassian.jira.user.ApplicationUser;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintItemType implements StructureItemType<Sprint>, ExprEnabledStructureItemType<Sprint> {
  private final GreenHopperIntegration myIntegration;

  public SprintItemType(GreenHopperIntegration integration) {
    myIntegration = integration;
  }


  @Nullable
  @Override
  public Sprint accessItem(@NotNull ItemIdentity itemId) {
    if ("com.almworks.jira.structure:type-sprint".equals(itemId.getItemType()) && itemId.isLongId())
      return myIntegration.getSprintServicesWrapper().getSprint(itemId.getLongId());
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Sprint sprint, @Nullable ApplicationUser user) {
    // A sprint counts as visible only when the lookup made for that user returns it.
    return myIntegration.getSprintServicesWrapper().getSprint(user, sprint.getSprintId()) != null;
  }

  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Sprint sprint, @NotNull String field, ExprFieldContext context) {
    switch (field) {
      case "name":
        return ExprValue.of(sprint.getName());
      // All three dates pass through getMillis, so a sprint without that date gives a null value.
      case "startdate":
        return ExprValue.of(getMillis(sprint.getStartDateTime()));
      case "enddate":
        return ExprValue.of(getMillis(sprint.getEndDateTime()));
      case "completedate":
        return ExprValue.of(getMillis(sprint.getCompleteDateTime()));
      case "state":
        return ExprValue.of(sprint.getState().name());
      case "sequence":
        return ExprValue.of(sprint.getSequence());
      case "goal":
        return ExprValue.of(sprint.getGoal());
      // Both field names return the same board id.
      case "originboardid":
      case "rapidviewid":
        return ExprValue.of(sprint.getRapidViewId());
    }
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Sprint sprint) {
    return sprint.getName();
  }

  @NotNull
  @Override
  public ComparableTuple getOrder(@NotNull Sprint item) {
    Long seq = item.getSequence();
    // A missing sequence sorts as NIL; sequence 12 becomes the one-element tuple (12).
    return seq == null ? ComparableTuple.NIL : ComparableTuple.of(seq.longValue());
  }

  @Nullable
  private static Long getMillis(@Nullable ZonedDateTime dateTime) {
    // The instant does not depend on the zone, so equal moments in different zones give the same
    // milliseconds.
    return dateTime == null ? null : dateTime.toInstant().toEpochMilli();
  }
}
