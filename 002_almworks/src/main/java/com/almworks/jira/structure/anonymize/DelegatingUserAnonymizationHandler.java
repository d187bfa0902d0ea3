/*
 * Adapts Jira's user-anonymization hook to a list of Structure handlers that delete per-user data.
 * Both entry points resolve the user key first; an unknown key yields an empty list or an empty
 * result, and no handler is called. Otherwise every handler runs inside StructureAuth.sudo. Listed
 * entities are flattened and tagged REMOVE, and the deletion results are merged into one.
 */
package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DelegatingUserAnonymizationHandler implements UserAnonymizationHandler {
  private final List<StructureUserAnonymizationHandler> myHandlers;

  public DelegatingUserAnonymizationHandler(List<StructureUserAnonymizationHandler> handlers) {
    myHandlers = handlers;
  }

  @Override
  @NotNull
  public Collection<AffectedEntity> getAffectedEntities(@NotNull UserAnonymizationParameter param) {
    ApplicationUser user = StructureUtil.getUserByKey(param.getUserKey());
    if (user == null) {
      return Collections.emptyList();
    }

    // Each handler's entities are appended in list order and converted with
    // AffectedEntityType.REMOVE.
    return StructureAuth.sudo(() ->  myHandlers.stream()
      .map(handler -> handler.getEntitiesToDelete(user))
      .flatMap(Collection::stream)
      .map(se -> AnonymizeUtil.convertToAffectedEntity(AffectedEntityType.REMOVE, se))
      .collect(Collectors.toList())
    );
  }

  @Override
  @NotNull
  public ServiceResult update(@NotNull UserAnonymizationParameter param) {
    ApplicationUser user = StructureUtil.getUserByKey(param.getUserKey());
    if (user == null) {
      return new ServiceResultImpl();
    }

    // Every handler's deleteData is called, even after one returns errors, because reduce consumes
    // the whole stream. Its errors and warnings all end up in the merged result, which is empty
    // when there are no handlers.
    return StructureAuth.sudo(() -> myHandlers.stream()
      .map(handler -> handler.deleteData(user))
      .reduce(AnonymizeUtil::mergeResults)
      .orElseGet(ServiceResultImpl::new)
    );
  }
}
