package com.almworks.jira.structure.cluster;

import com.atlassian.fugue.Effect;

import org.jetbrains.annotations.NotNull;

/**
 * The messaging service of a host that runs on one node: there are no other nodes, so a remote message
 * reaches no one and no message ever arrives for the listeners.
 */
public class LocalStructureMessagingService implements StructureMessagingService {
  @Override
  public void addListener(@NotNull Effect<String> listener) {}

  @Override
  public void removeListener(@NotNull Effect<String> listener) {}

  @Override
  public void sendRemote(@NotNull String message) {}
}
