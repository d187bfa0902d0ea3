/*
 * Groups stories and predicted statistics by team id; a team participates if either map has it.
 */
package com.almworks.cfd.service

data class ScopeStories(
    val stories: Map<String, Collection<Story>>,
    val predictedStatistics: Map<String, TeamPredictedStatistics>
) {
    fun isParticipatingTeam(teamId: String): Boolean = stories.containsKey(teamId) || predictedStatistics.containsKey(teamId)
}
