package com.almworks.structure.gantt.timezone;

import java.time.ZoneId;

/**
 * Rules for the zone are produced only up to maxRulesUntilYear.
 */
public interface TimezoneDefinitionProvider {
    /**
     * Returns a timezone definition ready to pass to Moment.timezone library
     */
    String getTimezoneDefinition(ZoneId zone, int maxRulesUntilYear);
}
