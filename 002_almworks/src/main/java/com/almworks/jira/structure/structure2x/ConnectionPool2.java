/*
 * Pools connection wrappers of type W built from resources of type C, with creation, disposal,
 * cleanup and sizing supplied by subclasses. Callers borrow with getConnection and return with
 * freeConnection or destroy with disposeConnection. Idle wrappers sit in myConnections and
 * borrowed ones in myConnectionsInUse, both guarded by myLock. Each change stamps
 * myCountTimeStats, which checkOverallocation uses after returns to trim idle wrappers kept above
 * the initial count longer than the timeout.
 */
package com.almworks.jira.structure.structure2x;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionPool2<W, C, E extends Throwable> {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionPool2.class);

	private final Object myLock = new Object();

	private boolean myDisposed;
	private final Random myRandom = new Random();
	private final List<W> myConnections = new LinkedList<W>();
	private final Set<W> myConnectionsInUse = new HashSet<W>();

	/**
	 * Slot k holds the last time the pool had k idle wrappers above the initial count, capped at
	 * slot 99; 0 means never recorded.
	 */
	private final long[] myCountTimeStats = new long[100];

	@NotNull
	protected abstract W doCreate(C connection);

	protected abstract void doDispose(W connection);

	protected abstract void doCleanup(W connection);

	protected abstract C createUnderlyingResource() throws E;

	protected abstract int getInitialConnections();

	protected abstract long getOverallocationTimeout();

	protected abstract void doSpeedUp(W connection);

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

	@NotNull
	public W createConnection() throws E {
		checkDisposed();
		C connection = createUnderlyingResource();
		W r = doCreate(connection);
		synchronized (myLock) {
			checkDisposed();
			myConnectionsInUse.add(r);
			updateStats();
		}
		return r;
	}

	@NotNull
	public W getConnection() throws E {
		checkDisposed();
		W result = null;
		synchronized (myLock) {
			int r = myConnections.size();
			if (r > 0) {
				result = myConnections.remove(myRandom.nextInt(r));
				myConnectionsInUse.add(result);
			}
			updateStats();
		}
		if (result == null)
			result = createConnection();
		return result;
	}

	private void checkDisposed() {
		if (isDisposed())
			throw new IllegalStateException(this + " disposed");
	}

	/**
	 * Hook failures other than ThreadDeath are logged, so the wrapper still leaves the in-use set;
	 * notifyAll wakes disposeGracefully.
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
				co = !myDisposed && !myConnections.isEmpty();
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
				// Wrappers returned after dispose, or unknown to the pool, are destroyed instead
				// of going idle.
				dispose = isDisposed();
				if (!myConnectionsInUse.remove(db)) {
					logger.warn(this + ": unfamiliar connection freed " + db);
					dispose = true;
				} else if (!dispose)
					myConnections.add(db);
				updateStats();
				co = !myDisposed && !myConnections.isEmpty();
				myLock.notifyAll();
			}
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
	 * Creates wrappers up to the initial count, then frees them so they sit idle; the finally
	 * block returns those already made if a creation fails.
	 */
	public void warmUp() throws E {
		checkDisposed();
		int needConnections = getInitialConnections() - getCurrentConnectionCount();
		if (needConnections <= 0)
			return;
		List<W> connections = new ArrayList<W>(needConnections);
		try {
			for (int i = 0; i < needConnections; i++)
				connections.add(createConnection());
		} finally {
			for (W connection : connections)
				freeConnection(connection);
		}
	}

	/**
	 * Only the first call acts: idle wrappers are destroyed outside the lock, borrowed ones get
	 * doSpeedUp and are destroyed when freed.
	 */
	public void dispose() {
		List<W> freed = new ArrayList<W>();
		List<W> sped = new ArrayList<W>();
		synchronized (myLock) {
			if (myDisposed)
				return;
			myDisposed = true;
			freed.addAll(myConnections);
			myConnections.clear();
			sped.addAll(myConnectionsInUse);
		}
		for (W db : freed)
			doDispose(db);
		for (W db : sped)
			doSpeedUp(db);
	}

	/**
	 * Waits in 2000 ms slices and checks the deadline after each wait, so it may return false up
	 * to about 2 s past the timeout.
	 */
	public boolean disposeGracefully(long timeout) throws InterruptedException {
		dispose();
		synchronized (myLock) {
			long t = System.currentTimeMillis() + timeout;
			//noinspection InfiniteLoopStatement
			for (; ; ) {
				if (myConnectionsInUse.isEmpty())
					return true;
				myLock.wait(2000L);
				if (System.currentTimeMillis() > t)
					return false;
			}
		}
	}

	private void updateStats() {
		assert Thread.holdsLock(myLock) : this;
		int total = myConnections.size() + myConnectionsInUse.size();
		// Example: initial count 1, three wrappers, two idle gives min(max(0, 3 - 1), 2) = 2, so
		// slot 2 gets the time.
		int unused = Math.min(Math.max(0, total - getInitialConnections()), myConnections.size());
		unused = Math.min(unused, myCountTimeStats.length - 1);
		myCountTimeStats[unused] = System.currentTimeMillis();
	}

	/**
	 * Slot 0 is the last time there was no idle surplus. While it is older than now minus the
	 * timeout, one idle wrapper is removed and the slots shift left, so slot 0 becomes the last
	 * time the surplus was 1. With initial 1 and slots 0 and 1 both over ten minutes old, two
	 * wrappers go. They are destroyed after the lock is released.
	 */
	private void checkOverallocation() {
		assert !Thread.holdsLock(myLock) : this;
		List<W> disposed = null;
		synchronized (myLock) {
			if (myConnections.isEmpty())
				return;
			long t = System.currentTimeMillis() - getOverallocationTimeout();
			int total = myConnections.size() + myConnectionsInUse.size();
			while (!myConnections.isEmpty() && total > getInitialConnections() && myCountTimeStats[0] > 0 && myCountTimeStats[0] < t) {
				if (disposed == null)
					disposed = new ArrayList<W>();
				disposed.add(myConnections.remove(0));
				total--;
				System.arraycopy(myCountTimeStats, 1, myCountTimeStats, 0, myCountTimeStats.length - 1);
				myCountTimeStats[myCountTimeStats.length - 1] = 0L;
			}
		}
		if (disposed != null)
			for (W db : disposed)
				doDispose(db);
	}
}
