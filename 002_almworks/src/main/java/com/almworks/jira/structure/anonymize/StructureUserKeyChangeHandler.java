package com.almworks.jira.structure.anonymize;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Structure-side contract for rewriting stored user keys when Jira changes a user's key.
 */
public interface StructureUserKeyChangeHandler {
  /**
   * @return list of data that needs to be updated for given {@code user}
   */
  List<StructureAnonymizeEntity> getAnonymizeEntities(@NotNull ApplicationUser user);

  /**
   * Rename user key in all places where used and returns service result.
   */
  @NotNull
  ServiceResult changeUserKey(@NotNull String userKey, @NotNull String newUserKey);
}
