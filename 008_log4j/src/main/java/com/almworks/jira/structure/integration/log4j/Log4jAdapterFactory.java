package com.almworks.jira.structure.integration.log4j;

/**
 * Helper class to create Log4j adapter depending on the Log4j version available at runtime.
 */
public class Log4jAdapterFactory {
  /**
   * Set once v2 fails, so later calls go straight to v1 without trying again.
   */
  private static volatile boolean SKIP_V2 = false;

  public static Log4jAdapter createLog4jAdapter(String name) {
    if (!SKIP_V2) {
      try {
        return new Log4Jv2Adapter(name);
      } catch (RuntimeException | LinkageError e) {
        SKIP_V2 = true;
      }
    }
    return new Log4Jv1Adapter(name);
  }
}
