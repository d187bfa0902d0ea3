/*
 * Builds Structure item identities for request types, both from a wrapper and from a RequestType,
 * using only the request type's id, so both paths agree.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;

public class RequestTypeIdentity {

  @NotNull
  public static ItemIdentity fromWrapper(@NotNull RequestTypeWrapper wrapper) {
    return fromRequestType(wrapper.getType());
  }

  @NotNull
  public static ItemIdentity fromRequestType(@NotNull RequestType requestType) {
    return CoreIdentities.sdRequestType(requestType.getId());
  }
}
