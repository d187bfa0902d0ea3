/*
 * Answers whether a custom field id refers to a field whose type key equals the STAGIL assets
 * relation key, caching each answer per id in a concurrent map until clearCaches empties it.
 * hasStagilAssetRelation screens a collection of field keys and checks only those starting with
 * "customfield_".
 */
package com.almworks.jira.structure.integration.stagil;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class StagilIntegration implements CachingComponent {
  private static final String STAGIL_ASSETS_RELATION_CF_TYPE_KEY = "de.stagil.jira.stagil-assets:stagil-assets-relation";

  /**
   * Ids of fields the manager cannot find are cached as false too, so such an id keeps answering
   * false until clearCaches runs.
   */
  private final Map<String, Boolean> myStagilAssetsCfTypeCache = new ConcurrentHashMap<>();
  private final CustomFieldManager myCfManager;

  public StagilIntegration(CustomFieldManager cfManager) {
    myCfManager = cfManager;
  }

  public boolean isStagilAssetCustomField(@NotNull String cfId) {
    return myStagilAssetsCfTypeCache.computeIfAbsent(cfId, key -> {
      CustomField cf = myCfManager.getCustomFieldObject(cfId);
      if (cf == null)
        return false;
      CustomFieldType cft = cf.getCustomFieldType();
      return (cft != null && STAGIL_ASSETS_RELATION_CF_TYPE_KEY.equals(cft.getKey()));
    });
  }

  public boolean hasStagilAssetRelation(Collection<String> fieldKeySet) {
    // anyMatch stops at the first matching field; an empty collection, or one without
    // "customfield_" keys, gives false.
    return fieldKeySet.stream().filter(key -> key.startsWith("customfield_")).anyMatch(this::isStagilAssetCustomField);
  }

  @Override
  public void clearCaches() {
    myStagilAssetsCfTypeCache.clear();
  }

  /**
   * Nothing to do here because the cache holds no per-user answers.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {

  }
}
