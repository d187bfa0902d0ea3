/* Stand-in for the plug-in platform's cluster lock service (no registry serves it): the locks of a single-node host. */
package standin.beehive;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/** One reentrant lock per name, kept for the life of the host. */
public class MemoryClusterLockService implements ClusterLockService {
  private final ConcurrentMap<String, ClusterLock> myLocks = new ConcurrentHashMap<>();

  @Override
  public ClusterLock getLockForName(String lockName) {
    return myLocks.computeIfAbsent(lockName, name -> new NamedLock());
  }

  private static class NamedLock extends ReentrantLock implements ClusterLock {
  }
}
