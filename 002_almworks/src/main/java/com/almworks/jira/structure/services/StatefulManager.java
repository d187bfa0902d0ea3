package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can be used to remember a per-user state for a limited time.
 * It remembers {@link Object} instances, checks that they belong to the current user and are not expired,
 * and touches (updating the timestamp) when the state is accessed via {@link #getState(Long, Class)}.
 * You must provide a class of the state, and perform casting.
 *
 * <p>This manager also provides methods for managing states of all the current user {@link #getAccessibleStates(Class, boolean)},
 * or removing some state {@link #removeState(Long)}.</p>
 */
public class StatefulManager {
  private static final Logger logger = LoggerFactory.getLogger(StatefulManager.class);
  // 6 hours
  private static final long STATE_TTL = 21600000L;
  // 30 minutes
  private static final long CLEANUP_JOB_PERIOD = 1800000L;

  /**
   * Ids start at 1 and are never reused, so an id removed or expired stays invalid for good.
   */
  private final AtomicLong myStateIdSequence = new AtomicLong(0);
  /**
   * Plain HashMap; every read and write goes through synchronized (myStates), including the expiry
   * sweep.
   */
  private final Map<Long, State> myStates = new HashMap<Long, State>();
  private final StructurePluginHelper myHelper;
  private final StructureJobManager myJobManager;
  /**
   * Set once the cleanup job is scheduled and never reset, so at most one sweep job is registered
   * per manager.
   */
  private final AtomicBoolean myJobScheduled = new AtomicBoolean(false);

  public StatefulManager(StructurePluginHelper helper, StructureJobManager jobManager) {
    myHelper = helper;
    myJobManager = jobManager;
  }

  /**
   * @param object to store, cannot be <code>null</code>
   * @return id of stored state
   * @throws NullPointerException if state is <code>null</code>
   */
  public long putState(Object object) {
    if (object == null) throw new NullPointerException();
    // The id is taken before the lock; the sequence alone keeps ids unique, so the put below never
    // replaces an entry.
    long id = myStateIdSequence.incrementAndGet();
    State state = new State(id, getUserKey(), object);
    synchronized (myStates) {
      final State expunged = myStates.put(id, state);
      assert expunged == null : expunged;
    }

    // Scheduling waits for the first stored state, so no job runs while the manager stays unused.
    scheduleCleanupJob();
    return id;
  }

  private void scheduleCleanupJob() {
    // Only the first caller proceeds; if scheduling then fails the flag stays set and no later put
    // retries it.
    if (!myJobScheduled.compareAndSet(false, true)) return;
    try {
      // The sweep runs every 30 minutes, so a state may outlive its 6 hour TTL by up to one
      // period.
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

  @NotNull
  public <T> T getState(Long id, Class<T> stateClass) throws StateException {
    State state;
    synchronized (myStates) {
      // The lookup holds the lock only for the get; the checks and touch below run on the State
      // outside it.
      state = myStates.get(id);
    }
    if (state == null) throw new StateException("no state " + id);

    // An admin passes for any user's state; others must match the stored user key.
    if (!isStateAccessible(state)) throw new StateException("permission denied to get state " + id);

    Object object = state.getUserObject();
    if (!stateClass.isInstance(object)) {
      throw new StateException("invalid state " + id + ", expected " + stateClass + ", stored " + object.getClass());
    }

    // The touch happens only after all checks pass, so a failed or denied get does not extend the
    // lifetime.
    state.touch();
    //noinspection unchecked
    return (T) object;
  }

  /**
   * Returns all states of the given class that are accessible to the current user, keyed by state id.
   *
   * @param touch whether the returned states should be touched
   */
  @NotNull
  public <T> Map<Long, T> getAccessibleStates(Class<T> stateClass, boolean touch) {
    Map<Long, State> states;
    synchronized (myStates) {
      // The map is copied under the lock so the filtering below runs without holding it.
      states = new HashMap<Long, State>(myStates);
    }
    // TreeMap returns the states in ascending id order, which is creation order.
    Map<Long, T> result = new TreeMap<Long, T>();

    for (Map.Entry<Long, State> e : states.entrySet()) {
        State state = e.getValue();
        if (isStateAccessible(state)) {
            Object object = state.getUserObject();
            if (stateClass.isInstance(object)) {
                if (touch)
                    state.touch();

                //noinspection unchecked
                result.put(e.getKey(), (T) object);
            }
        }
    }

    return result;
  }

  private boolean isStateAccessible(State state) {
    if (myHelper.isAdmin()) return true;
    // Anonymous users share the empty key, so they can reach each other's states.
    return getUserKey().equals(state.getUserKey());
  }

  /**
   * Removes state with specified <code>id</code> if it's accessible to the current user.
   * Missing or inaccessible states are ignored, not throwing any exceptions.
   *
   * @param id of state to remove
   */
  public void removeState(Long id) {
    State state;
    synchronized (myStates) {
      state = myStates.get(id);
    }
    // A missing id is ignored silently, while an inaccessible one is logged below.
    if (state == null) return;
    if (!isStateAccessible(state)) {
      logger.warn("attempt to remove inaccessible state " + id);
      return;
    }

    // The lock is taken again for the removal, so the entry may already have expired in between;
    // remove then does nothing.
    synchronized (myStates) {
      myStates.remove(id);
    }
  }

  /**
   * Updates specified (if accessible) state time to the current time.
   * Missing or inaccessible states are ignored.
   * @param id of the state to touch.
   */
  public void touchState(Long id) {
    State state;
    synchronized (myStates) {
      state = myStates.get(id);
    }
    if (state == null) return;
    if (!isStateAccessible(state)) return;

    state.touch();
  }

  private void expireStates() {
    long now = System.currentTimeMillis();
    synchronized (myStates) {
      // Removal goes through the iterator so the map can be changed while it is being walked.
      for (Iterator<State> ii = myStates.values().iterator(); ii.hasNext();) {
        State state = ii.next();
        if (state.isExpired(now)) {
          ii.remove();
        }
      }
    }
  }

  /**
   * Never returns <code>null</code>.
   * If user is not logged in, returns empty string.
   */
  @NotNull
  private String getUserKey() {
    User user = myHelper.getUser();
    if (user == null) return "";
    // A null user key becomes a non-null string through Util.nn, keeping equals in
    // isStateAccessible free of null checks.
    return Util.nn(StructureUtil.getUserKey(user));
  }

  private static class State {
    private final long myId;
    private final String myUserKey;
    private final Object myUserObject;

    /**
     * Volatile because touch runs outside the map lock while the sweep reads the value under it.
     */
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

    public boolean isExpired(long now) {
      long diff = now - myLastAccessed;
      // A negative difference, from the clock moving backwards, also counts as expired; at exactly
      // 21600000 ms the state is still live.
      return diff < 0L || diff > STATE_TTL;
    }
  }

  public static class StateException extends Exception {
    public StateException(String message) {
      super(message);
    }
  }
}
