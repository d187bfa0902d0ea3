/*
 * A filter that keeps issue rows matching a JQL query, and keeps or drops non-issue rows according
 * to the keepNonIssues flag. It parses the query, gathers the issue ids from every preview-forest
 * row, matches them in one search, and then checks rows against the matching set. It also
 * registers a change filter on the same issues, so edits to them trigger regeneration. The form
 * methods copy both parameters between the stored map and the edit form, with keepNonIssues
 * defaulting to true.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.util.GeneratorUtil;
import com.almworks.jira.structure.util.StructureUtil;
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

  public JqlFilter(StructurePluginHelper helper, JqlQueryParser queryParser) {
    myHelper = helper;
    myQueryParser = queryParser;
  }

  @Override
  public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    String jql = StructureUtil.getSingleParameter(parameters, PARAM_JQL);
    // A blank query gives no filter function rather than one that rejects every issue.
    if (StringUtils.isBlank(jql)) return null;
    final boolean keepNonIssues = StructureUtil.getSingleParameterBoolean(parameters, PARAM_KEEP_NON_ISSUES);
    try {
      Query query = myQueryParser.parseQuery(jql);
      // Collected from all rows, not just roots, so nested issues are tested too; an issue that
      // appears in several rows is added once per row.
      LongArray onlyIssues = new LongArray();
      ItemForest itemForest = context.previewForest();
      for (LongIterator ri : itemForest.getForest().getRows()) {
        ItemIdentity itemIdentity = itemForest.getRow(ri.value()).getItemId();
        if (CoreIdentities.isIssue(itemIdentity))
          onlyIssues.add(itemIdentity.getLongId());
      }
      final WritableLongSet matchingIssues = new LongOpenHashSet();
      myHelper.matchIssues(onlyIssues, query, true, matchingIssues);
      // Watches only issues present now, so an edit to any of them may change which ones match.
      context.addItemChangeFilter(BasicItemChangeFilter.forIssues(LongOpenHashSet.createFrom(onlyIssues)));
      return new StructureGenerator.Filter.FilterFunction() {
        @Override
        public boolean matches(@NotNull StructureRow row) {
          // Example: with issues 1 and 2 in the forest and only 2 matching, row 1 is dropped, row
          // 2 is kept, and a non-issue row follows keepNonIssues.
          if (CoreIdentities.isIssue(row.getItemId())) return matchingIssues.contains(row.getItemId().getLongId());
          else return keepNonIssues;
        }
      };
    } catch (JqlParseException e) {
      // Parse errors are logged at debug level and, like search errors, produce no filter
      // function.
      myLogger.debug("Parse exception (" + jql + "): " + e);
      return null;
    } catch (SearchException e) {
      myLogger.warn("Search exception", e);
      return null;
    }
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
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
    // The JQL value goes through GeneratorUtil.getJQLParameter with the error collection, which
    // takes part in validating the form.
    return mapOf(
      PARAM_JQL, GeneratorUtil.getJQLParameter(form, PARAM_JQL, errors, myHelper.getI18nHelper()),
      PARAM_KEEP_NON_ISSUES, StructureUtil.getSingleParameterBoolean(form, PARAM_KEEP_NON_ISSUES)
    );
  }
}
