package com.almworks.jira.structure.copy;

import com.almworks.jira.structure.clone.IssueClonerMessage;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the errors of a structure copy (a row that cannot be copied, a clone that is not found),
 * shown to the user with the cloner's own messages.
 */
public interface ErrorMessageHandler {
  /**
   * The error is null when the message does not come from an exception.
   */
  void addErrorMessage(String message, @Nullable Throwable error);

  /**
   * The collected errors in the form of cloner messages, shown alongside the cloner's own.
   */
  List<IssueClonerMessage> getMessages();
}
