package com.almworks.jira.structure.extension.generator;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.row.RowUtil;
import com.atlassian.jira.issue.search.SearchException;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.query.Query;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers that generators (groupers, sorters, filters, extenders) share; the caches kept in the
 * generation context are those of {@link GeneratorImplUtil}.
 */
public class GeneratorUtil {
  private GeneratorUtil() {
  }

  /**
   * @see GeneratorImplUtil#getIssueCache
   */
  public static <V> LongObjHppcOpenHashMap<V> getIssueCache(@NotNull StructureGenerator.GenerationContext context,
    @Nullable Object key, @Nullable Object token)
  {
    return GeneratorImplUtil.getIssueCache(context, key, token);
  }

  /**
   * @see GeneratorImplUtil#readIssueFieldsFromIndex
   */
  public static <V> void readIssueFieldsFromIndex(@NotNull LongSizedIterable rowIds, @NotNull ItemForest forest,
    @NotNull IssueIndexReader<V> indexReader, @NotNull StructureLuceneHelper luceneHelper,
    @NotNull LongObjHppcOpenHashMap<V> issueCache, @Nullable Query query)
  {
    GeneratorImplUtil.readIssueFieldsFromIndex(rowIds, forest, indexReader, luceneHelper, issueCache, query);
  }

  /**
   * @see GeneratorImplUtil#getErrorMessageWithManualAdjustmentSuggestion
   */
  public static String getErrorMessageWithManualAdjustmentSuggestion(StructureGenerator.HandlingContext context,
    String key, Object... args)
  {
    return GeneratorImplUtil.getErrorMessageWithManualAdjustmentSuggestion(context, key, args);
  }

  /**
   * Leaves out the issues of projects outside Structure's scope. The array passed in is returned
   * when all its issues are in scope; otherwise a new array, in the same order.
   */
  @NotNull
  public static LongArray removeOutOfScopeIssues(@NotNull LongArray issues, @NotNull ProjectScopeCache scopeCache) {
    // Stays null while every issue so far is in scope; the copy is made only at the first issue to
    // leave out.
    LongArray inScope = null;
    for (int i = 0, n = issues.size(); i < n; i++) {
      long issue = issues.get(i);
      boolean keep = scopeCache.isIssueInScope(issue);
      if (!keep && inScope == null) {
        // Sized n as an upper bound. The issues before i were all kept, so they are copied as they
        // are.
        inScope = new LongArray(n);
        for (int j = 0; j < i; j++)
          inScope.add(issues.get(j));
      } else if (keep && inScope != null) {
        inScope.add(issue);
      }
    }
    // The same instance comes back when nothing is dropped, so changing the result may change the
    // caller's array.
    return inScope == null ? issues : inScope;
  }

  /**
   * The text query that a form gives under the name, trimmed; a blank one is the field's error ("the text is
   * required") and gives null.
   */
  @Nullable
  public static String getTextQueryParameter(@NotNull Map<String, Object> form, @NotNull String name,
    @NotNull ErrorCollection errors, @NotNull I18nHelper i18n)
  {
    // trimToNull makes a whitespace-only value null, so "  " is an error just like a missing
    // parameter.
    String text = StringUtils.trimToNull(StructureUtil.getSingleParameter(form, name));
    if (text == null) {
      errors.addError(name, i18n.getText("s.ext.gen.param.error.text"));
    }
    return text;
  }

  /**
   * The issues of the visible issue rows among the roots that the query finds (for an extender that extends only
   * such issues, e.g. epics); none when the search fails.
   */
  @NotNull
  public static LongSet validateMatchingIssueRoots(@NotNull LongList roots, @NotNull StructureGenerator.GenerationContext context,
    @NotNull Query query, @NotNull StructurePluginHelper helper)
  {
    LongArray issues = new LongArray(roots.size());
    context.previewForest().scanAllRows(roots, row -> {
      if (RowUtil.isVisibleIssue(row)) {
        issues.add(row.getItemId().getLongId());
      }
    });
    // The set is sized for the case where every visible issue matches.
    LongOpenHashSet result = LongOpenHashSet.createForAdd(issues.size());
    // With no visible issue rows the search is skipped and the empty set is returned.
    if (!issues.isEmpty()) {
      try {
        helper.matchIssues(issues, query, true, com.almworks.jira.structure.util.Util.asLongCollector(result::add));
      } catch (SearchException e) {
        // Partial matches are dropped, so a failed search gives no issues rather than some.
        result.clear();
      }
    }
    return result;
  }
}
