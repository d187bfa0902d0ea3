/*
 * Turns an sQuery into an immutable forest source. The query type picks an inserter module key,
 * and a transient generator is created from that key with the query and a row limit. A one-row
 * forest holding that generator is then wrapped and returned. Recent mode uses a second key table.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SQuerySkeletonFactory {
  private static final Map<String, String> MODULE_KEYS = ImmutableMap.of(
    "jql", "com.almworks.jira.structure:inserter-jql",
    "text", "com.almworks.jira.structure:inserter-text",
    "cql", "com.almworks.structure.pages:inserter-confluence-pages");
  /**
   * Used instead of MODULE_KEYS when the query asks for recent items; jql and text map to the same
   * module here.
   */
  private static final Map<String, String> MODULE_KEYS_FOR_RECENT = ImmutableMap.of(
    "jql", "com.almworks.jira.structure:inserter-recent-issues",
    "text", "com.almworks.jira.structure:inserter-recent-issues",
    "cql", "com.almworks.structure.pages:inserter-recent-pages");
  private final RowManagerInternals myRowManager;
  private final GeneratorManager myGeneratorManager;

  public SQuerySkeletonFactory(RowManagerInternals rowManager, GeneratorManager generatorManager) {
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
  }

  @NotNull public ForestSource parseQuery(@NotNull ForestSpec.SQuery sQuery, @Nullable String userKey)
    throws StructureException
  {
    String type = sQuery.getType();
    // An unknown type, such as "foo", yields null from either map and is rejected below as an
    // invalid parameter.
    String moduleKey = sQuery.isShowRecent() ? MODULE_KEYS_FOR_RECENT.get(type) : MODULE_KEYS.get(type);
    if (moduleKey == null)
      throw StructureErrors.INVALID_PARAMETER.withMessage("'" + type + "' sQuery type is not supported");

    Map<String, Object> params = new HashMap<>();
    // The query text is stored under its type name, so a jql query becomes the jql parameter; the
    // limit is fixed at 1000.
    params.put(type, sQuery.getQuery());
    params.put("limit", 1000);
    long genId = myGeneratorManager.createTransientGenerator(moduleKey, params);
    // single-row forest holding the transient generator
    SimpleForestSource skeleton = new SimpleForestSource(myRowManager, true);
    skeleton.apply(new ForestAction.Add(ItemIdentity.longId("com.almworks.jira.structure:type-generator", genId), 0, 0, 0));
    return new ImmutableForestSource(skeleton);
  }
}
