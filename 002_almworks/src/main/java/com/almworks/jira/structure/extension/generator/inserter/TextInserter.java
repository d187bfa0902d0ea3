package com.almworks.jira.structure.extension.generator.inserter;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorImplUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.structure.commons.util.TextSearchQuery;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts the issues that a text search finds (parameter {@code text}: the host's text search, or the issue of that
 * key), at most {@code limit} of them, within the projects where Structure is enabled (module {@code inserter-text},
 * the module of a text query's forest).
 */
public class TextInserter extends JqlInserter {
  private static final Logger logger = LoggerFactory.getLogger(TextInserter.class);
  public static final String PARAM_TEXT = "text";

  private final ProjectScopeCache myScopeCache;

  public TextInserter(StructurePluginHelper helper, JqlQueryParser queryParser, SearchService searchService,
    ProjectScopeCache scopeCache)
  {
    super(helper, queryParser, searchService, scopeCache);
    // Kept here because the parent's scope cache field is private.
    myScopeCache = scopeCache;
  }

  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context, @NotNull ItemForestBuilder builder) {
    // The query is built with the locale of the helper's i18n; null stands for no text to search.
    TextSearchQuery query = TextSearchQuery.build(StructureUtil.getSingleParameter(parameters, PARAM_TEXT), myHelper.getI18n().getLocale());
    // No text inserts nothing.
    if (query == null)
      return;
    // Same limit rule as the JQL inserter: absent gives 1000, negative gives 0.
    int limit = Math.max(0, StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT), DEFAULT_LIMIT));
    try {
      // The text query already holds a built query, so there is no parse step and no parse error
      // to catch.
      GeneratorImplUtil.createJQLFragment(query.getQuery(), limit, context, builder, myHelper, myScopeCache);
    } catch (SearchException e) {
      logger.warn("Search exception", e);
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    // The form holds text in place of jql; the jql key is never written by this inserter.
    form.put(PARAM_TEXT, StructureUtil.getSingleParameter(parameters, PARAM_TEXT));
    form.put(PARAM_LIMIT, StructureUtil.getSingleParameterInteger(parameters, PARAM_LIMIT));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // Parameters carry text and limit only; the jql parameter is not produced, so the parent's
    // createFragment would insert nothing for them.
    return mapOf(
      PARAM_TEXT, GeneratorUtil.getTextQueryParameter(form, PARAM_TEXT, errors, myHelper.getI18n()),
      PARAM_LIMIT, StructureUtil.getSingleParameterInteger(form, PARAM_LIMIT));
  }
}
