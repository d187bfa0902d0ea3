/*
 * Counts how structure workflow checkers are configured across all active workflows, as usage
 * statistics. Once the component starts, it registers itself with the statistics manager, which
 * can then call getStatistics. That call walks every transition of each active workflow and picks
 * out validators and nested conditions whose "class.name" argument names the checker class. It
 * tallies their arguments into one Stats object, then flushes the tallies into a map of named
 * doubles. Query strings are parsed with the held services to count queries that have JQL inside a
 * composition.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.query.SjqlParser;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.query.model.Composition;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.query.model.UnaryRelationMatcher.when;
import static com.almworks.jira.structure.workflow.AbstractStructureWorkflowCheckerFactory.stringParam;

public class StructureWorkflowStatisticsSource extends LifecycleAwareComponent implements StatisticSource {
  private static final Logger log = LoggerFactory.getLogger(StructureWorkflowStatisticsSource.class);
  /**
   * Combines two boolean match results with logical or. It is passed together with false to the
   * matcher steps in hasJqlInComposition.
   */
  public static final La2<Boolean, Boolean, Boolean> OR = new La2<Boolean, Boolean, Boolean>() {
    @Override public Boolean la(Boolean x, Boolean y) {
      return x || y;
    }
  };
  /**
   * Constant function that yields false for any relation, given to the jumpTo steps of the
   * matchers.
   */
  public static final La<UnaryRelation, Boolean> FALSE = La.constantFalse();

  private final StructureQueryImpl.Services myServices;
  private final WorkflowManager myWorkflowManager;
  private final StructureStatisticsManager myStatisticsManager;

  /**
   * Compared with each descriptor's "class.name" argument. It is resolved once in the constructor.
   */
  public final String myCheckerClassName;

  public StructureWorkflowStatisticsSource(StructurePluginHelper helper, RowManager rowManager,
    StructureQueryConstraintRegistry constraintRegistry, WorkflowManager workflowManager, StructureStatisticsManager statisticsManager)
  {
    // Used only to parse stored query strings in hasJqlInComposition.
    myServices = StructureQueryImpl.Services.withoutStatistics(helper, rowManager, constraintRegistry);
    myWorkflowManager = workflowManager;
    myStatisticsManager = statisticsManager;

    myCheckerClassName = StructureWorkflowChecker.class.getName();
  }

  @Override
  protected void startComponent() {
    // The manager learns about this source only at component start, not at construction.
    myStatisticsManager.addStatisticSource(this);
  }

  @Override
  public Map<String, Double> getStatistics() {
    // A new Stats object is made on each call, so counts never carry over between calls.
    Stats stats = new Stats();
    Map<String, Double> statistics = new HashMap<>();

    final Collection<JiraWorkflow> wfs;
    try {
      wfs = myWorkflowManager.getActiveWorkflows();
    } catch (WorkflowException e) {
      log.warn("could not retrieve the list of active workflows", e);
      // If the workflow list can't be fetched, an empty map is returned rather than a map of zero
      // counts.
      return statistics;
    }

    for (JiraWorkflow wf : wfs) {
      if (wf == null) continue;
      // Validators and conditions are counted separately, so a transition that uses the checker in
      // both places adds to both totals.
      for (ActionDescriptor transition : wf.getAllActions()) {
        processValidators(stats, transition);
        processConditions(stats, transition);
      }
    }

    stats.writeTo(statistics);
    return statistics;
  }

  @SuppressWarnings("unchecked")
  private void processValidators(Stats stats, ActionDescriptor transition) {
    for (Object validator : transition.getValidators()) {
      // The validator list is untyped, so entries of any other type are skipped.
      if (!(validator instanceof ValidatorDescriptor)) continue;

      Map args = ((ValidatorDescriptor) validator).getArgs();
      String className = stringParam(args, "class.name");
      // equals is called on the field, so a missing or null "class.name" simply fails to match.
      if (!myCheckerClassName.equals(className)) continue;

      stats.validator++;
      processArgs(args, stats);
    }
  }

  @SuppressWarnings("unchecked")
  private void processConditions(Stats stats, ActionDescriptor transition) {
    RestrictionDescriptor restriction = transition.getRestriction();
    // A transition with no restriction has no conditions to inspect.
    if (restriction == null) return;

    ConditionsDescriptor conditionsDesc = restriction.getConditionsDescriptor();
    if (conditionsDesc != null) {
      processConditions(conditionsDesc, stats);
    }
  }

  @SuppressWarnings("unchecked")
  private void processConditions(ConditionsDescriptor conditionsDesc, Stats stats) {
    for (Object o : conditionsDesc.getConditions()) {
      if (o instanceof ConditionsDescriptor) {
        // Recurses into nested condition groups, so a checker inside a group inside a group is
        // still counted once.
        processConditions((ConditionsDescriptor) o, stats);

      } else if (o instanceof ConditionDescriptor) {
        Map args = ((ConditionDescriptor) o).getArgs();
        String className = stringParam(args, "class.name");
        if (!myCheckerClassName.equals(className)) continue;

        stats.condition++;
        processArgs(args, stats);
      }
    }
  }

  /**
   * Every matched descriptor adds exactly one to allow or block and one to lead or user. So allow
   * plus block equals validators plus conditions. A structureType other than the three known
   * values adds to none of those three counters.
   */
  private void processArgs(Map args, Stats stats) {
    final String structureType = stringParam(args, "structureType");
    if ("containing".equals(structureType)) stats.structureContaining++;
    else if ("default".equals(structureType)) stats.structureDefault++;
    else if ("manual".equals(structureType)) stats.structureManual++;

    if (hasJqlInComposition(args, myServices)) stats.hasJqlInCmp++;

    // The comparison is exact and case-sensitive. A missing value or "TRUE" counts as block.
    final boolean allowUnstructured = "true".equals(stringParam(args, "allowUnstructured"));
    if (allowUnstructured) stats.unstructuredAllow++;
    else stats.unstructuredBlock++;

    final boolean runAsLead = "true".equals(stringParam(args, "runAsLead"));
    if (runAsLead) stats.runAsLead++;
    else stats.runAsUser++;
  }

  /**
   * Checks whether the query has a JQL constraint inside a composition.
   */
  public static boolean hasJqlInComposition(Map args, StructureQueryImpl.Services services) {
    final String qStr = AbstractStructureWorkflowCheckerFactory.stringParam(args, "queryString");
    StructureQueryImpl q;
    try {
      // A query that can't be parsed counts as having no JQL in a composition.
      q = new SjqlParser(qStr, services).query();
    } catch (StructureException e) {
      // unparseable
      return false;
    }

    // Decides the result at a composition by matching its unary operand. A JQL constraint there
    // yields true, and any other kind of operand starts from false.
    final La2<UnaryRelationMatcher.MatchStep<Boolean>, Composition, Boolean> onComp =
      new La2<UnaryRelationMatcher.MatchStep<Boolean>, Composition, Boolean>() {
        @Override public Boolean la(UnaryRelationMatcher.MatchStep<Boolean> step, Composition c) {
          return when(c.getUnary())
            .jumpToJql(FALSE)
            .jql(true)
            .constraint(false)
            .composition(false, OR)
            .complement(false, OR)
            .union(false, OR)
            .intersection(false, OR);
        }
      };
    // Matches the top-level relation down to compositions and hands each one to onComp.
    // Complement, union and intersection start from false and fold their parts with OR.
    return when(q.getRelation())
      .jumpToComposition(FALSE)
      .composition(onComp)
      .complement(false, OR)
      .union(false, OR)
      .intersection(false, OR);
  }

  private static class Stats {
    private double validator;
    private double condition;

    private double structureDefault;
    private double structureManual;
    private double structureContaining;

    private double hasJqlInCmp;

    private double unstructuredAllow;
    private double unstructuredBlock;

    private double runAsLead;
    private double runAsUser;

    /**
     * All ten keys are written on every call, including those whose count is zero.
     */
    public void writeTo(Map<String, Double> map) {
      map.put("wf.installed.validators", validator);
      map.put("wf.installed.conditions", condition);

      map.put("wf.installed.structureType.default", structureDefault);
      map.put("wf.installed.structureType.manual", structureManual);
      map.put("wf.installed.structureType.containing", structureContaining);

      map.put("wf.installed.hasJqlInComposition", hasJqlInCmp);

      map.put("wf.installed.unstructured.allow", unstructuredAllow);
      map.put("wf.installed.unstructured.block", unstructuredBlock);

      map.put("wf.installed.runAs.lead", runAsLead);
      map.put("wf.installed.runAs.user", runAsUser);
    }
  }
}
