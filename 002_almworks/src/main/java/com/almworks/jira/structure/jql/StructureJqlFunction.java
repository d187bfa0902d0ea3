/*
 * Jira JQL function that returns the issue IDs selected from a structure, optionally filtered by
 * SJQL arguments. validate parses the arguments in validation mode under StructureAuth.sudo.
 * sanitiseOperand and getValues go through withFunArgs, which records the operands being evaluated
 * on the current thread in myRunning. A call for an operand that is already running returns
 * Option.none instead of recursing forever. getValues turns each ID produced by the evaluated
 * arguments into a QueryLiteral.
 */
package com.almworks.jira.structure.jql;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.query.StructureJqlFunctionArgs;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.NotNull;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.streams.api.common.Option;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureJqlFunction extends AbstractJqlFunction implements ClauseSanitisingJqlFunction {
  private static final Logger log = LoggerFactory.getLogger(StructureJqlFunction.class);

  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final GenerationManager myGenerationManager;
  private final StructureQueryImpl.Services myServices;
  /**
   * Per-thread set of operands currently being evaluated, shared by nested calls on the same
   * thread. Being thread-local, concurrent searches on other threads never see each other's
   * entries.
   */
  private final ThreadLocal<Set<FunctionOperand>> myRunning = new ThreadLocal<Set<FunctionOperand>>();

  public StructureJqlFunction(StructureManager structureManager, ForestService forestService,
      GenerationManager generationManager, StructurePluginHelper helper, RowManager rowManager,
      StructureQueryConstraintRegistry constraintRegistry, StructureStatisticsManager statisticsManager)
  {
    myStructureManager = structureManager;
    myForestService = forestService;
    myGenerationManager = generationManager;
    myServices = new StructureQueryImpl.Services(helper, rowManager, constraintRegistry, statisticsManager);
  }

  public int getMinimumNumberOfExpectedArguments() {
    // Zero is allowed because a call with no arguments falls back to defaults; the argument count
    // itself is checked while parsing.
    return 0;
  }

  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  public MessageSet validate(User user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forValidation(myStructureManager, myForestService, myGenerationManager, myServices);
    // Validation runs as the given user with the security override off.
    return StructureAuth.sudo(UserCompat.from(user), false, () -> args.parseAndValidate(operand.getArgs()));
  }

  public FunctionOperand sanitiseOperand(User searcher, @NotNull final FunctionOperand operand) {
    return withFunArgs(searcher, false, operand, new La<StructureJqlFunctionArgs, FunctionOperand>() {
      public FunctionOperand la(StructureJqlFunctionArgs args) {
        // Only an operand with errors is rebuilt, from the numeric structure ID and the sanitised
        // SJQL when there is one; a valid operand is returned unchanged. When recursion is
        // detected, getOrElse returns the original operand.
        if (args.parseAndValidate(operand.getArgs()).hasAnyErrors()) {
          List<String> sanitizedArgs = new ArrayList<String>(2);
          sanitizedArgs.add(args.getStructureSanitized());
          String sjqlSanitized = args.getSjqlSanitized();
          if (sjqlSanitized != null)
            sanitizedArgs.add(sjqlSanitized);
          return new FunctionOperand(operand.getName(), sanitizedArgs);
        }
        return operand;
      }
    }).getOrElse(operand);
  }

  public List<QueryLiteral> getValues(@NotNull QueryCreationContext context, @NotNull final FunctionOperand operand,
      @NotNull TerminalClause terminalClause)
  {
    final List<QueryLiteral> result = Lists.newArrayList();
    Option evaluated = withFunArgs(context.getUser(), context.isSecurityOverriden(), operand,
        new La<StructureJqlFunctionArgs, Object>() {
          public Object la(StructureJqlFunctionArgs args) {
            // Results go into the outer list as a side effect; the returned value matters only
            // because withFunArgs wraps it in Option.some, which shows the function ran.
            boolean valid = !args.parseAndValidate(operand.getArgs()).hasAnyErrors();
            // Invalid arguments produce no issues.
            if (valid) {
              for (LongIterator it = args.eval(); it.hasNext(); )
                result.add(new QueryLiteral(operand, it.nextValue()));
            }
            return result;
          }
        });

    // An undefined Option means the operand was already being evaluated on this thread, so the
    // result list stays empty.
    if (!evaluated.isDefined())
      log.warn("Error: {" + operand.getDisplayString() + "} has cyclic reference to itself; returning empty result.");

    return result;
  }

  /**
   * Runs f on freshly created arguments under StructureAuth.sudo for the user. The operand is
   * marked as running for the whole call, and none is returned if it was already marked.
   */
  private <T> Option<T> withFunArgs(User user, boolean overrideSecurity, FunctionOperand op,
      La<StructureJqlFunctionArgs, T> f)
  {
    Set<FunctionOperand> ops = myRunning.get();
    if (ops != null && ops.contains(op))
      // recursion - return none
      return Option.none();

    (ops == null ?  (ops = new HashSet<FunctionOperand>()) : ops).add(op);
    myRunning.set(ops);
    try {
      StructureJqlFunctionArgs query = StructureJqlFunctionArgs.forExecution(myStructureManager, myForestService, myGenerationManager, myServices);
      return StructureAuth.sudo(UserCompat.from(user), overrideSecurity, () -> Option.some(f.la(query)));

    } finally {
      // Removal in finally unmarks the operand even when f throws, so a later evaluation on the
      // same thread is not mistaken for recursion.
      myRunning.get().remove(op);
    }
  }
}
