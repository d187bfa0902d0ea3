/*
 * Applies a list of reversible steps in order and collects their results. If a step returns an
 * invalid result, the steps before it (not the failed one) are reversed and its error is returned
 * instead.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import org.slf4j.LoggerFactory

class ChainedApplier {
  companion object {
    private val logger = LoggerFactory.getLogger(ChainedApplier::class.java)

    @JvmStatic
    fun <T> apply(chain: List<ChainElement<T>>): Result<out List<T>> {
      when (chain.size) {
        0 -> return Result.success(emptyList<T>())
        1 -> {
          // A null result from the only step counts as success with an empty list.
          return (chain[0].apply()?.flatMap { Result.success(listOf(it)) } ?: Result.success(emptyList<T>()))
        }
        else -> {
          val applied = ArrayList<T>()
          for ((index: Int, item: ChainElement<T>) in chain.withIndex()) {
            val result = item.apply()
            // A null result is skipped: nothing is collected and the loop continues, so the
            // returned list can be shorter than the chain.
            if (result != null) {
              if (!result.isValid) {
                // roll back the elements preceding the failed one, last first
                for (y: ChainElement<T> in chain.subList(0, index).asReversed()) {
                  logger.warn("Reverting changes of {}", y)
                  val reverted = y.reverse()
                  if (reverted != null && !reverted.isValid) {
                    logger.warn("Could not revert changes of {}\n{}", y, reverted.error)
                  }
                }
                // Reversal failures are only logged; the caller gets the failing step's own error.
                return Result.fail(result.errorType, result.error)
              } else {
                applied.add(result.result)
              }
            }
          }
          return Result.success(applied)
        }
      }
    }
  }
}
