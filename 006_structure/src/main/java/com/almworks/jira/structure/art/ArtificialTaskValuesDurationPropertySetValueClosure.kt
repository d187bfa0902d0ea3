/*
 * Wraps a Duration in a DurationValue that stores its length in milliseconds.
 */
package com.almworks.jira.structure.art

import java.time.Duration

internal object ArtificialTaskValuesDurationPropertySetValueClosure : (Duration) -> ArtificialTaskFieldValue {
    /**
     * toMillis drops any sub-millisecond part.
     */
    override fun invoke(it: Duration): ArtificialTaskFieldValue = DurationValue(it.toMillis())
}
