package com.almworks.jira.structure.cluster;

import com.atlassian.fugue.Effect;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action that runs on every node: {@link #execute} runs it here and sends its name (and argument) to the other
 * nodes, whose actions of the same name run it there. The message is the name, then, with an argument, a colon and
 * the argument.
 */
public class ClusterAction {
  private static final Logger logger = LoggerFactory.getLogger(ClusterAction.class);
  private static final char SEPARATOR = ':';

  private final StructureMessagingService myMessagingService;
  private final String myName;
  private final Consumer<String> myAction;

  public ClusterAction(@NotNull StructureMessagingService messagingService, @NotNull String name, @NotNull Runnable action) {
    this(messagingService, name, (Consumer<String>) argument -> action.run());
  }

  public ClusterAction(@NotNull StructureMessagingService messagingService, @NotNull String name,
    @NotNull Consumer<String> action)
  {
    // A separator in the name would make a message's name and argument ambiguous.
    if (name.indexOf(SEPARATOR) >= 0) throw new IllegalArgumentException("bad cluster action name " + name);
    myMessagingService = messagingService;
    myName = name;
    myAction = action;
    // Every action gets every message and keeps only those with its own name.
    messagingService.addListener(new Effect<String>() {
      @Override
      public void apply(String message) {
        receive(message);
      }
    });
  }

  public void execute() {
    execute(null);
  }

  public void execute(@Nullable String argument) {
    // Runs here first; if the action throws, nothing is sent to the other nodes.
    myAction.accept(argument);
    myMessagingService.sendRemote(argument == null ? myName : myName + SEPARATOR + argument);
  }

  private void receive(String message) {
    // A prefix match alone is not enough: for the name "sync", "syncAll" is rejected below, while
    // "sync:x" gives argument "x".
    if (message == null || !message.startsWith(myName)) return;
    String argument;
    if (message.length() == myName.length()) {
      argument = null;
    } else if (message.charAt(myName.length()) == SEPARATOR) {
      // Everything after the first colon is the argument, colons included; "sync:" gives an empty
      // argument, not null.
      argument = message.substring(myName.length() + 1);
    } else {
      return;
    }
    try {
      // A failure on a receiving node is logged and not passed back to the messaging service.
      myAction.accept(argument);
    } catch (RuntimeException | LinkageError e) {
      logger.warn("cluster action " + myName + " failed", e);
    }
  }
}
