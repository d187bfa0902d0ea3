package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;

/**
 * The start of the current day in the user's time zone.
 */
class TodayFunction extends LocalDateTimeFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(0);
    ZoneId zone = getUserTimeZone(arguments);
    // This is midnight of today's date in the user's zone, not in the server's.
    return ExprExecutorUtil.dateTimeValue(LocalDate.now(zone).atStartOfDay(), zone);
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    // Keeps what the parent records and adds the dependency on the current time.
    super.collectNuance(nuance);
    nuance.dependsOn(ExprNuance.Dependency.CURRENT_TIME);
  }
}
