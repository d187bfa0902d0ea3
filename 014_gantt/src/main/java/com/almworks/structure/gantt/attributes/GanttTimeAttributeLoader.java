package com.almworks.structure.gantt.attributes;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.CurrentUserZoneProvider;
import com.almworks.structure.gantt.precision.Precision;
import com.almworks.structure.gantt.services.GanttBarMapper;

import java.time.ZoneId;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A time column of a gantt's bars, seen in the current user's zone (taken when the loader is made). With the
 * chart's precision of a day, times are dates: a finish at a day's start shows as the day before.
 */
public abstract class GanttTimeAttributeLoader<T> extends GanttBarAttributeLoader<T> {
  protected final ZoneId myViewZone;
  private final boolean myDateOnly;

  protected GanttTimeAttributeLoader(long ganttId, @NotNull AttributeSpec<T> attributeSpec, @Nullable SpecParams specParams,
    @NotNull Config<?> config, @NotNull CurrentUserZoneProvider zoneProvider, @NotNull RowMapperFactory rowMapperFactory,
    @NotNull GanttBarMapper barMapper)
  {
    super(ganttId, attributeSpec, specParams, config, rowMapperFactory, barMapper);
    // Taken once, so the loader keeps the zone of the user who was current when it was made.
    myViewZone = zoneProvider.getCurrentUserZone();
    // Only DAY precision turns times into dates. Every other precision keeps exact timestamps.
    myDateOnly = config.getBase().getPrecision() == Precision.DAY;
  }

  protected boolean isDateOnly() {
    return myDateOnly;
  }

  /** A milestone's date (its finish); null for other bars. */
  @Nullable
  protected Long getMilestoneTime(@NotNull GanttBar bar) {
    if (bar.getBarType() != BarType.MILESTONE) return null;
    // A milestone's time is its finish. At day precision a finish at the day's start shows as the
    // previous day.
    return myDateOnly ? DateTimeAttributeUtilsKt.getPrevDayIfDayStart(myViewZone, bar.getFinishTimestamp()) : bar.getFinishTimestamp();
  }

  /** A bar's finish: a milestone's date, else the finish (the day before when it is a day's start and times are dates). */
  @Nullable
  protected Long getFinishTime(@NotNull GanttBar bar) {
    Long milestone = getMilestoneTime(bar);
    if (milestone != null) return milestone;
    // Same shift as a milestone, so a task ending at 00:00 on the 5th shows the 4th.
    return myDateOnly ? DateTimeAttributeUtilsKt.getPrevDayIfDayStart(myViewZone, bar.getFinishTimestamp()) : bar.getFinishTimestamp();
  }

  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // Values differ by user and by user zone, so both are declared along with the structure.
    return EnumSet.of(AttributeContextDependency.STRUCTURE, AttributeContextDependency.USER, AttributeContextDependency.USER_TIMEZONE);
  }

  /** The zone (and a text's format) are the current user's. */
  @Override
  public AttributeCachingStrategy getCachingStrategy() {
    return AttributeCachingStrategy.MUST_NOT;
  }
}
