/*
 * Builds the export renderer for a "worklog" column, which shows logged time over a period. The
 * period and time-zone parameters become a WorklogAggregate.Period anchored at the current time,
 * so the window is fixed when the renderer is requested, and an unsupported combination throws.
 * The aggregate is registered with the request context. The renderer shows it as a right-aligned
 * duration with an Excel duration style, under the spec's name or a localized default.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.excel.ExcelStyle;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.WorklogAggregate;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.worklog.WorklogManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorklogRendererProvider implements ExportRendererProvider {
  private static final String PARAM_PERIOD = "period";
  private static final String PARAM_TIME_ZONE = "timeZone";
  private static final String PARAM_SUM = "sum";

  private final WorklogManager myWorklogManager;
  private final ApplicationProperties myApplicationProperties;

  public WorklogRendererProvider(WorklogManager worklogManager, ApplicationProperties applicationProperties) {
    myWorklogManager = worklogManager;
    myApplicationProperties = applicationProperties;
  }

  @Override
  @Nullable
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull final ViewSpecification.Column columnSpec,
    @NotNull ColumnRequestContext context) throws StructureColumnException {
    // Any other column key is declined with null.
    if (!"worklog".equals(columnSpec.getKey()))
      return null;
    Map<String, Object> params = columnSpec.getParameters();
    String period = StructureUtil.getSingleParameter(params, PARAM_PERIOD);
    String timeZone = StructureUtil.getSingleParameter(params, PARAM_TIME_ZONE);
    // The sum flag chooses between the plain worklog value and its summed variant. It changes both
    // the aggregate and the default column name.
    boolean sum = StructureUtil.getSingleParameterBoolean(params, PARAM_SUM);
    // The current time is the anchor, so requests made at different times can cover different
    // windows for the same parameters.
    WorklogAggregate.Period p = WorklogAggregate.createPeriod(System.currentTimeMillis(), period, timeZone, myApplicationProperties);
    if (p == null) {
      throw new StructureColumnException("period " + period + "and/or timezone " + timeZone + " is not supported by WorklogAggregate");
    }
    WorklogAggregate aggregate = new WorklogAggregate(myWorklogManager, p, sum);
    context.prepareAggregate(aggregate);
    return FeatureBasedRenderer.renderer(RendererFeature.General.name(columnSpec, getDefaultName(period, sum, context)),
      RendererFeature.General.duration(aggregate), RendererFeature.Excel.columnStyle(ExcelStyle.DURATION),
      RendererFeature.Excel.rightAligned());
  }

  private String getDefaultName(String period, boolean sum, ColumnRequestContext context) {
    // The period value is embedded in the i18n key. When sum is set, that text is passed as the
    // argument of the generic sum column-name message.
    String colName = context.getI18nHelper().getText("sw.column.worklog.period.+" + period + "+" + ".colname");
    return sum ? context.getI18nHelper().getText("sw.column.opt.aggr.sum.colname", colName) : colName;
  }
}
