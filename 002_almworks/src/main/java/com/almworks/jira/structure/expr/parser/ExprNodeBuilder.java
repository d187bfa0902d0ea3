/*
 * Builds the expression tree in steps. Parser rules fill empty builders through the make methods
 * and attach arguments, modifiers, parameters and nested builders. createNode then turns the
 * builder tree into ExprNode objects, and collectRanges records each node's source range. A
 * builder is a tagged union keyed by myType: which other fields matter depends on that type, and
 * an empty builder has a null type. Each make method needs an empty builder, while extract, set,
 * reset and lift move content between builders so a rule can wrap or replace what it already
 * matched.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprNodeBuilder {
  @Nullable
  private Type myType;

  // FUNCTION: function name
  @Nullable
  private String myName;

  // LITERAL: value
  @Nullable
  private ExprValue myValue;

  // any except empty: the range
  @Nullable
  private IntRange myRange;

  // FUNCTION: arguments
  // AGGREGATION: modifiers
  @Nullable
  private List<ExprNodeBuilder> myArguments;

  // LAMBDA: body; AGGREGATION: expression
  @Nullable
  private ExprNodeBuilder myNestedBuilder;

  // cache of produced node
  @Nullable
  private ExprNode myExprNode;

  public ExprNodeBuilder() {
  }

  private ExprNodeBuilder(@Nullable Type type,
    @Nullable String name,
    @Nullable ExprValue value,
    @Nullable IntRange range,
    @Nullable List<ExprNodeBuilder> arguments,
    @Nullable ExprNodeBuilder nestedBuilder)
  {
    myType = type;
    myName = name;
    myValue = value;
    myRange = range;
    myArguments = arguments;
    myNestedBuilder = nestedBuilder;
  }

  @Override
  public String toString() {
    // A non-empty builder is turned into its node here, which also fills the node cache.
    return myType == null ? "(empty)" : createNode().toString();
  }

  @NotNull
  public ExprNode createNode() {
    // Building once and reusing the instance matters: collectRanges keys its maps by node objects,
    // and ExprParser calls createNode again afterwards, so both must see the same tree.
    if (myExprNode == null)
      myExprNode = doCreateNode();
    return myExprNode;
  }

  @NotNull
  private ExprNode doCreateNode() {
    if (myType == null)
      throw new IllegalStateException("cannot create expression from empty node builder");
    switch (myType) {
      case LITERAL:
        assert myValue != null;
        return new ExprNode.Literal(myValue);
      case VARIABLE:
        assert myName != null;
        return new ExprNode.Variable(myName);
      case FUNCTION:
        assert myArguments != null;
        List<ExprNode> arguments = new ArrayList<>(myArguments.size());
        for (ExprNodeBuilder builder : myArguments)
          arguments.add(builder.createNode());
        return new ExprNode.Function(myName, arguments, true);
      case VARIABLE_DECLARATION:
        assert myName != null;
        assert myArguments != null && myArguments.size() == 2;
        return new ExprNode.VariableDeclaration(myName, myArguments.get(0).createNode(), myArguments.get(1).createNode());
      case AGGREGATION:
        assert myName != null;
        assert myNestedBuilder != null;
        assert myArguments != null;
        // An aggregation over a QUERY builder carrying a string becomes an external expression
        // holding only the raw query text, so it must have no modifiers.
        if (myNestedBuilder.myType == Type.QUERY && myNestedBuilder.myValue instanceof StringExprValue) {
          // a query expression
          StringExprValue exprValue = (StringExprValue) myNestedBuilder.myValue;
          assert myArguments.isEmpty();
          return ExprNode.Aggregation.externalExpression(myName, exprValue.getString());
        } else {
          ExprNode expression = myNestedBuilder.createNode();
          // Otherwise the nested builder is the aggregated expression and the argument builders
          // are modifiers, passed as a name-to-value map.
          return ExprNode.Aggregation.aggregation(myName, expression, modifierValues(b -> b.myValue));
        }
      case LAMBDA:
        assert myNestedBuilder != null;
        assert myArguments != null;
        // only parameter names are used
        assert myArguments.stream().noneMatch(b -> StringUtils.isBlank((b.myName))) : myArguments;
        return new ExprNode.Lambda(myArguments.stream().map(b -> b.myName).collect(Collectors.toList()), myNestedBuilder.createNode());
      case INVOCATION:
        assert myNestedBuilder != null;
        assert myArguments != null;
        List<ExprNode> invocationArguments = new ArrayList<>();
        for (ExprNodeBuilder arg : myArguments)
          invocationArguments.add(arg.createNode());
        return new ExprNode.Invocation(myNestedBuilder.createNode(), invocationArguments, true);
      // QUERY also lands here: it only yields a node through its enclosing AGGREGATION.
      default:
        throw new AssertionError("unknown type " + myType);
    }
  }

  /**
   * Every node reached must have a range, as asserted. Lambda and aggregation arguments are
   * typeless pseudo-builders, so instead of recursing into them, their ranges go to
   * parametersRangeMap under the owning node.
   */
  public void collectRanges(Map<ExprNode, IntRange> rangeMap, Map<ExprNode, List<IntRange>> parametersRangeMap) {
    ExprNode node = createNode();
    assert myRange != null : myType;
    rangeMap.put(node, myRange);
    if (myArguments != null) {
      if (myType == Type.LAMBDA) {
        parametersRangeMap.put(node, myArguments.stream().map(b -> b.myRange).collect(Collectors.toList()));
      } else if (myType == Type.AGGREGATION) {
        // Modifier ranges come in first-seen name order, with the last range winning for a
        // repeated name. The nested expression's range follows them, even when that nested builder
        // is a query.
        List<IntRange> ranges = new ArrayList<>(modifierValues(b -> b.myRange).values());
        assert myNestedBuilder != null && myNestedBuilder.myRange != null;
        ranges.add(myNestedBuilder.myRange);
        parametersRangeMap.put(node, ranges);
      } else {
        myArguments.forEach(a -> a.collectRanges(rangeMap, parametersRangeMap));
      }
    }
    // A QUERY builder produces no node of its own, so it is not visited.
    if (myNestedBuilder != null && myNestedBuilder.myType != Type.QUERY)
      myNestedBuilder.collectRanges(rangeMap, parametersRangeMap);
  }

  /**
   * Moves the content into a new builder and leaves this one empty for refilling, as lift does.
   * The argument list and nested builder pass to the new builder by reference.
   */
  public ExprNodeBuilder extract() {
    checkNotEmpty();
    ExprNodeBuilder r = new ExprNodeBuilder(myType, myName, myValue, myRange, myArguments, myNestedBuilder);
    reset();
    return r;
  }

  /**
   * Overwrites every field with the other builder's, sharing its argument list and nested builder;
   * unlike the make methods it does not require this builder to be empty.
   */
  public void set(ExprNodeBuilder builder) {
    myType = builder.myType;
    myName = builder.myName;
    myValue = builder.myValue;
    myRange = builder.myRange;
    myArguments = builder.myArguments;
    myNestedBuilder = builder.myNestedBuilder;
  }

  public void reset() {
    myType = null;
    myName = null;
    myValue = null;
    myRange = null;
    myArguments = null;
    myNestedBuilder = null;
  }

  public boolean isEmpty() {
    return myType == null;
  }

  public void makeFunction(String name, IntRange range) {
    checkName(name);
    checkEmpty();
    myType = Type.FUNCTION;
    myName = name;
    myRange = range;
    myArguments = new ArrayList<>();
  }

  public void makeDeclaration(String name, IntRange range, ExprNodeBuilder value, ExprNodeBuilder expr) {
    checkName(name);
    checkEmpty();
    myType = Type.VARIABLE_DECLARATION;
    myName = name;
    myRange = range;
    // A fixed-size list with the value at index 0 and the body at index 1, the order doCreateNode
    // reads.
    myArguments = Arrays.asList(value, expr);
  }

  public void makeAggregation(String name, IntRange range) {
    checkName(name);
    checkEmpty();
    myType = Type.AGGREGATION;
    myName = name;
    myRange = range;
    myArguments = new ArrayList<>();
  }

  /**
   * Stores the modifier as a typeless builder with canonical name, range and value; a null value
   * becomes UNDEFINED. Names that canonicalize alike later collapse into one in modifierValues.
   */
  public void addModifier(String name, IntRange range, ExprValue value) {
    if (myType != Type.AGGREGATION)
      throw new IllegalStateException(this + " is not an aggregation");
    checkName(name);
    if (value == null) value = SpecialExprValue.UNDEFINED;
    assert myArguments != null : this;
    ExprNodeBuilder builder = new ExprNodeBuilder();
    builder.myName = ExprExecutorUtil.canonicalName(name);
    builder.myRange = range;
    builder.myValue = value;
    myArguments.add(builder);
  }

  public void addArgument(@NotNull ExprNodeBuilder argument) {
    assert myArguments != null : this;
    addArgument(myArguments.size(), argument);
  }

  /**
   * index follows List.add rules, so it must be between 0 and the current size; 0 puts the
   * argument first. Declarations and lambdas are rejected here despite holding argument lists.
   */
  public void addArgument(int index, @NotNull ExprNodeBuilder argument) {
    if (myType != Type.FUNCTION && myType != Type.AGGREGATION && myType != Type.INVOCATION)
      throw new IllegalStateException(this + " does not allow arguments");
    if (argument == null)
      throw new IllegalArgumentException("null argument");
    assert myArguments != null : this;
    myArguments.add(index, argument);
  }

  public void addParameter(@NotNull String parameter, @NotNull IntRange range) {
    if (myType != Type.LAMBDA)
      throw new IllegalStateException(this + " does not allow parameters");
    assert myArguments != null : this;
    ExprNodeBuilder builder = new ExprNodeBuilder();
    builder.myName = parameter;
    builder.myRange = range;
    myArguments.add(builder);
  }

  /**
   * May be set once per builder, as asserted; an invocation gets its target from makeInvocation
   * instead.
   */
  public void setNested(@NotNull ExprNodeBuilder nested) {
    if (myType != Type.LAMBDA && myType != Type.AGGREGATION)
      throw new IllegalStateException(this + " does not allow nested expressions");
    assert myNestedBuilder == null : this;
    myNestedBuilder = nested;
  }

  public void makeVariable(@NotNull String identifier, IntRange range) {
    checkEmpty();
    // The bare "$" identifier skips the name checks.
    if (!"$".equals(identifier))
      checkName(identifier);
    myType = Type.VARIABLE;
    myName = identifier;
    myRange = range;
  }

  public void makeLiteral(@NotNull ExprValue value, IntRange range) {
    checkEmpty();
    myType = Type.LITERAL;
    myValue = value;
    myRange = range;
  }

  public void makeExternalExpression(@NotNull String value, IntRange range) {
    checkEmpty();
    myType = Type.QUERY;
    myValue = new StringExprValue(value);
    myRange = range;
  }

  public void makeInvocation(ExprNodeBuilder target, IntRange range) {
    checkEmpty();
    myType = Type.INVOCATION;
    myRange = range;
    myNestedBuilder = target;
    myArguments = new ArrayList<>();
  }

  /**
   * Range and body stay null here; setRange and setNested must supply them before collectRanges
   * and createNode, which assert on them.
   */
  public void makeLambda() {
    checkEmpty();
    myType = Type.LAMBDA;
    myRange = null;
    myNestedBuilder = null;
    myArguments = new ArrayList<>();
  }

  public void setRange(IntRange range) {
    myRange = range;
  }

  /**
   * Wraps the current content as argument 0 of a new function in this same builder. For example, a
   * builder holding a literal becomes FUNCTION functionName over that literal, and more arguments
   * can then be appended.
   */
  public void lift(String functionName, IntRange range) {
    checkNotEmpty();
    ExprNodeBuilder firstArgument = extract();
    makeFunction(functionName, range);
    addArgument(firstArgument);
  }

  /**
   * StringUtils.isEmpty treats null as empty; only the space character counts as whitespace here.
   */
  private static void checkName(String name) {
    if (StringUtils.isEmpty(name))
      throw new IllegalArgumentException("empty name");
    if (name.indexOf(' ') >= 0)
      throw new IllegalArgumentException("name cannot contain whitespace");
  }

  private void checkEmpty() {
    if (myType != null)
      throw new IllegalStateException("the node is already " + myType);
  }

  private void checkNotEmpty() {
    if (isEmpty())
      throw new IllegalStateException("the node is empty");
  }

  public enum Type {
    FUNCTION,
    LITERAL,
    QUERY,
    VARIABLE,
    VARIABLE_DECLARATION,
    AGGREGATION,
    INVOCATION,
    LAMBDA
  }

  /**
   * Maps each modifier name to the getter's value in first-seen order, a repeated name taking the
   * later value: modifiers a=1, b=2, a=3 give {a=3, b=2}.
   */
  private <T> Map<String, T> modifierValues(Function<ExprNodeBuilder, T> getter) {
    assert myArguments != null;
    return myArguments.stream().collect(Collectors.toMap(b -> b.myName, getter, (a, b) -> b, LinkedHashMap::new));
  }
}
