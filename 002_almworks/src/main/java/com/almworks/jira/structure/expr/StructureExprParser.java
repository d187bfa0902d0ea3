package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.expr.StructureExprAnalysis.AggregationUsage;
import com.almworks.jira.structure.expr.StructureExprAnalysis.FunctionUsage;
import com.almworks.jira.structure.expr.StructureExprAnalysis.LocalVariableUsage;
import com.almworks.jira.structure.expr.StructureExprAnalysis.NameUsage;
import com.almworks.jira.structure.expr.StructureExprAnalysis.ParseError;
import com.almworks.jira.structure.expr.StructureExprAnalysis.SyntaxError;
import com.almworks.jira.structure.expr.StructureExprAnalysis.ValidationError;
import com.almworks.jira.structure.expr.analysis.InvalidStructureExprAnalysis;
import com.almworks.jira.structure.expr.analysis.ValidStructureExprAnalysis;
import com.almworks.jira.structure.expr.executor.CallChain;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.executor.ExprFunctionServices;
import com.almworks.jira.structure.expr.executor.StructureExprExecutorImpl;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.parser.ExprParser;
import com.almworks.jira.structure.expr.parser.ExprParserError;
import com.almworks.jira.structure.expr.parser.ExprValidator;
import com.almworks.jira.structure.expr.parser.ReplaceVisitor;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses formulas against the functions and aggregations known to the plug-in: analysis for the editor, executors
 * for the formula attribute.
 */
public class StructureExprParser {
  /**
   * Name of the single function node that replaces a formula with errors; the executor maps it to
   * PARSE_ERROR.
   */
  private static final String PARSE_ERROR_FUNCTION = "__parse_error";

  private final ExprFunctionProvider myFunctionProvider;
  private final ExprAggregationProvider myAggregationProvider;
  private final ExprFunctionServices myServices;

  public StructureExprParser(ExtensibleExprFunctionProvider functionProvider,
    ExtensibleExprAggregationProvider aggregationProvider, ExprFunctionServices services)
  {
    this((ExprFunctionProvider) functionProvider, aggregationProvider, services);
  }

  public StructureExprParser(ExprFunctionProvider functionProvider, ExprAggregationProvider aggregationProvider,
    ExprFunctionServices services)
  {
    myFunctionProvider = functionProvider;
    myAggregationProvider = aggregationProvider;
    myServices = services;
  }

  @NotNull
  public String getCanonicalName(@Nullable String name) {
    // Accepts null; names are compared in this canonical form by the providers.
    return ExprExecutorUtil.canonicalName(name);
  }

  @NotNull
  public StructureExprAnalysis analyze(@Nullable String expression) {
    Prepared p = prepare(expression);
    // Comments are reported even for a formula with errors.
    List<IntRange> comments = new ArrayList<>(p.myResult.getComments());
    // After a syntax error myNames is null, so this return must come before any name is read.
    if (!p.myErrors.isEmpty()) {
      return new InvalidStructureExprAnalysis(p.myResult.getExpression(), p.myErrors, comments);
    }
    NameRangesCollector names = p.myNames;
    List<NameUsage> variables = new ArrayList<>();
    names.myVarRanges.forEach((name, ranges) -> variables.add(new NameUsage(name, ranges)));
    for (NameRangesCollector.BoundVariableScope scope : names.myFreeVarRanges) {
      // A scope with neither a declaration nor a use is not listed.
      if (scope.myDeclarationRange == null && scope.myRanges.isEmpty()) continue;
      variables.add(new LocalVariableUsage(scope.myDeclarationName, scope.myRanges, scope.myDeclarationRange));
    }
    List<FunctionUsage> functions = new ArrayList<>();
    names.myFunRanges.forEach((name, ranges) -> functions.add(
      new FunctionUsage(name, ranges, myFunctionProvider.getFunction(name) != null, myFunctionProvider.getFunctionInfo(name))));
    List<AggregationUsage> aggregations = new ArrayList<>();
    names.myAggrRanges.values().forEach(a -> aggregations.add(new AggregationUsage(a.name, a.ranges,
      myAggregationProvider.getAggregation(a.name) != null, myAggregationProvider.getAggregationInfo(a.name))));
    ExprNode root = p.myResult.getRootNode();
    assert root != null;
    // The complexity counts ranged nodes of the rewritten tree, so an implicit lambda that took
    // its argument's range adds one.
    return new ValidStructureExprAnalysis(variables, functions, aggregations, comments, p.myResult.getExpression(),
      root.toString(), p.myResult.getRanges().size());
  }

  /**
   * An executor of the formula. A formula that does not parse or validate gives a parse error when executed;
   * an unknown function gives its error where it is called, an unknown aggregation where it is used.
   */
  @NotNull
  public StructureExprExecutor prepareExecutor(@Nullable String expression) {
    Prepared p = prepare(expression);
    ExprParseResult result = p.myResult;
    if (!p.myErrors.isEmpty()) {
      // The whole formula becomes one call with range ZERO, so every run gives PARSE_ERROR without
      // touching the broken tree; it reports no variables, aggregations or dependencies.
      ExprNode error = new ExprNode.Function(PARSE_ERROR_FUNCTION, Collections.emptyList());
      result = new ExprParseResult(result.getExpression(), error, Collections.singletonMap(error, IntRange.ZERO),
        Collections.emptyMap(), result.getComments());
      return new StructureExprExecutorImpl(myServices, result, Collections.emptySet(), Collections.emptyMap(),
        Collections.singletonMap(PARSE_ERROR_FUNCTION, args -> SpecialExprValue.PARSE_ERROR), Collections.emptyMap(),
        Collections::emptySet);
    }

    ExprNode root = result.getRootNode();
    assert root != null;
    // Each called name once, in the order first met.
    Set<String> names = new LinkedHashSet<>();
    walk(root, n -> {
      if (n instanceof ExprNode.Function) names.add(((ExprNode.Function) n).getFunctionName());
    });
    Map<String, ExprFunction> functions = new HashMap<>();
    Set<ExprNuance.Dependency> dependencies = EnumSet.noneOf(ExprNuance.Dependency.class);
    for (String name : names) {
      ExprFunction function = myFunctionProvider.getFunction(name);
      if (function != null) {
        functions.put(name, function);
        // Nuance comes only from functions the provider knows, once per name.
        function.collectNuance(dependencies::add);
      }
    }
    // an unknown function gives its error where it is called
    for (String name : names) {
      // putIfAbsent keeps the known functions found above.
      functions.putIfAbsent(name, args -> SpecialExprValue.UNKNOWN_FUNCTION);
    }

    // Chains are built only after every called name has an entry, unknown ones included, so the
    // map given to CallChain.create covers all calls.
    Map<ExprNode, CallChain> chains = new HashMap<>();
    walk(root, n -> {
      CallChain chain = n instanceof ExprNode.Function ? CallChain.create((ExprNode.Function) n, functions) : null;
      if (chain != null) chains.put(n, chain);
    });

    Map<String, ExprAggregationWrapper> aggregations = new LinkedHashMap<>();
    for (NameRangesCollector.AggregationNameRanges a : p.myNames.myAggrRanges.values()) {
      ExprAggregation aggregation = myAggregationProvider.getAggregation(a.name);
      // Unknown aggregations get no wrapper; their error comes where they are used.
      if (aggregation == null) continue;
      for (ExprNode.Aggregation node : p.myAggregationNodes) {
        // Nodes with the same name and modifiers share one wrapper per node text, the first one
        // found.
        if (node.getAggregationName().equals(a.name) && node.getModifiers().equals(a.modifiers)) {
          aggregations.putIfAbsent(node.toString(), new ExprAggregationWrapper(node, aggregation));
        }
      }
    }
    Set<String> variables = new LinkedHashSet<>(p.myNames.myVarRanges.keySet());
    // One read-only set is shared by every call of the nuance supplier.
    Set<ExprNuance.Dependency> nuance = Collections.unmodifiableSet(dependencies);
    return new StructureExprExecutorImpl(myServices, result, variables, aggregations, functions, chains, () -> nuance);
  }

  private Prepared prepare(@Nullable String expression) {
    ExprParseResult result = ExprParser.parse(expression);
    List<ParseError> errors = new ArrayList<>();
    // No tree after a syntax error: validation is skipped, names stay null and no aggregation
    // nodes are listed.
    if (!result.isSuccessful()) {
      assert result.getExpectedTokens() != null;
      errors.add(new SyntaxError(result.getExpectedTokens()));
      return new Prepared(result, errors, null, Collections.emptyList());
    }
    ExprNode root = result.getRootNode();
    assert root != null && result.getRanges() != null && result.getParameterRanges() != null;

    // a call of a name that is a local variable in scope ("with f = x -> ...: f(3)") invokes the variable's lambda;
    // a bare expression where a function takes a lambda stands for a lambda of one parameter, "$"
    java.util.Deque<String> locals = new java.util.ArrayDeque<>();
    ReplaceVisitor implicitLambdas = new ReplaceVisitor(result.getRanges(), result.getParameterRanges()) {
      @Override
      public ExprNode visitVariableDeclaration(ExprNode.VariableDeclaration v) {
        // The value is rewritten before the name is pushed, so the variable is not in scope in its
        // own value: in "with f = f(1): ..." the inner f is a function.
        ExprNode value = replace(v.getValue());
        locals.push(v.getName());
        ExprNode expression = replace(v.getExpression());
        locals.pop();
        // Unchanged subtrees come back as the same node, so identity tells whether a new node is
        // needed and ranges stay attached.
        return value == v.getValue() && expression == v.getExpression() ? v
          : new ExprNode.VariableDeclaration(v.getName(), value, expression);
      }

      @Override
      public ExprNode visitLambda(ExprNode.Lambda l) {
        // Each parameter is pushed and popped once; a name pushed twice stays in scope until both
        // are popped.
        l.getParameters().forEach(locals::push);
        ExprNode body = replace(l.getBody());
        l.getParameters().forEach(p -> locals.pop());
        return body == l.getBody() ? l : l.isImplicit() ? ExprNode.Lambda.implicitLambda(body) : new ExprNode.Lambda(l.getParameters(), body);
      }

      @Override
      public ExprNode visitFunction(ExprNode.Function f) {
        // A local name hides a function of the same name: the call invokes the variable's value
        // and never reaches the provider.
        if (locals.contains(f.getFunctionName())) {
          ExprNode.Variable target = new ExprNode.Variable(f.getFunctionName());
          // The variable takes the call's range, so errors and usages point at the text of the
          // call.
          if (getRanges().containsKey(f)) inheritRange(f, target);
          return new ExprNode.Invocation(target, replace(f.getArguments()), true);
        }
        // Arguments are rewritten first, so calls nested in them are already handled.
        ExprNode.Function replaced = (ExprNode.Function) super.visitFunction(f);
        ExprFunction function = myFunctionProvider.getFunction(replaced.getFunctionName());
        // Unknown functions get no implicit lambdas; their arguments stay as written.
        if (function == null) return replaced;
        List<ExprNode> arguments = null;
        for (int i = 0; i < replaced.getArguments().size(); i++) {
          ExprNode argument = replaced.getArguments().get(i);
          // Wraps only positions the function asks for, and only when not already a lambda: for a
          // function that consumes index 1, the second argument of f(a, x > 2) becomes a lambda of
          // "$" whose body is x > 2.
          if (function.isConsumingImplicitLambda(i) && !(argument instanceof ExprNode.Lambda)) {
            // The argument list is copied once, on the first change; calls needing no change keep
            // their node.
            if (arguments == null) arguments = new ArrayList<>(replaced.getArguments());
            ExprNode.Lambda lambda = ExprNode.Lambda.implicitLambda(argument);
            if (getRanges().containsKey(argument)) inheritRange(argument, lambda);
            arguments.set(i, lambda);
          }
        }
        return arguments == null ? replaced : new ExprNode.Function(replaced.getFunctionName(), arguments, true);
      }
    };
    // From here on the rewritten tree and its ranges replace the parsed ones.
    root = implicitLambdas.replace(root);
    result = new ExprParseResult(result.getExpression(), root, implicitLambdas.getRanges(),
      implicitLambdas.getParameterRanges(), result.getComments());
    Map<ExprNode, IntRange> ranges = result.getRanges();
    assert ranges != null;

    List<ExprParserError> validatorErrors = new ArrayList<>();
    // Validation runs on the rewritten tree, so it sees implicit lambdas and invocations of local
    // variables.
    root.accept(new ExprValidator(validatorErrors));
    for (ExprParserError error : validatorErrors) {
      errors.add(new ValidationError(rangeOf(ranges, error.getNode()), error.getMessage()));
    }

    List<ExprNode.Aggregation> aggregationNodes = new ArrayList<>();
    walk(root, n -> {
      if (n instanceof ExprNode.Aggregation) aggregationNodes.add((ExprNode.Aggregation) n);
    });
    for (ExprNode.Aggregation node : aggregationNodes) {
      ExprAggregation aggregation = myAggregationProvider.getAggregation(node.getAggregationName());
      if (aggregation == null) continue;
      for (Map.Entry<String, ExprValue> modifier : node.getModifiers().entrySet()) {
        I18nText error = aggregation.validateModifier(modifier.getKey(), modifier.getValue());
        // Each bad modifier adds an error over the whole aggregation, so several fall on one range
        // and getValidationErrors keeps only the last.
        if (error != null) errors.add(new ValidationError(rangeOf(ranges, node), error));
      }
      // With no expression node, the aggregation checks the raw text itself and the exception
      // message becomes the error text.
      if (node.getExpression() == null) {
        try {
          aggregation.validateExpression(node.getExpressionString());
        } catch (StructureException e) {
          errors.add(new ValidationError(rangeOf(ranges, node),
            new I18nText("s.expr.error.aggregation", e.getLocalizedMessage())));
        }
      }
    }

    // Names are collected even when validation failed; analyze and prepareExecutor then do not
    // read them.
    NameRangesCollector names = new NameRangesCollector(ranges, result.getParameterRanges());
    root.accept(names);
    return new Prepared(result, errors, names, aggregationNodes);
  }

  private static IntRange rangeOf(Map<ExprNode, IntRange> ranges, @Nullable ExprNode node) {
    // A null node or one without a range gives IntRange.ZERO, so an error always has a range.
    IntRange range = node == null ? null : ranges.get(node);
    return range == null ? IntRange.ZERO : range;
  }

  /**
   * Calls the action on every node of the tree, aggregated expressions left out (they run in their own executors).
   */
  private static void walk(ExprNode root, java.util.function.Consumer<ExprNode> action) {
    // Empty range maps: this visitor only traverses and returns each node unchanged.
    root.accept(new ReplaceVisitor(Collections.emptyMap(), Collections.emptyMap()) {
      @Override
      public ExprNode visitFunction(ExprNode.Function f) {
        action.accept(f);
        for (ExprNode argument : f.getArguments()) argument.accept(this);
        return f;
      }

      @Override
      public ExprNode visitInvocation(ExprNode.Invocation f) {
        action.accept(f);
        // The invocation target is visited before its arguments, so a local variable called as a
        // function is seen as a Variable.
        f.getTarget().accept(this);
        for (ExprNode argument : f.getArguments()) argument.accept(this);
        return f;
      }

      @Override
      public ExprNode visitVariable(ExprNode.Variable v) {
        action.accept(v);
        return v;
      }

      @Override
      public ExprNode visitLiteral(ExprNode.Literal c) {
        action.accept(c);
        return c;
      }

      @Override
      public ExprNode visitAggregation(ExprNode.Aggregation c) {
        action.accept(c);
        return c;
      }

      @Override
      public ExprNode visitVariableDeclaration(ExprNode.VariableDeclaration v) {
        action.accept(v);
        // The declared value is visited before the expression that uses it.
        v.getValue().accept(this);
        v.getExpression().accept(this);
        return v;
      }

      @Override
      public ExprNode visitLambda(ExprNode.Lambda l) {
        action.accept(l);
        l.getBody().accept(this);
        return l;
      }
    });
  }

  /**
   * After a syntax error myNames is null and myAggregationNodes is empty.
   */
  private static class Prepared {
    final ExprParseResult myResult;
    final List<ParseError> myErrors;
    final NameRangesCollector myNames;
    final List<ExprNode.Aggregation> myAggregationNodes;

    Prepared(ExprParseResult result, List<ParseError> errors, NameRangesCollector names,
      List<ExprNode.Aggregation> aggregationNodes)
    {
      myResult = result;
      myErrors = errors;
      myNames = names;
      myAggregationNodes = aggregationNodes;
    }
  }
}
