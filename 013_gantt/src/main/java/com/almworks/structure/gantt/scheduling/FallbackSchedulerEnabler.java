package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.graph.Group;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.storage.id.GanttId;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps per-node scheduling code so that a ScheduleException triggers one retry with a fallback
 * calendar scheduler; at most two attempts are made per call.
 */
public class FallbackSchedulerEnabler {
  private static final Logger logger = LoggerFactory.getLogger(FallbackSchedulerEnabler.class);

  private final CalendarScheduler myFallbackScheduler;
  private final boolean myMarkResource;
  private final boolean myRevertSchedulers;

  /**
   * Default mode marks the node's resource as erroneous and leaves the fallback schedulers on the
   * node after the call.
   */
  public FallbackSchedulerEnabler(CalendarScheduler fallbackScheduler) {
    this(fallbackScheduler, true, false);
  }

  private FallbackSchedulerEnabler(CalendarScheduler fallbackScheduler, boolean markResource, boolean revertSchedulers) {
    myFallbackScheduler = fallbackScheduler;
    myMarkResource = markResource;
    myRevertSchedulers = revertSchedulers;
  }

  /**
   * Catches ScheduleException thrown from passed code and replaces resource and duration measurer with
   * the fallback scheduler, and restarts processing.
   * @param code to run
   * @param <T> result type
   * @return result from running the code once, or from the second time, if exception has occurred
   */
  public <T> Function<Node,T> withFallbackEnabled(Function<Node,T> code) {
    // Original schedulers are captured before the first attempt so the finally block can tell
    // whether they were swapped.
    return (Node node) -> {
      CalendarScheduler oldScheduler = node.getResourceScheduler();
      CalendarScheduler oldDurationMeasurer = node.getCalendarScheduler();
      try {
        return code.apply(node);
      } catch (ScheduleException firstError) {
        GanttId identity = node.getIdentity();
        logger.info("Bad calendar detected for item " + identity + ". Falling back to default one ("
          + myFallbackScheduler.getId() + ")");
        if (myMarkResource) {
          node.setResourceError(true);
        }
        // Both the resource scheduler and the duration measurer get the same fallback instance
        // before the retry.
        replaceSchedulers(node, myFallbackScheduler, myFallbackScheduler);

        try {
          // Any failure on the retry, not only ScheduleException, is logged and rethrown unchanged
          // to the caller.
          return code.apply(node);
        } catch (Throwable secondError) {
          logger.warn("Given up on scheduling item " + identity);
          // re-throw the exception we got from the fallback scheduler
          throw secondError;
        }
      } finally {
        // Runs after success, first failure and retry failure alike; reverts only when revert mode
        // is on and a scheduler reference actually changed.
        if (myRevertSchedulers && (
          node.getResourceScheduler() != oldScheduler || node.getCalendarScheduler() != oldDurationMeasurer)
        ) {
          // schedulers were replaced during this run, put the original ones back
          logger.debug("Returning old scheduler back: " + node.getIdentity() + " " + oldScheduler.getId());
          replaceSchedulers(node, oldScheduler, oldDurationMeasurer);
        }
      }
    };
  }

  public CalendarScheduler getFallbackScheduler() {
    return myFallbackScheduler;
  }

  private static void replaceSchedulers(Node node, CalendarScheduler fallbackScheduler, CalendarScheduler durationMeasurer) {
    // TODO how does the same calendar being taken to all nodes in group affect calendar scheduler?
    node.setResourceScheduler(fallbackScheduler);
    // Groups keep their own calendar scheduler; only their resource scheduler is replaced.
    if (!(node instanceof Group)) {
      node.setCalendarScheduler(durationMeasurer);
    }
  }

  /**
   * Uses a PaleozoicScheduler fallback without marking a resource error, and restores the node's
   * original schedulers once each call finishes.
   */
  public static FallbackSchedulerEnabler paleozoic() {
    return new FallbackSchedulerEnabler(new PaleozoicScheduler(), false, true);
  }

}
