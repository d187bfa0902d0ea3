package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import org.slf4j.LoggerFactory

/**
 * This class applies the [ChainElement]s in a chain.
 * First it will apply the first, then the second and so on.
 * If one returns that it was unsuccessful - it will revert successfully applied elements.
 * In the end - if any element was unsuccessful -
 * the error will be returned, otherwise it will return the list of results of all individual ones.
 */
@PublicApi
object ChainedApplier {
    private val logger = LoggerFactory.getLogger(ChainedApplier::class.java)
    suspend fun <T> apply(chain: List<ChainElement<T>>): Result<List<T?>> {
        return when (chain.size) {
            0 -> Result.success(listOf())
            // A single element has nothing before it, so a failure is returned without any revert.
            1 -> chain[0].apply()?.flatMap { Result.success(listOf(it)) } ?: Result.success(listOf())
            else -> {
                val results = mutableListOf<T?>()
                chain.forEachIndexed { index, element ->
                    element.apply()?.let {
                        if (it is Result.Failure) {
                            // Only the elements before the failing one are reverted, in reverse
                            // chain order. A failed revert is only logged and does not change the
                            // returned error.
                            chain.subList(0, index).asReversed().forEach {
                                logger.info("Reverting changes of {}", it)
                                val reverse = it.reverse()
                                if (reverse?.isValid == false) {
                                    logger.warn("Could not revert changes of {}", it)
                                }
                            }
                            // This return leaves apply itself, not just the lambda, so later
                            // elements never run.
                            return Result.fail(it.errorType, it.error)
                        } else {
                            results.add(it.result)
                        }
                    }
                }
                Result.success(results)
            }
        }
    }
}
