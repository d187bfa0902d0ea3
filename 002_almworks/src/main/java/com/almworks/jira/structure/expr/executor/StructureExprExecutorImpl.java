/*
 * Evaluates a parsed expression tree by turning each node into a Supplier through a visitor, then
 * calling the root supplier. Each execute call builds a fresh root visitor with its own map of
 * lambda contexts, a depth budget and a step counter. Every nested visitor gets a depth one lower
 * and the same counter. An ErrorValueException raised anywhere during evaluation unwinds to
 * execute and becomes its result. Function nodes run either through a precomputed call chain or
 * through a function-map lookup. Lambdas remember the value context they were visited in and run
 * later with their parameters bound over it.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.expr.ExprAggregationWrapper;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.executor.debug.ExprValuePeeper;
import com.almworks.jira.structure.expr.executor.debug.ExprValueSupplierFactory;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.IntRef;
import com.almworks.jira.structure.util.ObjectRef;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.util.StructureUtil.nnv;

public class StructureExprExecutorImpl implements StructureExprExecutor {
  private static final Logger logger = LoggerFactory.getLogger(StructureExprExecutorImpl.class);
  private static ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final ExprFunctionServices myServices;
  private final @NotNull ExprParseResult myParseResult;
  private final @NotNull Set<String> myVariables;
  private final @NotNull Map<String, ExprAggregationWrapper> myAggregations;
  private final @NotNull Map<String, ExprFunction> myFunctionMap;
  private final @NotNull Map<ExprNode, CallChain> myCallChainsMap;
  private final @NotNull ExprNuance myNuance;
  /**
   * Maximum nesting of getValueSupplier calls in one evaluation, default 64, read from a dark
   * feature when the instance is built.
   */
  private final int myCallStackDepthLimit = DarkFeatures.getInteger("structure.expr.callStackDepthLimit", 64);
  /**
   * Total getValueSupplier calls allowed per execute call, default 65536; one counter is shared by
   * all visitors of that call.
   */
  private final int myExecutionStepsLimit = DarkFeatures.getInteger("structure.expr.executionStepsLimit", 65536);


  public StructureExprExecutorImpl(ExprFunctionServices services, @NotNull ExprParseResult parseResult,
    @NotNull Set<String> variables, @NotNull Map<String, ExprAggregationWrapper> aggregations,
    @NotNull Map<String, ExprFunction> functionMap, @NotNull Map<ExprNode, CallChain> callChainsMap, @NotNull ExprNuance nuance)
  {
    myServices = services;
    myParseResult = parseResult;
    myVariables = Collections.unmodifiableSet(variables);
    myFunctionMap = functionMap;
    myAggregations = aggregations;
    myCallChainsMap = callChainsMap;
    myNuance = nuance;
  }

  @NotNull
  @Override
  public Collection<String> getVariables() {
    return myVariables;
  }

  @NotNull
  @Override
  public Map<String, ExprAggregationWrapper> getAggregations() {
    return myAggregations;
  }

  @NotNull
  @Override
  public Map<String, ExprFunction> getFunctions() {
    return myFunctionMap;
  }

  @Override
  public @NotNull ExprValue execute(@NotNull ExprContext context, @NotNull ExprValueContext valueContext,
    @NotNull ExprCacheAccessor cacheAccessor, @Nullable ExprValuePeeper valuePeeper)
  {
    try {
      ExprNode rootNode = myParseResult.getRootNode();

      // The factory wraps suppliers so that a non-null peeper can observe intermediate values; it
      // is used for every node, variable declaration and lambda result.
      ExprValueSupplierFactory supplierFactory = ExprValueSupplierFactory.createSupplierFactory(valuePeeper, myParseResult, this);

      // The root is visited directly, not through getValueSupplier, so it spends no step or depth;
      // the saved-context map is new for each execution.
      Supplier<ExprValue> supplier = rootNode.accept(
        new ValueSupplierVisitor(valueContext, context, supplierFactory, cacheAccessor,
          new HashMap<>(), myCallStackDepthLimit, new IntRef(myExecutionStepsLimit)));
      return supplierFactory.getValueSupplier(supplier, rootNode, valueContext).get();
    } catch (ErrorValueException e) {
      return e.getErrorValue();
    }
  }

  @Override
  public @NotNull ExprNuance getNuance() {
    return myNuance;
  }

  @Override
  public String toString() {
    return "executor(" + myParseResult.getRootNode() + ")";
  }

  class ValueSupplierVisitor implements ExprNode.Visitor<Supplier<ExprValue>> {
    private final ExprValueContext myValueContext;
    private final ExprContext myExprContext;
    private final ExprValueSupplierFactory mySupplierFactory;
    private final ExprCacheAccessor myExprCacheAccessor;
    /**
     * Shared by all visitors of one execution and keyed by lambda node, holding the context the
     * lambda was visited in; a later visit of the same node replaces the entry.
     */
    private final Map<ExprNode, ExprValueContext> mySavedContexts;
    /**
     * Remaining nesting depth; a visitor with 0 may not create children.
     */
    private final int myStackPointer;
    private final IntRef myOperationCounter;

    public ValueSupplierVisitor(ExprValueContext valueContext, ExprContext exprContext,
      ExprValueSupplierFactory supplierFactory, ExprCacheAccessor cacheAccessor,
      Map<ExprNode, ExprValueContext> savedContexts, int stackPointer, IntRef operationCounter)
    {
      myValueContext = valueContext;
      myExprContext = exprContext;
      mySupplierFactory = supplierFactory;
      myExprCacheAccessor = cacheAccessor;
      mySavedContexts = savedContexts;
      myStackPointer = stackPointer;
      myOperationCounter = operationCounter;
    }

    public Supplier<ExprValue> getValueSupplier(ExprNode node) {
      return getValueSupplier(node, myValueContext);
    }

    public List<Supplier<ExprValue>> getValueSuppliers(List<ExprNode> nodes) {
      // getValueSupplier runs eagerly while the list is collected, so every argument node spends a
      // step and passes the depth check even if its value is never read.
      return nodes.stream()
        .map(this::getValueSupplier)
        .map(StrongLazyReference::create)
        .collect(Collectors.toList());
    }

    public Supplier<ExprValue> getValueSupplier(ExprNode node, ExprValueContext valueContext) {
      if(myStackPointer <= 0) {
        throw new ErrorValueException(SpecialExprValue.HIGH_LOAD_ERROR);
      }
      // The shared counter is decremented before the check, so with the default 65536 the 65536th
      // call brings it to 0 and fails, leaving 65535 successful calls.
      if(--myOperationCounter.value <= 0) {
        throw new ErrorValueException(SpecialExprValue.HIGH_LOAD_ERROR);
      }
      // The child visitor takes the given value context, which is how variable declarations and
      // lambda parameters scope their names to a subtree.
      ValueSupplierVisitor valueSupplierVisitor =
        new ValueSupplierVisitor(valueContext, myExprContext, mySupplierFactory, myExprCacheAccessor, mySavedContexts,
          myStackPointer - 1, myOperationCounter);
      Supplier<ExprValue> valueSupplier = node.accept(valueSupplierVisitor);
      return mySupplierFactory.getValueSupplier(valueSupplier, node, valueContext);
    }

    @Override
    public Supplier<ExprValue> visitLiteral(ExprNode.Literal c) {
      return c::getValue;
    }

    @Override
    public Supplier<ExprValue> visitVariable(ExprNode.Variable v) {
      // A name the value context does not know evaluates to UNDEFINED rather than failing.
      return StrongLazyReference.create(() ->
        nnv(myValueContext.getExprValue(v.getName()), SpecialExprValue.UNDEFINED));
    }

    @Override
    public Supplier<ExprValue> visitFunction(ExprNode.Function f) {
      return StrongLazyReference.create(() -> {
        // The chain lookup happens at evaluation time; a node with a chain evaluates its seed
        // first and passes each step's function name and argument nodes back here to build
        // arguments.
        CallChain callChain = myCallChainsMap.get(f);
        Supplier<ExprValue> exprValueSupplier;
        Supplier<String> functionNameSupplier;
        if (callChain != null) {
          ObjectRef<String> currentFuncName = new ObjectRef<>();
          exprValueSupplier = () -> {
            ExprValue seed = getValueSupplier(callChain.getSeedNode()).get();
            // Undefined or error seeds are returned as they are, so no chained function runs.
            if (seed instanceof SpecialExprValue) {
              return seed;
            }
            return callChain.execute(seed, (nodes, functionName) -> {
              // Records the step currently running so a failure can be logged under the right
              // function name.
              currentFuncName.value = functionName;
              List<Supplier<ExprValue>> suppliers = getValueSuppliers(nodes);
              return new ExprFunctionArgumentsImpl(suppliers, functionName, myExprContext, myExprCacheAccessor, myServices,
                this::executeLambda0);
            });
          };
          functionNameSupplier = () -> currentFuncName.value;
        } else {
          String functionName = f.getFunctionName();
          ExprFunction function = myFunctionMap.get(functionName);
          // Each function name in the tree is expected in the map; the assert checks this only
          // when assertions are enabled.
          assert function != null : f.getFunctionName();

          List<Supplier<ExprValue>> suppliers = getValueSuppliers(f.getArguments());
          ExprFunctionArguments arguments =
            new ExprFunctionArgumentsImpl(suppliers, functionName, myExprContext, myExprCacheAccessor, myServices,
              this::executeLambda0);
          exprValueSupplier = () -> function.apply(arguments);
          functionNameSupplier = () -> functionName;
        }
        try {
          // A null function result is reported as UNDEFINED.
          return nnv(exprValueSupplier.get(), SpecialExprValue.UNDEFINED);
        } catch (Exception | LinkageError | StackOverflowError e) {
          LambdaExecutionException lee = unwrapLEE(e);
          Throwable ex = lee == null ? e : lee.getCause();
          if (ex instanceof ErrorValueException) {
            throw (ErrorValueException) ex;
          } else if (ex instanceof ArithmeticException) {
            return SpecialExprValue.ARITHMETIC_ERROR;
          } else {
            String name = lee == null ? functionNameSupplier.get() : lee.getFunctionName();
            considerateLogger.warn(name, "error executing function " + name, e);
          }
          return SpecialExprValue.FUNCTION_EXECUTION_ERROR;
        }
      });
    }

    @Override
    public Supplier<ExprValue> visitInvocation(ExprNode.Invocation f) {
      return StrongLazyReference.create(() -> {
        ExprValue targetValue = getValueSupplier(f.getTarget()).get();
        // Only lambda values can be invoked; any other target, including an error value, gives
        // UNKNOWN_FUNCTION.
        if (targetValue instanceof LambdaExprValue) {
          ExprNode.Lambda lambda = ((LambdaExprValue)targetValue).getLambda();
          List<Supplier<ExprValue>> argumentSuppliers = getValueSuppliers(f.getArguments());
          return executeLambda0(lambda, argumentSuppliers);
        }
        return SpecialExprValue.UNKNOWN_FUNCTION;
      });
    }

    @Override
    public Supplier<ExprValue> visitVariableDeclaration(ExprNode.VariableDeclaration v) {
      // The value is computed in the current context, then the body is evaluated in a patch
      // binding the name over that context, so inner declarations shadow outer ones.
      return () -> {
        ExprValue variableValue = mySupplierFactory.getVariableDeclarationSupplier(
          getValueSupplier(v.getValue()),
          v,
          myValueContext
        ).get();
        ExprValueContext newContext = new ExprValueContextPatch(Collections.singletonMap(v.getName(), variableValue),
          myValueContext);
        return getValueSupplier(v.getExpression(), newContext).get();
      };
    }

    @Override
    public Supplier<ExprValue> visitAggregation(ExprNode.Aggregation c) {
      // Aggregation results come from the value context under the node's string form; when absent
      // the result is AGGREGATION_ERROR.
      return StrongLazyReference.create(() ->
        nnv(myValueContext.getExprValue(c.toString()), SpecialExprValue.AGGREGATION_ERROR));
    }

    @Override
    public Supplier<ExprValue> visitLambda(ExprNode.Lambda l) {
      // The context is captured when the lambda node is visited, so its body later sees the names
      // that were in scope where it was written.
      mySavedContexts.put(l, myValueContext);
      return StrongLazyReference.create(() -> new LambdaExprValue(l));
    }

    /**
     * Binds parameters positionally and evaluates arguments in parameter order: extra arguments
     * are never evaluated and missing ones become UNDEFINED. For example, (a, b) called with one
     * argument gets b = UNDEFINED.
     */
    private ExprValue executeLambda0(ExprNode.Lambda lambda, List<Supplier<ExprValue>> argumentSuppliers) {
      Map<String, ExprValue> parametersToArgumentsMap = new LinkedHashMap<>();
      int argumentsCount = argumentSuppliers.size();
      List<ExprValue> arguments = new ArrayList<>(lambda.getParameters().size());
      for (int index = 0; index < lambda.getParameters().size(); index++) {
        ExprValue argument = index < argumentsCount ? argumentSuppliers.get(index).get() : SpecialExprValue.UNDEFINED;
        parametersToArgumentsMap.put(lambda.getParameters().get(index), argument);
        arguments.add(argument);
      }
      ExprValueContext savedContext = mySavedContexts.get(lambda);
      // A lambda never visited in this execution has no saved scope and is reported as an internal
      // error.
      if (savedContext == null) {
        throw new ErrorValueException(SpecialExprValue.INTERNAL_ERROR);
      }
      ExprValueContext newContext = new ExprValueContextPatch(parametersToArgumentsMap, savedContext);
      return mySupplierFactory.getLambdaResultSupplier(
        getValueSupplier(lambda.getBody(), newContext),
        lambda,
        savedContext,
        arguments
      ).get();
    }

    /**
     * Walks the cause chain recursively and returns the first LambdaExecutionException, or null
     * when the chain ends without one.
     */
    private LambdaExecutionException unwrapLEE(Throwable e) {
      if (e == null) {
        return null;
      } else if (e instanceof LambdaExecutionException) {
        return (LambdaExecutionException) e;
      } else {
        return unwrapLEE(e.getCause());
      }
    }
  }
}
