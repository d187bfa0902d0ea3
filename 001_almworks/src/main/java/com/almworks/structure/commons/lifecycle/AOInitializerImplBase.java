/*
 * Gates work on Active Objects being ready. checkInitialized, which subclasses supply, is tried
 * through TimedInitializer with the DELAYS table, and a RuntimeException whose root cause is an
 * IllegalStateException counts as not ready rather than as an error. When the tries run out,
 * giveUp marks the initializer failed, logs and throws StructureStoppedException. While the failed
 * flag is set, each quickTry call rechecks without logging and either clears the flag or throws
 * again, so the plugin can recover without a restart.
 */
package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.structure.commons.util.CommonUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for AO initializers.
 * Handles AO state check and retries.
 */
public abstract class AOInitializerImplBase extends TimedInitializer implements AOInitializer {
  private static final Logger logger = LoggerFactory.getLogger(AOInitializerImplBase.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Twenty entries, rising from 100 to 5000 and summing to 45000, handed to TimedInitializer.
   */
  private static final int[] DELAYS = {
    100, 100, 100, 100, 200, 200, 200, 1000, 1000, 1000, 1000, 2000, 3000, 5000, 5000, 5000, 5000, 5000, 5000, 5000
  };

  private static final String FORCE_FAIL_SETTING = "structure.testing.forceAOFail";

  /**
   * Set to true on failure to initialize.
   * Once true, every request causes AO access check, and upon success,
   * AO is considered to have recovered and activated.
   */
  private final AtomicBoolean myFailed = new AtomicBoolean(false);
  private final boolean myForcedFail;
  private final String myPluginKey;

  public AOInitializerImplBase(String pluginKey) {
    super(DELAYS);
    myPluginKey = pluginKey;
    // Read once at construction; Boolean.getBoolean is true only when the system property equals
    // "true", ignoring case.
    myForcedFail = Boolean.getBoolean(FORCE_FAIL_SETTING);
  }

  @Override
  protected boolean tryAction() {
    return tryAction(true);
  }

  private boolean tryAction(boolean logWaiting) {
    try {
      checkInitialized();
      if (myForcedFail) {
        // This exception is thrown inside the try, so causedByNotReadyAO sees it as its own root
        // cause and the attempt returns false, as if AO never became ready.
        throw new IllegalStateException("AO Check is failing because " + FORCE_FAIL_SETTING + " is true");
      }
      return true;
    } catch (RuntimeException e) {
      if (causedByNotReadyAO(e)) {
        if (logWaiting) {
          logger.warn("ActiveObjects is not ready. Waiting...");
        }
        return false;
      }
      // Any failure whose root cause is not an IllegalStateException propagates unchanged.
      throw e;
    }
  }

  /**
   * @throws RuntimeException if AO is not initialized
   */
  protected abstract void checkInitialized();

  @Override
  protected void quickTry() {
    if (myFailed.get()) {
      // Logging is off here because this check runs on every call while the flag is set.
      if (!tryAction(false)) {
        throw new StructureStoppedException(myPluginKey);
      }
      myFailed.set(false);
    }
  }

  @Override
  protected void giveUp() {
    // compareAndSet lets only the first thread that gives up run onFail; later give-ups before a
    // recovery just throw.
    if (myFailed.compareAndSet(false, true)) {
      onFail();
    }
    throw new StructureStoppedException(myPluginKey);
  }

  protected void onFail() {
    logger.error("\n\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
      "\nPlugin " + myPluginKey + " has problems starting up because " +
      "\nthe database service (Active Objects) is not ready in time." +
      "\n" +
      "\nIf the system does not recover, try to disable and enable the plugin or" +
      "\ncontact support at support@vendor.example" +
      "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
      "\n");
  }


  private boolean causedByNotReadyAO(RuntimeException e) {
    final Throwable rootCause = CommonUtil.getRootCause(e);
    if (!(rootCause instanceof IllegalStateException)) {
      return false;
    }

    logger.debug("AO is not ready yet", e);

    final StackTraceElement[] stackTrace = rootCause.getStackTrace();
    if (stackTrace != null && stackTrace.length > 0) {
      final StackTraceElement last = stackTrace[0];
      if (last != null) {
        final String className = last.getClassName();
        final String methodName = last.getMethodName();

        // The top stack frame is used only for logging: a method name other than "delegate"
        // produces a warning through the considerate logger, keyed by class and method, and the
        // exception is still treated as not ready.
        if (!"delegate".equals(methodName)) {
          considerateLogger.warn("" + className + '#' + methodName, "unexpected exception stack in AO initializer", e);
        }
      }
    }

    return true;
  }
}
