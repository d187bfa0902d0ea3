/*
 * Lists every saved filter whose JQL text calls structure(). It scans all saved filters through
 * the request manager's visitAll and collects each match as an "id ; name ; jql" leaf under one
 * branch node.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.atlassian.jira.issue.search.SearchRequestEntity;
import com.atlassian.jira.issue.search.SearchRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class SavedStructureFiltersLogProvider implements PerformanceLogProvider {
  /**
   * Matches the word structure, optional whitespace and an opening parenthesis in any case: "issue
   * in STRUCTURE (1)" matches, while "mystructure(" does not because of the word boundary.
   */
  private static final Pattern STRUCTURE_QUERY_PATTERN = Pattern.compile("\\bstructure\\s*\\(", Pattern.CASE_INSENSITIVE);

  private final SearchRequestManager myRequestManager;

  public SavedStructureFiltersLogProvider(SearchRequestManager requestManager) {
    myRequestManager = requestManager;
  }

  @Override
  public @Nullable NodeInfo getLogs() {
    final List<NodeInfo> structureFunctions = new ArrayList<>();
    myRequestManager.visitAll((SearchRequestEntity searchRequestEntity) -> {
      final String q = searchRequestEntity.getRequest();
      if (containsStructureFunction(q)) {
        structureFunctions.add(NodeInfo.leaf(
          String.format("%d ; %s ; %s",searchRequestEntity.getId(), searchRequestEntity.getName(), q)));
      }
    });
    // A branch is returned even when no filter matches, with an empty child list.
    return NodeInfo.branch("Saved filters with structure()", structureFunctions);
  }

  public static boolean containsStructureFunction(String query) {
    // Null query text counts as no match; find searches anywhere in the string, not only at its
    // start.
    return query != null && STRUCTURE_QUERY_PATTERN.matcher(query).find();
  }
}
