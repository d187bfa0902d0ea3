package com.almworks.jira.structure.cluster;

import com.atlassian.fugue.Effect;

import org.jetbrains.annotations.NotNull;

/**
 * Sends string messages to the plug-in on the other nodes of a cluster and hands the messages that arrive from
 * them to the registered listeners.
 */
public interface StructureMessagingService {
  /**
   * Listeners receive each message that arrives from another node as a string.
   */
  void addListener(@NotNull Effect<String> listener);

  /**
   * Stops delivering messages to a listener passed to addListener().
   */
  void removeListener(@NotNull Effect<String> listener);

  /**
   * Sends a message to the other nodes; this node's listeners do not receive it.
   */
  void sendRemote(@NotNull String message);
}
