/*
 * Builds progress aggregates for issue hierarchies from two kinds of configuration: a view
 * column's parameter map and a compact colon-separated parameter string. Both entry paths resolve
 * a basis (time tracking, resolution, percent field or status) and a weighting, then funnel into
 * the public getFor* methods. Those methods combine a per-issue progress function, an optional
 * override function, a weight function and an include-self mode into a WeightedProgress. Fields
 * are looked up through the injected FieldManager, and a weight or percent field that is not a
 * numeric custom field ends in StructureColumnException.
 */
package com.almworks.jira.structure.services.columns;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.NumericCustomField;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.api.aggregate.progress.WeightBy;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.google.common.base.Function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class ProgressAggregateFactoryImpl implements ProgressAggregateFactoryInternal {
  public static final String PARAMETER_BASED_ON = "basedOn";
  public static final String PARAMETER_WEIGHT_BY = "weightBy";
  public static final String PARAMETER_WEIGHT_BY_FIELD = "weightByField";
  public static final String PARAMETER_INCLUDE_SELF = "includeSelf";
  public static final String PARAMETER_RESOLVED_COMPLETE = "resolvedComplete";
  public static final String PARAMETER_PERCENT_FIELD = "percentField";
  public static final String PARAMETER_STATUSES = "statuses";
  public static final String PARAMETER_PERCENTS = "percents";

  public static final String BASED_ON_TIMETRACKING = "timetracking";
  public static final String BASED_ON_RESOLUTION_ONLY = "resolution";
  public static final String BASED_ON_PERCENT_FIELD = "percentfield";
  public static final String BASED_ON_STATUS = "status";

  public static final String WEIGHT_BY_FIELD = "field";
  public static final String WEIGHT_BY_TIME = "time";
  public static final String WEIGHT_BY_EQUAL = "equal";

  /**
   * Each pattern must match the whole parameter string, and every [01] group is read by parseBool.
   * In the status pattern, the first group is a histogram of status-id/percent pairs written as
   * "3x50v5x100". A full example is "status:3x50:1:equal:none:0".
   */
  private static final Pattern PROGRESS_TIMETRACKING_PATTERN = Pattern.compile("timetracking:([01]):([01])");
  private static final Pattern PROGRESS_RESOLUTION_PATTERN = Pattern.compile("resolution:(\\w+):(\\w+)");
  private static final Pattern PROGRESS_STATUS_PATTERN = Pattern.compile("status:([0-9xv]*):([01]):(\\w+):(\\w+):([01])");
  private static final Pattern PROGRESS_PERCENTFIELD_PATTERN = Pattern.compile("percentfield:(\\w+):([01]):(\\w+):(\\w+)");

  private FieldManager fieldManager;

  public ProgressAggregateFactoryImpl(FieldManager fieldManager) {
    this.fieldManager = fieldManager;
  }

  /**
   * Never returns null, so every issue has a value: 1.0 when it has a resolution id, otherwise
   * 0.0, and 0.0 for a null issue as well.
   */
  public static final La<Issue, Double> ISSUE_RESOLUTION_PROGRESS_FUNC = new La<Issue, Double>() {
    public Double la(Issue issue) {
      String resolution = issue == null ? null : issue.getResolutionId();
      return resolution == null ? 0.0 : 1.0;
    }
  };
  /**
   * Used as an override: it returns null for an unresolved or null issue, so the normal progress
   * applies, and 1.0 for a resolved issue, which forces it to complete.
   */
  public static final La<Issue, Double> ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC = new La<Issue, Double>() {
    @Override
    public Double la(Issue issue) {
      Resolution resolution = (issue == null ? null : issue.getResolutionObject());
      return resolution == null ? null : 1.0;
    }
  };

  /**
   * Progress is spent / (spent + remaining), clamped to [0, 1] in case either value is negative;
   * for example 3h spent and 1h remaining gives 0.75. A total of zero returns null ("no data")
   * instead of dividing by zero.
   */
  public static final La<Issue, Double> ISSUE_TIME_PROGRESS_FUNC = new La<Issue, Double>() {
    public Double la(final Issue issue)  {
      final Long timeSpent = issue == null ? null : issue.getTimeSpent();
      final Long remaining = issue == null ? null : issue.getEstimate();
      if (timeSpent != null && remaining != null) {
        final long spent = timeSpent;
        final long total = spent + remaining;
        if (total == 0)
          return null;

        final double progress = (double) spent / total;
        return Math.min(Math.max(progress, 0.0), 1.0);
      } else if (timeSpent != null && timeSpent > 0)
        return 1.0;
      else if (remaining != null && remaining > 0)
        return 0.0;
      else
        return null;
    }
  };

  private static Function<Issue, Double> createStatusHistFunc(@NotNull Map<String, Integer> statusHistMap) {
    return new StatusMapProgressFunction(statusHistMap);
  }

  /**
   * Turns "3x50v5x100" into {3=50, 5=100}. Entries that do not split into exactly two parts around
   * "x" are skipped. The percent is parsed with 0 passed as the fallback to Util.iv, and a
   * repeated status id keeps its last value.
   */
  private static Map<String, Integer> getStatusHistMap(String statusHist) {
    Map<String, Integer> statusHistMap = new HashMap<String, Integer>();
    if ("".equals(statusHist))
      return statusHistMap;

    for (String pair : statusHist.split("v")) {
      String[] statusPercent = pair.split("x");
      if (statusPercent.length == 2)
        statusHistMap.put(statusPercent[0], Util.iv(statusPercent[1], 0));
    }
    return statusHistMap;
  }

  // field value must be in (0..100), convert it to (0..1)
  private Function<Issue, Double> createPercentFieldFunc(String percentFieldId) throws StructureColumnException {
    Field field = fieldManager.getField(percentFieldId);
    // Any field that ColumnUtils does not accept as a numeric custom field is rejected with an
    // exception rather than silently giving empty progress.
    if (ColumnUtils.isNumericCustomField(field)) {
      Function<Object, Double> numericFunc = new NumericCustomField((CustomField) field);
      return new ScaleAndClamp<Issue>(numericFunc, 0.0, 0.01, 0.0, 1.0);
    } else {
      throw new StructureColumnException("field " + percentFieldId + " not found or not supported");
    }
  }

  /**
   * Chooses the weight function from weightBy: a numeric custom field, the issue's total time, or
   * null for equal weights. A null weightBy, which getWeightBy returns for an unknown string,
   * reaches the last branch and throws.
   */
  private Aggregate<ProgressResult> createWeightedProgress(Function<? super Issue, ? extends Number> issueProgressFunc,
      Function<? super Issue, ? extends Number> issueOverrideProgressFunc, WeightedProgress.IncludeSelfMode includeSelfMode, WeightBy weightBy)
    throws StructureColumnException
  {
    if (weightBy instanceof WeightBy.Field) {
      WeightBy.Field weightByField = ((WeightBy.Field) weightBy);
      Field weightField = fieldManager.getField(weightByField.getFieldId());
      if (ColumnUtils.isNumericCustomField(weightField))
        return new WeightedProgress(
          issueProgressFunc, issueOverrideProgressFunc, new NumericCustomField((CustomField) weightField),
          includeSelfMode, false);
      else
        throw new StructureColumnException("field " + weightByField.getFieldId() + " not found or not supported");
    } else if (weightBy == WeightBy.time) {
      return new WeightedProgress(issueProgressFunc, issueOverrideProgressFunc, JiraFunc.ISSUE_TOTAL_TIME, includeSelfMode,
        false);
    } else if (weightBy == WeightBy.allEqual) {
      return new WeightedProgress(issueProgressFunc, issueOverrideProgressFunc, null, includeSelfMode, false);
    } else {
      throw new StructureColumnException("can't parse progress weight " + weightBy);
    }
  }

  /**
   * Returns the first non-null result of its functions in order, or null if all of them give null.
   * getForPercentField uses it so that a resolved issue reads 1.0 and any other issue reads its
   * percent field.
   */
  private static class Or<I, O> implements Function<I, O> {
    private final Function<I, O>[] functions;

    public Or(Function<I, O>... functions) {
      this.functions = functions;
    }

    @Override
    public O apply(@Nullable I i) {
      for (Function<I, O> f : functions) {
        O v = f.apply(i);
        if (v != null)
          return v;
      }
      return null;
    }

    /**
     * Equality and hash depend on the function array, so two Or instances are equal when they hold
     * equal functions in the same order.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Or or = (Or) o;

      if (!Arrays.equals(functions, or.functions)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(functions);
    }
  }

  /**
   * Returns null for a null or unrecognised string, and downstream that null makes
   * createWeightedProgress throw. For "field", the field id is passed on as given, even if it is
   * null.
   */
  private WeightBy getWeightBy(String weightBy, String weightByFieldId) {
    if (WEIGHT_BY_EQUAL.equals(weightBy))
      return WeightBy.allEqual;
    else if (WEIGHT_BY_TIME.equals(weightBy))
      return WeightBy.time;
    else if (WEIGHT_BY_FIELD.equals(weightBy))
      return WeightBy.field(weightByFieldId);
    else
      return null;
  }

  /**
   * Only the exact string "1" is true; null or anything else is false.
   */
  private static boolean parseBool(String s) {
    return "1".equals(s);
  }

  @NotNull
  public Aggregate<ProgressResult> getForStatusHistogram(@NotNull Map<String, Integer> statusHistMap, boolean resolvedComplete, @NotNull WeightBy weightBy, boolean includeSelf) throws StructureColumnException {
    // Checked explicitly despite the @NotNull annotation, so a null map fails with a column
    // exception instead of failing later.
    if (statusHistMap == null)
      throw new StructureColumnException("status map is null");

    // When resolvedComplete is set, resolved issues are overridden to 1.0. includeSelf selects
    // between INCLUDE_SELF_IF_PROGRESS_EXISTS and IGNORE_SELF.
    return createWeightedProgress(createStatusHistFunc(statusHistMap), resolvedComplete ? ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC : null,
      includeSelf ? WeightedProgress.IncludeSelfMode.INCLUDE_SELF_IF_PROGRESS_EXISTS : WeightedProgress.IncludeSelfMode.IGNORE_SELF, weightBy);
  }

  @NotNull
  public Aggregate<ProgressResult> getForPercentField(@NotNull String percentFieldId, boolean resolvedComplete, @NotNull WeightBy weightBy) throws StructureColumnException {
    Function<Issue, Double> percentFieldFunc = createPercentFieldFunc(percentFieldId);
    // The percent field itself also serves as the override. With resolvedComplete, resolution is
    // tried first and the field is used only for unresolved issues.
    Function<Issue, Double> overrideFunc = resolvedComplete ? new Or<Issue, Double>(ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC, percentFieldFunc) : percentFieldFunc;
    return createWeightedProgress(percentFieldFunc, overrideFunc, WeightedProgress.IncludeSelfMode.INCLUDE_WEIGHT_ONLY_IF_EXISTS, weightBy);
  }

  @NotNull
  public Aggregate<ProgressResult> getForResolutionOnly(@NotNull WeightBy weightBy) throws StructureColumnException {
    return createWeightedProgress(ISSUE_RESOLUTION_PROGRESS_FUNC, ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC,
      WeightedProgress.IncludeSelfMode.INCLUDE_WEIGHT_ONLY_IF_EXISTS, weightBy);
  }

  @NotNull
  @Override
  public Aggregate<ProgressResult> getForTimeTracking(boolean resolvedComplete, boolean includeSelf) {
    // Weight is always total time and takes no WeightBy, so unlike the other builders this one
    // never throws. It is the only caller that passes true as the last WeightedProgress argument.
    return new WeightedProgress(ISSUE_TIME_PROGRESS_FUNC, resolvedComplete ? ISSUE_RESOLUTION_PROGRESS_OVERRIDE_FUNC : null,
      JiraFunc.ISSUE_TOTAL_TIME, includeSelf ? WeightedProgress.IncludeSelfMode.INCLUDE_SELF_IF_PROGRESS_EXISTS : WeightedProgress.IncludeSelfMode.IGNORE_SELF,
      true);
  }

  @Override
  public Aggregate<? extends ProgressResult> getForViewSpec(ViewSpecification.Column columnSpec) throws StructureColumnException {
    Map<String, Object> parameters = columnSpec.getParameters();

    String basedOn = StructureUtil.getSingleParameter(parameters, PARAMETER_BASED_ON);
    boolean includeSelf = StructureUtil.getSingleParameterBoolean(parameters, PARAMETER_INCLUDE_SELF);
    boolean resolvedComplete = StructureUtil.getSingleParameterBoolean(parameters, PARAMETER_RESOLVED_COMPLETE);

    // weightBy is resolved before the basis is known. Time tracking ignores it, so an invalid
    // weight only fails for the other bases.
    WeightBy weightBy = getWeightBy(
      StructureUtil.getSingleParameter(parameters, PARAMETER_WEIGHT_BY),
      StructureUtil.getSingleParameter(parameters, PARAMETER_WEIGHT_BY_FIELD));

    if (BASED_ON_TIMETRACKING.equals(basedOn)) {
      return getForTimeTracking(resolvedComplete, includeSelf);

    } else if (BASED_ON_RESOLUTION_ONLY.equals(basedOn)) {
      return getForResolutionOnly(weightBy);

    } else if (BASED_ON_PERCENT_FIELD.equals(basedOn)) {
      String percentField = StructureUtil.getSingleParameter(parameters, PARAMETER_PERCENT_FIELD);
      if (percentField == null)
        throw new StructureColumnException("empty percent field id");

      return getForPercentField(percentField, resolvedComplete, weightBy);

    } else if (BASED_ON_STATUS.equals(basedOn)) {

      Map<String, Integer> statusHistMap = new HashMap<String, Integer>();
      List<String> statuses = StructureUtil.getMultiParameter(parameters, PARAMETER_STATUSES);
      List<Long> percents = StructureUtil.getMultiParameterLong(parameters, PARAMETER_PERCENTS);
      // Statuses and percents are paired by index, and the longer list is truncated; for example
      // statuses [a, b, c] with percents [10, 20] give {a=10, b=20}. A repeated status keeps its
      // last percent.
      for (int i = 0; i < Math.min(statuses.size(), percents.size()); i++) // in case of bad parameters
        statusHistMap.put(statuses.get(i), percents.get(i).intValue());

      return getForStatusHistogram(statusHistMap, resolvedComplete, weightBy, includeSelf);

    } else {
      // A missing or unknown basedOn falls back to time tracking with resolved-complete and
      // include-self both on.
      return getForTimeTracking(true, true);
    }
  }

  @Override
  public Aggregate<? extends ProgressResult> getForDataField(String params) throws StructureColumnException {
    Matcher m = PROGRESS_TIMETRACKING_PATTERN.matcher(params);
    if (m.matches()) {
      boolean resolvedComplete = parseBool(m.group(1));
      boolean includeSelf = parseBool(m.group(2));
      return getForTimeTracking(resolvedComplete, includeSelf);
    }

    m = PROGRESS_RESOLUTION_PATTERN.matcher(params);
    if (m.matches()) {
      WeightBy weightBy = getWeightBy(m.group(1), m.group(2));
      return getForResolutionOnly(weightBy);
    }

    m = PROGRESS_PERCENTFIELD_PATTERN.matcher(params);
    if (m.matches()) {
      String percentFieldId = m.group(1);
      boolean resolvedComplete = parseBool(m.group(2));
      WeightBy weightBy = getWeightBy(m.group(3), m.group(4));
      return getForPercentField(percentFieldId, resolvedComplete, weightBy);
    }

    m = PROGRESS_STATUS_PATTERN.matcher(params);
    if (m.matches()) {
      Map<String, Integer> statusHistMap = getStatusHistMap(m.group(1));
      boolean resolvedComplete = parseBool(m.group(2));
      WeightBy weightBy = getWeightBy(m.group(3), m.group(4));
      boolean includeSelf = parseBool(m.group(5));

      return getForStatusHistogram(statusHistMap, resolvedComplete, weightBy, includeSelf);
    }

    throw new StructureColumnException("can't parse progress parameters " + params);
  }
}
