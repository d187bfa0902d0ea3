package com.almworks.structure.gantt.services.change;

import com.almworks.structure.gantt.services.Result;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Job G6 rests on it: the steps of a user's change (e.g. start, then finish field written) are applied in order;
 * when one fails, the steps applied before it are reverted and the later ones never run.
 */
class ChainedApplierTest {
  private final List<String> calls = new ArrayList<>();

  @Test
  void failedStepRevertsTheStepsBefore() throws InterruptedException {
    List<ChainElement<GanttChange>> chain = Arrays.asList(
      step("start", Result.success()),
      step("finish", Result.fail(Result.ErrorType.UPDATE_FAILURE, "finish field not editable")),
      step("deadline", Result.success()));

    Result<?> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
      (scope, continuation) -> ChainedApplier.INSTANCE.apply(chain, continuation));

    assertFalse(result.isValid());
    assertEquals(Result.ErrorType.UPDATE_FAILURE, result.getErrorType());
    assertEquals("finish field not editable", result.getError());
    assertEquals(Arrays.asList("apply start", "apply finish", "revert start"), calls);
  }

  private ChainElement<GanttChange> step(String name, Result<GanttChange> outcome) {
    return new CustomChainElement(
      () -> { calls.add("apply " + name); return outcome; },
      () -> { calls.add("revert " + name); return Result.success(); });
  }
}
