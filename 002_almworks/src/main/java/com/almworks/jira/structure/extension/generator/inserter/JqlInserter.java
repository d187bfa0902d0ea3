package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.extension.generator.GeneratorImplUtil;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts the issues that a JQL query finds (parameter {@code jql}), at most {@code limit} of them, in the query's
 * order, within the projects where Structure is enabled (module {@code inserter-jql}, the module that a JQL query's
 * forest and the templates create). The fragment is built again when a shown issue changes or a changed issue comes
 * to match the query ({@link GeneratorImplUtil#createJQLFragment}).
 */
public class JqlInserter extends AbstractGenerator.Inserter {
  private static final Logger logger = LoggerFactory.getLogger(JqlInserter.class);
  public static final String PARAM_JQL = "jql";
  public static final String PARAM_LIMIT = "limit";
  /**
   * Used when the limit parameter is absent.
   */
  public static final int DEFAULT_LIMIT = 1000;

  /**
   * Protected so that TextInserter can use the same helper and parser.
   */
  protected final StructurePluginHelper myHelper;
  protected final JqlQueryParser myQueryParser;
  private final SearchService mySearchService;
  private final ProjectScopeCache myScopeCache;

  public JqlInserter(StructurePluginHelper helper, JqlQueryParser queryParser, SearchService searchService,
    ProjectScopeCache scopeCache)
  {
    myHelper = helper;
    myQueryParser = queryParser;
    mySearchService = searchService;
    myScopeCache = scopeCache;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context, @NotNull ItemForestBuilder builder) {
    String jql = StructureUtil.getSingleParameter(parameters, PARAM_JQL);
    // A blank query inserts nothing.
    if (StringUtils.isBlank(jql))
      return;
    // Absent limit gives 1000, a negative one 0, e.g. -3 inserts nothing.
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT), DEFAULT_LIMIT));
    try {
      // The query is parsed again each time the fragment is built, from the stored text.
      GeneratorImplUtil.createJQLFragment(myQueryParser.parseQuery(jql), limit, context, builder, myHelper, myScopeCache);
    } catch (JqlParseException e) {
      // Invalid JQL inserts nothing and is logged only at debug level, with the query text.
      logger.debug("Parse exception (" + jql + "): " + e);
    } catch (SearchException e) {
      logger.warn("Search exception", e);
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    // The limit goes to the form as stored, null when absent.
    form.put(PARAM_JQL, StructureUtil.getSingleParameter(parameters, PARAM_JQL));
    form.put(PARAM_LIMIT, StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // The JQL is checked into errors by the helper; the limit is copied without a check, and
    // clamping happens only in createFragment.
    return mapOf(
      PARAM_JQL, JQLUtil.getJQLParameter(form, PARAM_JQL, errors, myHelper.getI18n(), myQueryParser, mySearchService, false),
      PARAM_LIMIT, StructureUtil.getSingleParameterInteger(form, PARAM_LIMIT));
  }
}
