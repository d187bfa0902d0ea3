/*
 * Builds a performance-log tree for the attribute service. When the wrapped service is a
 * BulkStructureAttributeService, getLogs reads its cache stats once. It then returns an "Attribute
 * Service" branch with two children: a leaf holding the cache manager hash, and a "Counters"
 * branch with one leaf per counter entry.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * @see BulkStructureAttributeService
 */
public class AttributeServicePerformanceLogProvider implements PerformanceLogProvider {
  private final StructureAttributeService myAttributeService;

  public AttributeServicePerformanceLogProvider(StructureAttributeService attributeService) {
    myAttributeService = attributeService;
  }

  @Nullable
  @Override
  public NodeInfo getLogs() {
    // Any other service implementation yields no node at all, as the @Nullable return allows.
    if (!(myAttributeService instanceof BulkStructureAttributeService)) return null;
    BulkStructureAttributeService bsas = (BulkStructureAttributeService) myAttributeService;
    ValueCacheStats cacheStats = bsas.getCacheStats();
    return NodeInfo.branch("Attribute Service",
        NodeInfo.leaf("cache manager hash: " + cacheStats.getCacheManagerHash()),
        counters(cacheStats.getCounters()));
  }

  private NodeInfo counters(Map<CacheCounters.Stat, Integer> counters) {
    List<NodeInfo> list = new ArrayList<NodeInfo>();
    // Each leaf reads as description, value and enum name, so CACHE_HITS with 12 gives "values
    // found in cache: 12 (CACHE_HITS)".
    for (Map.Entry<CacheCounters.Stat, Integer> e : counters.entrySet())
      list.add(NodeInfo.leaf(e.getKey().getDescription() + ": " + e.getValue() + " (" + e.getKey().name() + ")"));
    return NodeInfo.branch("Counters", list);
  }
}
