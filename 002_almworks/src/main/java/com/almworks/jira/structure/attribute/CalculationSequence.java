package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;

import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sequence a value cache stamps its validations and values with. When the sequence would run
 * past the largest int, it starts again under a new signature; the values stamped with the old one
 * mean nothing then, so the cache is cleared (see {@link #withOverflowProtection}).
 */
public class CalculationSequence {
  private static final Logger logger = LoggerFactory.getLogger(CalculationSequence.class);

  private final String myName;
  /**
   * A random signature tells the values of one run of the sequence from those of a run started
   * again.
   */
  private DataVersion myVersion = start();

  public CalculationSequence(@NotNull String name) {
    myName = name;
  }

  private static DataVersion start() {
    return new DataVersion(ThreadLocalRandom.current().nextInt(), 0);
  }

  /** The next value of the sequence. @throws SequenceOverflowException when the sequence has started again */
  @NotNull
  public synchronized DataVersion next() {
    // Checked before incrementing, since MAX_VALUE cannot be incremented without wrapping. The
    // sequence is already restarted when the exception is thrown, so the next call gets version 1
    // under the new signature.
    if (myVersion.getVersion() == Integer.MAX_VALUE) {
      myVersion = start();
      logger.info("calculation sequence " + myName + " starts again");
      throw new SequenceOverflowException(myName);
    }
    myVersion = myVersion.increment();
    return myVersion;
  }

  @NotNull
  public synchronized DataVersion getCurrent() {
    return myVersion;
  }

  /**
   * Runs the calculation; if a sequence it uses starts again meanwhile, clears the cache and runs it
   * once more.
   */
  public static <T> T withOverflowProtection(@NotNull Runnable clear, @NotNull Calculation<T> calculation)
    throws StructureException, AttributeProcessException
  {
    try {
      // Retried only once: a second overflow during the retry reaches the caller.
      return calculation.run();
    } catch (SequenceOverflowException e) {
      // Clearing comes before the retry so that no value stamped under the old signature remains.
      clear.run();
      return calculation.run();
    }
  }

  public interface Calculation<T> {
    T run() throws StructureException, AttributeProcessException;
  }

  /** A sequence started again under a new signature. */
  public static final class SequenceOverflowException extends RuntimeException {
    SequenceOverflowException(String name) {
      super("calculation sequence " + name + " overflow");
    }
  }
}
