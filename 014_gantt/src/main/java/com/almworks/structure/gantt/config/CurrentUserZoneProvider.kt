package com.almworks.structure.gantt.config

import com.atlassian.annotations.PublicSpi

import java.time.ZoneId

/**
 * Provides the current user's time zone.
 */
@PublicSpi
interface CurrentUserZoneProvider {
    /**
     * Returns the current user's time zone.
     */
    fun getCurrentUserZone(): ZoneId
}
