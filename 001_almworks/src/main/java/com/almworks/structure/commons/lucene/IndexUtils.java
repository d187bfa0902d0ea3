/*
 * Clears the per-thread searchers held by Jira's DefaultIndexManager by calling its static
 * flushThreadLocalSearchers method reflectively through CommonHacks. Any exception is logged as a
 * warning and swallowed, so callers are never failed by it.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.issue.index.DefaultIndexManager;

import org.slf4j.LoggerFactory;

public class IndexUtils {
  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(IndexUtils.class));

  public static void flushThreadLocalSearchers() {
    try {
      CommonHacks.callStaticMethod(DefaultIndexManager.class, "flushThreadLocalSearchers");
    } catch (Exception e) {
      log.warn("flushThreadLocalSearchers():", "problem clearing thread local searchers", e);
    }
  }
}
