package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nested calls of array functions, such as {@code x.filter(...).map(...).sum()}, run as one stream: each
 * intermediate function maps the stream of the one inside it, and the outermost function reduces it, so no array
 * is built between the links.
 */
public class CallChain {
  private final ExprNode mySeedNode;
  /** From the innermost call outward; all but the last are intermediate functions. */
  private final List<Link> myLinks;

  private CallChain(ExprNode seedNode, List<Link> links) {
    mySeedNode = seedNode;
    myLinks = links;
  }

  /**
   * The chain ending at this call, or null if the call is not the outer end of a chain of at least two array
   * functions.
   */
  @Nullable
  public static CallChain create(@NotNull ExprNode.Function outer, @NotNull Map<String, ExprFunction> functions) {
    // Only a chainable function that has at least one argument can end a chain, because its first
    // argument is the chained input.
    if (!(functions.get(outer.getFunctionName()) instanceof ExprChainableFunction) || outer.getArguments().isEmpty())
      return null;
    List<Link> links = new ArrayList<>();
    ExprNode.Function current = outer;
    ExprFunction function = functions.get(outer.getFunctionName());
    while (true) {
      List<ExprNode> arguments = current.getArguments();
      // The first argument is the chained input, so the link keeps only the rest. subList is a
      // view of the node's own argument list.
      links.add(new Link((ExprChainableFunction) function, current.getFunctionName(), arguments.subList(1, arguments.size())));
      ExprNode first = arguments.get(0);
      if (!(first instanceof ExprNode.Function)) break;
      ExprNode.Function inner = (ExprNode.Function) first;
      ExprFunction innerFunction = functions.get(inner.getFunctionName());
      // Walking inward stops at the first input that is not a call of an intermediate function
      // with an input of its own. That input becomes the seed.
      if (!(innerFunction instanceof ExprIntermediateFunction) || inner.getArguments().isEmpty()) break;
      current = inner;
      function = innerFunction;
    }
    // A single link is a plain call with nothing to chain.
    if (links.size() < 2) return null;
    // Links were gathered from the outside in, but execution runs from the innermost call outward.
    Collections.reverse(links);
    // current is the innermost linked call, and its first argument is the seed.
    return new CallChain(current.getArguments().get(0), links);
  }

  @NotNull
  public ExprNode getSeedNode() {
    return mySeedNode;
  }

  /**
   * @param seed the value of the seed node, the array the chain starts from (a single value is an array of one)
   * @param argumentsFactory makes the arguments of a link from its argument nodes (the chained input left out)
   *   and the function name
   */
  public ExprValue execute(@NotNull ExprValue seed,
    @NotNull BiFunction<List<ExprNode>, String, ? extends ExprFunctionArguments> argumentsFactory)
  {
    Stream<ExprValue> stream = seed.toArrayValue().stream();
    int last = myLinks.size() - 1;
    // Every link but the last maps the stream. The cast holds because create adds only
    // intermediate functions below the outer call.
    for (int i = 0; i < last; i++) {
      Link link = myLinks.get(i);
      stream = ((ExprIntermediateFunction) link.myFunction).apply(stream, argumentsFactory.apply(link.myArguments, link.myName));
    }
    Link link = myLinks.get(last);
    // Java stream stages are lazy, so the intermediate links' work runs only as the outer function
    // consumes the stream here.
    return link.myFunction.reduce(stream, argumentsFactory.apply(link.myArguments, link.myName));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(String.valueOf(mySeedNode));
    for (Link link : myLinks) {
      // The arguments print in list form, for example "x.map[...].sum[]".
      sb.append('.').append(link.myName).append(link.myArguments);
    }
    return sb.toString();
  }

  private static class Link {
    final ExprChainableFunction myFunction;
    final String myName;
    final List<ExprNode> myArguments;

    Link(ExprChainableFunction function, String name, List<ExprNode> arguments) {
      myFunction = function;
      myName = name;
      myArguments = arguments;
    }
  }
}
