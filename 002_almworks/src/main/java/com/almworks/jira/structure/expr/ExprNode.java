/*
 * Defines an immutable expression tree whose node kinds are all nested here, because the private
 * constructor lets no other class extend ExprNode. Callers dispatch on the node kind through
 * accept and Visitor. toString renders a node back to expression text: every node appends into one
 * shared StringBuilder, and parents call their children's toString(builder) recursively. Nodes
 * that carry a name run validateName before storing it. The stored name is whatever
 * ExprExecutorUtil.canonicalName returns, so getters give the canonical form rather than the text
 * that was passed in.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.AbstractExprValueVisitor;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents expression node
 */
@Immutable
public abstract class ExprNode {
  /**
   * Because this constructor is private, the Visitor's seven methods cover the seven node kinds
   * declared here.
   */
  private ExprNode() {}

  public abstract <T> T accept(Visitor<T> visitor);

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Rendering goes through one builder so that nested nodes append in place instead of building
    // and joining intermediate strings.
    toString(builder);
    return builder.toString();
  }

  protected abstract void toString(StringBuilder builder);


  public static final class Function extends ExprNode {
    private final String myFunctionName;
    private final List<ExprNode> myArguments;

    public Function(String functionName, List<ExprNode> arguments) {
      this(functionName, arguments, false);
    }

    /**
     * When reuseList is true, the caller's list is wrapped without a copy, so the caller must not
     * change it afterwards. When it is false, a copy is taken first. A null argument list becomes
     * an empty list.
     */
    public Function(String functionName, List<ExprNode> arguments, boolean reuseList) {
      validateName(functionName);
      // The name is validated before canonicalisation, so an empty name or one containing a space
      // is rejected whatever canonicalName would make of it.
      myFunctionName = ExprExecutorUtil.canonicalName(functionName);
      myArguments = arguments == null ? Collections.emptyList() :
        Collections.unmodifiableList(reuseList ? arguments : new ArrayList<>(arguments));
    }

    public String getFunctionName() {
      return myFunctionName;
    }

    public List<ExprNode> getArguments() {
      return myArguments;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
      return visitor.visitFunction(this);
    }

    @Override
    protected void toString(StringBuilder builder) {
      builder.append(myFunctionName).append('(');
      // The prefix is empty for the first argument and a comma afterwards. Arguments rendering as
      // A and B give name(A,B) with no spaces, and zero arguments give name().
      String prefix = "";
      for (ExprNode argument : myArguments) {
        builder.append(prefix);
        argument.toString(builder);
        prefix = ",";
      }
      builder.append(')');
    }
  }

  public static final class Aggregation extends ExprNode {
    @NotNull private final String myAggregationName;
    @NotNull private final String myExpressionString;
    @Nullable private final ExprNode myExpression;
    @NotNull private final Map<String, ExprValue> myModifiers;

    /**
     * Keeps both the parsed expression and its rendered text, so toString and getExpressionString
     * agree with the node.
     */
    public static Aggregation aggregation(@NotNull String aggregationName, @NotNull ExprNode expression,
      @NotNull Map<String, ExprValue> modifiers)
    {
      return new Aggregation(aggregationName, expression.toString(), expression, modifiers);
    }

    /**
     * Holds only expression text, with a null parsed expression and no modifiers, so code reading
     * getExpression must handle null.
     */
    public static Aggregation externalExpression(@NotNull String aggregationName, @NotNull String expressionString) {
      return new Aggregation(aggregationName, expressionString, null, Collections.emptyMap());
    }

    private Aggregation(@NotNull String aggregationName, @NotNull String expressionString, @Nullable ExprNode expression,
      @NotNull Map<String, ExprValue> modifiers)
    {
      validateName(aggregationName);
      myAggregationName = ExprExecutorUtil.canonicalName(aggregationName);
      myExpressionString = expressionString;
      myExpression = expression;
      myModifiers = modifiers;
      // This check runs only when assertions are enabled; modifier values are expected to be
      // non-null.
      assert modifiers.values().stream().allMatch(Objects::nonNull);
    }

    @NotNull
    public String getAggregationName() {
      return myAggregationName;
    }

    @NotNull
    public String getExpressionString() {
      return myExpressionString;
    }

    @Nullable
    public ExprNode getExpression() {
      return myExpression;
    }

    @NotNull
    public Map<String, ExprValue> getModifiers() {
      return myModifiers;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {return visitor.visitAggregation(this);}

    public String getSignature() {
      StringBuilder builder = new StringBuilder();
      writeSignature(builder);
      return builder.toString();
    }

    /**
     * Writes the aggregation name and then, in the map's iteration order, '#' plus each modifier
     * key. '=' and the value follow only when the value is not UNDEFINED. For example, a modifier
     * all set to UNDEFINED and a modifier x holding a number give name#all#x= followed by the
     * number's text.
     */
    protected void writeSignature(StringBuilder builder) {
      builder.append(myAggregationName);
      for (Map.Entry<String, ExprValue> e : myModifiers.entrySet()) {
        builder.append('#').append(e.getKey());
        if (e.getValue() != null && e.getValue() != SpecialExprValue.UNDEFINED) {
          builder.append('=');
          literalValueToStringBuilder(e.getValue(), builder);
        }
      }
    }

    /**
     * Renders signature{text} from the stored expression string rather than re-rendering a node,
     * so aggregations built by externalExpression render as well.
     */
    @Override
    protected void toString(StringBuilder builder) {
      writeSignature(builder);
      builder.append('{');
      builder.append(myExpressionString);
      builder.append('}');
    }
  }

  public static final class Literal extends ExprNode {
    /**
     * A shared literal for the undefined value, which renders as the word undefined.
     */
    public static final Literal UNDEFINED = new Literal(SpecialExprValue.UNDEFINED);
    @NotNull
    private final ExprValue myValue;

    public Literal(@NotNull ExprValue value) {
      myValue = value;
    }

    @NotNull
    public ExprValue getValue() {
      return myValue;
    }

    @Override
    protected void toString(StringBuilder builder) {
      literalValueToStringBuilder(myValue, builder);
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
      return visitor.visitLiteral(this);
    }
  }

  public static final class Variable extends ExprNode {
    @NotNull
    private final String myName;

    public Variable(@NotNull String name) {
      validateName(name);
      myName = ExprExecutorUtil.canonicalName(name);
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @Override
    protected void toString(StringBuilder builder) {
      builder.append(myName);
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
      return visitor.visitVariable(this);
    }

  }

  public static final class VariableDeclaration extends ExprNode {

    @NotNull
    public String getName() {
      return myName;
    }
    @NotNull
    public ExprNode getValue() {
      return myValue;
    }
    @NotNull
    public ExprNode getExpression() {
      return myExpression;
    }

    @NotNull
    private final String myName;
    @NotNull
    private final ExprNode myValue;
    @NotNull
    private final ExprNode myExpression;

    public VariableDeclaration(@NotNull String name, @NotNull ExprNode value, @NotNull ExprNode expression) {
      validateName(name);
      myName = ExprExecutorUtil.canonicalName(name);
      myValue = value;
      myExpression = expression;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
      return visitor.visitVariableDeclaration(this);
    }

    /**
     * Renders as "with name=value:expression". A value that is itself a declaration is
     * parenthesised, e.g. with a=(with b=1:b):a, so the inner colon is not read as ending the
     * outer value.
     */
    @Override
    protected void toString(StringBuilder builder) {
      builder.append("with ");
      builder.append(myName);
      builder.append('=');
      if (myValue instanceof VariableDeclaration) {
        builder.append('(');
        myValue.toString(builder);
        builder.append(')');
      } else  {
        myValue.toString(builder);
      }
      builder.append(':');
      myExpression.toString(builder);
    }
  }


  public static final class Invocation extends ExprNode {
    private final ExprNode myTarget;
    private final List<ExprNode> myArguments;

    /**
     * Unlike Function, no name is involved here. The target can be any node, and the arguments
     * follow the same reuseList and null rules as Function.
     */
    public Invocation(ExprNode target, List<ExprNode> arguments, boolean reuseList) {
      this.myTarget = target;
      myArguments = arguments == null ? Collections.emptyList() :
        Collections.unmodifiableList(reuseList ? arguments : new ArrayList<>(arguments));
    }

    public ExprNode getTarget() {
      return myTarget;
    }

    public List<ExprNode> getArguments() {
      return myArguments;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
      return visitor.visitInvocation(this);
    }

    @Override
    protected void toString(StringBuilder builder) {
      // A variable target is written bare, as in f(x). Any other target is parenthesised, e.g. an
      // invocation of the lambda x->x with argument y renders as (x->x)(y).
      if (myTarget instanceof Variable) {
        myTarget.toString(builder);
      } else {
        builder.append('(');
        myTarget.toString(builder);
        builder.append(')');
      }
      builder.append('(');
      String prefix = "";
      for (ExprNode argument : myArguments) {
        builder.append(prefix);
        argument.toString(builder);
        prefix = ",";
      }
      builder.append(')');
    }
  }

  public static final class Lambda extends ExprNode {
    public static final String IMPLICIT_LAMBDA_PARAMETER_NAME = "$";

    /**
     * If the parameter list is this very instance, this is an implicit lambda with a single parameter named '$'.
     * The reserved name '$' is not expected in any other parameter list; other lists are copied.
     */
    private static final List<String> IMPLICIT_LAMBDA_PARAMETERS = Collections.singletonList(IMPLICIT_LAMBDA_PARAMETER_NAME);

    private final List<String> myParameters;
    private final ExprNode myBody;

    public static Lambda implicitLambda(ExprNode body) {
      return new Lambda(IMPLICIT_LAMBDA_PARAMETERS, body);
    }

    public Lambda(List<String> parameters, ExprNode body) {
      // The identity check means a list that merely equals ["$"] is not treated as implicit; the
      // assertion below forbids such a list anyway.
      if (parameters == IMPLICIT_LAMBDA_PARAMETERS) {
        myParameters = IMPLICIT_LAMBDA_PARAMETERS;
      }
      else {
        assert parameters.stream().noneMatch(parameter -> IMPLICIT_LAMBDA_PARAMETER_NAME.equals(parameter));
        // Explicit parameters are collected into a new list of canonical names, leaving the
        // caller's list untouched.
        myParameters = parameters.stream().map(ExprExecutorUtil::canonicalName).collect(Collectors.toList());
      }
      myBody = body;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
      return visitor.visitLambda(this);
    }

    public List<String> getParameters() {
      return myParameters;
    }

    public ExprNode getBody() {
      return myBody;
    }

    public boolean isImplicit() {
      return myParameters == IMPLICIT_LAMBDA_PARAMETERS;
    }

    @Override
    public void toString(StringBuilder builder) {
      // An implicit lambda renders only its body, because the '$' parameter is never written out.
      if (isImplicit()) {
        myBody.toString(builder);
        return;
      }
      // No parameters give "()", one parameter is written bare as in x->body, and several are
      // parenthesised, e.g. parameters a and b with body a give (a,b)->a.
      if (myParameters.isEmpty()) {
        builder.append("()");
      } else
      if (myParameters.size() == 1) {
        builder.append(myParameters.get(0));
      } else {
        builder.append('(');
        String prefix = "";
        for (String parameter : myParameters) {
          builder.append(prefix);
          builder.append(parameter);
          prefix = ",";
        }
        builder.append(')');
      }
      builder.append("->");
      myBody.toString(builder);
    }
  }

  public interface Visitor<T> {
    T visitFunction(Function function);

    T visitInvocation(Invocation invocation);

    T visitVariable(Variable variable);

    T visitLiteral(Literal literal);

    T visitAggregation(Aggregation aggregation);

    T visitVariableDeclaration(VariableDeclaration variableDeclaration);

    T visitLambda(Lambda lambda);
  }

  /**
   * Only number, string and undefined values have text written here. The fallback handler given to
   * the visitor's constructor throws IllegalStateException, so a literal or modifier holding any
   * other kind of value cannot be rendered.
   */
  public static void literalValueToStringBuilder(ExprValue value, StringBuilder builder) {
    value.accept(new AbstractExprValueVisitor<Void>(v -> {
      throw new IllegalStateException("literals do not support value: " + v);
    }) {
      @Override
      public Void visitNumber(NumberExprValue numberExprValue) {
        builder.append(numberExprValue.toString());
        return null;
      }


      @Override
      public Void visitString(StringExprValue stringExprValue) {
        stringExprValue.toStringBuilder(builder);
        return null;
      }


      @Override
      public Void visitUndefined() {
        builder.append("undefined");
        return null;
      }

    });
  }

  /**
   * Null and empty names are rejected, since StringUtils.isEmpty is true for both. Only the space
   * character is checked, so other whitespace characters pass.
   */
  private static void validateName(String name) {
    if (StringUtils.isEmpty(name)) {
      throw new IllegalArgumentException("name cannot be empty");
    }
    if (name.indexOf(' ') >= 0) {
      throw new IllegalArgumentException("name cannot contain whitespace");
    }
  }
}
