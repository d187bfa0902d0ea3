/*
 * Keeps one clipboard forest source per session id, each of which accepts only two actions:
 * replacing its whole content with an Add, or removing all of its roots. getForestSource creates a
 * session's source on first use and stamps its last access time. On the same call it removes
 * sources idle longer than the invalidation timeout, but runs that sweep at most once a minute.
 * The map is guarded by its own monitor, while each source synchronizes its own clear and apply.
 * Time and timeout come from an Env that setEnv can replace.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.row.RowManagerInternals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class ClipboardManager {
  /**
   * Minimum gap between two sweeps of idle clipboards, in nanoseconds, which is one minute.
   */
  private static final long LAST_INVALIDATION_TIMEOUT = TimeUnit.MINUTES.toNanos(1);
  private final RowManagerInternals myRowManager;
  private final Map<String, ClipboardForestSource> myClipboards = new HashMap<>();
  private Env myEnv = new Env.ProductionEnv();
  /**
   * Time of the last sweep in Env.now() units; only removeStaleClipboards writes it.
   */
  private long myLastInvalidationTimestamp;

  public ClipboardManager(RowManagerInternals rowManager) {
    myRowManager = rowManager;
  }

  public void setEnv(Env env) {
    myEnv = env;
  }

  public ClipboardForestSource getForestSource(String sessionId) {
    synchronized (myClipboards) {
      long now = myEnv.now();
      // The sweep runs before the lookup, so a session idle past the timeout gets a fresh, empty
      // source instead of its old one.
      removeStaleClipboards(now);
      ClipboardForestSource source = myClipboards.computeIfAbsent(sessionId, k -> new ClipboardForestSource());
      source.updateLastAccessTimestamp(now);
      return source;
    }
  }

  /**
   * Must be invoked only under myClipboards lock.
   */
  private void removeStaleClipboards(long now) {
    assert Thread.holdsLock(myClipboards);
    // An empty map returns without stamping the sweep time.
    if (myClipboards.isEmpty())
      return;
    if (now - myLastInvalidationTimestamp < LAST_INVALIDATION_TIMEOUT)
      return;
    myLastInvalidationTimestamp = now;
    // The timeout is configured in milliseconds and converted to match now(), with negatives
    // clamped to 0. For example, 30 minutes is 1,800,000 ms, or 1.8e12 ns.
    long timeout = TimeUnit.MILLISECONDS.toNanos(Math.max(0, myEnv.getInvalidationTimeout()));
    myClipboards.values().removeIf(fs -> {
      if (fs.isOutdated(now, timeout)) {
        // The source is emptied before removal, so any caller still holding it sees an empty
        // clipboard.
        fs.clear();
        return true;
      }
      return false;
    });
  }

  /**
   * Returns the full clipboard update, if there was any.
   */
  public VersionedForestUpdate clear(String sessionId) {
    ClipboardForestSource source;
    // Only the lookup holds the map lock; the clear that follows runs on the source's own monitor.
    synchronized (myClipboards) {
      source = myClipboards.get(sessionId);
    }
    if (source != null) {
      // The version is taken before clearing, so getUpdate returns the change that the clear
      // itself made.
      DataVersion version = source.getCurrentVersion();
      source.clear();
      return source.getUpdate(version);
    }
    return null;
  }

  public void clear() {
    synchronized (myClipboards) {
      myClipboards.values().forEach(ClipboardForestSource::clear);
      myClipboards.clear();
    }
  }

  public interface Env {
    long now();

    long getInvalidationTimeout();

    class ProductionEnv implements Env {
      private static final long DEFAULT_INVALIDATION_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

      @Override
      public long now() {
        return System.nanoTime();
      }

      @Override
      public long getInvalidationTimeout() {
        // Falls back to 30 minutes, in milliseconds, when the dark feature is unset, and maps
        // negative values to 0.
        long timeout = DarkFeatures.getLong("almworks.attributes.dev.clipboard.timeout", DEFAULT_INVALIDATION_TIMEOUT);
        return Math.max(0, timeout);
      }
    }
  }

  class ClipboardForestSource extends SimpleForestSource {
    private long myLastAccessTimestamp;

    private ClipboardForestSource() {
      super(myRowManager, true);
      setMaxChanges(2);
    }

    public synchronized void clear() {
      try {
        // Removing every root empties the whole forest; a failure is swallowed, so clear never
        // throws.
        apply(new ForestAction.Remove(getLatest().getForest().getRoots()));
      } catch (StructureException ignored) {
        // failure to clear is ignored
      }
    }

    private void updateLastAccessTimestamp(long timestamp) {
      myLastAccessTimestamp = timestamp;
    }

    private boolean isOutdated(long now, long timeout) {
      // Strict comparison: a source idle for exactly the timeout is kept.
      return now - myLastAccessTimestamp > timeout;
    }

    @NotNull
    @Override
    public synchronized ActionResult apply(ForestAction action, Map<String, Object> parameters) throws StructureException {
      // Each call gets a new visitor holding that call's parameters. Being synchronized on the
      // source keeps apply and clear from interleaving.
      return new ForestUpdater(parameters).apply(action);
    }

    private class ForestUpdater implements ForestAction.Visitor {
      private final Map<String, Object> myParameters;
      private ActionResult myResult;

      public ForestUpdater(Map<String, Object> parameters) {
        myParameters = parameters;
      }

      public ActionResult apply(ForestAction action) throws StructureException {
        action.accept(this);
        return myResult;
      }

      @Override
      public void visit(@NotNull ForestAction.Add a) throws StructureException {
        // An Add replaces the content: unless dryRun is set, the clipboard is cleared first. The
        // fragment is then added at top level with under, after and before all 0, whatever
        // positions the action gave.
        if (!isDryRun())
          clear();
        myResult = ClipboardForestSource.super.apply(new ForestAction.Add(a.getFragment(), 0, 0, 0), myParameters);
      }

      @Override
      public void visit(@NotNull ForestAction.Remove r) throws StructureException {
        Forest forest = getLatest().getForest();
        // Only a Remove whose row list equals the current roots is accepted; removing part of the
        // clipboard is unsupported.
        if (!r.getRowIds().equals(forest.getRoots())) {
          throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withoutMessage();
        }
        forest.getRows();
        myResult = ClipboardForestSource.super.apply(r, myParameters);
      }

      @Override
      public void visit(@NotNull ForestAction.Move m) throws StructureException {
        // Move and Copy are never supported on a clipboard.
        throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withoutMessage();
      }

      @Override
      public void visit(@NotNull ForestAction.Copy c) throws StructureException {
        throw StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION.withoutMessage();
      }

      private boolean isDryRun() {
        return StructureUtil.getSingleParameterBoolean(myParameters, "dryRun");
      }
    }
  }
}
