/*
 * Contract for one Structure data source. It lists a user's entities that would change owner, then
 * moves them to the target user.
 */
package com.almworks.jira.structure.anonymize;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface StructureOwnershipTransferHandler {

  List<StructureAnonymizeEntity> getEntitiesToTransfer(@NotNull ApplicationUser user);

  @NotNull
  ServiceResult transferOwnership(@NotNull ApplicationUser fromUser, @NotNull ApplicationUser toUser);


}
