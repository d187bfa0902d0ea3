/*
 * Adapts Jira's ownership-transfer hook to a list of Structure-side handlers. Each call first
 * resolves user keys to users and returns an empty answer if any key is unknown. Otherwise it fans
 * out to every handler inside StructureAuth.sudo. getAffectedEntities concatenates the handlers'
 * entity lists in list order. update merges their results through AnonymizeUtil.mergeResults.
 */
package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DelegatingOwnershipTransferHandler implements OwnershipTransferHandler {
  private final List<StructureOwnershipTransferHandler> myHandlers;

  public DelegatingOwnershipTransferHandler(List<StructureOwnershipTransferHandler> handlers) {
    myHandlers = handlers;
  }

  @NotNull
  @Override
  public Collection<AffectedEntity> getAffectedEntities(@NotNull OwnershipTransferParameter param) {
    ApplicationUser user = StructureUtil.getUserByKey(param.getCurrentUserKey());
    if (user == null) {
      return Collections.emptyList();
    }

    // Entities keep handler order, then each handler's own order, and are all tagged
    // TRANSFER_OWNERSHIP.
    return StructureAuth.sudo(() -> myHandlers.stream()
      .map(handler -> handler.getEntitiesToTransfer(user))
      .flatMap(Collection::stream)
      .map(se -> AnonymizeUtil.convertToAffectedEntity(AffectedEntityType.TRANSFER_OWNERSHIP, se))
      .collect(Collectors.toList())
    );
  }

  @NotNull
  @Override
  public ServiceResult update(@NotNull OwnershipTransferParameter param) {
    ApplicationUser fromUser = StructureUtil.getUserByKey(param.getCurrentUserKey());
    ApplicationUser toUser = StructureUtil.getUserByKey(param.getTransferToUserKey());
    // If either user cannot be resolved, no handler runs and the result is empty, with no errors
    // or warnings.
    if (fromUser == null || toUser == null) {
      return new ServiceResultImpl();
    }

    // reduce consumes the whole stream, so a handler that reports errors does not stop later
    // handlers. With an empty handler list, orElseGet yields an empty result.
    return StructureAuth.sudo(() ->  myHandlers.stream()
      .map(handler -> handler.transferOwnership(fromUser, toUser))
      .reduce(AnonymizeUtil::mergeResults)
      .orElseGet(ServiceResultImpl::new)
    );
  }
}
