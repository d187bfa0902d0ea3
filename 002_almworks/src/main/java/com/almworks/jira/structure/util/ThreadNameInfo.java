/*
 * Keeps a per-thread stack of names so nested work can label the current thread. The first element
 * is the thread's name when the stack was first created; push adds "base : message" and renames
 * the thread, and pop drops the top and restores the name below it. Calls must be balanced; an
 * unmatched pop trips an assert and otherwise does nothing. Renaming happens only while WARN is
 * enabled for this logger, and names are cut to 255 characters, with control characters and those
 * above 255 replaced by '~'.
 */
package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadNameInfo {
  private static final Logger logger = LoggerFactory.getLogger(ThreadNameInfo.class);
  private static final int MAX_THREAD_NAME = 255;
  private static final ThreadLocal<List<String>> myNameStack = new ThreadLocal<List<String>>();

  public static boolean isVerboseOn() {
    return logger.isDebugEnabled();
  }

  public static void push(String message) {
    Thread thread = Thread.currentThread();
    List<String> list = getOrCreateNameStack(thread);
    if (list.isEmpty()) {
      assert false : "empty name stack on " + thread;
      return;
    }
    String baseName = list.get(0);
    // Built from the base name, not the current top, so nested labels do not pile up: base
    // "worker", push "a" then push "b" gives "worker : b".
    String name = baseName + " : " + message;
    list.add(name);
    setThreadName(thread, name);
  }

  @NotNull
  private static List<String> getOrCreateNameStack(Thread thread) {
    List<String> list = myNameStack.get();
    if (list == null) {
      list = new ArrayList<String>(2);
      myNameStack.set(list);
      list.add(thread.getName());
    }
    return list;
  }

  public static void pop() {
    Thread thread = Thread.currentThread();
    List<String> list = myNameStack.get();
    int n = list == null ? 0 : list.size();
    // The stack must hold the base name plus at least one pushed name.
    if (n < 2) {
      assert false : "unmatched pop for " + thread;
      return;
    }
    list.remove(n - 1);
    // After removing index n-1, index n-2 is the new top; with n = 2 this restores the base name.
    String name = list.get(n - 2);
    setThreadName(thread, name);
  }

  private static void setThreadName(Thread thread, String name) {
    if (isThreadNameUpdateEnabled()) {
      name = sanitizeName(name);
      try {
        // Any exception thrown by setName is ignored, and the thread keeps its old name.
        thread.setName(name);
      } catch (Exception ignored) {}
    }
  }

  private static String sanitizeName(String name) {
    int size = name.length();
    int i = 0;
    // Fast path: a name no longer than the limit and with no character to replace is returned as
    // it is.
    if (size <= MAX_THREAD_NAME) {
      for (; i < size; i++) {
        char ch = name.charAt(i);
        if (isCharReplaced(ch)) break;
      }
      if (i == size) return name;
    }
    char[] chars = name.toCharArray();
    assert chars.length == size : chars.length +" " + size + " " + name;
    boolean cut = size > MAX_THREAD_NAME;
    if (cut) size = MAX_THREAD_NAME;
    for (i = 0; i < size; i++)
      if (isCharReplaced(chars[i])) chars[i] = '~';
    if (cut)
      chars[size - 1] = '~';
    return new String(chars, 0, size);
  }

  private static boolean isCharReplaced(char ch) {
    return Character.isISOControl(ch) || ch > 255;
  }

  private static boolean isThreadNameUpdateEnabled() {
    // Renaming follows the WARN level, while isVerboseOn follows DEBUG.
    return logger.isWarnEnabled();
  }
}
