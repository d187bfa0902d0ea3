package com.almworks.jira.structure.anonymize;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Structure-side contract for removing a user's data during anonymization.
 */
public interface StructureUserAnonymizationHandler {
  /**
   * @return list of data that needs to be deleted for given {@code user}
   */
  List<StructureAnonymizeEntity> getEntitiesToDelete(@NotNull ApplicationUser user);

  /**
   * Deletes user related data and returns service result.
   */
  @NotNull
  ServiceResult deleteData(@NotNull ApplicationUser user);
}
