/*
 * Builds the Moment.timezone definition text for a zone by delegating to MomentTimezoneDefinition.
 */
package com.almworks.structure.gantt.timezone;

import java.time.ZoneId;

/**
 * Generates a timezone definition for Moment.timezone library.
 */
public class MomentTimezoneDefinitionGenerator implements TimezoneDefinitionProvider {

    @Override
    public String getTimezoneDefinition(ZoneId zone, int maxRulesUntilYear) {
        // The year limit is passed through unchanged; the built definition's string form is
        // returned.
        return MomentTimezoneDefinition.of(zone, maxRulesUntilYear).toString();
    }
}
