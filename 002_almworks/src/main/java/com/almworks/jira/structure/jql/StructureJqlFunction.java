package com.almworks.jira.structure.jql;

import com.almworks.integers.LongCollectorAdapter;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.La;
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
  private final StructurePluginHelper myHelper;
  private final StructureJqlStatistics myStats;
  /**
   * Per-thread set of operands currently being evaluated, used to stop a function whose evaluation
   * refers back to itself.
   */
  private final ThreadLocal<Set<FunctionOperand>> myRunning = new ThreadLocal<Set<FunctionOperand>>();

  public StructureJqlFunction(StructureManager structureManager, StructurePluginHelper helper,
      StructureStatisticsManager statisticsManager)
  {
    myStructureManager = structureManager;
    myHelper = helper;
    myStats = new StructureJqlStatistics(statisticsManager);
  }

  public int getMinimumNumberOfExpectedArguments() {
    return 0;
  }

  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  public MessageSet validate(User user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    StructureJqlFunctionArgs args = StructureJqlFunctionArgs.forValidation(myStructureManager, myHelper, user);
    return args.parseAndValidate(operand.getArgs());
  }

  public FunctionOperand sanitiseOperand(User searcher, @NotNull final FunctionOperand operand) {
    return withFunArgs(searcher, false, operand, new La<StructureJqlFunctionArgs, FunctionOperand>() {
      public FunctionOperand la(StructureJqlFunctionArgs args) {
        // An operand that validates is returned unchanged; only an invalid one is rebuilt from the
        // structure ID and the sanitized SJQL, if any.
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
    // The security override from the query context is passed through, so execution and structure
    // lookup may skip permission checks.
    Option evaluated = withFunArgs(context.getUser(), context.isSecurityOverriden(), operand,
        new La<StructureJqlFunctionArgs, Object>() {
          public Object la(StructureJqlFunctionArgs args) {
            boolean valid = !args.parseAndValidate(operand.getArgs()).hasAnyErrors();
            // Invalid arguments produce no issues, but statistics are still recorded with valid
            // set to false.
            if (valid) {
              args.eval(new LongCollectorAdapter() {
                public void add(long issue) {
                  result.add(new QueryLiteral(operand, issue));
                }
              });
            }
            myStats.record(args, valid);
            return result;
          }
        });

    // An undefined result means withFunArgs refused a recursive call, so the result list is empty.
    if (!evaluated.isDefined())
      log.warn("Error: {" + operand.getDisplayString() + "} has cyclic reference to itself; returning empty result.");

    return result;
  }

  private <T> Option<T> withFunArgs(User user, boolean overrideSecurity, FunctionOperand op,
      La<StructureJqlFunctionArgs, T> f)
  {
    // Returns none instead of recursing when the same operand is already being evaluated on this
    // thread; the operand is removed in finally so a thrown exception does not block later
    // evaluation.
    Set<FunctionOperand> ops = myRunning.get();
    if (ops != null && ops.contains(op))
      // recursion - return none
      return Option.none();

    (ops == null ?  (ops = new HashSet<FunctionOperand>()) : ops).add(op);
    myRunning.set(ops);
    try {
      StructureJqlFunctionArgs query = StructureJqlFunctionArgs.forExecution(myStructureManager, myHelper, user, overrideSecurity);
      return Option.some(f.la(query));

    } finally {
      myRunning.get().remove(op);
    }
  }
}
