package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a pool of resources. Resources are being allocated on demand.
 */
public abstract class ConnectionPool2<W, C, E extends Throwable> {
  private static final Logger logger = LoggerFactory.getLogger(ConnectionPool2.class);

  private final Object myLock = new Object();

  private boolean myDisposed;
  private final Random myRandom = new Random();

  /**
   * Idle connections; a connection is in exactly one of this list and myConnectionsInUse while the
   * pool tracks it.
   */
  private final List<W> myConnections = new LinkedList<W>();
  private final Set<W> myConnectionsInUse = new HashSet<W>();
  /**
   * Slot i holds the last time the pool had at least i idle connections above
   * getInitialConnections(); the last slot also covers every larger count.
   */
  private final long[] myCountTimeStats = new long[100];

  /**
   * Creates resource wrapper from raw resource.
   */
  @NotNull
  protected abstract W doCreate(C connection);

  /** dispose the underlying resource */
  protected abstract void doDispose(W db);

  /** cleanup the resource right now for later re-use */
  protected abstract void doCleanup(W db);

  protected abstract C createUnderlyingResource() throws E;

  protected abstract int getInitialConnections();

  protected abstract long getOverallocationTimeout();

  /**
   * Ask resource to free underlying resource as soon as possible. Will be called from {@link #dispose} method.
   */
  protected abstract void doSpeedUp(W db);

  public String toString() {
    return "structure.CP";
  }

  public boolean isDisposed() {
    synchronized (myLock) {
      return myDisposed;
    }
  }

  public int getCurrentConnectionCount() {
    synchronized (myLock) {
      return myConnections.size() + myConnectionsInUse.size();
    }
  }

  /** Creates connection and registers it in the pool. As modification methods, can throw on disposed pool. */
  @NotNull
  public W createConnection() throws E {
    checkDisposed();
    // first create underlying resource not to hold lock on pool
    C connection = createUnderlyingResource();
    // then wrap it
    W r = doCreate(connection);
    // try to register the resource in the pool
    synchronized (myLock) {
      // The pool may have been disposed while the resource was being created; the wrapper then
      // stays unregistered and the caller gets the exception.
      checkDisposed();
      myConnectionsInUse.add(r);
      updateStats();
    }
    return r;
  }

  /** Extracts existing connection out of pool, or creates a new one. As modification methods, can throw on disposed pool. */
  @NotNull
  public W getConnection() throws E {
    checkDisposed();
    W result = null;
    synchronized (myLock) {
      int r = myConnections.size();
      if (r > 0) {
        // A random idle connection is taken, so no single connection is always reused first.
        result = myConnections.remove(myRandom.nextInt(r));
        myConnectionsInUse.add(result);    
      }
      updateStats();
    }
    // Creation happens outside the lock so other threads can take or return connections meanwhile.
    if (result == null)
      result = createConnection();
    return result;
  }

  private void checkDisposed() {
    if (isDisposed())
      throw new IllegalStateException(this + " disposed");
  }

  /**
   * Immediate disposal of the given connection. Must be called by outside if connection is being used, {@link #dispose()} is called and quick disposal is needed. <p/>
   *
   * Does not throw any exceptions (logs them, if needed). Despite it physically completes connection's disposal, it is safe procedure. Will release one place in the pool for connection - internally or externally created.
   */
  public void disposeConnection(W db) {
    try {
      try {
        doDispose(db);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error(this + ": error during connection dispose", e);
      }
      boolean co;
      synchronized (myLock) {
        if (!myConnectionsInUse.remove(db))
          logger.warn(this + ": unfamiliar connection " + db);
        updateStats();
        // Trimming only makes sense when idle connections remain and the pool is live.
        co = !myDisposed && !myConnections.isEmpty();
        // Wakes disposeGracefully, which waits for myConnectionsInUse to drain.
        myLock.notifyAll();
      }
      if (co)
        checkOverallocation();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error(this + ": error disposing connection", e);
    }
  }

  /** returns connection to the pool; disposes it instead if the pool is disposed or the connection is unfamiliar */
  public void freeConnection(W db) {
    try {
      try {
        doCleanup(db);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error(this + ": error during connection cleanup", e);
      }

      boolean dispose;
      boolean co;
      synchronized (myLock) {
        dispose = isDisposed();
        // A connection the pool does not know, or one freed after dispose(), is never put back; it
        // is disposed below.
        if (!myConnectionsInUse.remove(db)) {
          logger.warn(this + ": unfamiliar connection freed " + db);
          dispose = true;
        } else if (!dispose) {
          myConnections.add(db);
        }
        updateStats();
        co = !myDisposed && !myConnections.isEmpty();
        myLock.notifyAll();
      }
      // disposeConnection is called outside the lock because doDispose may take time; its own
      // remove only logs a warning, since the connection was already removed here.
      if (dispose)
        disposeConnection(db);
      if (co)
        checkOverallocation();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error(this + ": error freeing connection", e);
    }
  }

  /**
   * Creates the resources if there are not enough cached resources.
   */
  public void warmUp() throws E {
    checkDisposed();
    // Counts both idle and in-use connections, so warming up never goes above
    // getInitialConnections() at the moment of the check.
    int needConnections = getInitialConnections() - getCurrentConnectionCount();
    if (needConnections <= 0)
      return;
    List<W> connections = new ArrayList<W>(needConnections);
    try {
      for (int i = 0; i < needConnections; i++) {
        connections.add(createConnection());
      }
    } finally {
      // All connections are created first and freed afterwards; freeing each one at once would let
      // the next createConnection round count it again.
      for (W connection : connections) {
        freeConnection(connection);
      }
    }
  }

  /**
   * Marks pool disposed, disposes free connections and asks connections in use to speed up. After that,
   * {@link #getConnection} and {@link #createConnection} throw.
   */
  public void dispose() {
    List<W> freed = new ArrayList<W>();
    List<W> sped = new ArrayList<W>();
    synchronized (myLock) {
      // Repeated calls do nothing, so free connections are disposed only once.
      if (myDisposed)
        return;
      myDisposed = true;
      freed.addAll(myConnections);
      myConnections.clear();
      sped.addAll(myConnectionsInUse);
    }
    // doDispose and doSpeedUp run outside the lock so slow resources cannot block other pool
    // callers.
    for (W db : freed)
      doDispose(db);
    for (W db : sped)
      doSpeedUp(db);
  }

  /**
   * Returns true once every in-use connection has been freed or disposed, false if timeout ms pass
   * first; waits at most 2 s between checks.
   */
  public boolean disposeGracefully(long timeout) throws InterruptedException {
    dispose();
    synchronized (myLock) {
      long t = System.currentTimeMillis() + timeout;
      do {
        if (myConnectionsInUse.isEmpty())
          return true;
        myLock.wait(2000);
      } while (System.currentTimeMillis() <= t);
    }
    return false;
  }

  private void updateStats() {
    assert Thread.holdsLock(myLock) : this;
    final int total = myConnections.size() + myConnectionsInUse.size();
    // Only idle connections above the initial count are counted. Example: initial 5, 3 in use, 6
    // idle: total 9, 4 of them are counted.
    final int unused = Math.min(Math.max(0, total - getInitialConnections()), myConnections.size());
    final int store = Math.min(unused, myCountTimeStats.length - 1);
    myCountTimeStats[store] = System.currentTimeMillis();
  }

  /** this method calls some stuff that takes time, so assumed to be a heavy one */
  private void checkOverallocation() {
    assert !Thread.holdsLock(myLock) : this;
    List<W> disposed = null;
    synchronized (myLock) {
      if (myConnections.isEmpty())
        return;
      final long t = System.currentTimeMillis() - getOverallocationTimeout();
      int total = myConnections.size() + myConnectionsInUse.size();
      // Slot 0 still holds an old time only when no idle surplus has been recorded since the
      // cutoff, so the oldest idle connection is then removed.
      while (!myConnections.isEmpty() && total > getInitialConnections() && myCountTimeStats[0] > 0 && myCountTimeStats[0] < t) {
        if (disposed == null)
          disposed = new ArrayList<W>();
        disposed.add(myConnections.remove(0));
        total -= 1;
        // After one connection is removed, each slot moves down, so slot 0 takes the timestamp for
        // the next surplus level.
        System.arraycopy(myCountTimeStats, 1, myCountTimeStats, 0, myCountTimeStats.length - 1);
        myCountTimeStats[myCountTimeStats.length - 1] = 0;
      }
    }
    // Disposal happens after the lock is released, as doDispose may be slow.
    if (disposed != null)
      for (W db : disposed)
        doDispose(db);
  }
}
