/*
 * Predicate keeping only stories that have a completion time.
 */
package com.almworks.cfd.service

internal object FinishDateDiffThroughputModelFactoryGetIntervalsSortedCompletedStoriesClosure : (Story) -> Boolean {
  override fun invoke(story: Story): Boolean = story.whenCompleted != null
}
