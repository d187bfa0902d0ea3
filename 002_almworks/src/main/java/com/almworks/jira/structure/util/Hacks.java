/*
 * Gathers reflection helpers that reach private methods and fields, and uses them for maintenance
 * on live objects. It clears Velocity's introspection caches and removes ThreadLocal entries from
 * every thread the root thread group can enumerate. Thread discovery goes through getAllThreads,
 * which returns null on failure, and each cleanup aborts with a warning in that case. Per-thread
 * and setup errors are counted and the last one is logged rather than thrown. ThreadDeath is
 * always rethrown. EvilThreadLocal wraps a ThreadLocal read from a static field so that its
 * entries can be purged once, given a shared thread array.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.velocity.VelocityManager;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javolution.context.Allocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hacks {
  private static final Logger logger = LoggerFactory.getLogger(Hacks.class);
  private static final JavolutionAllocatorThreadLocalRemover JAVOLUTION_ALLOCATOR_REMOVER = new JavolutionAllocatorThreadLocalRemover();

  /**
   * Looks up only methods declared on the object's runtime class with no parameters. Inherited
   * methods are not found, and a NoSuchMethodException reaches the caller.
   */
  public static Object callMethod(Object object, String methodName) throws Exception {
    Method m = object.getClass().getDeclaredMethod(methodName);
    m.setAccessible(true);
    return m.invoke(object);
  }

  /**
   * Walks from the runtime class up through its superclasses and uses the first declared field
   * with this name. If none matches, the NoSuchFieldException from the last class tried is thrown.
   */
  public static Object getField(Object object, String fieldName) throws Exception {
    Field f = null;
    Exception exception = null;
    for (Class cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
      try {
        f = cls.getDeclaredField(fieldName);
        break;
      } catch (NoSuchFieldException e) {
        exception = e;
      }
    }
    if (f == null) throw exception;
    f.setAccessible(true);
    return f.get(object);
  }

  public static Thread[] getAllThreads() {
    try {
      ThreadGroup group = Thread.currentThread().getThreadGroup();
      // Climbs to the topmost reachable group. A SecurityException on getParent stops the climb at
      // the current group.
      for (ThreadGroup parent = getParentGroupOrNull(group); parent != null; parent = getParentGroupOrNull(group))
        group = parent;

      int max = 1000;
      Thread[] threads = null;
      // ThreadGroup.enumerate silently drops threads that do not fit, so a completely full array
      // means some may be missing. For example, with 1000 slots and 1000 copied, it retries with
      // 2000. The returned array can have trailing null slots.
      while (threads == null) {
        threads = new Thread[max];
        int copied = group.enumerate(threads, true);
        if (copied == max) {
          threads = null;
          max *= 2;
        }
      }
      return threads;
    } catch (Throwable e) {
      if (e instanceof ThreadDeath) throw (ThreadDeath) e;
      logger.warn("cannot enumerate threads", e);
      return null;
    }
  }

  private static ThreadGroup getParentGroupOrNull(ThreadGroup group) {
    ThreadGroup parent;
    try {
      parent = group.getParent();
    } catch (SecurityException e) {
      parent = null;
    }
    return parent;
  }

  /**
   * Velocity engine internals are reached by name through getVe, the field ri, and the
   * introspector getters. The two cache clears are tried separately, so a failure in one does not
   * prevent the other.
   */
  public static void clearVelocityCache() {
    try {
      VelocityManager velocityManager = ComponentAccessor.getVelocityManager();
      Object ve = Hacks.callMethod(velocityManager, "getVe");
      Object ri = Hacks.getField(ve, "ri");
      // kill uberspect cache
      try {
        Object uberSpect = Hacks.callMethod(ri, "getUberspect");
        Object introspector = Hacks.getField(uberSpect, "introspector");
        Object introspectorCache = Hacks.getField(introspector, "introspectorCache");
        Hacks.callMethod(introspectorCache, "clear");
      } catch (Exception e) {
        logger.warn("failed to clear velocity uberspect cache: "+e);
      }
      try {
        Object introspector = Hacks.callMethod(ri, "getIntrospector");
        Object introspectorCache = Hacks.getField(introspector, "introspectorCache");
        Hacks.callMethod(introspectorCache, "clear");
      } catch (Exception e) {
        logger.warn("failed to clear velocity introspector cache: "+e);
      }
    } catch (Throwable e) {
      logger.warn("failed to clear velocity cache: "+e);
    }
  }

  /**
   * Collects threads and removes all entries for the specified ThreadLocal that it finds in the threads.
   * Must be used situationally only - it is badly hacky and inefficient.
   * @param procedureName for logging
   */
  public static void cleanupThreadLocal(ThreadLocal threadLocal, String procedureName) {
    // Threads are collected once per call. The private overload can instead be handed a shared
    // array.
    Thread[] threads = getAllThreads();
    if (threads == null) {
      logger.warn("cannot collect threads, aborting " + procedureName);
      return;
    }

    cleanupThreadLocal(threadLocal, procedureName, threads);
  }

  /**
   * Removes all entries for the specified ThreadLocal that it finds in the threads.
   * Must be used situationally only - it is badly hacky and inefficient.
   * @param procedureName for logging
   */
  private static void cleanupThreadLocal(ThreadLocal threadLocal, String procedureName, Thread[] threads) {
    // this procedure depends on implementation details, so all errors are logged but ignored.

    Throwable problem = null;
    int problemCount = 0;
    try {
      // The per-thread map is obtained through ThreadLocal.getMap. remove is then looked up on
      // that method's return type, so the code does not name the map class.
      Method getMapMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
      getMapMethod.setAccessible(true);

      Method removeMethod = getMapMethod.getReturnType().getDeclaredMethod("remove", ThreadLocal.class);
      removeMethod.setAccessible(true);

      // Null slots come from the oversized array in getAllThreads. Threads without a map are
      // skipped.
      for (Thread thread : threads) {
        if (thread != null) {
          try {
            Object map = getMapMethod.invoke(threadLocal, thread);
            if (map != null) {
              removeMethod.invoke(map, threadLocal);
            }
          } catch (Exception e) {
            // ignore
            problemCount++;
            problem = e;
          }
        }
      }

    } catch (Throwable e) {
      if (e instanceof ThreadDeath) throw (ThreadDeath) e;
      // ignore
      problemCount++;
      problem = e;
    }
    if (problemCount > 0) {
      logger.warn("experienced " + problemCount + " problem(s) when applying " + procedureName + ", showing last one", problem);
    } else {
      logger.debug(procedureName + " applied smoothly");
    }
  }

  /**
   * Collects threads and directly scans their memory of ThreadLocal references.
   * Removes entries that match the specified ThreadLocalRemover.
   * This is badly hacky, inefficient and most of all - incredibly intrusive into JVM. Use it only situationally.
   */
  public static void cleanupThreadLocals(ThreadLocalRemover validator) {
    Thread[] threads = getAllThreads();
    if (threads == null) {
      logger.warn("cannot collect threads, aborting ThreadLocal cleanup");
      return;
    }

    Throwable problem = null;
    int problemCount = 0;
    try {
      // Reads each thread's threadLocals map and its entry table directly. The array's component
      // type gives the entry class, whose value field holds the stored value.
      Field threadLocalsField = Thread.class.getDeclaredField("threadLocals");
      threadLocalsField.setAccessible(true);

      Field tableField = threadLocalsField.getType().getDeclaredField("table");
      tableField.setAccessible(true);

      Class<?> entryClass = tableField.getType().getComponentType();
      if (entryClass == null) {
        throw new IllegalStateException("cannot get Entry class");
      }
      Field valueField = entryClass.getDeclaredField("value");
      valueField.setAccessible(true);

      Method getMapMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
      getMapMethod.setAccessible(true);

      Method removeMethod = getMapMethod.getReturnType().getDeclaredMethod("remove", ThreadLocal.class);
      removeMethod.setAccessible(true);

      // Matches are collected first and removed only after the scan, so the table is not changed
      // while it is being iterated. The list is reused across threads and cleared before each one.
      List<ThreadLocal> removing = new ArrayList<ThreadLocal>();
      for (Thread thread : threads) {
        if (thread != null) {
          try {
            Object threadLocals = threadLocalsField.get(thread);
            if (threadLocals != null) {
              Object /*ThreadLocal.ThreadLocalMap.Entry[]*/ table = tableField.get(threadLocals);
              if (table != null) {
                removing.clear();
                for (Object entry : (Object[])table) {
                  if (entry == null)
                    continue;
                  Object value = valueField.get(entry);
                  // Entries are References whose referent is the ThreadLocal key. Keys that have
                  // already been collected come back null and are left alone.
                  ThreadLocal threadLocal = (ThreadLocal) ((Reference)entry).get();
                  if (threadLocal != null && validator.isRemoved(threadLocal, value, thread)) {
                    removing.add(threadLocal);
                  }
                }
                if (!removing.isEmpty()) {
                  for (ThreadLocal threadLocal : removing) {
                    try {
                      removeMethod.invoke(threadLocals, threadLocal);
                    } catch (Exception e) {
                      // ignore
                      problemCount++;
                      problem = e;
                    }
                  }
                  removing.clear();
                }
              }
            }
          } catch (Exception e) {
            // ignore
            problemCount++;
            problem = e;
          }
        }
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      // ignore
      problemCount++;
      problem = e;
    }
    if (problemCount > 0) {
      logger.warn("experienced " + problemCount + " problem(s) when cleaning ThreadLocals, showing last one", problem);
    } else {
      logger.debug("cleaned ThreadLocals");
    }
  }

  /**
   * Reads a static field declared directly on cls, ignoring superclasses. A null value is returned
   * as is.
   */
  public static Object getStaticField(Class cls, String fieldName) throws Exception {
    Field factoryField = cls.getDeclaredField(fieldName);
    factoryField.setAccessible(true);
    return factoryField.get(null);
  }


  public static interface ThreadLocalRemover {
    boolean isRemoved(ThreadLocal threadLocal, Object value, Thread thread);
  }

  /**
   * The volatile field is nulled before cleanup starts. Once one redeem has taken the ThreadLocal,
   * later calls on the same instance return immediately.
   */
  public static class EvilThreadLocal {
    private volatile ThreadLocal myThreadLocal;
    private final String myName;

    public EvilThreadLocal(ThreadLocal threadLocal, String name) {
      myThreadLocal = threadLocal;
      myName = name;
    }

    public void redeem(Thread[] theadBank) {
      ThreadLocal threadLocal = myThreadLocal;
      if (threadLocal == null) {
        return;
      }
      myThreadLocal = null;
      String procedure = "redeeming leaking ThreadLocal (" + myName + ")";
      logger.debug(procedure);
      cleanupThreadLocal(threadLocal, procedure, theadBank);
    }
  }

  /**
   * Any failure, including a missing field, a non-ThreadLocal value or a null value, is logged at
   * info, and nothing is added to the collection. The name has the form class#field.
   */
  public static void addEvilThreadLocalFromStaticField(Collection<? super EvilThreadLocal> collection, Class<?> clazz,
    String staticFieldName)
  {
    String name = clazz.getName() + "#" + staticFieldName;
    try {
      ThreadLocal field = (ThreadLocal) getStaticField(clazz, staticFieldName);
      if (field == null) {
        throw new IllegalStateException(name + " is null");
      }
      collection.add(new EvilThreadLocal(field, name));
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.info("cannot prepare ThreadLocal leak workaround for " + name, e);
    }
  }

  /**
   * One thread snapshot is shared by every EvilThreadLocal, so threads are enumerated only once.
   */
  public static void cleanupThreadLocals(Collection<EvilThreadLocal> threadLocals) {
    Thread[] threads = getAllThreads();
    if (threads == null) {
      logger.warn("cannot collect threads, aborting ThreadLocals cleanup");
      return;
    }
    for (EvilThreadLocal threadLocal : threadLocals) {
      threadLocal.redeem(threads);
    }
  }

  public static void cleanupJavolutionContexts() {
    cleanupThreadLocals(JAVOLUTION_ALLOCATOR_REMOVER);
  }

  public static class JavolutionAllocatorThreadLocalRemover implements ThreadLocalRemover {
    public JavolutionAllocatorThreadLocalRemover() {
      //noinspection ResultOfMethodCallIgnored (makes sure the class is loaded)
      Allocator.class.hashCode();
    }

    @Override
    public boolean isRemoved(ThreadLocal threadLocal, Object value, Thread thread) {
      return value instanceof Allocator;
    }
  }
}
