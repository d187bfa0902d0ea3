package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.executor.DefaultAggregationsProvider;
import com.almworks.jira.structure.expr.executor.DefaultFunctionsProvider;
import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberVisitor;
import com.almworks.jira.structure.expr.value.OrderVisitor;
import com.almworks.jira.structure.expr.value.SingleStringVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringCoercionVisitor;
import com.almworks.jira.structure.query.VariousQueryParser;
import com.almworks.jira.structure.util.UserDisplayNameSearcher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.EmailFormatter;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Formulas parsed, checked and run by the plug-in's own parser, functions and aggregations. The host's
 * managers are not reached by these formulas (no items, users or dates), so they are given as objects that refuse
 * every call.
 */
class StructureExprParserTest {
  /**
   * The parser is built from the plug-in's real functions and aggregations. Every host manager is
   * a proxy that throws, so any formula that reaches one fails loudly.
   */
  private final StructureExprParser myParser = new StructureExprParser(
    new DefaultFunctionsProvider(unused(UserManager.class), unused(FieldManager.class), unused(CustomFieldManager.class),
      unused(EmailFormatter.class), null, unused(ConstantsManager.class), unused(IssueManager.class),
      unused(ProjectComponentManager.class), unused(VersionManager.class), unused(ProjectManager.class),
      unused(OptionsManager.class), unused(IssueLinkTypeManager.class), new UserDisplayNameSearcher(unused(UserManager.class))),
    new DefaultAggregationsProvider(new VariousQueryParser(unused(JqlQueryParser.class), unused(SearchService.class))),
    null);

  /**
   * Every call throws, default methods included, except toString, which gives the type's simple
   * name so the proxy can be printed in messages.
   */
  private static <T> T unused(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.isDefault()) throw new UnsupportedOperationException(method.getName());
      if (method.getName().equals("toString")) return type.getSimpleName();
      throw new UnsupportedOperationException(method.getName());
    }));
  }

  private ExprValue run(String formula, Map<String, ExprValue> variables) {
    StructureExprExecutor executor = myParser.prepareExecutor(formula);
    // Variables come from the map, and a name not in it yields null. The test at missingPlusOne
    // shows such a term is left out of a sum.
    return executor.execute(new TestContext(), variables::get, ExprCacheAccessor.NO_CACHING, null);
  }

  private ExprValue run(String formula) {
    return run(formula, Collections.emptyMap());
  }

  private static Map<String, ExprValue> vars(Object... nameValue) {
    Map<String, ExprValue> r = new HashMap<>();
    for (int i = 0; i < nameValue.length; i += 2) {
      Object v = nameValue[i + 1];
      // Pairs of name and value; a String becomes text and anything else must be a Number. An odd
      // count or another type throws.
      r.put((String) nameValue[i], v instanceof String ? ExprValue.of((String) v) : ExprValue.of((Number) v));
    }
    return r;
  }

  private static BigDecimal number(ExprValue value) {
    return value.toNumberValue();
  }

  @Test
  void runsConditionsArithmeticAndSums() {
    // Arguments may be separated by ";" as well as ","; SUM below uses commas.
    assertEquals("x", run("IF(a > 1; \"x\"; \"y\")", vars("a", 2)).toStringValue());
    assertEquals("y", run("IF(a > 1; \"x\"; \"y\")", vars("a", 1)).toStringValue());
    // compareTo, not equals: BigDecimal.equals also compares scale, so 7 and 7.0 would differ.
    assertEquals(0, new BigDecimal("7").compareTo(number(run("1 + 2 * 3"))));
    assertEquals(0, new BigDecimal("6").compareTo(number(run("SUM(1, 2, 3)"))));
    // variable names are case-insensitive; text that reads as a number is one
    assertEquals(0, new BigDecimal("12").compareTo(number(run("Estimate * 2", vars("estimate", "6")))));
  }

  /** LEFT takes its count, or one character by default. */
  @Test
  void leftTakesAnOptionalCount() {
    assertEquals("ab", run("LEFT(\"abc\", 2)").toStringValue());
    assertEquals("a", run("LEFT(\"abc\")").toStringValue());
  }

  @Test
  void chainsArrayFunctionsAndLambdas() {
    // FILTER keeps 2, 3, 4; MAP gives 4, 6, 8; SUM gives 18.
    assertEquals(0, new BigDecimal("18").compareTo(number(run("ARRAY(1, 2, 3, 4).FILTER($ > 1).MAP($ * 2).SUM()"))));
    // SORT gives 1, 3, 5, and GET(1) returns 3, so GET counts from zero.
    assertEquals(0, new BigDecimal("3").compareTo(number(run("ARRAY(5, 1, 3).SORT().GET(1)"))));
    // The undefined element is dropped, and JOIN's default separator is ", ".
    assertEquals("a, c", run("ARRAY(\"a\", undefined, \"c\").JOIN()").toStringValue());
    // f(3) is 9, plus 1 gives 10.
    assertEquals(0, new BigDecimal("10").compareTo(number(run("WITH f = x -> x * x : f(3) + 1"))));
  }

  @Test
  void errorsBecomeValues() {
    assertEquals(SpecialExprValue.ARITHMETIC_ERROR, run("1 / 0"));
    assertEquals(SpecialExprValue.UNKNOWN_FUNCTION, run("NO_SUCH_FUNCTION(1)"));
    assertEquals(SpecialExprValue.PARSE_ERROR, run("IF(a > ; 1)"));
    assertEquals(SpecialExprValue.INVALID_ARGUMENT_COUNT, run("SQRT(1, 2)"));
    // an error is caught by IFERR; an undefined term is left out of a sum
    assertEquals("caught", run("IFERR(1 / 0, \"caught\")").toStringValue());
    assertEquals(0, BigDecimal.ONE.compareTo(number(run("missing + 1"))));
  }

  @Test
  void aggregationsBecomeAttributesOfTheirOwn() {
    StructureExprExecutor executor = myParser.prepareExecutor("SUM{estimate} - estimate");
    // The aggregation is not a variable of the outer formula; only "estimate" is.
    assertEquals(Collections.singletonList("estimate"), List.copyOf(executor.getVariables()));
    // Aggregations are keyed by their normalized text, lower case and without spaces.
    ExprAggregationWrapper sum = executor.getAggregations().get("sum{estimate}");
    assertNotNull(sum);
    AttributeSpec<?> spec = sum.createAttributeSpec(null);
    assertNotNull(spec);
    // sum{x} is the "sum" attribute over the inner formula x, whose non-numbers are left out
    assertEquals("sum", spec.getId());
    assertTrue(spec.toString().contains("formula=(estimate)"), spec.toString());
    // the aggregation's value reaches the formula under its text
    Map<String, ExprValue> values = vars("estimate", 2, "sum{estimate}", 10);
    // 10 for sum{estimate}, minus 2 for estimate, gives 8.
    assertEquals(0, new BigDecimal("8").compareTo(number(run("SUM{estimate} - estimate", values))));
    // a modifier that the aggregation does not take makes the formula invalid
    assertFalse(myParser.analyze("SUM#nosuchmodifier{estimate}").isValid());
  }

  @Test
  void analysisTellsWhereNamesAreAndWhatIsUnknown() {
    StructureExprAnalysis good = myParser.analyze("IF(a > 1; lower(\"X\"); nosuch(b))");
    assertTrue(good.isValid());
    // Valid because it parses, but not resolved because "nosuch" is no known function.
    assertFalse(good.isResolved());
    assertEquals(Collections.singletonList("a"), good.getUsedVariables().stream()
      .filter(u -> u.getName().equals("a")).map(StructureExprAnalysis.NameUsage::getName).collect(java.util.stream.Collectors.toList()));
    StructureExprAnalysis.FunctionUsage nosuch = good.getUsedFunctions().stream()
      .filter(f -> f.getName().equals("nosuch")).findFirst().orElseThrow(AssertionError::new);
    assertFalse(nosuch.isResolved());
    // Ranges count from zero: "nosuch" starts at index 22 of the formula text.
    assertEquals(22, nosuch.getRanges().get(0).getFrom());

    StructureExprAnalysis bad = myParser.analyze("1 + (2");
    assertFalse(bad.isValid());
    // "1 + (2" has 6 characters, so the error sits at its end, where ")" is expected.
    assertEquals(6, bad.getParseError().getErrorIndex());
    assertTrue(bad.getParseError().getExpectedTokens().contains(")"));
  }

  /** Equality coerces: texts ignore case, a number against text compares numbers, undefined equals an empty array. */
  @Test
  void equalityCoercesValues() {
    assertTrue(run("\"ABC\" = \"abc\"").isTruthy());
    // A number against text compares as numbers, so 1 equals "1.0".
    assertTrue(run("1 = \"1.0\"").isTruthy());
    assertTrue(run("undefined = ARRAY()").isTruthy());
    // Arrays compare element by element in order.
    assertFalse(run("ARRAY(1, 2) = ARRAY(2, 1)").isTruthy());
    assertTrue(run("\"b\" > \"A\"").isTruthy());
    // Numbers compare as numbers; as text "10" would sort before "9".
    assertTrue(run("10 > 9").isTruthy());
    // IF with a false condition and no else gives undefined.
    assertTrue(run("IF(0; 1)").isUndefined());
  }

  /** The normalized form is the one the bundled presets carry (bug-fix count preset). */
  @Test
  void normalizesAsThePresetsDo() {
    String formula = "WITH total_issues = \n SUM { IF itemtype = 'issue' : 1 } : \n"
      + "/* bugs */ IF total_issues > 0 : \n SUM { IF type = 'bug' : 1 } / total_issues\nELSE : \n 0";
    StructureExprAnalysis analysis = myParser.analyze(formula);
    assertTrue(analysis.isValid());
    // Normalizing lower-cases names and drops whitespace and comments. It turns operators into
    // functions and single quotes into double quotes.
    assertEquals("with total_issues=sum{if(eq(itemtype,\"issue\"),1)}:if(gt(total_issues,0),div(sum{if(eq(type,\"bug\"),1)},total_issues),0)",
      analysis.getNormalizedExpression());
    assertEquals(1, analysis.getComments().size());
  }

  /** Values of a formula without items: texts, numbers and their order as the plug-in converts them. */
  private static class TestContext implements ExprContext {
    private final SingleStringVisitor myString = new SingleStringVisitor(ItemIdentity::toString);
    private final StringCoercionVisitor myText = new StringCoercionVisitor(ItemIdentity::toString);
    private final NumberVisitor myNumber = new NumberVisitor(ItemIdentity::toString);
    /**
     * Every item orders as NIL, which is enough because these formulas hold no items.
     */
    private final OrderVisitor myOrder = new OrderVisitor(id -> ComparableTuple.NIL);

    @Override
    public String getStringValue(ExprValue value) {
      return value.accept(myString);
    }

    @Override
    public String getStringRepresentation(ExprValue value) {
      return value.accept(myText);
    }

    @Override
    public BigDecimal getNumberValue(ExprValue value) {
      return value.accept(myNumber);
    }

    @Override
    public ComparableTuple getOrder(ExprValue value) {
      return value.accept(myOrder);
    }

    @Override
    public ExprValue getFieldValue(ItemIdentity item, String field) {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<ExprValue> getFieldValues(List<ItemIdentity> items, String field) {
      throw new UnsupportedOperationException();
    }
  }
}
