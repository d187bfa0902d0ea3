/*
 * Resolves text-valued issue data fields backed by Structure aggregates from a spec string.
 * getIssueDataField checks the spec against the progress, sum and worklog patterns and then the
 * child-count literal, in that order. The matching factory builds an aggregate, registers it with
 * the request context through prepareAggregate and wraps it in an IssueDataField. At render time
 * each field reads its aggregate's value for the issue from the context's prepared aggregates and
 * formats it through convertValue: as a raw string, a rounded percentage, a Jira duration or a
 * locale number. Unmatched specs return null.
 */
package com.almworks.jira.structure.services.columns.issuedata;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.Aggregates;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.services.columns.ProgressAggregateFactoryInternal;
import com.almworks.jira.structure.services.columns.WorklogAggregate;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.util.JiraDurationUtils;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class AggregateDataProvider implements IssueDataProvider {
  /**
   * Everything after the prefix, colons included, is passed on as progress parameters.
   */
  private static final Pattern PROGRESS_PATTERN = Pattern.compile("structure:progress:(.*)");
  private static final Pattern SUM_PATTERN = Pattern.compile("structure:sum:(\\w+)");
  /**
   * The groups are period, sum flag, time zone and a trailing number. Because the time-zone group
   * is greedy, it takes everything up to the last colon before the digits:
   * "structure:worklog:day:true:Europe/Paris:0" gives period "day", sum "true" and time zone
   * "Europe/Paris".
   */
  private static final Pattern WORKLOG_PATTERN = Pattern.compile("structure:worklog:(\\w+):(\\w+):(.+):(\\d+)");
  private static final String CHILD_COUNT_PATTERN = "structure:childcount";
  /**
   * One shared instance serves every child-count request, because it holds only the fixed
   * aggregate.
   */
  private static final IssueDataField CHILD_COUNT = new AggregateField<>(Aggregates.CHILD_COUNT);

  private final FieldManager myFieldManager;
  private final WorklogManager myWorklogManager;
  private final ApplicationProperties myApplicationProperties;
  private final ProgressAggregateFactoryInternal myProgressAggregateFactory;

  public AggregateDataProvider(FieldManager fieldManager, WorklogManager worklogManager, ApplicationProperties applicationProperties,
    ProgressAggregateFactoryInternal progressAggregateCreator) {
    myFieldManager = fieldManager;
    myWorklogManager = worklogManager;
    myApplicationProperties = applicationProperties;
    myProgressAggregateFactory = progressAggregateCreator;
  }

  @Override
  public IssueDataField getIssueDataField(@NotNull String fieldSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException
  {
    Matcher m = PROGRESS_PATTERN.matcher(fieldSpec);
    if (m.matches())
      return createProgressField(m.group(1), context);
    m = SUM_PATTERN.matcher(fieldSpec);
    if (m.matches())
      return createSumField(m.group(1), context);
    m = WORKLOG_PATTERN.matcher(fieldSpec);
    if (m.matches()) {
      // Group 2 is the sum flag and group 3 the time zone. Boolean.valueOf yields true only for
      // "true" in any letter case, so any other text means no sum.
      return createWorklogField(m.group(1), m.group(3), Boolean.valueOf(m.group(2)), context);
    }
    if (CHILD_COUNT_PATTERN.equals(fieldSpec)) {
      context.prepareAggregate(Aggregates.CHILD_COUNT);
      return CHILD_COUNT;
    }
    return null;
  }

  private IssueDataField createProgressField(String params, ColumnRequestContext context) throws StructureColumnException {
    Aggregate<? extends ProgressResult> aggregate = myProgressAggregateFactory.getForDataField(params);
    context.prepareAggregate(aggregate);
    return new ProgressField(aggregate);
  }

  private IssueDataField createSumField(String fieldId, ColumnRequestContext context) throws StructureColumnException {
    // Lookup order is time sum, rendered as a duration, then long sum, then numeric custom field.
    // A field id that fits none of these throws.
    Aggregate<Long> aggregate = Aggregates.getTimeSumAggregate(fieldId);
    if (aggregate != null) {
      context.prepareAggregate(aggregate);
      return new DurationField(aggregate);
    }
    aggregate = Aggregates.getLongSumAggregate(fieldId);
    if (aggregate != null) {
      context.prepareAggregate(aggregate);
      return new NumericField<Long>(aggregate);
    }
    Field field = myFieldManager.getField(fieldId);
    if (ColumnUtils.isNumericCustomField(field)) {
      Aggregate<Double> cfSum = ColumnUtils.customFieldSum((CustomField) field);
      context.prepareAggregate(cfSum);
      return new NumericField<Double>(cfSum);
    }
    throw new StructureColumnException("field " + fieldId + " not found or not supported");
  }

  private IssueDataField createWorklogField(String period, String timeZone, boolean sum, ColumnRequestContext context)
    throws StructureColumnException
  {
    // The period is anchored at the current time. A null result means the period or time zone was
    // not accepted, and that becomes an exception.
    WorklogAggregate.Period p = WorklogAggregate.createPeriod(System.currentTimeMillis(), period, timeZone, myApplicationProperties);
    if (p == null) {
      throw new StructureColumnException("period " + period + "and/or timezone " + timeZone +
        " is not supported by WorklogAggregate");
    }
    WorklogAggregate aggregate = new WorklogAggregate(myWorklogManager, p, sum);
    context.prepareAggregate(aggregate);
    return new DurationField(aggregate);
  }

  private static class AggregateField<T> implements IssueDataField {
    private final Aggregate<? extends T> myAggregate;

    public AggregateField(Aggregate<? extends T> aggregate) {
      myAggregate = aggregate;
    }

    @Override
    @NotNull
    public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
      // The prepared value is cast to T without a check, so the aggregate given to the constructor
      // must produce T values. A missing value reaches convertValue as null.
      return convertValue((T) context.getPreparedAggregates().getValue(issue, myAggregate), context);
    }

    protected String convertValue(T value, ColumnRenderContext context) {
      return value == null ? "" : String.valueOf(value);
    }
  }

  private static class ProgressField extends AggregateField<ProgressResult> {
    public ProgressField(Aggregate<? extends ProgressResult> aggregate) {
      super(aggregate);
    }

    @Override
    protected String convertValue(ProgressResult value, ColumnRenderContext context) {
      ProgressResult progress = value;
      // Null or out-of-range progress renders as empty. A value in [0,1] becomes a whole percent:
      // 0.456 gives 45.6, which rounds to "46".
      if (progress == null || progress.getProgress() == null || progress.getProgress() < 0 || progress.getProgress() > 1)
        return "";
      double pp = 100d * progress.getProgress();
      int ppl = (int) Math.round(pp);
      return String.valueOf(ppl);
    }
  }

  private static class DurationField extends AggregateField<Long> {
    /**
     * The duration formatter is looked up from the component container once per field instance, at
     * construction.
     */
    private final JiraDurationUtils myDurationUtils =
      (JiraDurationUtils) ComponentAccessor.getComponentOfType(JiraDurationUtils.class);

    public DurationField(Aggregate<Long> aggregate) {
      super(aggregate);
    }

    @Override
    protected String convertValue(Long value, ColumnRenderContext context) {
      return ColumnUtils.formatDuration(myDurationUtils, value, context.getLocale());
    }
  }

  private static class NumericField<N extends Number> extends AggregateField<N> {
    /**
     * A private key object identifies the cached NumberFormat in the render context. Since a plain
     * Object equals only itself, it cannot collide with other entries.
     */
    private static final Object NUMBER_FORMAT = new Object();

    public NumericField(Aggregate<N> aggregate) {
      super(aggregate);
    }

    @Override
    protected String convertValue(N value, ColumnRenderContext context) {
      return (value == null) ? "" : getNumberFormat(context).format(value);
    }

    private NumberFormat getNumberFormat(ColumnRenderContext context) {
      // The locale-specific format is created on first use and stored in the render context, so
      // later values rendered with the same context reuse it.
      NumberFormat format = (NumberFormat) context.getObject(NUMBER_FORMAT);
      if (format == null) {
        format = NumberFormat.getNumberInstance(context.getLocale());
        context.putObject(NUMBER_FORMAT, format);
      }
      return format;
    }
  }
}
