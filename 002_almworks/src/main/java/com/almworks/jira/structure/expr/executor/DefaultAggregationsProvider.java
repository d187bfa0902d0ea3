/*
 * Registers the built-in aggregation functions of the expression language by name and turns each
 * call of one into an attribute spec. Plain aggregations wrap the call's content in an inner
 * "expr" spec. They pass it as the attribute of a spec with their own id, and the modifiers become
 * params. Alias aggregations rewrite the call as another formula, splice in the caller's modifiers
 * at "#MODS", and evaluate it with the content bound to variable x. Query aggregations produce a
 * boolean "query-match" spec. Every lookup resolves the alias map first, then reads the fixed name
 * map built in the constructor.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.expr.ExprAggregation;
import com.almworks.jira.structure.expr.ExprAggregationInfo;
import com.almworks.jira.structure.expr.ExprAggregationProvider;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.query.VariousQueryParser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultAggregationsProvider implements ExprAggregationProvider {

  private static final String DOCUMENTATION_BASE_URL = "http://help.example/structure/help/expr-documentation?aggregateFunction=";
  /**
   * Prefix of the i18n key for each aggregation's description; the key is this prefix followed by
   * the aggregation name.
   */
  private static final String DESCRIPTION_BASE_KEY = "s.expr.aggr.desc.+";

  /**
   * Keyed by getName of each entry; Collectors.toMap throws IllegalStateException on a repeated
   * name, so two entries with the same name make the constructor fail.
   */
  private final Map<String, ExprAggregationInfoImpl> myAggregations;
  /**
   * Maps an extra lookup name to a key of myAggregations; resolved one step only, and alias names
   * are not listed by getAvailableAggregations.
   */
  private final Map<String, String> myAliases;

  public DefaultAggregationsProvider(VariousQueryParser variousQueryParser) {
    // Entries built with aggr compute the inner formula from the content: for "sum", content a
    // becomes "(a).filter(x->isnumber(x)).sum()", min and max wrap it in umin or umax, and
    // parent's empty function name yields plain "(a)". Entries built with alias produce formula
    // text that calls other aggregations with "#MODS" in place of the caller's modifiers. Each
    // alias must therefore accept only modifiers its target accepts. count and average both sum 1
    // per defined value; count with TRUTHY set counts values where x holds and defaults to 0.
    myAggregations = Collections.unmodifiableMap(Stream.of(
        aggr("sum", "sum", ValueFormat.NUMBER, ValueFormat.NUMBER,
            (val,mods) -> String.format("(%s).filter(x->isnumber(x)).sum()",val),
            DefaultAggregationModifier.ALL, DefaultAggregationModifier.CHILDREN,
            DefaultAggregationModifier.LEAVES, DefaultAggregationModifier.STRICT,
            DefaultAggregationModifier.SUBTREE, DefaultAggregationModifier.PRECEDING,
            DefaultAggregationModifier.LEVELS, DefaultAggregationModifier.LEVEL_AS_LIST,
            DefaultAggregationModifier.BASE_LEVEL),
        aggr("min", "min",ValueFormat.ANY, ValueFormat.ORDER, "umin",
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.SUBTREE),
        aggr("max", "max", ValueFormat.ANY, ValueFormat.ORDER, "umax",
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.SUBTREE),
        aggr("parent", "aggregation-parent", ValueFormat.ANY, ValueFormat.ANY,
            "", DefaultAggregationModifier.DEPTH,
            DefaultAggregationModifier.LEVEL),
        aggr("join", "aggregation-join", ValueFormat.TEXT, ValueFormat.ANY,
            (val,mods) -> String.format("ifdefined(%s,x->%s)",val, DefaultAggregationModifier.DISTINCT.getValue(mods) ?
                "x.map(y->y.text())" :
                "x.map(y->if(isarray(y),y,y.default('?').text())).text()"),
            DefaultAggregationModifier.DISTINCT, DefaultAggregationModifier.REVERSE,
            DefaultAggregationModifier.SEPARATOR, DefaultAggregationModifier.ANCESTORS,
            DefaultAggregationModifier.SUBTREE, DefaultAggregationModifier.CHILDREN,
            DefaultAggregationModifier.LEAVES, DefaultAggregationModifier.STRICT,
            DefaultAggregationModifier.BEFORE_CHILDREN, DefaultAggregationModifier.AFTER_CHILDREN,
            DefaultAggregationModifier.FROM_DEPTH, DefaultAggregationModifier.TO_DEPTH,
            DefaultAggregationModifier.FROM_LEVEL, DefaultAggregationModifier.TO_LEVEL),
        aggr("array", "aggregation-array", ValueFormat.ANY, ValueFormat.ANY,
            (val,mods) -> String.format(DefaultAggregationModifier.FLATTEN.getValue(mods) ?
                "with a=%s:if(isarray(a),a,array(a))" : "array(%s)",val),
            DefaultAggregationModifier.FLATTEN, DefaultAggregationModifier.DISTINCT,
            DefaultAggregationModifier.COMPACT, DefaultAggregationModifier.REVERSE,
            DefaultAggregationModifier.ANCESTORS, DefaultAggregationModifier.SUBTREE,
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.FROM_DEPTH,
            DefaultAggregationModifier.TO_DEPTH, DefaultAggregationModifier.FROM_LEVEL,
            DefaultAggregationModifier.TO_LEVEL),
        alias("count",
            mods -> DefaultAggregationModifier.TRUTHY.getValue(
                mods.remove(DefaultAggregationModifier.TRUTHY.getModifierName()))
                ? "default(sum#MODS{if(x,1)},0)" :
                "default(sum#MODS{if(defined(x),1)},0)",
            DefaultAggregationModifier.TRUTHY,
            DefaultAggregationModifier.ALL, DefaultAggregationModifier.CHILDREN,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.SUBTREE, DefaultAggregationModifier.PRECEDING,
            DefaultAggregationModifier.LEVELS, DefaultAggregationModifier.LEVEL_AS_LIST,
            DefaultAggregationModifier.BASE_LEVEL),
        alias("average",
            mods -> "with n=sum#MODS{if(defined(x),1)}:if(n>0;sum#MODS{x}/n)",
            DefaultAggregationModifier.ALL, DefaultAggregationModifier.CHILDREN,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.SUBTREE, DefaultAggregationModifier.PRECEDING,
            DefaultAggregationModifier.LEVELS, DefaultAggregationModifier.LEVEL_AS_LIST,
            DefaultAggregationModifier.BASE_LEVEL),
        alias("values", mods -> "array#flatten#distinct#compact#MODS{x}",
            DefaultAggregationModifier.ANCESTORS, DefaultAggregationModifier.SUBTREE,
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.FROM_DEPTH,
            DefaultAggregationModifier.TO_DEPTH, DefaultAggregationModifier.FROM_LEVEL,
            DefaultAggregationModifier.TO_LEVEL),
        query("jql", variousQueryParser),
        query("sjql", variousQueryParser),
        alias("percentile", mods -> {
          // The percentage modifier is removed from mods here so it is not copied into "#MODS" and
          // passed on to "array", which does not list it.
          final BigDecimal p = DefaultAggregationModifier.PERCENTAGE
              .getValue(mods.remove(DefaultAggregationModifier.PERCENTAGE.getModifierName()));
          // BigDecimal is formatted with its toString, so a percentage parsed as 0.9 gives
          // "percentile(array#flatten#MODS{x},0.9)".
          return String.format("percentile(array#flatten#MODS{x},%s)", p);
        }, DefaultAggregationModifier.PERCENTAGE, DefaultAggregationModifier.SUBTREE,
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.STRICT,
            DefaultAggregationModifier.LEAVES, DefaultAggregationModifier.FROM_LEVEL,
            DefaultAggregationModifier.TO_LEVEL, DefaultAggregationModifier.ANCESTORS),
        alias("quartile", mods -> {
          // As with percentile, QUART is consumed here so only the remaining modifiers reach the
          // nested "array" call.
          final Integer q = DefaultAggregationModifier.QUART
              .getValue(mods.remove(DefaultAggregationModifier.QUART.getModifierName()));
          // A value of 1 gives "quartile(array#flatten#MODS{x},1)"; quartile1 and quartile3 expand
          // to this quartile alias with a fixed q modifier, so they run through it a second time.
          return String.format("quartile(array#flatten#MODS{x},%s)", q);
        }, DefaultAggregationModifier.QUART, DefaultAggregationModifier.SUBTREE,
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.STRICT,
            DefaultAggregationModifier.LEAVES, DefaultAggregationModifier.FROM_LEVEL,
            DefaultAggregationModifier.TO_LEVEL, DefaultAggregationModifier.ANCESTORS),
        alias("quartile1", mods -> "quartile#q=1#MODS{x}",
            DefaultAggregationModifier.SUBTREE,
            DefaultAggregationModifier.CHILDREN, DefaultAggregationModifier.STRICT,
            DefaultAggregationModifier.LEAVES, DefaultAggregationModifier.FROM_LEVEL,
            DefaultAggregationModifier.TO_LEVEL, DefaultAggregationModifier.ANCESTORS),
        alias("quartile3", mods -> "quartile#q=3#MODS{x}",
            DefaultAggregationModifier.SUBTREE, DefaultAggregationModifier.CHILDREN,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.FROM_LEVEL, DefaultAggregationModifier.TO_LEVEL,
            DefaultAggregationModifier.ANCESTORS),
        alias("median", mods -> "median(array#flatten#MODS{x})",
            DefaultAggregationModifier.SUBTREE, DefaultAggregationModifier.CHILDREN,
            DefaultAggregationModifier.STRICT, DefaultAggregationModifier.LEAVES,
            DefaultAggregationModifier.FROM_LEVEL, DefaultAggregationModifier.TO_LEVEL,
            DefaultAggregationModifier.ANCESTORS)
    ).collect(Collectors.toMap(ExprAggregationInfoImpl::getName, Function.identity())));
    // Each alias target must be a key of myAggregations, or lookups through the alias return null.
    myAliases = ImmutableMap.of("avg", "average");
  }

  /**
   * Uses a fixed function name and ignores the modifiers when building the inner formula: "umin"
   * with content a gives "umin(a)".
   */
  @NotNull
  private static <T> ExprAggregationInfoImpl aggr(String name, String id, ValueFormat<T> valueFormat,
      ValueFormat<?> innerFormat, String functionName, DefaultAggregationModifier... modifiers) {
    BiFunction<String, Map<String, ExprValue>, String> appendParameters =
        (content, mods) -> functionName + "(" + content + ")";
    return aggr(name, id, valueFormat, innerFormat, appendParameters, modifiers);
  }

  /**
   * id becomes the outer spec id, valueFormat the outer result format, and innerFormat the format
   * of the inner "expr" spec that evaluates the content.
   */
  @NotNull
  private static <T> ExprAggregationInfoImpl aggr(String name, String id, ValueFormat<T> valueFormat,
      ValueFormat<?> innerFormat,
      BiFunction<String, Map<String, ExprValue>, String> modifyContent, DefaultAggregationModifier... modifiers) {

    AggregationConstruct<T> construct = new AggregationConstruct<>(
        id, valueFormat, innerFormat,
        modifyContent, modifiers);
    return new ExprAggregationInfoImpl(name, construct);
  }

  /**
   * Alias constructs always evaluate their inner content with ValueFormat.ANY; the formula
   * function decides the rest.
   */
  @NotNull
  private static ExprAggregationInfoImpl alias(String name, Function<Map<String, ExprValue>, String> modifiersToFormula,
      DefaultAggregationModifier... modifiers) {

    AggregationAliasConstruct construct = new AggregationAliasConstruct(modifiersToFormula, modifiers);
    return new ExprAggregationInfoImpl(name, construct);
  }

  /**
   * The name doubles as the query type passed to the parser and stored in the spec, so only names
   * the parser knows make sense here.
   */
  @NotNull
  private static ExprAggregationInfoImpl query(String name, VariousQueryParser variousQueryParser) {
    QueryAggregation construct = new QueryAggregation(name, variousQueryParser);
    return new ExprAggregationInfoImpl(name, construct);
  }

  @Override
  public ExprAggregation getAggregation(String name) {
    // Returns null both for unknown names and for aliases that point to a missing entry.
    final ExprAggregationInfoImpl info = myAggregations.get(unaliased(name));
    if (info == null)
      return null;
    return info.getExprAggregation();
  }

  @Override
  @Nullable
  public ExprAggregationInfo getAggregationInfo(String name) {
    return myAggregations.get(unaliased(name));
  }

  @Override
  @NotNull
  public List<ExprAggregationInfo> getAvailableAggregations() {
    // Returns a fresh list that callers may change; its order follows the map's iteration order,
    // which Collectors.toMap does not define.
    return new ArrayList<>(myAggregations.values());
  }

  /**
   * Names absent from the alias map are returned unchanged, so canonical names pass straight
   * through.
   */
  private String unaliased(String name) {
    final String unaliased = myAliases.get(name);
    return unaliased != null ? unaliased : name;
  }

  private static class ExprAggregationInfoImpl implements ExprAggregationInfo {

    private final String myName;
    private final String myDescriptionKey;
    private final String myDocumentationUrl;

    private final ExprAggregation myExprAggregation;

    ExprAggregationInfoImpl(String name, ExprAggregation aggregation) {
      myName = name;
      // Both values are plain concatenations, so name "sum" yields the description key prefix
      // followed by "sum".
      myDescriptionKey = DESCRIPTION_BASE_KEY + name;
      myDocumentationUrl = DOCUMENTATION_BASE_URL + name;
      myExprAggregation = aggregation;
    }

    @Override
    @NotNull
    public String getName() {
      return myName;
    }

    @Override
    @Nullable
    public String getDescription(I18nHelper i18n) {
      // A returned text equal to the key is treated as a missing translation and reported as null
      // rather than showing the raw key.
      final String text = i18n.getText(myDescriptionKey);
      if (myDescriptionKey.equals(text))
        return null;
      return text;
    }

    @Override
    @Nullable
    public String getDocumentationUrl() {
      return myDocumentationUrl;
    }

    public ExprAggregation getExprAggregation() {
      return myExprAggregation;
    }
  }

  /**
   * Matches items against a query given as the aggregation content; no modifiers are allowed.
   */
  public static class QueryAggregation implements ExprAggregation {

    private final String myQueryType;
    private final VariousQueryParser myVariousQueryParser;

    public QueryAggregation(String queryType, VariousQueryParser variousQueryParser) {
      myQueryType = queryType;
      myVariousQueryParser = variousQueryParser;
    }

    @Override
    @NotNull
    public AttributeSpec<?> createSpec(@NotNull String content, @NotNull Map<String, ExprValue> modifiers,
        @Nullable SpecParams exprVariables) throws IllegalArgumentException {
      // The content is used verbatim as the query and the expression variables are ignored; the
      // result is a boolean match flag.
      return AttributeSpecBuilder.create("query-match", ValueFormat.BOOLEAN)
          .params()
          .set("query", content)
          .set("queryType", myQueryType)
          .build();
    }

    @Override
    public I18nText validateModifier(String name, ExprValue value) {
      // Every modifier name is rejected, whatever its value.
      return new I18nText("s.expr.error.unsupported-modifier", name);
    }

    @Override
    public void validateExpression(String expression) throws StructureException {
      // Parses with this aggregation's query type and collects the validation messages; an empty
      // set means the query passes.
      final VariousQueryParser.Query q = myVariousQueryParser.parse(expression, myQueryType);
      Set<String> errors = q.validate().getErrorMessages();
      if (errors.isEmpty())
        return;

      // Any type other than "jql" is reported as INVALID_SJQL, and the messages are joined one per
      // line into the localized error whose key embeds the query type.
      StructureError error = "jql".equals(myQueryType) ? InternalErrors.INVALID_JQL : InternalErrors.INVALID_SJQL;
      throw error.withLocalizedMessage("s.expr.error.+" + myQueryType + "+.validation-failed",
          String.join("\n", errors));
    }

  }


  /**
   * Shared base for formula-based aggregations: checks the call's modifiers against the allowed
   * set, wraps the content in an inner "expr" spec, and lets the subclass build the outer spec
   * around it.
   */
  public static abstract class AbstractFormulaAggregation implements ExprAggregation {
    private final ValueFormat<?> myInnerFormat;
    /**
     * Keyed by modifier name; listing one modifier twice makes Collectors.toMap throw during
     * construction.
     */
    protected final Map<String, DefaultAggregationModifier> myModifiers;

    AbstractFormulaAggregation(ValueFormat<?> innerFormat,
        DefaultAggregationModifier[] allowedModifiers) {
      myInnerFormat = innerFormat;
      myModifiers = Arrays.stream(allowedModifiers).collect(Collectors.toMap(DefaultAggregationModifier::getModifierName, Function.identity()));
    }

    public abstract AttributeSpec<?> createSpec(@NotNull AttributeSpec<?> parameterAttribute,
        @NotNull Map<String, ExprValue> modifiers) throws IllegalArgumentException;

    @Override
    @NotNull
    public AttributeSpec<?> createSpec(@NotNull String content, @NotNull Map<String, ExprValue> modifiers,
        @Nullable SpecParams exprVariables) throws IllegalArgumentException {
      // Any name outside the allowed set fails the whole call; an empty modifier map always passes
      // this check.
      if (!myModifiers.keySet().containsAll(modifiers.keySet())) {
        throw new IllegalArgumentException("unsupported modifiers found");
      }
      // The inner spec carries the expression variables, or null when there are none, and the
      // content after the subclass's modifyContent rewrite.
      final AttributeSpec<?> parameterAttribute = AttributeSpecBuilder.create("expr", myInnerFormat).params()
          .set("variables", exprVariables == null ? null : exprVariables.asImmutableMap())
          .set("formula", modifyContent(content, modifiers)).done().build();
      return createSpec(parameterAttribute, modifiers);
    }

    public abstract String modifyContent(String content, Map<String, ExprValue> modifiers);

    @Override
    public I18nText validateModifier(String name, ExprValue value) {
      // Returns null when the value parses and an error text otherwise; a parse failure is any
      // RuntimeException thrown by getValue.
      final DefaultAggregationModifier modifier = myModifiers.get(name);
      if (modifier == null) {
        return new I18nText("s.expr.error.unsupported-modifier", name);
      }
      try {
        modifier.getValue(value);
        return null;
      } catch (RuntimeException ex) {
        return new I18nText("s.expr.error.unparsed-modifier", name, value.toString());
      }
    }

    /**
     * Formula content is not checked here; unlike QueryAggregation, nothing is thrown.
     */
    @Override
    public void validateExpression(String expression) {

    }
  }

  /**
   * Builds a spec with a fixed id whose params hold the modifiers and whose attribute is the inner
   * expression.
   */
  public static class AggregationConstruct<T> extends AbstractFormulaAggregation {
    private final String mySpecId;
    private final ValueFormat<T> myValueFormat;
    private final BiFunction<String, Map<String, ExprValue>, String> myAppendParamsFunction;

    AggregationConstruct(String specId, ValueFormat<T> valueFormat, ValueFormat<?> innerFormat,
        BiFunction<String, Map<String, ExprValue>, String> appendParamsFunction,
        DefaultAggregationModifier[] allowedModifiers) {
      super(innerFormat, allowedModifiers);
      mySpecId = specId;
      myValueFormat = valueFormat;
      myAppendParamsFunction = appendParamsFunction;
    }

    @Override
    public AttributeSpec<?> createSpec(@NotNull AttributeSpec<?> parameterAttribute,
        @NotNull Map<String, ExprValue> modifiers) {
      AttributeSpecBuilder.ParamsBuilder builder = AttributeSpecBuilder.create(mySpecId, myValueFormat).params();
      // Iterates all allowed modifiers, not just those supplied, so absent ones are passed as null
      // and setBuilderValue decides what to write for them. IllegalArgumentException passes
      // through unchanged and any other runtime failure is wrapped, so callers only see the
      // declared exception type.
      for (DefaultAggregationModifier modifier : myModifiers.values()) {
        try {
          modifier.setBuilderValue(builder, modifiers.get(modifier.getModifierName()));
        } catch (IllegalArgumentException ex) {
          throw ex;
        } catch (RuntimeException ex) {
          throw new IllegalArgumentException(ex);
        }
      }
      // The inner "expr" spec is attached as the spec's attribute parameter after all modifier
      // params are set.
      return builder.setAttribute(parameterAttribute).done().build();
    }

    @Override
    public String modifyContent(String content, Map<String, ExprValue> modifiers) {
      return myAppendParamsFunction.apply(content, modifiers);
    }
  }

  /**
   * Implements an aggregation as another formula whose text is chosen from the modifiers.
   */
  public static class AggregationAliasConstruct extends AbstractFormulaAggregation {
    private final Function<Map<String, ExprValue>, String> myModifierToFormula;

    AggregationAliasConstruct(Function<Map<String, ExprValue>, String> modifierToFormula,
        DefaultAggregationModifier[] allowedModifiers) {
      super(ValueFormat.ANY, allowedModifiers);
      myModifierToFormula = modifierToFormula;
    }

    @Override
    public AttributeSpec<?> createSpec(@NotNull AttributeSpec<?> parameterAttribute,
        @NotNull Map<String, ExprValue> modifiers) {
      // The TreeMap copy sorts modifiers by name so the spliced text is stable, and it keeps
      // removals made by the formula function from touching the caller's map.
      Map<String, ExprValue> mods = new TreeMap<>(modifiers);
      // The formula function runs first so that modifiers it removes, such as PERCENTAGE or QUART,
      // are left out of the replacement text.
      final String formula = myModifierToFormula.apply(mods);
      final StringBuilder modsReplacement = new StringBuilder();
      for (Map.Entry<String, ExprValue> entry : mods.entrySet()) {
        modsReplacement.append("#").append(entry.getKey());
        final ExprValue value = entry.getValue();
        // A null or undefined value emits only "#name", so for sorted modifiers b (undefined) and
        // a=1 the replacement is "#a=1#b".
        if (value != null && !value.isUndefined()) {
          modsReplacement.append("=");
          ExprNode.literalValueToStringBuilder(value, modsReplacement);
        }
      }
      // Every "#MODS" is replaced, and the content reaches the formula only as variable x, so an
      // alias formula must refer to x. average with no modifiers becomes "with
      // n=sum{if(defined(x),1)}:if(n>0;sum{x}/n)".
      return AttributeSpecBuilder.create("expr", ValueFormat.ANY).params()
          .set("formula", formula.replace("#MODS", modsReplacement))
          .object("variables")
          .setAttribute("x", parameterAttribute)
          .build();
    }

    @Override
    public String modifyContent(String content, Map<String, ExprValue> modifiers) {
      // The content stays as written; the inner spec only evaluates it so that the alias formula
      // can read it through x.
      return content;
    }
  }

}
