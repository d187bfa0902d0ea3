/*
 * Temporarily applies a setting to an object through a caller-supplied getter and setter, runs a
 * callback, then puts the earlier value back.
 */
package com.almworks.jira.structure.integration.log4j;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Utility class that helps to temporarily update log4j configuration.
 */
public class Log4JTools {
  public static final String DEFAULT_MESSAGE_PATTERN = "%d %m%n";
  public static final String APPENDER_NAME_SUFFIX = ":TroubleshootingLog";

  public static <L, C> void withConfig(L logger, C config, Function<L, C> getConfig, BiConsumer<L, C> setConfig, Runnable runnable) {
    C oldConfig = getConfig.apply(logger);
    setConfig.accept(logger, config);
    try {
      runnable.run();
    } finally {
      // Runs even when the callback throws, and restores the value read before the change.
      setConfig.accept(logger, oldConfig);
    }
  }
}
