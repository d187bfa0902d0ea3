/*
 * Resolves expression aggregations by name, first from a built-in provider created with the query
 * parser and then from aggregations supplied through the extension service. Lookups return the
 * first non-null result, and the full listing merges both sources sorted by name.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.DefaultAggregationsProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.query.VariousQueryParser;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExtensibleExprAggregationProvider implements ExprAggregationProvider {
  private final DefaultAggregationsProvider myDefaultAggregationsProvider;
  private final ExtensionService myExtensionService;

  public ExtensibleExprAggregationProvider(VariousQueryParser variousQueryParser, ExtensionService extensionService) {
    myDefaultAggregationsProvider = new DefaultAggregationsProvider(variousQueryParser);
    myExtensionService = extensionService;
  }

  @Nullable
  @Override
  public ExprAggregation getAggregation(String name) {
    // Built-ins take precedence: an extension aggregation sharing a built-in's name is never
    // returned by this lookup.
    ExprAggregation r = myDefaultAggregationsProvider.getAggregation(name);
    if (r == null) {
      r = myExtensionService.getExprAggregations().getAggregation(name);
    }
    return r;
  }

  @Nullable
  @Override
  public ExprAggregationInfo getAggregationInfo(String name) {
    ExprAggregationInfo info = myDefaultAggregationsProvider.getAggregationInfo(name);
    if (info != null) {
      return info;
    }
    return myExtensionService.getExprAggregations().getAggregationInfo(name);
  }

  @NotNull
  @Override
  public List<ExprAggregationInfo> getAvailableAggregations() {
    List<ExprAggregationInfo> aggregations = myDefaultAggregationsProvider.getAvailableAggregations();
    // The list returned by the default provider gets the extension entries appended and is then
    // sorted in place, so it must be mutable. Entries with equal names from both sources are both
    // kept.
    aggregations.addAll(myExtensionService.getExprAggregations().getAvailableAggregations());
    aggregations.sort(Comparator.comparing(ExprElementInfo::getName));
    return aggregations;
  }
}
