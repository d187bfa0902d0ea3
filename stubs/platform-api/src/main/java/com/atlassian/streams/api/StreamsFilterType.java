/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

/** How a filter option takes its values. */
public enum StreamsFilterType {
    STRING, LIST, DATE, USER, SELECT
}
