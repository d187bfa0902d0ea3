/*
 * Keeps arbitrary objects in memory under generated numeric ids, each tied to the user key current
 * when it was stored, and hands them back only to that user or to an admin. putState takes the
 * next id from an atomic counter and stores the object. On its first call it schedules a periodic
 * job that drops states whose last access is too old or lies in the future. Lookups, touches and
 * removals read the map under the myStates lock, then check access and update the last-access time
 * outside it. The last-access time is volatile, so a touch on any thread is seen by the expiry
 * job.
 */
package com.almworks.jira.structure.stateful;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatefulManager {
  private static final Logger logger = LoggerFactory.getLogger(StatefulManager.class);

  /**
   * Six hours. A state idle longer than this, or whose last access time lies ahead of the clock,
   * is removed at the next cleanup run.
   */
  private static final long STATE_TTL = DateUtils.MILLIS_PER_HOUR * 6;
  /**
   * Half an hour, passed as both timing arguments when the cleanup job is scheduled.
   */
  private static final long CLEANUP_JOB_PERIOD = DateUtils.MILLIS_PER_HOUR / 2;

  /**
   * Ids start at 1 and only grow, so a put never replaces an existing entry; the assert in
   * putState relies on that.
   */
  private final AtomicLong myStateIdSequence = new AtomicLong(0);
  private final Map<Long, State> myStates = new HashMap<>();
  private final StructurePluginHelper myHelper;
  private final StructureJobManager myJobManager;
  /**
   * Flipped once by the first putState so that at most one cleanup job is scheduled; it stays true
   * even when scheduling throws.
   */
  private final AtomicBoolean myJobScheduled = new AtomicBoolean(false);

  public StatefulManager(StructurePluginHelper helper, StructureJobManager jobManager) {
    myHelper = helper;
    myJobManager = jobManager;
  }

  /**
   * Null is rejected up front, so every stored object is non-null; the type check and the error
   * message in getState depend on that.
   */
  public long putState(Object object) {
    if (object == null) {
      throw new NullPointerException();
    }

    long id = myStateIdSequence.incrementAndGet();
    State state = new State(id, StructureAuth.getUserKey(), object);

    synchronized (myStates) {
      State expunged = myStates.put(id, state);
      assert expunged == null : expunged;
    }

    scheduleCleanupJob();

    return id;
  }

  private void scheduleCleanupJob() {
    // compareAndSet lets exactly one caller through even when several puts race, and makes later
    // calls cheap.
    if (!myJobScheduled.compareAndSet(false, true))
      return;

    try {
      myJobManager.schedule(CLEANUP_JOB_PERIOD, CLEANUP_JOB_PERIOD, new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          expireStates();
        }
      });
    } catch (StructureJobException e) {
      logger.warn("cannot schedule expired states checking", e);
    }
  }

  /**
   * Throws StateException when the id is unknown or already expired, when the state belongs to
   * another user and the caller is not an admin, or when the object is not a stateClass. The
   * unchecked cast at the end is guarded by the isInstance check.
   */
  @NotNull
  public <T> T getState(Long id, Class<T> stateClass) throws StateException {
    State state;
    synchronized (myStates) {
      state = myStates.get(id);
    }

    if (state == null)
      throw new StateException("no state " + id);

    if (!isStateAccessible(state)) {
      throw new StateException("permission denied to get state " + id);
    }

    Object object = state.getUserObject();
    if (!stateClass.isInstance(object)) {
      throw new StateException("invalid state " + id + ", expected " + stateClass + ", stored " + object.getClass());
    }

    // Touching only after every check passes means failed reads do not extend a state's life.
    state.touch();

    return (T) object;
  }

  /**
   * Copies the map under the lock and filters the copy outside it, so access checks never run
   * while holding the lock. The TreeMap orders the result by ascending id; with touch false,
   * listing does not postpone expiry.
   */
  @NotNull
  public <T> Map<Long, T> getAccessibleStates(Class<T> stateClass, boolean touch) {
    Map<Long, State> states;
    synchronized (myStates) {
      states = new HashMap<>(myStates);
    }

    Map<Long, T> result = new TreeMap<>();
    for (Map.Entry<Long, State> e : states.entrySet()) {
      State state = e.getValue();
      if (!isStateAccessible(state))
        continue;

      Object object = state.getUserObject();
      if (!stateClass.isInstance(object))
        continue;

      if (touch)
        state.touch();

      result.put(e.getKey(), (T) object);
    }

    return result;
  }

  /**
   * Admins see every state; anyone else sees only states stored under their own user key.
   */
  private boolean isStateAccessible(State state) {
    return myHelper.isAdmin() || StructureAuth.getUserKey().equals(state.getUserKey());
  }

  /**
   * An unknown id is a silent no-op, and another user's state is logged and kept. The lock is
   * released between lookup and removal, so the entry may already be gone by then, which remove
   * tolerates.
   */
  public void removeState(Long id) {
    State state;
    synchronized (myStates) {
      state = myStates.get(id);
    }

    if (state == null)
      return;

    if (!isStateAccessible(state)) {
      logger.warn("attempt to remove inaccessible state " + id);
      return;
    }

    synchronized (myStates) {
      myStates.remove(id);
    }
  }

  /**
   * Unknown or inaccessible ids are ignored without error.
   */
  public void touchState(Long id) {
    State state;
    synchronized (myStates) {
      state = myStates.get(id);
    }

    if (state == null)
      return;

    if (!isStateAccessible(state))
      return;

    state.touch();
  }

  private void expireStates() {
    long now = System.currentTimeMillis();
    synchronized (myStates) {
      // Removing through the iterator while holding the lock deletes entries during the walk
      // without a ConcurrentModificationException.
      for (Iterator<State> ii = myStates.values().iterator(); ii.hasNext();) {
        State state = ii.next();
        if (state.isExpired(now))
          ii.remove();
      }
    }
  }

  private static class State {
    private final long myId;
    private final String myUserKey;
    private final Object myUserObject;
    private volatile long myLastAccessed;

    private State(long id, String userKey, Object userObject) {
      myId = id;
      myUserKey = userKey;
      myLastAccessed = System.currentTimeMillis();
      myUserObject = userObject;
    }

    @Override
    public String toString() {
      return "State{" +
        "myId=" + myId +
        ", myUser='" + myUserKey + '\'' +
        ", myLastAccessed=" + myLastAccessed +
        ", myUserObject=" + myUserObject +
        '}';
    }

    public long getId() {
      return myId;
    }

    public long getLastAccessed() {
      return myLastAccessed;
    }

    public Object getUserObject() {
      return myUserObject;
    }

    public String getUserKey() {
      return myUserKey;
    }

    public void touch() {
      myLastAccessed = System.currentTimeMillis();
    }

    /**
     * Should take into account system clock change
     */
    public boolean isExpired(long now) {
      // A negative diff means the last access lies after now, for example after the clock was set
      // back, and such a state counts as expired. A state touched at time t survives a check at
      // exactly t plus six hours, and expires one millisecond later.
      long diff = now - myLastAccessed;
      return diff < 0 || diff > STATE_TTL;
    }
  }

  /**
   * Checked exception that carries only a message describing why getState failed.
   */
  public static class StateException extends Exception {
    public StateException(String message) {
      super(message);
    }
  }
}
