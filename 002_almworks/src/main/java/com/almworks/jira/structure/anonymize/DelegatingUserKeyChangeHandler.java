/*
 * Adapts Jira's user-key-change hook to Structure handlers that rewrite stored user keys.
 * getAffectedEntities needs the original key to resolve to a user and returns nothing otherwise.
 * update passes the original and target key strings straight through without resolving either.
 * Both run the handlers inside StructureAuth.sudo and combine their outputs.
 */
package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DelegatingUserKeyChangeHandler implements UserKeyChangeHandler {
  private final List<StructureUserKeyChangeHandler> myHandlers;

  public DelegatingUserKeyChangeHandler(List<StructureUserKeyChangeHandler> handlers) {
    myHandlers = handlers;
  }

  @NotNull
  @Override
  public Collection<AffectedEntity> getAffectedEntities(@NotNull UserPropertyChangeParameter param) {
    ApplicationUser user = StructureUtil.getUserByKey(param.getOriginal());
    if (user == null) {
      return Collections.emptyList();
    }

    // Entities are concatenated in handler order and tagged ANONYMIZE.
    return StructureAuth.sudo(() ->  myHandlers.stream()
      .map(handler -> handler.getAnonymizeEntities(user))
      .flatMap(Collection::stream)
      .map(se -> AnonymizeUtil.convertToAffectedEntity(AffectedEntityType.ANONYMIZE, se))
      .collect(Collectors.toList())
    );
  }

  @NotNull
  @Override
  public ServiceResult update(@NotNull UserPropertyChangeParameter param) {
    // No user lookup happens here, so handlers are invoked even when the original key matches no
    // current user. Results are merged pairwise, and an empty handler list gives an empty
    // ServiceResultImpl.
    return StructureAuth.sudo(() -> myHandlers.stream()
      .map(handler -> handler.changeUserKey(param.getOriginal(), param.getTarget()))
      .reduce(AnonymizeUtil::mergeResults)
      .orElseGet(ServiceResultImpl::new)
    );
  }
}
