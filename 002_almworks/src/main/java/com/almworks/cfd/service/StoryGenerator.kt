package com.almworks.cfd.service

import com.almworks.jira.structure.api.item.CoreItemTypes
import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/**
 * Makes the stories a scope model predicts for an epic: not started, not completed, each with an
 * identity of its own.
 */
class StoryGenerator {
    private val counter = AtomicLong()

    fun generate(epicId: ItemIdentity, teamId: String, whenAppeared: Instant): Story {
        // Atomic, so concurrent calls on one generator never get the same number.
        val n = counter.incrementAndGet()
        // Numbers start at 1 and are unique only within one generator; two generators make the
        // same ids.
        return Story(ItemIdentity.stringId(CoreItemTypes.ARTIFICIAL, "generated-story-$n"), "generated-$n", teamId, epicId,
                whenAppeared, null, null)
    }
}
