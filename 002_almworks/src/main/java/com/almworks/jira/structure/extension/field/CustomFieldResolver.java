/*
 * Resolves a custom field name, optionally scoped to an issue's project and issue type, to the
 * numeric ID of one matching custom field, and caches each answer. Both public lookups go through
 * the private three-argument method, which builds a CustomFieldRequest key and asks the local
 * cache. On a miss the cache calls loadCustomFieldId, which scans every custom field from the
 * manager. Misses are cached too, as empty Optionals, so repeated lookups of an unknown name don't
 * rescan until the entry expires or clearCaches drops everything.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFieldResolver implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(CustomFieldResolver.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final CustomFieldManager myCustomFieldManager;
  private final ConstantsManager myConstantsManager;
  private final ProjectManager myProjectManager;

  /**
   * Keyed by the requested name as given, not the normalized one, so two spellings that normalize
   * alike take separate entries that resolve to the same ID; an empty Optional records that no
   * field matched.
   */
  private final Cache<CustomFieldRequest, Optional<Long>> myCustomFieldResolutionCache;

  public CustomFieldResolver(CustomFieldManager customFieldManager, ConstantsManager constantsManager,
    ProjectManager projectManager, SyncToolsFactory syncToolsFactory)
  {
    myCustomFieldManager = customFieldManager;
    myConstantsManager = constantsManager;
    myProjectManager = projectManager;

    // The size cap and write expiry come from dark feature settings, defaulting to 10000 entries
    // and 300 seconds (5 minutes converted to seconds, to match the SECONDS unit passed to
    // expireAfterWrite below).
    final int maxCacheSize =
      DarkFeatures.getInteger("structure.customFieldResolution.maxCacheSize", 10000);
    final long cacheExpireTime =
      DarkFeatures.getLong("structure.customFieldResolution.cacheExpireTime", TimeUnit.MINUTES.toSeconds(5));

    myCustomFieldResolutionCache = syncToolsFactory.getLocalCache(
      "FieldInformationProvider.customFieldResolutionCache",
      LocalCacheSettings.fromCommon(CommonCacheSettings
          .slowlyExpiring("structure.customFieldResolution.cacheExpireTimeUnused")).maximumSize(maxCacheSize)
        .expireAfterWrite(cacheExpireTime, TimeUnit.SECONDS),
      request -> loadCustomFieldId(request));
  }

  /**
   * Searches all custom fields with no project or issue-type scope; both scope parts stay null, so
   * the loader skips the scope filter.
   */
  public Long getCustomField(@NotNull String name) {
    return getCustomField(name, null, null);
  }

  /**
   * Limits the search to fields in search scope for the issue's project and issue type; if the
   * issue type ID is null, the loader applies no scope at all.
   */
  public Long getCustomField(@NotNull String name, @NotNull Issue issue) {
    return getCustomField(name, issue.getProjectId(), issue.getIssueTypeId());
  }

  /**
   * Returns null, not an empty Optional, both when no field matches and when the cache load fails.
   */
  private Long getCustomField(@NotNull String name, @Nullable Long projectId, @Nullable String issueTypeId) {
    try {
      return myCustomFieldResolutionCache
        .get(new CustomFieldRequest(projectId, issueTypeId, name))
        .orElse(null);
    } catch (Cache.LoadException e) {
      // very unlikely, but if anything happens at this stage, log & return no custom field for which we were searching
      considerateLogger.warn("cache", "cannot calculate a function in cache", e);
      return null;
    }
  }

  /**
   * Runs only on a cache miss, and matches on normalized names. Example: if fields 10100 and 10200
   * both normalize to the requested name and only 10200 has exactly that name, 10200 is returned;
   * if neither name is exact, 10100 wins as the lower ID.
   */
  @NotNull
  private Optional<Long> loadCustomFieldId(CustomFieldRequest customFieldRequest) {
    String name = customFieldRequest.myCustomFieldName;
    String normalizedName = ExprExecutorUtil.normalizeName(name);
    Predicate<CustomField> filter =
      cf -> normalizedName.equals(ExprExecutorUtil.normalizeName(cf.getName()));
    // The scope filter needs both parts; an unknown project ends the lookup with empty, and that
    // result is cached like any other miss.
    if (customFieldRequest.myProjectId != null && customFieldRequest.myIssueTypeId != null) {
      Project project = myProjectManager.getProjectObj(customFieldRequest.myProjectId);
      if (project == null) {
        return Optional.empty();
      }
      // The single issue type ID is expanded through the constants manager, and the scope test
      // receives the expanded list.
      List<String> expandedIssueTypeIds =
        myConstantsManager.expandIssueTypeIds(Collections.singleton(customFieldRequest.myIssueTypeId));
      filter = filter.and(cf -> cf.isInScopeForSearch(project, expandedIssueTypeIds));
    }
    // prefer exact name matches over normalized matches, then sort by ID in ascending order in case we have multiple candidates
    return myCustomFieldManager.getCustomFieldObjects().stream()
      .filter(filter)
      .sorted(
        Comparator.comparing((CustomField cf) -> !name.equals(cf.getName()))
          .thenComparing(CustomField::getIdAsLong))
      .map(CustomField::getIdAsLong)
      .findFirst();
  }

  @Override
  public void clearCaches() {
    myCustomFieldResolutionCache.invalidateAll();
  }

  /**
   * No-op because cache keys hold no user, so there is nothing per user to drop.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  /**
   * Cache key; equals and hashCode cover all three fields and tolerate nulls, so an unscoped
   * request forms its own key apart from any scoped one.
   */
  private static class CustomFieldRequest {
    private final Long myProjectId;
    private final String myIssueTypeId;
    private final String myCustomFieldName;

    private CustomFieldRequest(Long projectId, String issueTypeId, String customFieldName) {
      myProjectId = projectId;
      myIssueTypeId = issueTypeId;
      myCustomFieldName = customFieldName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CustomFieldRequest that = (CustomFieldRequest) o;
      return Objects.equals(myProjectId, that.myProjectId) &&
        Objects.equals(myIssueTypeId, that.myIssueTypeId) &&
        Objects.equals(myCustomFieldName, that.myCustomFieldName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myProjectId, myIssueTypeId, myCustomFieldName);
    }
  }
}
