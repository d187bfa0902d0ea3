/*
 * Keeps rows whose issues match a JQL query, and keeps or drops all non-issue rows according to
 * the keepNonIssues flag. getFilterFunction parses the query and runs it once over every issue in
 * the preview forest. The matching issue ids are captured in the returned function, so each later
 * row test is only a set lookup. The form methods move the two parameters between the stored map
 * and the edit form, and the JQL is validated when the form is turned back into parameters.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JqlFilter extends AbstractGenerator.Filter {
  private static final Logger myLogger = LoggerFactory.getLogger(JqlFilter.class);

  public static final String PARAM_JQL = "jql";
  public static final String PARAM_KEEP_NON_ISSUES = "keepNonIssues";

  private final StructurePluginHelper myHelper;
  private final JqlQueryParser myQueryParser;
  private final SearchService mySearchService;

  public JqlFilter(StructurePluginHelper helper, JqlQueryParser queryParser, SearchService searchService) {
    myHelper = helper;
    myQueryParser = queryParser;
    mySearchService = searchService;
  }

  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    String jql = StructureUtil.getSingleParameter(parameters, PARAM_JQL);
    // A blank query means no filtering, so null is returned instead of a function.
    if (StringUtils.isBlank(jql))
      return null;
    boolean keepNonIssues = StructureUtil.getSingleParameterBoolean(parameters, PARAM_KEEP_NON_ISSUES);
    try {
      Query query = myQueryParser.parseQuery(jql);
      ItemForest itemForest = context.previewForest();
      LongArray onlyIssues = itemForest.collectIssueIds(itemForest.getForest().getRows(), new LongArray());
      WritableLongSet matchingIssues = new LongOpenHashSet();
      // The match is computed here, once, so the returned function reflects the issues as they
      // were when it was built.
      myHelper.matchIssues(onlyIssues, query, true, matchingIssues);
      // Registers an item change filter over exactly the set of issues the query was run against.
      context.addItemChangeFilter(BasicItemChangeFilter.forIssues(LongOpenHashSet.createFrom(onlyIssues)));
      return row -> {
        // Example: with keepNonIssues false, an issue row passes only if its id is in
        // matchingIssues, and every non-issue row is dropped.
        if (CoreIdentities.isIssue(row.getItemId())) {
          return matchingIssues.contains(row.getItemId().getLongId());
        } else {
          return keepNonIssues;
        }
      };
    } catch (JqlParseException e) {
      myLogger.debug("Parse exception (" + jql + "): " + e);
      return null;
    } catch (SearchException e) {
      myLogger.warn("Search exception", e);
      return null;
    }
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // New forms start with non-issue rows kept.
    form.put(PARAM_KEEP_NON_ISSUES, true);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put(PARAM_JQL, StructureUtil.getSingleParameter(parameters, PARAM_JQL));
    form.put(PARAM_KEEP_NON_ISSUES, StructureUtil.getSingleParameterBoolean(parameters, PARAM_KEEP_NON_ISSUES));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // JQLUtil.getJQLParameter reports query problems into errors, and the parameter map is built
    // whether or not errors were added.
    return mapOf(
      PARAM_JQL, JQLUtil.getJQLParameter(form, PARAM_JQL, errors, myHelper.getI18n(), myQueryParser, mySearchService,
        false),
      PARAM_KEEP_NON_ISSUES, StructureUtil.getSingleParameterBoolean(form, PARAM_KEEP_NON_ISSUES));
  }
}
