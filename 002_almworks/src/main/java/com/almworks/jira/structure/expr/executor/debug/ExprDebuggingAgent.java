/*
 * Collects debug output for one formula: for each source range it keeps a list of executions, each
 * with an HTML-encoded value string and, when available, a context line listing variable bindings.
 * The supplier decorators call record during evaluation. createAttributeConverter later returns
 * the expression text together with every range's executions as one attribute value. Values are
 * printed by one of four FormattingVisitor instances, chosen by the number format that the
 * executor context derives from the dependencies, with NUMBER as the fallback. Formatted strings
 * are cached by object identity, except for the numbers 0 and 1.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.executor.ExprExecutorContext;
import com.almworks.jira.structure.expr.executor.ExprNumberValueFormat;
import com.almworks.jira.structure.expr.value.AbstractExprValueVisitor;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExprValueVisitor;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.almworks.jira.structure.extension.attribute.ExprAttributeConverters;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.structure.commons.util.IntRange;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.util.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprDebuggingAgent implements ExprValuePeeper {
  /**
   * Longer strings are abbreviated to this length, and an array stops listing elements once its
   * text reaches it.
   */
  private static final int MAX_STRING_LENGTH = 30;
  /**
   * At most this many struct entries are printed.
   */
  private static final int MAX_ENTRIES_COUNT = 5;

  private final ExprContext myExprContext;
  private final String myExpression;
  private final Map<String, AttributeSpec<?>> myDependencies;
  /**
   * Executions for the same range accumulate in call order, so a node inside a lambda evaluated
   * three times gets three entries.
   */
  private final Map<IntRange, List<Map<String, String>>> myExecutions;
  /**
   * Identity keyed, so only the very same value instance hits the cache, not an equal one.
   */
  private final Map<ExprValue, String> myFormattedValues;
  private final ExceptionVisitor myExceptionVisitor;
  private final Map<ExprNumberValueFormat, FormattingVisitor> myFormattingVisitors;
  private final String myContextPrefix;

  public ExprDebuggingAgent(ExprContext exprContext, FormatHelper formatHelper, String expression, Map<String, AttributeSpec<?>> dependencies) {
    myExprContext = exprContext;
    myExpression = expression;
    myDependencies = dependencies;

    myExecutions = new HashMap<>();
    myFormattedValues = new IdentityHashMap<>();
    myExceptionVisitor = new ExceptionVisitor();

    // DURATION passes the number as a long to formatDuration. DATETIME takes it as milliseconds
    // since the epoch for java.util.Date.
    myFormattingVisitors = ImmutableMap.of(
        ExprNumberValueFormat.NUMBER, new FormattingVisitor(NumberExprValue::toStringValue),
        ExprNumberValueFormat.DURATION, new FormattingVisitor(n -> formatHelper.formatDuration(n.getNumber().longValue())),
        ExprNumberValueFormat.DATETIME, new FormattingVisitor(n -> formatHelper.getShortDateTimeFormat().apply(new Date(n.getNumber().longValue()))),
        ExprNumberValueFormat.BOOLEAN, new FormattingVisitor(n -> String.valueOf(n.isTruthy()))
    );

    // Resolved once, in the current user's locale at construction time, and prepended to every
    // context line.
    myContextPrefix = StructureUtil.getTextInCurrentUserLocale("s.w.formula.debug.context-prefix");
  }

  @Override
  public void record(@NotNull ExprValue exprValue, @Nullable IntRange range, @NotNull ExprExecutorContext executorContext) {
    // Formatting happens before the range and highlightability checks, so values that are not
    // stored still enter the identity cache.
    String valueString = getStringValue(exprValue, range, executorContext);
    if (range == null || range.isEmpty() || !executorContext.isHighlightable()) {
      return;
    }
    Map<String, String> execution = new HashMap<>();
    execution.put("value", valueString);

    Map<String, ExprValue> variableContext = executorContext.collectVariableContext();
    if (variableContext != null && !variableContext.isEmpty()) {
      // Bindings are formatted without a range or context, so numbers print in NUMBER format. For
      // example {x = 2, y = "a"} becomes the prefix followed by "x = 2; y = a".
      String contextString = variableContext.entrySet().stream()
          .map(e -> e.getKey() + " = " + getStringValue(e.getValue()))
          .collect(Collectors.joining("; ", myContextPrefix, ""));
      execution.put("context", contextString);
    }
    myExecutions.computeIfAbsent(range, k -> new ArrayList<>()).add(execution);
  }

  public ExprAttributeConverters.ExprAttributeConverter<?> createAttributeConverter() {
    // The converter ignores its input and builds its map each time it is applied, so it reflects
    // the executions recorded so far. The execution lists themselves are placed in the result, not
    // copies.
    return ev -> AttributeValue.of(ImmutableMap.of(
        "expr", myExpression,
        "values", myExecutions.entrySet().stream()
            .map(e -> ImmutableMap.of("from", e.getKey().getFrom(), "to", e.getKey().getTo(), "executions", e.getValue()))
            .collect(Collectors.toList())
        ));
  }

  private String getStringValue(@NotNull ExprValue exprValue) {
    return getStringValue(exprValue, null, null);
  }

  private String getStringValue(@NotNull ExprValue exprValue, @Nullable IntRange range, @Nullable ExprExecutorContext executorContext) {
    // ExceptionVisitor returns true for 0 and 1, which bypass the cache.
    if (exprValue.accept(myExceptionVisitor)) {
      return getStringValue0(exprValue, range, executorContext);
    }
    return myFormattedValues.computeIfAbsent(exprValue, k -> getStringValue0(exprValue, range, executorContext));
  }

  private String getStringValue0(@NotNull ExprValue exprValue, @Nullable IntRange range, @Nullable ExprExecutorContext executorContext) {
    // A lambda with a usable range and a context prints its own source text, encoded but not
    // abbreviated: for "map(x -> x+1)" the range 4 to 12 gives "x -> x+1".
    if (exprValue instanceof LambdaExprValue && rangeFits(range) && executorContext != null) {
      return TextUtils.htmlEncode(myExpression.substring(range.getFrom(), range.getTo()));
    }

    ExprNumberValueFormat format;
    // The one-argument getStringValue passes no context, which always selects NUMBER.
    if (executorContext == null) {
      format = ExprNumberValueFormat.NUMBER;
    } else {
      format = executorContext.deriveKnownValueFormat(myDependencies);
      if (format == null) {
        format = ExprNumberValueFormat.NUMBER;
      }
    }

    FormattingVisitor formattingVisitor = myFormattingVisitors.get(format);
    return formattingVisitor.print(exprValue);
  }

  private boolean rangeFits(IntRange r) {
    // The range must be non-empty and lie within the expression, otherwise substring would throw:
    // with a length of 10, the range 8 to 12 fails.
    return r != null && r.getFrom() >= 0 && r.getTo() > r.getFrom() && r.getTo() <= myExpression.length();
  }

  private class FormattingVisitor implements ExprValueVisitor<String> {

    private final Function<NumberExprValue, String> myNumberPrinter;

    private FormattingVisitor(Function<NumberExprValue, String> numberPrinter) {
      myNumberPrinter = numberPrinter;
    }

    /**
     * Shares the identity cache with getStringValue. Nested values go through getStringValue and
     * so are printed in NUMBER format.
     */
    public String print(ExprValue value) {
      if (value.accept(myExceptionVisitor)) {
        return value.accept(this);
      }
      return myFormattedValues.computeIfAbsent(value, ev -> ev.accept(this));
    }

    @Override
    public String visitNumber(NumberExprValue numberExprValue) {
      return abbreviateAndEncode(myNumberPrinter.apply(numberExprValue));
    }

    @Override
    public String visitString(StringExprValue stringExprValue) {
      return abbreviateAndEncode(stringExprValue.getString());
    }

    @Override
    public String visitArray(ArrayExprValue arrayExprValue) {
      // Nested arrays are wrapped in parentheses. After each element, if more remain and the text
      // has reached 30 characters, the remaining count is appended. With four 16-character
      // strings, the length is 18 after the first and its comma, then 34 after the second, so the
      // result ends ",...[2]". An empty array gives "".
      StringBuilder builder = new StringBuilder();
      int index = 0;
      int size = arrayExprValue.toArrayValue().size();
      for (ExprValue arg : arrayExprValue.toArrayValue()) {
        if (arg instanceof ArrayExprValue) {
          builder.append("(");
        }
        builder.append(getStringValue(arg));
        if (arg instanceof ArrayExprValue) {
          builder.append(")");
        }
        index++;
        if (index != size) {
          if (builder.length() >= MAX_STRING_LENGTH) {
            builder.append(",...[").append(size - index).append("]");
            break;
          }
          builder.append(", ");
        }
      }
      return builder.toString();
    }

    @Override
    public String visitStruct(StructExprValue structExprValue) {
      if (structExprValue.getMap().isEmpty()) {
        return "{}";
      }

      StringBuilder builder = new StringBuilder();
      builder.append('{');

      // Entries are printed in key order. With 7 entries, 5 are shown followed by ",...[2]".
      Iterable<Map.Entry<String, ExprValue>> iterable = () -> structExprValue.getMap().entrySet().stream().sorted(Map.Entry.comparingByKey()).iterator();
      int counter = 0;
      for (Map.Entry<String, ExprValue> entry : iterable) {
        if (counter >= MAX_ENTRIES_COUNT) {
          builder.append(",...[").append(structExprValue.getMap().size() - counter).append("]");
          break;
        }
        if (counter != 0) {
          builder.append(", ");
        }
        builder.append(TextUtils.htmlEncode(entry.getKey()));
        builder.append(": ");
        builder.append(getStringValue(entry.getValue()));
        counter++;
      }

      builder.append('}');
      return builder.toString();
    }

    @Override
    public String visitLambda(LambdaExprValue lambdaExprValue) {
      StringBuilder builder = new StringBuilder();
      lambdaExprValue.getLambda().toString(builder);
      return abbreviateAndEncode(builder.toString());
    }

    @Override
    public String visitEntity(EntityExprValue entityExprValue) {
      return abbreviateAndEncode(myExprContext.getStringValue(entityExprValue));
    }

    @Override
    public String visitError(SpecialExprValue specialExprValue) {
      // The label key is built from the error code, and the result is HTML markup that is
      // deliberately not encoded.
      String label = StructureUtil.getTextInCurrentUserLocale("s.w.formula.cell.error.+" + specialExprValue.getErrorCode() + "+.label");
      return "<span class=\"s-formula-cell-error aui-lozenge aui-lozenge-subtle aui-lozenge-error aui-lozenge-removed\">" + label + "</span>";
    }

    @Override
    public String visitUndefined() {
      return "undefined";
    }

    private String abbreviateAndEncode(String input) {
      // Abbreviation comes before encoding, so the output can exceed 30 characters when the text
      // contains characters such as < or &.
      return TextUtils.htmlEncode(StringUtils.abbreviate(input, MAX_STRING_LENGTH));
    }
  }

  // Values 0 and 1 are not cached: their text depends on the format of each place they appear in
  private static class ExceptionVisitor extends AbstractExprValueVisitor<Boolean> {

    public ExceptionVisitor() {
      super(false);
    }

    @Override
    public Boolean visitNumber(NumberExprValue numberExprValue) {
      BigDecimal bigDecimal = numberExprValue.getNumber();
      // BigDecimal.equals also compares scale, so values such as 1.0 or 0.00 do not match and are
      // cached like any other number.
      return BigDecimal.ONE.equals(bigDecimal) || BigDecimal.ZERO.equals(bigDecimal);
    }
  }
}
