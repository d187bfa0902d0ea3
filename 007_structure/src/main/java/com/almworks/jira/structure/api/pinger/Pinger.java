package com.almworks.jira.structure.api.pinger;

/**
 * Calls subjects periodically, on one background thread.
 */
public interface Pinger {
  /**
   * Starts calling {@code subject} about every {@code period} milliseconds.
   */
  void ping(Pingable subject, long period);

  /**
   * Stops the calls started by ping(); a subject can also stop itself by returning false from its
   * own ping.
   */
  void stopPinging(Pingable subject);

  interface Pingable {
    /**
     * Called periodically
     *
     * @param nanoTime approximate time of the ping, measured as nanoTime
     * @return true if ping succeeded, false if subject should be removed
     */
    boolean ping(long nanoTime) throws Exception;
  }
}
