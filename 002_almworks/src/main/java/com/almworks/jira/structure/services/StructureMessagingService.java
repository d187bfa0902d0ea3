package com.almworks.jira.structure.services;

import com.atlassian.fugue.Effect;

import org.jetbrains.annotations.NotNull;

/**
 * Sends string messages to remote receivers and notifies registered listeners.
 */
public interface StructureMessagingService {
  /**
   * Listeners receive each message as a string.
   */
  void addListener(@NotNull Effect<String> listener);
  
  void removeListener(@NotNull Effect<String> listener);

  /**
   * Sends message to remote receivers
   * @param message message
   */
  void sendRemote(@NotNull String message);
}
