/*
 * Base for Gantt loaders that render a bar's time as HTML, formatted for the logged-in user.
 * getGanttValue returns null for bars in the backlog and otherwise delegates to
 * getBarTimeFormatted. Three nested loaders implement it, each bound to its own spec: start,
 * finish and milestone date. A milestone time, when present, takes precedence for the start value,
 * and every non-null value passes through formatTime and TimeAttributeUtils.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.CurrentUserZoneProvider;
import com.almworks.structure.gantt.services.GanttBarMapper;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GanttTimeHtmlAttributeLoader extends GanttTimeAttributeLoader<String> {
  private final DateTimeFormatter myFormatter;

  public GanttTimeHtmlAttributeLoader(long ganttId, @NotNull AttributeSpec<String> attributeSpec, @Nullable SpecParams specParams,
                                  @NotNull Config<?> config, CurrentUserZoneProvider zoneProvider, RowMapperFactory rowMapperFactory,
                                  GanttBarMapper barMapper, @NotNull DateTimeFormatterFactory formatterFactory) {
    super(ganttId, attributeSpec, specParams, (Config) config, zoneProvider, rowMapperFactory, barMapper);
    // The formatter is resolved once, at construction, for the user logged in at that time.
    myFormatter = formatterFactory.formatter().forLoggedInUser();
  }

  @NotNull
  String formatTime(long time) {
    // isDateOnly picks a date-only style or the complete date-time style.
    return TimeAttributeUtils.formatTimeHtml(time, isDateOnly(), myFormatter);
  }

  @Nullable
  String getMilestoneTimeFormatted(@NotNull GanttBar bar) {
    // Bars without a milestone time give null here, which callers pass on or fall back from.
    Long t = getMilestoneTime(bar);
    if (t == null)
      return null;
    return formatTime(t);
  }

  @Override
  protected String getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoaderContext context, @NotNull LongObjMap<GanttBar> barCache) {
    // Backlog bars get no value, so subclasses never see them.
    if (bar.isInBacklog())
      return null;
    return getBarTimeFormatted(bar, context);
  }

  @Nullable
  protected abstract String getBarTimeFormatted(@NotNull GanttBar bar, @NotNull AttributeLoaderContext context);

  public static class StartHtmlAttributeLoader extends GanttTimeHtmlAttributeLoader {
    StartHtmlAttributeLoader(long ganttId, @Nullable SpecParams specParams, @NotNull Config<?> config,
                             @NotNull CurrentUserZoneProvider zoneProvider, RowMapperFactory rowMapperFactory, GanttBarMapper barMapper, @NotNull DateTimeFormatterFactory formatterFactory) {
      super(ganttId, GanttAttributeSpecs.START_HTML_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory);
    }

    @Override
    protected String getBarTimeFormatted(@NotNull GanttBar bar, @NotNull AttributeLoaderContext context) {
      // A milestone's time stands in for the start; otherwise the bar's start timestamp is used.
      String time = getMilestoneTimeFormatted(bar);
      if (time != null)
        return time;
      return formatTime(bar.getStartTimestamp());
    }
  }


  public static class FinishHtmlAttributeLoader extends GanttTimeHtmlAttributeLoader {
    FinishHtmlAttributeLoader(long ganttId, @Nullable SpecParams specParams, @NotNull Config<?> config,
                              @NotNull CurrentUserZoneProvider zoneProvider, RowMapperFactory rowMapperFactory, GanttBarMapper barMapper, @NotNull DateTimeFormatterFactory formatterFactory) {
      super(ganttId, GanttAttributeSpecs.FINISH_HTML_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory);
    }

    @Override
    protected String getBarTimeFormatted(@NotNull GanttBar bar, @NotNull AttributeLoaderContext context) {
      // Unlike start, finish does not check milestone times and takes getFinishTime directly.
      Long finishTime = getFinishTime(bar);
      return formatTime(finishTime);
    }
  }


  public static class MilestoneDateHtmlAttributeLoader extends GanttTimeHtmlAttributeLoader {
    MilestoneDateHtmlAttributeLoader(long ganttId, @Nullable SpecParams specParams, @NotNull Config<?> config,
                                      @NotNull CurrentUserZoneProvider zoneProvider, RowMapperFactory rowMapperFactory,  GanttBarMapper barMapper, @NotNull DateTimeFormatterFactory formatterFactory) {
      super(ganttId, GanttAttributeSpecs.MILESTONE_DATE_HTML_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory);
    }

    @Override
    protected String getBarTimeFormatted(@NotNull GanttBar bar, @NotNull AttributeLoaderContext context) {
      // Bars without a milestone time get null, that is, an empty value.
      return getMilestoneTimeFormatted(bar);
    }
  }
}
