/*
 * Sets up Jira's per-thread state for work done outside a request and tears it down afterwards.
 * Constructing an instance runs JiraThreadLocalUtils.preCall, and clear() undoes it on the same
 * thread once the work is done. A static block uses reflection to resolve the log4j Logger class
 * and a logger through the class loader of JiraThreadLocalUtils, along with its postCall method.
 * This way postCall receives a logger of the class that loader sees.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.job.SingleThreadJobManager;
import com.atlassian.core.logging.ThreadLocalErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class JiraThreadEnv {
    private static final Logger structureLogger4j = Logger.getLogger(SingleThreadJobManager.class);

    private static Class<Logger> loggerClass;
    private static Object logger4j;
    private static Method postCallMethod;

    static {
        try {
            // load log4j through the class loader of JiraThreadLocalUtils
            loggerClass = (Class<Logger>) JiraThreadLocalUtils.class.getClassLoader().loadClass("org.apache.log4j.Logger");
            Method getLoggerMethod = loggerClass.getMethod("getLogger", Class.class);
            logger4j = getLoggerMethod.invoke(null, JiraThreadEnv.class);
            // Takes the first declared method named postCall. If there is none, or if setup
            // throws, postCallMethod stays null and clear() skips that step.
            Method[] methods = JiraThreadLocalUtils.class.getDeclaredMethods();
            for (Method m : methods) {
                if ("postCall".equals(m.getName())) {
                    postCallMethod = m;
                    break;
                }
            }
        } catch (Exception e) {
            structureLogger4j.error("Cannot initialize JiraThreadLocalUtils.postCall", e);
        }
    }

    public JiraThreadEnv() {
        init();
    }

    private void init() {
        JiraThreadLocalUtils.preCall();
    }

    public void clear() {
        if (postCallMethod != null) {
            try {
                postCallMethod.invoke(null, loggerClass.cast(logger4j), null);
            } catch (Exception e) {
                if (isKnownAndExpected(e)) {
                    structureLogger4j.debug("known error clearing job", e);
                } else {
                    structureLogger4j.error("error clearing job", e);
                }
            }
        }
        // Each cleanup step has its own try block, so a failure in one is logged and the later
        // steps still run.
        try {
            ThreadLocalErrorCollection.clear();
        } catch (Exception e) {
            structureLogger4j.error("error clearing job", e);
        }
        try {
            JiraAuthenticationContextImpl.clearRequestCache();
        } catch (Exception e) {
            structureLogger4j.error("error clearing job", e);
        }
    }

    /**
     * Matches on the simple class name suffix only, so any exception type whose name ends in
     * AlreadyClosedException is logged at debug level instead of error.
     */
    private static boolean isKnownAndExpected(@NotNull Exception e) {
        return e.getClass().getSimpleName().endsWith("AlreadyClosedException");
    }
}
