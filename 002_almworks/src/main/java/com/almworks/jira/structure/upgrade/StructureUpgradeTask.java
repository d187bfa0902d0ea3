/*
 * Base for plugin upgrade tasks: a subclass passes a build number and implements upgrade(), and
 * doUpgrade() wraps that call with timing and logging. Success returns null as the message
 * collection. Any exception is logged with the elapsed milliseconds and then rethrown unchanged.
 * The task describes itself by its runtime class name.
 */
package com.almworks.jira.structure.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StructureUpgradeTask implements PluginUpgradeTask {
  protected static final Logger logger = LoggerFactory.getLogger(StructureUpgradeTask.class);
  private final int myBuildNumber;

  protected StructureUpgradeTask(int buildNumber) {
    // This check runs only when assertions are enabled; otherwise a zero or negative build number
    // is accepted.
    assert buildNumber > 0 : buildNumber;
    myBuildNumber = buildNumber;
  }

  protected abstract void upgrade() throws Exception;

  public String getPluginKey() {
    return "com.almworks.jira.structure";
  }

  public Collection<Message> doUpgrade() throws Exception {
    long started = System.currentTimeMillis();
    logger.warn(this + ": starting");
    try {
      upgrade();
      logger.warn(this + ": succeeded [" + (System.currentTimeMillis() - started) + "ms]");
      return null;
    } catch (Exception e) {
      logger.error(this + ": failed [" + (System.currentTimeMillis() - started) + "ms]", e);
      throw e;
    }
  }

  public String getShortDescription() {
    return toString();
  }

  public int getBuildNumber() {
    return myBuildNumber;
  }

  public String toString() {
    return getClass().getName();
  }
}
