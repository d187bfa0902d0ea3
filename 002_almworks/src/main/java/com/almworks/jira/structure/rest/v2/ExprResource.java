/*
 * REST endpoint that parses an expression and reports its validity, the parse error position with
 * the expected tokens, and usage reports for variables, functions and aggregations, along with
 * comment ranges and leftover validation errors. Validation errors keyed by source range are
 * copied into a mutable map. Each usage report removes the error whose range matches one of its
 * usages or declarations and attaches it there, and whatever is left becomes the general error
 * list. Because of this, the reports must run before the leftover list is built. Usage statistics
 * are recorded before parsing and after analysis.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprAggregationInfo;
import com.almworks.jira.structure.expr.ExprFunctionInfo;
import com.almworks.jira.structure.expr.StructureExprAnalysis;
import com.almworks.jira.structure.expr.StructureExprAnalysis.LocalVariableUsage;
import com.almworks.jira.structure.expr.StructureExprAnalysis.NameUsage;
import com.almworks.jira.structure.expr.StructureExprParser;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestExprValidationRequest;
import com.almworks.jira.structure.rest.v2.data.RestExprValidationResult;
import com.almworks.jira.structure.rest.v2.data.RestExprValidationResult.ExprNameUsage;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.util.IntRange;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Rest service for structure expression language.
 */
@Path("expr")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class ExprResource extends AbstractStructurePluginResource {
  private final StructureExprParser myParser;
  private final StructureStatisticsManager myStatisticsManager;

  public ExprResource(StructurePluginHelper helper, StructureExprParser parser, StructureStatisticsManager statisticsManager) {
    super(helper);
    myParser = parser;
    myStatisticsManager = statisticsManager;
  }

  @Path("validate")
  @POST
  public RestExprValidationResult validate(RestExprValidationRequest request) throws ErrorResponseException {
    // The request is counted before the null check, so rejected requests are counted too.
    myStatisticsManager.addTotalCountAndActiveUserAsync("exprLanguage");
    String expr = request.expr;
    // A request without an expression is rejected with 400 Bad Request.
    if (expr == null)
      throw new ErrorResponseException(Response.Status.BAD_REQUEST, "no expr");
    StructureExprAnalysis analysis = myParser.analyze(expr);

    RestExprValidationResult result = new RestExprValidationResult();
    result.expr = expr;
    result.valid = analysis.isValid();
    result.resolved = analysis.isResolved();
    StructureExprAnalysis.ParseError error = analysis.getParseError();
    if (error != null) {
      result.errorIndex = error.getErrorIndex();
      // The expected tokens are copied into a new list so that the pseudo-tokens "identifier" and
      // "literal" can be appended; these name token classes, not literal text.
      result.expectedTokens = new ArrayList<String>(error.getExpectedTokens());
      if (error.isIdentifierExpected())
        result.expectedTokens.add("identifier");
      if (error.isLiteralExpected())
        result.expectedTokens.add("literal");
    }

    // Client-declared variable names are reduced to the parser's canonical form. A null list means
    // that no variable is known.
    Set<String> knownVariables = collectCanonicalNames(request.definedVariables);

    // The copy lets the reports remove claimed errors without touching the analysis's own map.
    // Matching depends on IntRange equality as a HashMap key.
    final Map<IntRange, I18nText> errors = new HashMap<IntRange, I18nText>(analysis.getValidationErrors());

    result.variables = createReport(analysis.getUsedVariables(), errors, (ui, u) -> {
      // Local variables are always resolved, and the range of their declaration claims its own
      // error, if any.
      if (ui instanceof LocalVariableUsage) {
        u.resolved = true;
        IntRange declarationRange = ((LocalVariableUsage) ui).getDeclaration();
        if (declarationRange != null) {
          I18nText errorI18n = errors.remove(declarationRange);
          String errorText = errorI18n == null ? null : StructureUtil.getTextInCurrentUserLocale(errorI18n);
          u.declaration = RestExprValidationResult.ExprRange.create(declarationRange, errorText);
        }
      } else {
        // Any other variable counts as resolved only if the client listed it among the defined
        // variables.
        u.resolved = knownVariables.contains(ui.getName());
      }
    });

    result.functions = createReport(analysis.getUsedFunctions(), errors, (fui, u) -> {
      // Resolution comes from the analysis. A description and documentation URL are added only
      // when function info is known.
      u.resolved = fui.isResolved();
      ExprFunctionInfo functionInfo = fui.getFunctionInfo();
      if (functionInfo != null) {
        u.description = functionInfo.getDescription(myHelper.getI18n());
        u.documentationUrl = functionInfo.getDocumentationUrl();
      }
    });

    result.aggregations = createReport(analysis.getUsedAggregations(), errors, (ui, u) -> {
      u.resolved = ui.isResolved();
      ExprAggregationInfo aggregationInfo = ui.getAggregationInfo();
      if (aggregationInfo != null) {
        u.description = aggregationInfo.getDescription(myHelper.getI18n());
        u.documentationUrl = aggregationInfo.getDocumentationUrl();
      }
    });

    // Comment ranges never carry error text.
    result.comments = analysis.getComments().stream()
      .map(r -> RestExprValidationResult.ExprRange.create(r, null))
      .collect(Collectors.toList());

    // Only errors claimed by no usage or declaration remain here. Their order follows HashMap
    // iteration.
    result.errors = errors.entrySet().stream()
      .map(e -> RestExprValidationResult.ExprRange.create(
        e.getKey(), StructureUtil.getTextInCurrentUserLocale(e.getValue())))
      .collect(Collectors.toList());

    statReply(analysis);

    return result;
  }

  private void statReply(StructureExprAnalysis analysis) {
    // Increments either "exprLanguage.valid" or "exprLanguage.invalid".
    myStatisticsManager.addTotalCountAsync("exprLanguage" + (analysis.isValid() ? ".valid" : ".invalid"));
    
    String resolvedPrefix = "exprLanguage.fun.resolved.";
    String unresolvedPrefix = "exprLanguage.fun.unresolved.";
    analysis.getUsedFunctions().forEach(f -> {
      // A function is counted only if at least one of its usage ranges is non-empty (to greater
      // than from). For example, a 3..3 range alone adds nothing. The key is
      // "exprLanguage.fun.resolved." or ".unresolved." plus the function name.
      if (f.getRanges().stream().anyMatch(range -> range.getTo() > range.getFrom()))
        myStatisticsManager.addTotalCountAsync((f.isResolved() ? resolvedPrefix : unresolvedPrefix) + f.getName());
    });
    
    int complexity = analysis.getComplexity();
    // A complexity of zero or less is not recorded. Other values go into a distribution with
    // thresholds 10, 50, 100 and 1000.
    if (complexity > 0)
      myStatisticsManager.addToIntValueDistrAsync("exprLanguage.complexity", complexity, 10, 50, 100, 1000);
  }

  // Builds one usage entry per name. Each of its ranges takes the error stored under exactly that
  // range, if one is still present. Because taking an error removes it, an error on a range shared
  // by two usages attaches only to the first.
  private <T extends NameUsage> List<ExprNameUsage> createReport(List<T> usages, final Map<IntRange, I18nText> errors,
    final BiConsumer<T, ExprNameUsage> action)
  {
    return usages.stream().map(ui -> {
      ExprNameUsage u = new ExprNameUsage();
      u.name = ui.getName();
      u.usage = ui.getRanges().stream()
        .map(r -> {
          I18nText error = errors.remove(r);
          String errorText = error == null ? null : StructureUtil.getTextInCurrentUserLocale(error);
          return RestExprValidationResult.ExprRange.create(r, errorText);
        })
        .collect(Collectors.toList());
      // The per-kind action runs after the usage ranges have claimed their errors, so it fills in
      // resolution details and declaration ranges from what is left.
      action.accept(ui, u);
      return u;
    }).collect(Collectors.toList());
  }

  private Set<String> collectCanonicalNames(List<String> definedVariables) {
    Set<String> variableSet;
    if (definedVariables == null) {
      variableSet = Collections.emptySet();
    } else {
      variableSet = definedVariables.stream()
        .map(myParser::getCanonicalName)
        .collect(Collectors.toSet());
    }
    return variableSet;
  }
}
